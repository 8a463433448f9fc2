package com.garsalix.fslog;

import android.util.Log;

/**
 * Log levels are android.util.Log's priorities (2 VERBOSE to 7 ASSERT).
 */
public class LogLevel {

    /**
     * The level as logcat writes it: "V", "D", "I", "W", "E" or "A"; any other number as it is.
     */
    public static String levelCode(int level) {
        switch (level) {
            case Log.VERBOSE:
                return "V";
            case Log.DEBUG:
                return "D";
            case Log.INFO:
                return "I";
            case Log.WARN:
                return "W";
            case Log.ERROR:
                return "E";
            case Log.ASSERT:
                return "A";
            default:
                return String.valueOf(level);
        }
    }
}
