/*
 * Writes timestamped lines to Apron.txt in a folder named for the current date under the app's
 * ApronLog directory. Callers append text to one shared pending string. ensureOpen() opens that
 * day's file in append mode and starts a writer thread if none is alive; the thread drains the
 * pending text to the file and exits once none is left. log() first compares the day of month with
 * the one recorded when the file was opened and closes the stream if it differs, so the next
 * queue() reopens the file in the new date's folder. initialize() prunes old date folders and
 * writes a start line.
 */
package com.telnovan.parkingapron.util.logging;

import android.os.Environment;
import android.os.SystemClock;

import com.telnovan.parkingapron.MyApplication;
import com.telnovan.parkingapron.util.file.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/*
文件日志，按日期目录写入日志文件
*/
public class FileLogger {

    // 日志程序
    private String logFileDate = "yyyyMMdd"; // 当前日志文件的日期
    /**
     * logFileDate starts as the pattern text, whose last two characters dd match no real day, so
     * the first log() always calls close(); resolveLogFilePath() later sets it to the real date.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
    private static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss:SSS", Locale.getDefault());
    private static FileLogger instance;

    private FileOutputStream fileStream;
    private OutputStreamWriter writer;
    private WriteThread writeThread;
    private String pendingMessage = "";

    /**
     * The second null check inside the lock stops two threads from both creating an instance.
     */
    public static FileLogger getInstance() {
        if (instance == null) {
            synchronized (FileLogger.class) {
                if (instance == null) {
                    instance = new FileLogger();
                }
            }
        }
        return instance;
    }

    /**
     * 获取日志根目录的路径
     */
    private String getLogDir() {
        return new StringBuffer().append("/sdcard")
                .append(File.separator).append("Android").append(File.separator)
                .append("data").append(File.separator)
                .append(MyApplication.getInstance().getPackageName())
                .append(File.separator)
                .append("ApronLog")
                .toString().trim();
    }

    private String getTodayLogDir() {
        return getLogPath("");
    }

    /**
     * 打开日志文件流，并确保写线程在运行
     * @return 日志文件是否已存在，出错时返回 false
     */
    private boolean ensureOpen() {
        boolean result = false;

        try {
            boolean fileExisted = true;  // 日志文件已存在时为 true

            if (fileStream == null) {
                File todayLog = new File(resolveLogFilePath());
                if (!todayLog.exists()) {
                    todayLog.createNewFile();
                    fileExisted = false;
                }
                // Opened in append mode, so reopening the same day's file keeps its earlier lines.
                fileStream = new FileOutputStream(todayLog, true);
                writer = new OutputStreamWriter(fileStream, StandardCharsets.UTF_8);
            }

            // WriteThread writes the pending text until none is left and then clears writeThread,
            // both under this lock, so text queued before this check is written by the running
            // thread or by the one started here.
            synchronized (this) {
                if (writeThread == null || !writeThread.isAlive()) {
                    writeThread = new WriteThread();
                    writeThread.start();
                    SystemClock.sleep(5); // 延时5毫秒
                }
            }
            result = fileExisted;
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * 返回当天日志文件的绝对路径，外部存储不可用时返回空字符串
     */
    private String resolveLogFilePath() {
        String filePath = "";

        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File f = new File(getTodayLogDir());

            if (!f.exists()) {  // 工作目录不存在，则新建目录
                f.mkdirs();
            }

            // Records which date's folder the open stream belongs to; log() compares its day
            // against the clock.
            logFileDate = getTodayDate();
            filePath = new StringBuffer(getTodayLogDir())
                    .append(File.separator)
                    .append("Apron.txt")
                    .toString();
        }
        return filePath;
    }

    /**
     * 写入启动日志
     */
    public void initialize() {
        writeStartLine();
    }

    private void writeStartLine() {
        try {
            // Removes date folders more than seven days old before the start line is queued.
            deleteOldLogs(7);

            String logOnLine = timeFormat.format(new Date()).concat(" ")
                    .concat("1.6.3.211112").concat("：").concat("Start Log").concat("\r\n");

            // When the day's file already existed, two newlines are put in front to separate this
            // start from earlier lines.
            if (ensureOpen()) logOnLine = "\n\n".concat(timeFormat.format(new Date())).concat(" ")
                    .concat("1.6.3.211112").concat("：").concat("Start Log").concat("\r\n");

            queue(logOnLine); // 放入等待写入的日志文件中

        } catch (Exception e) {
            logException("E-第一次日志失败：",e);
        }
    }

    public void setPendingMessage(String s) {
        pendingMessage = s;
    }

    public String getPendingMessage() {
        return pendingMessage;
    }

    // Appends to the pending text, then opens the stream and makes sure a write thread takes it
    private void queue(String line) {
        synchronized (this) {
            // The append is done under the logger's lock, the same lock WriteThread holds when it
            // takes and clears the text.
            setPendingMessage(getPendingMessage().concat(line));
        }
        ensureOpen();  // 开一个流用来写日志
    }

    public String getLogPath(String todayDate) {
        if (todayDate.isEmpty())
            todayDate = dateFormat.format(new Date());

        return new StringBuffer()
                .append(getLogDir())
                .append(File.separator)
                .append(todayDate)
                .toString();
    }

    public void log(String msg) {
        try {
            // substring(6) keeps the last two characters of yyyyMMdd, the day of month; e.g. a
            // file opened on day 09 is closed by the first log() on day 10.
            String currentDay = logFileDate.substring(6).trim();
            rotateIfDayChanged(currentDay); // 日期变化时关闭当前日志文件

            // Line layout: time as HH:mm:ss:SSS, a space, the fixed text, a full-width colon, then
            // the arrow, the message and CRLF.
            queue(
                    timeFormat.format(new Date()).concat(" ")  // 加时间
                            .concat("1.6.3.211112").concat("：").concat("-> ")
                            .concat(msg).concat("\r\n"));  // 放入等待写入的日志文件中
        } catch (Exception e) {
            e.getMessage();
        }
    }

    private void rotateIfDayChanged(String lastDate) {
        try {
            String currentTime = dateFormat.format(new Date());
            String currentDay = currentTime.substring(6);

            if (!currentDay.equals(lastDate) ) {
                close(); //停止写日志
            }
        } catch (Exception e) {
        }
    }

    private String getTodayDate() {
        return dateFormat.format(new Date());
    }

    public void logException(String type, Exception e) {
        if (e == null)
            return;
        try {
            String exceptionMsg = e.getMessage();
            String exceptionStr = "";
            StackTraceElement[] stack = e.getStackTrace();
            // The stack text is only used when the exception has no message.
            if (!(stack == null)) {
                for (StackTraceElement element : stack) {  // 遍历异常信息
                    if (!(element == null)) {
                        exceptionStr = exceptionStr.concat("\tat ").concat(element.toString()).concat("\r\n");
                    }
                }
            }

            if (exceptionMsg != null) {
                log(type.concat("：").concat(exceptionMsg));
            } else {
                log(type.concat("：").concat(exceptionStr));
            }
        } catch (Exception ex) {
            ex.getMessage();
        }

    }

    // 关闭日志文件流
    public boolean close() {
        // The finally block nulls both fields even when closing throws, so the next ensureOpen()
        // always opens a new stream.
        try {
            if (fileStream != null) {
                fileStream.close();
            }
            if (writer != null) {
                writer.close();
            }
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            fileStream = null;
            writer = null;
        }
    }

    // 把字符串写入到日志文件中去
    private void writeRaw(String message) {
        // Text is dropped when no writer is open; every chunk is flushed at once.
        try {
            if (writer != null) {
                writer.append(message);
                writer.flush();
            }
        } catch (Exception e) {
            e.getMessage();
        }
    }

    private class WriteThread extends Thread {

        private boolean paused = false;

        @Override
        public void run() {
            super.run();
            synchronized (this) { // 暂停时等待唤醒
                while (paused) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        e.getMessage();
                    }
                }
            }
            // Takes and clears the pending text in one step under the logger's lock, so text set
            // meanwhile is neither cleared unwritten nor written twice; with nothing left the
            // thread clears writeThread in that same step and ends.
            while (true) {
                String message;
                synchronized (FileLogger.this) {
                    message = getPendingMessage();
                    setPendingMessage("");
                    if (message.isEmpty()) {
                        writeThread = null;
                        return;
                    }
                }
                writeRaw(message);
            }
        }
    }

    // 删除超过指定天数的日志
    public void deleteOldLogs(int retentionDays) {
        try {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                File logDir = new File(getLogDir());
                if (logDir.exists()) {
                    if (logDir.isDirectory()) {
                        File[] logFiles = logDir.listFiles();
                        // Each entry name is parsed as yyyyMMdd; a name that does not parse
                        // throws, and the catch below then ends the pass with later entries
                        // unchecked.
                        for (File file : logFiles) {
                            // 从文件名中获取日期数值，如果日志超过某个时间，则删除该日志。
                            String fileName = file.getName();
                            SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.CHINA);
                            long logTime = format.parse(fileName).getTime();
                            long currentTime = System.currentTimeMillis();
                            // 7 days gives 604,800,000 ms, which fits in an int, counted from
                            // midnight at the start of the folder's date.
                            int delta = retentionDays * 24 * 60 * 60 * 1000;
                            if ((currentTime - logTime) > delta) {
                                FileUtil.deleteRecursive(file.getAbsolutePath());
                            }
                        }
                    }
                }
            } else {
                log("ERROR: 删除日志失败");
            }
        } catch (Exception e) {
            e.getMessage();
            LogUtil.logThrowable("E-删除日志异常:", e);
        }
    }
}
