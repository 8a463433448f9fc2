package com.garsalix.fslog;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.garsalix.base.AppContext;
import com.garsalix.fslog.model.SlsLogInitConfig;
import com.garsalix.fslog.model.SlsLogVerifyInfo;
import com.garsalix.fslog.model.SlsResult;
import com.garsalix.fslog.sls.SlsLogger;
import com.garsalix.fslog.sls.SlsSettings;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Starts the cloud log. The log-config server of each type is a setting of the app: the
 * application meta-data "sls_server_&lt;type&gt;" holds its address. From it come the SLS settings
 * (GET /config, an SlsResult whose ResultExt is the SlsLogInitConfig JSON) and STS tokens
 * (GET /token, an SlsLogVerifyInfo). On any failure logging stays local.
 */
public class SlsLogManager {

    private static final String TAG = "FsLog_SlsLogManager";
    private static final SlsLogManager instance = new SlsLogManager();

    private final DefaultLogger logger = new DefaultLogger();
    private final Gson gson = new Gson();
    private volatile String server;

    public static SlsLogManager getInstance() {
        return instance;
    }

    /**
     * Returns at once; the settings and the token are fetched on a thread of their own, and
     * SlsLogger is initialised only when the settings' openFlag is set.
     */
    public void setServerType(final int type) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                start(type);
            }
        }, "sls-config");
        thread.setDaemon(true);
        thread.start();
    }

    private void start(int type) {
        try {
            Context context = AppContext.getContext();
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            server = metaData == null ? null : metaData.getString("sls_server_" + type);
            if (server == null) {
                logger.error(TAG, "no log-config server of type " + type);
                return;
            }
            SlsResult result = get("/config", SlsResult.class);
            if (!result.isSuccess() || result.getResultExt() == null) {
                logger.error(TAG, "no log config: " + result.getResultExt());
                return;
            }
            SlsLogInitConfig config = gson.fromJson(result.getResultExt(), SlsLogInitConfig.class);
            logger.log(TAG, config.toString());
            if (!config.isOpenFlag()) {
                return;
            }
            SlsSettings.setConfig(config.getEndpoint(), config.getLogProject(), config.getLogStore(),
                    config.getLogTopic());
            if (refreshToken()) {
                SlsLogger.getInstance().init();
            }
        } catch (Exception e) {
            logger.error(TAG, "cloud log stays local: " + e);
        }
    }

    /**
     * Fetches a new STS token from the server given by setServerType and hands it to SlsSettings.
     *
     * @return false when no token could be had
     */
    public boolean refreshToken() {
        try {
            SlsLogVerifyInfo info = get("/token", SlsLogVerifyInfo.class);
            long expiry = info.getTokenExpireTime();
            SlsSettings.updateToken(info.getAccessKeyId(), info.getAccessKeySecret(), info.getSecurityToken(),
                    (int) (expiry - System.currentTimeMillis() / 1000), expiry);
            return true;
        } catch (Exception e) {
            logger.error(TAG, "no token: " + e);
            return false;
        }
    }

    private <T> T get(String path, Class<T> type) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(server + path).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + path);
            }
            try (Reader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
                T value = gson.fromJson(reader, type);
                if (value == null) {
                    throw new IOException("empty reply for " + path);
                }
                return value;
            }
        } finally {
            connection.disconnect();
        }
    }
}
