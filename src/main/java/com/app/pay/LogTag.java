/*
 * Wrappers over android.util.Log that write every line under one tag; debug and info take
 * printf-style formats.
 */
package com.app.pay;

import android.util.Log;

/**
 * 日志输出，所有日志使用同一个 tag。
 */
public class LogTag {
    private static final String TAG = "PaySDK";

    private static String format(String fmt, Object... args) {
        // With no arguments the text is passed through unformatted, so a literal percent sign in a
        // plain message does not throw.
        return args.length == 0 ? fmt : String.format(fmt, args);
    }

    public static void debug(String fmt, Object... args) {
        Log.d(TAG, format(fmt, args));
    }

    public static void info(String fmt, Object... args) {
        Log.i(TAG, format(fmt, args));
    }

    public static void verbose(String msg) {
        Log.v(TAG, msg);
    }

    public static void warn(String msg) {
        Log.w(TAG, msg);
    }

    public static void error(String msg, Throwable t) {
        Log.e(TAG, msg, t);
    }
}
