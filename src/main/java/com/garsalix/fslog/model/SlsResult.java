/*
 * Gson-mapped call result in which the capitalised keys "Success" and "ResultExt" fill a success
 * flag and a description; success is false when the key is missing.
 */
package com.garsalix.fslog.model;

import com.google.gson.annotations.SerializedName;

public class SlsResult {

    /**
     * 是否成功
     */
    @SerializedName("Success")
    private boolean success;

    /**
     * 结果描述
     */
    @SerializedName("ResultExt")
    private String resultExt;

    public String getResultExt() {
        return resultExt;
    }

    public boolean isSuccess() {
        return success;
    }
}
