/*
 * Stand-in for the Aliyun SLS Android producer (not served by any registry; its native core runs
 * only on Android devices).
 */
package com.aliyun.sls.android.producer;

public class LogProducerException extends Exception {

    public LogProducerException(String message) {
        super(message);
    }
}
