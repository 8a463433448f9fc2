/*
 * Static logging front end that records the calling class, method and line with each message.
 * debug() and the exception methods all end in writeLog(), which passes the message to FileLogger
 * only when a caller is found and file logging is switched on. Every logging method is
 * synchronized on the class, so messages from different threads are handled one at a time.
 */
package com.telnovan.parkingapron.util.logging;

import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * <p>Title: 日志工具类</p>
 */
public final class LogUtil {
    // 文件日志开关
    private static boolean fileEnabled = false;
    // 终端日志开关
    private static boolean consoleEnabled = true;

    private static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault());
    private final static String TAG = "LogUtil";

    private static Timer timer = new Timer(true);

    static {
        // TimerTask是一个实现了Runnable接口的抽象类，我们需要创建一个子类继承TimerTask，覆盖里面的run()方法，启动线程后真正执行的是这个方法里面的内容。
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                tick();
            }
        };
    }

    public synchronized static void tick() {
    }

    /**
     * 初始化日志对象
     */
    public LogUtil() {
        // Each new instance runs FileLogger.initialize(), which prunes old folders and queues
        // another start line.
        FileLogger.getInstance().initialize();
    }

    /**
     * 记录调试信息 d这个字符表示是：debug
     */
    public synchronized static void debug(String message) {
        debug(TAG, message);
    }

    /**
     * 记录调试信息
     */
    public synchronized static void debug(String tag, String message) {
        writeLog(tag, message, null, "d");
    }

    /**
     * 记录异常信息  e 这个是表示异常
     */
    public synchronized static void logThrowable(String message, Throwable e) {
        logException(TAG, message, e);
    }

    /**
     * 记录异常信息
     */
    public synchronized static void logException(String tag, String message, Throwable e) {
        // A null throwable logs nothing.
        if (e != null) {
            StackTraceElement[] stackTrace = e.getStackTrace();
            if (message == null) {
                message = "";
            }
            // With two or more frames the top two are appended, e.g. msg  A.f(A.java:10)
            // B.g(B.java:20); a single frame adds nothing.
            if (stackTrace.length > 1) {
                message = message.concat("  ").concat(stackTrace[0].toString()).concat("  ").concat(stackTrace[1].toString());
            }

            writeLog(tag, message, e, "e");
        }
    }

    /**
     * 写日志记录
     */
    private synchronized static void writeLog(String tag, String message, Throwable e, String writeType) {
        String caller = getCallerLocation();
        // A found caller looks like MainActivity:onCreate:42, which has three parts; an empty
        // result gives one part and skips the file log.
        if (caller.split(":").length > 2) {  //寻找到调用者所在的位置和方法
            String format = timeFormat.format(new Date());  //获取当前时间

            if (message == null) {
                message = "";
            }
            if (format == null) {
                format = "";
            }
            if (tag == null) {
                tag = TAG;
            }

            String logMessage = format.concat(" -> ").concat(tag).concat(":").concat(message);

            if (fileEnabled) {
                FileLogger.getInstance().log(tag.concat(":").concat(message)); // 记录到文本

                if (e != null) {
                    // The throwable is logged a second time under the tag, with the message or
                    // stack text that FileLogger builds.
                    FileLogger.getInstance().logException(tag, (Exception) e);
                }
            }

        }

        if (consoleEnabled) {
            switch (writeType) {
                case "e":
                    break;
                case "i":
                    break;
                case "d":
                    break;
            }
        }

    }

    /**
     * 获取调用者代码所在的位置
     * @return 调用者位置。
     */
    private static String getCallerLocation() {
        String selfClass = LogUtil.class.getName();
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        String caller = "";

        boolean found = false;
        // Skips frames up to the first LogUtil frame (its nested classes match too, since the test
        // is by prefix), then takes the first later frame from another class; with none found the
        // result stays empty.
        for (StackTraceElement stackTraceElement : stackTrace) {
            try {
                if (found) {
                    if (!stackTraceElement.getClassName().startsWith(selfClass)) {
                        // A class that cannot be loaded throws, and that frame is skipped while
                        // the search goes on.
                        Class<?> clazz = Class.forName(stackTraceElement.getClassName());
                        String className = getSimpleClassName(clazz);
                        caller = className.concat(":").concat(stackTraceElement.getMethodName()) // className
                                .concat(":").concat("" + stackTraceElement.getLineNumber());
                        break;
                    }
                } else if (stackTraceElement.getClassName().startsWith(selfClass)) {
                    found = true;
                }
            } catch (ClassNotFoundException e) {
            }
        }
        return caller;
    }

    /**
     * 获取短类名（不包括包名）
     */
    private static String getSimpleClassName(Class<?> clazz) {
        if (clazz != null) {
            if (!TextUtils.isEmpty(clazz.getSimpleName())) {
                return clazz.getSimpleName();
            }
            // Anonymous classes have an empty simple name, so the enclosing class is tried; a null
            // class gives an empty string.
            return getSimpleClassName(clazz.getEnclosingClass());  // 匿名类时向外层类查找
        }
        return "";
    }
}
