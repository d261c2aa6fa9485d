/*
 * Wraps android.util.Log so that debug, error and verbose output appear only after
 * isShowLog(true). The switch is static and starts off.
 */
package com.fensaria;

import android.util.Log;

public class ArkLog {

    private static boolean showLog = false;

    public static void isShowLog(boolean show) {
        showLog = show;
    }

    public static void d(String tag, String msg) {
        if (showLog) Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        if (showLog) Log.e(tag, msg);
    }

    public static void v(String tag, String msg) {
        if (showLog) Log.v(tag, msg);
    }
}
