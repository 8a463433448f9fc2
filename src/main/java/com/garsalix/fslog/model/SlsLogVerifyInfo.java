/*
 * Gson-mapped reply carrying temporary credentials: a key id, a key secret and a security token.
 * The expiry arrives in two forms, the text "expiration" and the integer "tokenExpireTime", and
 * both are exposed through getters. The status code is read only by toString.
 */
package com.garsalix.fslog.model;

import com.google.gson.annotations.SerializedName;

/**
 * 阿里云籍日志校验信息
 */
public class SlsLogVerifyInfo {

    /**
     * 返回状态码
     */
    @SerializedName("statusCode")
    private int statusCode;

    /**
     * 安全令牌AccessKeyId
     */
    @SerializedName("accessKeyId")
    private String accessKeyId;

    /**
     * 安全令牌AccessKeySecret
     */
    @SerializedName("accessKeySecret")
    private String accessKeySecret;

    /**
     * 安全令牌SecurityToken
     */
    @SerializedName("securityToken")
    private String securityToken;

    /**
     * 安全令牌过期时间
     */
    @SerializedName("expiration")
    private String expiration;

    /**
     * 安全令牌过期时间
     */
    @SerializedName("tokenExpireTime")
    private int tokenExpireTime;

    public String getAccessKeyId() {
        return accessKeyId;
    }

    public String getAccessKeySecret() {
        return accessKeySecret;
    }

    /**
     * Returned as the raw JSON text, with no parsing or validation here.
     */
    public String getExpiration() {
        return expiration;
    }

    public String getSecurityToken() {
        return securityToken;
    }

    /**
     * Plain int from the "tokenExpireTime" key, and 0 when the key is absent, so callers must
     * treat 0 as "no expiry given".
     */
    public int getTokenExpireTime() {
        return tokenExpireTime;
    }

    @Override
    public String toString() {
        // Prints every field, including the status code, which has no getter.
        return "SlsLogVerifyInfo{" +
                "statusCode=" + statusCode +
                ", accessKeyId='" + accessKeyId + '\'' +
                ", accessKeySecret='" + accessKeySecret + '\'' +
                ", securityToken='" + securityToken + '\'' +
                ", expiration='" + expiration + '\'' +
                ", tokenExpireTime=" + tokenExpireTime +
                '}';
    }
}
