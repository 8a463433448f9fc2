/*
 * Static string settings, each read through its own getter; project, log store and token also have
 * setters. The fields are volatile, so a value set on one thread is seen by readers on other
 * threads without locking.
 */
package com.garsalix.fslog;

/**
 * Values the app sets once at start and SlsLogger puts into every uploaded record as common
 * fields.
 */
public class SlsConfig {

    /**
     * Every field is null until something sets it, so readers must allow for null.
     */
    private static volatile String serialPortTag;
    private static volatile String versionTag;
    private static volatile String project;
    private static volatile String logStore;
    private static volatile String token;

    public static String getSerialPortTag() {
        return serialPortTag;
    }

    public static String getVersionTag() {
        return versionTag;
    }

    public static String getProject() {
        return project;
    }

    public static void setProject(String project) {
        SlsConfig.project = project;
    }

    public static String getLogStore() {
        return logStore;
    }

    public static void setLogStore(String logStore) {
        SlsConfig.logStore = logStore;
    }

    public static String getToken() {
        return token;
    }

    public static void setToken(String token) {
        SlsConfig.token = token;
    }
}
