package com.garsalix.fslog;

import com.garsalix.fslog.sls.SlsLogger;

/**
 * The app's log entry point: each message is printed locally and, once SlsLogger is initialised,
 * uploaded to the cloud log.
 */
public class Logs {

    private static final String TAG = "FsLog";

    public static void log(String msg) {
        SlsLogger.getInstance().log(TAG, msg);
    }
}
