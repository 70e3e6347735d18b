// Stand-in for RxTool's RxDataTool class, written from this app's calls.
package com.tamsiree.rxkit;

public class RxDataTool {

    /** True for null or text that is empty after trimming. */
    public static boolean isNullString(String str) {
        return str == null || str.trim().length() == 0;
    }

    /** True when the text is an int, so that Integer.parseInt, which the callers run next, accepts it. */
    public static boolean isInteger(String str) {
        try {
            Integer.parseInt(str);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
