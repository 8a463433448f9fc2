package com.garsalix.fslog;

/**
 * A log sink: SlsLogger (local print plus cloud upload) and DefaultLogger (local print) are two.
 */
public interface Logger {
    void log(String tag, String msg);
}
