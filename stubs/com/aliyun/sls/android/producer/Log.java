/*
 * Stand-in for the Aliyun SLS Android producer (not served by any registry; its native core runs
 * only on Android devices).
 */
package com.aliyun.sls.android.producer;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One log record: key and value pairs, in the order they were put.
 */
public class Log {

    private final Map<String, String> content = new LinkedHashMap<>();

    public void putContent(String key, String value) {
        content.put(key, value);
    }

    public Map<String, String> getContent() {
        return content;
    }
}
