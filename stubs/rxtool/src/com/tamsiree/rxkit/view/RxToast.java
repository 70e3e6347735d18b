// Stand-in for RxTool's RxToast class, written from this app's calls.
package com.tamsiree.rxkit.view;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.tamsiree.rxkit.RxTool;

/**
 * All kinds show a plain Toast here, unlike RxTool, which colours error, warning, success and info
 * toasts and gives each its icon.
 */
public class RxToast {

    public static void error(String text) {
        show(text, Toast.LENGTH_SHORT);
    }

    public static void error(String text, int duration) {
        show(text, duration);
    }

    public static void warning(String text) {
        show(text, Toast.LENGTH_SHORT);
    }

    public static void warning(String text, int duration) {
        show(text, duration);
    }

    public static void success(String text) {
        show(text, Toast.LENGTH_SHORT);
    }

    public static void success(String text, int duration) {
        show(text, duration);
    }

    public static void info(String text) {
        show(text, Toast.LENGTH_SHORT);
    }

    public static void info(String text, int duration) {
        show(text, duration);
    }

    /** Shows the text (null as "") through the context kept by RxTool.init, on the main thread. */
    private static void show(String text, int duration) {
        final String shown = text == null ? "" : text;
        Runnable r = () -> Toast.makeText(RxTool.getContext(), shown, duration).show();
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            new Handler(Looper.getMainLooper()).post(r);
        }
    }
}
