// Stand-in for RxTool's RxTimeTool class, written from this app's calls.
package com.tamsiree.rxkit;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class RxTimeTool {

    /** The current time as yyyy-MM-dd HH:mm:ss. */
    public static String getCurTimeString() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
    }
}
