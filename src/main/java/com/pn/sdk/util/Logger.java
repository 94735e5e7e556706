/*
 * Thin wrapper over android.util.Log that drops null or empty messages at every level. infoIfDebug
 * also requires debugEnabled.
 */
package com.pn.sdk.util;

import android.text.TextUtils;
import android.util.Log;

public class Logger {

    /**
     * Public mutable flag, false by default, that gates only infoIfDebug.
     */
    public static boolean debugEnabled = false;

    /**
     * 输出调试日志
     *
     * @param tag tag
     * @param msg msg
     */
    public static void debug(String tag, String msg) {
        if (TextUtils.isEmpty(msg)) return;
        Log.d(tag, msg);
    }

    public static void info(String tag, String msg) {
        if (TextUtils.isEmpty(msg)) return;
        Log.i(tag, msg);
    }

    public static void infoIfDebug(String tag, String msg) {
        if (debugEnabled && !TextUtils.isEmpty(msg)) {
            Log.i(tag, msg);
        }
    }

    public static void verbose(String tag, String msg) {
        if (TextUtils.isEmpty(msg)) return;
        Log.v(tag, msg);
    }

    public static void warn(String tag, String msg) {
        if (TextUtils.isEmpty(msg)) return;
        Log.w(tag, msg);
    }

    public static void error(String tag, String msg) {
        if (TextUtils.isEmpty(msg)) return;
        Log.e(tag, msg);
    }


}
