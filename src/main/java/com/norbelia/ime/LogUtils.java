/*
 * Error logging gated by a private static flag that starts false.
 */
package com.norbelia.ime;

import android.util.Log;

public class LogUtils {

    private static boolean debug = false;

    public static void error(String tag, String content) {
        if (debug) {
            Log.e(tag, content);
        }
    }

}
