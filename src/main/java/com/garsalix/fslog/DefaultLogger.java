package com.garsalix.fslog;

import android.util.Log;

/**
 * Prints to the device log (logcat) only.
 */
public class DefaultLogger implements Logger {

    @Override
    public void log(String tag, String msg) {
        print(Log.VERBOSE, tag, msg, null);
    }

    public void error(String tag, String msg) {
        print(Log.ERROR, tag, msg, null);
    }

    /**
     * Levels outside 2..7 are printed as ASSERT or VERBOSE, the nearest logcat has.
     */
    public void print(int level, String tag, String msg, Throwable throwable) {
        String text = String.valueOf(msg);
        if (throwable != null) {
            text = text + '\n' + Log.getStackTraceString(throwable);
        }
        Log.println(Math.max(Log.VERBOSE, Math.min(Log.ASSERT, level)), tag, text);
    }
}
