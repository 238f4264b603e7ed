/*
 * Filters log calls by a process-wide level before passing them to android.util.Log: v and d need
 * VERBOSE, while i, w and e print at any level except NONE.
 */
package tv.belsario.utils;

import android.util.Log;

/**
 * SDK logging over android.util.Log. VERBOSE prints every level, INFO prints i, w and e, NONE
 * prints nothing.
 */
public class Logger {

    public enum TYPE { VERBOSE, INFO, NONE }

    /**
     * Volatile, so a level set on one thread is seen by logging on the pool and timer threads;
     * INFO by default.
     */
    private static volatile TYPE logLevel = TYPE.INFO;

    public static TYPE getLogLevel() {
        return logLevel;
    }

    public static void setLogLevel(TYPE level) {
        logLevel = level;
    }

    public static void v(String tag, String msg) {
        if (logLevel == TYPE.VERBOSE) {
            // A null message is printed as "null".
            Log.v(tag, String.valueOf(msg));
        }
    }

    public static void d(String tag, String msg) {
        if (logLevel == TYPE.VERBOSE) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void i(String tag, String msg) {
        if (logLevel != TYPE.NONE) {
            Log.i(tag, String.valueOf(msg));
        }
    }

    public static void w(String tag, String msg) {
        if (logLevel != TYPE.NONE) {
            Log.w(tag, String.valueOf(msg));
        }
    }

    public static void e(String tag, String msg) {
        if (logLevel != TYPE.NONE) {
            Log.e(tag, String.valueOf(msg));
        }
    }
}
