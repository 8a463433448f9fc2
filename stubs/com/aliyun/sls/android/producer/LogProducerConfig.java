/*
 * Stand-in for the Aliyun SLS Android producer (not served by any registry; its native core runs
 * only on Android devices).
 */
package com.aliyun.sls.android.producer;

import android.content.Context;

/**
 * Where and as whom LogProducerClient delivers. This stand-in sends each log as it is added, so
 * the native core's batching, persistence, compression and drop settings are accepted and not
 * used.
 */
public class LogProducerConfig {

    final String endpoint;
    final String project;
    final String logstore;
    volatile String topic = "";
    volatile String accessKeyId;
    volatile String accessKeySecret;
    volatile String securityToken;
    volatile int connectTimeoutSec = 10;
    volatile int sendTimeoutSec = 15;

    /**
     * @throws LogProducerException when the endpoint is not an http(s) address
     */
    public LogProducerConfig(Context context, String endpoint, String project, String logstore,
                             String accessKeyId, String accessKeySecret, String securityToken)
            throws LogProducerException {
        if (endpoint == null || !endpoint.matches("https?://.+")) {
            throw new LogProducerException("bad endpoint: " + endpoint);
        }
        this.endpoint = endpoint;
        this.project = project;
        this.logstore = logstore;
        resetSecurityToken(accessKeyId, accessKeySecret, securityToken);
    }

    public void setTopic(String topic) {
        this.topic = topic == null ? "" : topic;
    }

    public void resetSecurityToken(String accessKeyId, String accessKeySecret, String securityToken) {
        this.accessKeyId = accessKeyId;
        this.accessKeySecret = accessKeySecret;
        this.securityToken = securityToken;
    }

    public void setConnectTimeoutSec(int seconds) {
        connectTimeoutSec = seconds;
    }

    public void setSendTimeoutSec(int seconds) {
        sendTimeoutSec = seconds;
    }

    public void setPacketLogBytes(int bytes) {
    }

    public void setPacketLogCount(int count) {
    }

    public void setPacketTimeout(int millis) {
    }

    public void setMaxBufferLimit(int bytes) {
    }

    public void setSendThreadCount(int count) {
    }

    public void setPersistent(int persistent) {
    }

    public void setPersistentFilePath(String path) {
    }

    public void setPersistentForceFlush(int forceFlush) {
    }

    public void setPersistentMaxFileCount(int count) {
    }

    public void setPersistentMaxFileSize(int bytes) {
    }

    public void setPersistentMaxLogCount(int count) {
    }

    public void setDestroyFlusherWaitSec(int seconds) {
    }

    public void setDestroySenderWaitSec(int seconds) {
    }

    public void setCompressType(int type) {
    }

    public void setMaxLogDelayTime(int seconds) {
    }

    public void setDropDelayLog(int drop) {
    }

    public void setDropUnauthorizedLog(int drop) {
    }
}
