package jp.co.cyberagent.base.util;

import android.util.Log;

/**
 * The SDK's log. Messages take String.format arguments; debug and verbose lines are written only
 * while the SDK runs in debug mode (Base's setDebug).
 */
public final class BLog {

    private static boolean sDebug;

    private BLog() {
    }

    public static void setDebug(boolean debug) {
        sDebug = debug;
    }

    public static void d(String tag, String message, Object... args) {
        if (sDebug) {
            Log.d(tag, format(message, args));
        }
    }

    public static void v(String tag, String message, Object... args) {
        if (sDebug) {
            Log.v(tag, format(message, args));
        }
    }

    public static void i(String tag, String message, Object... args) {
        Log.i(tag, format(message, args));
    }

    public static void w(String tag, String message, Object... args) {
        Log.w(tag, format(message, args));
    }

    /**
     * A message without arguments is written as it is, so a '%' in it needs no escape.
     */
    private static String format(String message, Object... args) {
        return args == null || args.length == 0 ? message : String.format(message, args);
    }
}
