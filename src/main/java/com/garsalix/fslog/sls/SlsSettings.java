/*
 * Process-wide static holder for the log-service destination and credentials. setConfig fills the
 * destination, and isConfigIncomplete lets SlsLogger skip building its producer config until that
 * is done. updateToken stores new credentials, pushes them to the SlsLogger singleton and
 * reschedules the token refresh.
 */
package com.garsalix.fslog.sls;

import android.text.TextUtils;

public class SlsSettings {
    /**
     * endpoint address
     */
    public static String endpoint;
    /**
     * Project name
     */
    public static String project;
    /**
     * logstore name
     */
    public static String logstore;
    /**
     * topic name
     */
    public static String topic;
    /**
     * Ali Cloud AccessKeyId
     */
    public static String accessKeyId;
    /**
     * Ali Cloud AccessKeySecret
     */
    public static String accessKeySecret;
    /**
     * security token
     */
    public static String securityToken;
    /**
     * securityToken expiration time
     */
    public static long tokenExpireTime;


    /**
     * The fields are stored before the push, so if the logger has not built its config yet the
     * push does nothing, and a later init still reads these values.
     */
    public static void updateToken(String keyId, String keySecret,String token,int expiration,long tokenExpiryUTCTime) {
        accessKeyId = keyId;
        accessKeySecret = keySecret;
        securityToken = token;
        tokenExpireTime = tokenExpiryUTCTime;
        SlsLogger.getInstance().updateSecurityToken(keyId, keySecret, securityToken);
        // Cancels any pending refresh and schedules the next one at tokenExpiryUTCTime seconds.
        // For example, 1000 s from now gives a 1,000,000 ms delay, a time already past runs at
        // once, and 0 only cancels.
        SlsLogger.getInstance().setTokenExpiry(tokenExpireTime);
    }

    /**
     * No producer is rebuilt here; the new values take effect at the next SlsLogger init.
     */
    public static void setConfig(String endpoint, String project, String logstore, String topic) {
        SlsSettings.endpoint = endpoint;
        SlsSettings.project = project;
        SlsSettings.logstore = logstore;
        SlsSettings.topic = topic;
    }

    /**
     * Determine if the config is incomplete
     *
     * @return true => incomplete configuration; otherwise false
     */
    public static boolean isConfigIncomplete() {
        // The topic is not required, and null and "" both count as missing, so an endpoint of ""
        // alone returns true.
        return TextUtils.isEmpty(SlsSettings.endpoint) ||
                TextUtils.isEmpty(SlsSettings.project) ||
                TextUtils.isEmpty(SlsSettings.logstore);
    }

}
