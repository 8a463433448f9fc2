package com.garsalix.fslog.sls;

import com.aliyun.sls.android.producer.LogProducerClient;
import com.aliyun.sls.android.producer.LogProducerConfig;
import com.aliyun.sls.android.producer.LogProducerException;
import com.garsalix.base.AppContext;
import com.garsalix.fslog.DefaultLogger;
import com.garsalix.fslog.LogLevel;
import com.garsalix.fslog.Logger;
import com.garsalix.fslog.SlsConfig;
import com.garsalix.fslog.SlsLogManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class SlsLogger implements Logger {

    private static DefaultLogger logger = new DefaultLogger();

    /**
     * Volatile so isInitialized sees the result of init run on another thread.
     */
    private volatile boolean initialized = false;

    /**
     * Created eagerly at class load, so getInstance never returns null and needs no locking.
     */
    static private volatile SlsLogger instance = new SlsLogger();

    private LogProducerClient producerClient;
    private LogProducerConfig producerConfig;

    private final Timer tokenTimer = new Timer("sls-token", true);
    private TimerTask tokenTask;

    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS", Locale.getDefault());

    private SlsLogger() {
    }

    public static SlsLogger getInstance() {
        return instance;
    }

    /**
     * On incomplete settings this returns without throwing and leaves producerConfig unchanged,
     * which is null before the first successful build.
     */
    private void buildProducerConfig() throws LogProducerException {
        // 禁止无意义的创建客户端对象
        if (SlsSettings.isConfigIncomplete()) {
            logger.log("FsLog_SlsLog", "isInitConfigNotAvailable");
            return;
        }
        logger.log("FsLog_SlsLog", "initConfig");
        // Settings are read now, so setConfig and updateToken must run before init for these
        // values to apply.
        producerConfig = new LogProducerConfig(
                AppContext.getContext(),
                SlsSettings.endpoint,
                SlsSettings.project,
                SlsSettings.logstore,
                SlsSettings.accessKeyId,
                SlsSettings.accessKeySecret,
                SlsSettings.securityToken
        );
        producerConfig.setTopic(SlsSettings.topic);

        // set log packet max bytes.
        int maxLogPacketLogBytes = 1024 * 1024;
        producerConfig.setPacketLogBytes(maxLogPacketLogBytes);
        // set log count limit
        int packetLogCount = 1024;
        producerConfig.setPacketLogCount(packetLogCount);
        // set log packet send timeout millis
        int packetTimeout = 3000;
        producerConfig.setPacketTimeout(packetTimeout);

        // set max memory buffer limit
        int maxBufferLimit = 32 * 1024 * 1024;
        producerConfig.setMaxBufferLimit(maxBufferLimit);

        // set send thread count
        int threadCount = 1;
        producerConfig.setSendThreadCount(threadCount);

        // set log is persistent
        producerConfig.setPersistent(1);

        // set log persistent file path
        String persistentMMapFileName = "fslog";
        String persistentFilePath = AppContext.getContext().getFilesDir() + File.separator + String.format("%s_log.dat", persistentMMapFileName);
        producerConfig.setPersistentFilePath(persistentFilePath);

        // set log persistent force flush
        int persistentForceFlush = 1;
        producerConfig.setPersistentForceFlush(persistentForceFlush);

        // set log persistent max file count
        int persistentMaxFileCount = 10;
        producerConfig.setPersistentMaxFileCount(persistentMaxFileCount);

        // set persistent each log file size, the param unit is byte
        // 1 * 1024 * 1024 means 1MB
        int persistentSingleFileSize = 1024 * 1024;
        // 10 files of 1 MB each allow up to 10 MB of persisted backlog.
        producerConfig.setPersistentMaxFileSize(persistentSingleFileSize);

        // set the max count of log in persistent storage file
        int persistentMaxLogCount = 64 * 1024;
        producerConfig.setPersistentMaxLogCount(persistentMaxLogCount);

        // set connect timeout (sec)
        producerConfig.setConnectTimeoutSec(10);

        // set send timeout (sec)
        producerConfig.setSendTimeoutSec(10);

        // set wait flusher to flushLog log data time(sec)
        producerConfig.setDestroyFlusherWaitSec(2);

        // set wait sender to send log data time(sec)
        producerConfig.setDestroySenderWaitSec(2);

        // set TCP log compress type
        producerConfig.setCompressType(1);

        /**
         * set log time expire checker: 7 days (7 * 24 * 3600), if too old, the log will be dropped
         */
        producerConfig.setMaxLogDelayTime(7 * 24 * 3600);

        /**
         * drop logs that are older than the max delay time
         */
        producerConfig.setDropDelayLog(1);

        /**
         * if auth info invalid, drop all cached log data
         *
         * @param isDropAllLog
         *          for 0, not drop log data
         *          for 1, drop all log data
         */
        producerConfig.setDropUnauthorizedLog(0);
    }

    //region logger

    public void init() {
        try {
            buildProducerConfig();
            // Null here means the settings were incomplete, not that an exception occurred.
            if (producerConfig == null) {
                logger.error("FsLog_SlsLog", "LogProducerConfig == null");
                return;
            }
            // The flag is set only after the client exists; any exception clears both, so writeLog
            // stops uploading.
            producerClient = new LogProducerClient(producerConfig);
            initialized = true;
            logger.log("FsLog_SlsLog", "mIsInit ok");
        } catch (Exception e) {
            e.printStackTrace();
            logger.log("FsLog_SlsLog", "init error " + e.getMessage());
            producerClient = null;
            initialized = false;
        }
    }

    public boolean isInitialized() {
        return initialized;
    }


    /**
     * 更新STS安全令牌
     */
    public void updateSecurityToken(String tokenId, String keySecret, String securityToken) {
        // Before init there is nothing to refresh; the new credentials stay in SlsSettings for the
        // next build.
        if (producerConfig == null) {
            return;
        }
        producerConfig.resetSecurityToken(
                tokenId,
                keySecret,
                securityToken
        );
    }

    /**
     * 写日志
     *
     * @param level     日志级别
     * @param tag       标签
     * @param msg       日志消息
     * @param throwable 异常
     */
    private void writeLog(int level, String tag, String msg, Throwable throwable) {
        logger.print(level, tag, msg, throwable);
        // Level 6 is printed locally but never uploaded.
        if (level == 6) {
            return;
        }
        // Before a successful init, or after a failed one, records are only printed locally.
        if (producerClient != null) {
            com.aliyun.sls.android.producer.Log log = new com.aliyun.sls.android.producer.Log();
            addCommonFields(log);
            log.putContent("level", LogLevel.levelCode(level));
            // Level 5 stores the message under "crash_info" instead of "content"; the throwable
            // only reaches the local print.
            log.putContent(level == 5 ? "crash_info" : "content", msg);
            producerClient.addLog(log);
        }
    }

    private void addCommonFields(com.aliyun.sls.android.producer.Log log) {
        if (log == null) {
            return;
        }
        log.putContent("app_id", SlsConfig.getSerialPortTag());
        log.putContent("app_name", SlsConfig.getVersionTag());
        log.putContent("apron_id", SlsConfig.getProject());
        log.putContent("app_version", SlsConfig.getLogStore());
        log.putContent("git_version_short", SlsConfig.getToken());
        // Local wall-clock time in the device's default locale, with milliseconds. The formatter
        // is shared by every logging thread and is not thread-safe, so it is used under its lock.
        synchronized (dateFormat) {
            log.putContent("record", dateFormat.format(System.currentTimeMillis()));
        }
    }

    /**
     * 普通日志
     *
     * @param tag 标签
     * @param msg 日志消息
     */
    @Override
    public void log(String tag, String msg) {
        // Plain log calls use level 2, so they are uploaded whenever a client exists.
        writeLog(2, tag, msg, null);
    }

    /**
     * At tokenExpireTime (UTC seconds) a new token is fetched from the log-config server; a later
     * call replaces the pending fetch. 0 means the server gave no expiry.
     */
    public synchronized void setTokenExpiry(long tokenExpireTime) {
        if (tokenTask != null) {
            tokenTask.cancel();
        }
        if (tokenExpireTime <= 0) {
            return;
        }
        tokenTask = new TimerTask() {
            @Override
            public void run() {
                SlsLogManager.getInstance().refreshToken();
            }
        };
        tokenTimer.schedule(tokenTask, Math.max(0, tokenExpireTime * 1000 - System.currentTimeMillis()));
    }

    //endregion
}
