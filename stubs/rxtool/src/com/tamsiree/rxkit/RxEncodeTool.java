// Stand-in for RxTool's RxEncodeTool class, written from this app's calls.
package com.tamsiree.rxkit;

import android.util.Base64;

public class RxEncodeTool {

    /** Base64 text on one line (no line breaks), as the JSON it goes into needs. */
    public static String base64Encode2String(byte[] input) {
        return Base64.encodeToString(input, Base64.NO_WRAP);
    }
}
