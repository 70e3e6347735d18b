// Stand-in for RxTool's RxPhotoTool class, written from this app's calls.
package com.tamsiree.rxkit;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class RxPhotoTool {

    /** A file Uri for a new, time-named JPEG in the external pictures folder (the file is not created). */
    public static Uri createImagePathUri(Context context) {
        String name = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.getDefault()).format(new Date()) + ".jpg";
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        return Uri.fromFile(new File(dir, name));
    }
}
