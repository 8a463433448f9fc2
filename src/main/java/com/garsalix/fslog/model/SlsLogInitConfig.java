/*
 * Gson-mapped model of one log-service init entry, where each @SerializedName maps a JSON key such
 * as "subSysId" or "logproject" onto a field. Only getters are exposed, for the endpoint, project,
 * store, topic and switch. The id and subsystem id are read only by toString.
 */
package com.garsalix.fslog.model;

import com.google.gson.annotations.SerializedName;

/**
 * 日志服务初始化配置
 */
public class SlsLogInitConfig {

    /**
     * 该配置项Id
     */
    @SerializedName("id")
    private int configId;

    /**
     * 该配置项所属子系统
     */
    @SerializedName("subSysId")
    private String subSystemId;

    /**
     * 服务器地址
     */
    @SerializedName("endpoint")
    private String endpoint;

    /**
     * 日志服务工程名称
     */
    @SerializedName("logproject")
    private String logProject;

    /**
     * 日志服务日志库
     */
    @SerializedName("logstore")
    private String logStore;

    /**
     * 阿里云籍日志服务topic
     */
    @SerializedName("logtopic")
    private String logTopic;

    /**
     * 阿里云日志服务开关
     */
    @SerializedName("openFlag")
    private boolean openFlag;

    public String getEndpoint() {
        return endpoint;
    }

    public String getLogProject() {
        return logProject;
    }

    public String getLogStore() {
        return logStore;
    }

    public String getLogTopic() {
        return logTopic;
    }

    /**
     * The flag stays false when the JSON has no "openFlag" key, because Gson leaves a missing
     * primitive at its default.
     */
    public boolean isOpenFlag() {
        return openFlag;
    }

    @Override
    public String toString() {
        // Labels use the JSON key names rather than the field names, for example "logproject=" for
        // logProject; only the four string values after subSysId are quoted.
        return "SlsLogInitConfig{" +
                "id=" + configId +
                ", subSysId=" + subSystemId +
                ", endpoint='" + endpoint + '\'' +
                ", logproject='" + logProject + '\'' +
                ", logstore='" + logStore + '\'' +
                ", logtopic='" + logTopic + '\'' +
                ", openFlag=" + openFlag +
                '}';
    }
}
