/*
 * Stand-in for the Aliyun SLS Android producer (not served by any registry; its native core runs
 * only on Android devices).
 */
package com.aliyun.sls.android.producer;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Delivers each added log on a sender thread of its own: an HTTP POST of JSON to
 * endpoint/logstores/&lt;logstore&gt;, with the project, topic and the credentials current at
 * sending time. A log the store refuses or can't be reached for is dropped.
 */
public class LogProducerClient {

    private final LogProducerConfig config;
    private final Gson gson = new GsonBuilder().serializeNulls().create();
    private final ExecutorService sender = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "sls-sender");
        thread.setDaemon(true);
        return thread;
    });

    public LogProducerClient(LogProducerConfig config) throws LogProducerException {
        if (config == null) {
            throw new LogProducerException("no config");
        }
        this.config = config;
    }

    public void addLog(Log log) {
        final Map<String, String> content = new LinkedHashMap<>(log.getContent());
        sender.execute(() -> send(content));
    }

    private void send(Map<String, String> content) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("project", config.project);
        body.put("logstore", config.logstore);
        body.put("topic", config.topic);
        body.put("accessKeyId", config.accessKeyId);
        body.put("accessKeySecret", config.accessKeySecret);
        body.put("securityToken", config.securityToken);
        body.put("contents", content);
        byte[] json = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
        try {
            HttpURLConnection connection = (HttpURLConnection)
                    new URL(config.endpoint + "/logstores/" + config.logstore).openConnection();
            connection.setConnectTimeout(config.connectTimeoutSec * 1000);
            connection.setReadTimeout(config.sendTimeoutSec * 1000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json);
            }
            int code = connection.getResponseCode();
            connection.disconnect();
            if (code / 100 != 2) {
                System.err.println("SLS stand-in: log refused, HTTP " + code);
            }
        } catch (IOException e) {
            System.err.println("SLS stand-in: log not delivered: " + e);
        }
    }
}
