/*
 * Drives the main screen in Robolectric against a PtyApron pty pair: each test opens the screen on
 * the pair's app end, plays the apron by sending checksummed frames and reading the commands the
 * app writes, and checks screen texts, toasts, the two message logs and today's file log.
 * Robolectric's main looper runs only when a test idles it, so waitFor and the other helpers idle
 * it before each check, letting what serial and timer threads posted reach the views. openScreen
 * sets the port and the log offset before the screen starts; closeScreen destroys the screen
 * unless a test already has.
 */
package com.telnovan.parkingapron;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.telnovan.parkingapron.constances.CommonConstance;
import com.telnovan.parkingapron.controllers.ParkingApronController;
import com.telnovan.parkingapron.log.MessageLogger;
import com.telnovan.parkingapron.serial.SerialCommunicator;
import com.telnovan.parkingapron.servers.DriverService;
import com.telnovan.parkingapron.servers.PullService;
import com.telnovan.parkingapron.util.logging.FileLogger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

/**
 * The main screen as the app starts it, on a socat pty pair with the test playing the apron.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealSleepSystemClock.class)
public class MainActivityTest {

    /**
     * Day folders named yyyyMMdd sit under this directory; todayLog and the cleanup test both
     * build paths inside it.
     */
    private static final File LOG_DIR = new File("/sdcard/Android/data/com.telnovan.parkingapron/ApronLog");

    /** The file log's length before the test: what fileLog returns is written after it. */
    private static long logStart;
    /**
     * A new pair per test, made in openScreen and closed in closeScreen.
     */
    private PtyApron apron;
    /**
     * activity is screen's instance; tests that rebuild the screen replace both.
     */
    private ActivityController<MainActivity> screen;
    private MainActivity activity;

    @Before
    public void openScreen() throws Exception {
        // Marked mounted before the screen starts, as the file log lives under /sdcard.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The message logs are shared across tests; clearing them lets commandLogged and received
        // see only this test's lines.
        clearMessageLogs();
        apron = new PtyApron();
        // Set before the activity is built, so the screen opens the pty's app end and not a device
        // port.
        CommonConstance.HSTJP_PORT = apron.appPort();
        // Today's file may already hold earlier tests' lines, so fileLog reads only past this
        // offset; taken before setup, so the screen's start lines count.
        logStart = todayLog().length();
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        screen = Robolectric.buildActivity(MainActivity.class, launch).setup();
        activity = screen.get();
        // Blocks up to 5 s until the receive log reports the port open, so each test starts on a
        // working port.
        waitFor(() -> received("串口开启成功"), 5000);
    }

    @After
    public void closeScreen() throws Exception {
        // Some tests destroy the screen themselves; a second destroy is skipped.
        if (!activity.isDestroyed()) {
            screen.pause().stop().destroy();
        }
        apron.close();
    }

    @Test
    public void screenOpensWithItsViewsLogsToFileAndPlugsUsbAfterThreeSeconds() throws Exception {
        // The screen's first state: fixed version text, the not-initialised status, the
        // simulated-USB button shown and the log panel hidden.
        assertEquals("v1.6.3.211112", text(R.id.version_name));
        assertEquals("未初始化", text(R.id.init_status));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.simulation_plugs_usb).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.log_panel).getVisibility());
        // All eleven operation buttons are on screen.
        for (int id : new int[]{R.id.set_start_fly, R.id.set_over_fly, R.id.gzjg_open_operation,
                R.id.gzjg_close_operation, R.id.cover_open_operation, R.id.cover_close_operation,
                R.id.charging_open_operation, R.id.charging_close_operation, R.id.uav_open_close,
                R.id.remoter_open_close, R.id.reboot}) {
            assertTrue(activity.findViewById(id).isShown());
        }

        // Advances the main looper's clock by 3 s, running what the screen scheduled for then; the
        // simulated plug is expected to write two frames.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Each command is 55 AA, five bytes and a checksum: 0x55+0xaa+0x08+0x04 = 0x10b, whose low
        // byte is the closing 0b.
        assertEquals("55aa08040000000b", apron.nextCommand(2000));
        assertEquals("55aa08040100000c", apron.nextCommand(2000));
        waitFor(() -> commandLogged("来自用户端指令：模拟插拔USB"), 2000);
        // In the file log, S: prefixes a frame the app sent and R: one it received.
        waitFor(() -> fileLog().contains("S: 55aa08040000000b"), 3000);
        // the last line logged is written too, not left pending for the next call
        waitFor(() -> fileLog().contains("S: 55aa08040100000c"), 3000);
        // The start line carries the version text without its leading v.
        assertTrue(fileLog().contains("1.6.3.211112：Start Log"));
    }

    @Test
    public void fileLogWritesEveryLineOfABurstFromTwoThreads() throws Exception {
        // Two threads log 100 lines each at once; every line of both must reach the file, each as
        // "-> " plus the message and CRLF.
        Thread other = new Thread(() -> logBurst("b"));
        other.start();
        logBurst("a");
        other.join();
        // Polled, as lines may reach the file after log returns.
        waitFor(() -> {
            String log = fileLog();
            for (int i = 0; i < 100; i++) {
                // The CRLF suffix keeps "burst a1" from matching inside "burst a10".
                if (!log.contains("-> burst a" + i + "\r\n") || !log.contains("-> burst b" + i + "\r\n")) {
                    return false;
                }
            }
            return true;
        }, 5000);
    }

    @Test
    public void startRemovesDayFoldersOlderThanSevenDays() throws Exception {
        // A folder for a far past day with a file inside, and one for three days ago; only the
        // first is past the seven-day limit.
        File old = new File(LOG_DIR, "20200101");
        File recent = new File(LOG_DIR, new SimpleDateFormat("yyyyMMdd", Locale.CHINA)
                .format(new Date(System.currentTimeMillis() - 3 * 24 * 3600 * 1000L)));
        old.mkdirs();
        Files.write(new File(old, "Apron.txt").toPath(), "old".getBytes(StandardCharsets.UTF_8));
        recent.mkdirs();

        // Restarting the screen runs the start's cleanup again over the folders just made; this
        // build has no launch intent.
        screen.pause().stop().destroy();
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        activity = screen.get();

        // The old folder goes together with its file; the recent one stays.
        assertFalse(old.exists());
        assertTrue(recent.isDirectory());
    }

    @Test
    public void statusAndTemperatureFramesFillTheTexts() throws Exception {
        // One status frame sets nine texts: connection, init, gzjg, charging, cover, both error
        // codes, voltage and current. frame adds the head and checksum, giving
        // 55aa0102030506d204fa0002e2.
        apron.send(frame("01020305" + "06d204fa" + "0002"));
        // Waits on the cover text only; the others come from the same frame.
        waitFor(() -> text(R.id.cover_status).equals("机场罩：已打开"), 3000);
        assertEquals("已连接", text(R.id.connect_status));
        assertEquals("初始化完成", text(R.id.init_status));
        assertEquals("归中机构：LOCK", text(R.id.gzjg_status));
        assertEquals("充电状态：充电中", text(R.id.charage_status));
        assertEquals("传感器错误码：00000101", text(R.id.sensor_error));
        assertEquals("电机错误码：00000110", text(R.id.motor_error));
        assertEquals("电压：12.34V", text(R.id.voltage));
        assertEquals("电流：2.5A", text(R.id.ampere));

        // Frames starting f001, f002 and f003 each fill one temperature text.
        apron.send(frame("f001fd00" + "00000000" + "0000"));
        waitFor(() -> text(R.id.temperature).equals("机场温度：25.3℃"), 3000);
        apron.send(frame("f0022c01" + "00000000" + "0000"));
        waitFor(() -> text(R.id.cold_temperature).equals("制冷温度：30℃"), 3000);
        apron.send(frame("f0033200" + "00000000" + "0000"));
        waitFor(() -> text(R.id.hot_temperature).equals("制热温度：5℃"), 3000);

        // a frame that arrives in two reads is joined
        String split = frame("01020307" + "06d204fa" + "0002");
        // The first ten hex characters (five bytes) go out, then the rest 100 ms later; only the
        // changed sensor byte in the joined frame can move the sensor text.
        apron.send(split.substring(0, 10));
        Thread.sleep(100);
        apron.send(split.substring(10));
        waitFor(() -> text(R.id.sensor_error).equals("传感器错误码：00000111"), 3000);

        // The file log keeps the received frame in the same lowercase hex it arrived in.
        waitFor(() -> fileLog().contains("R: " + frame("01020305" + "06d204fa" + "0002")), 3000);
    }

    @Test
    public void malformedOrShortRepliesChangeNoStatus() throws Exception {
        // A valid frame first, so texts() captures set values rather than the defaults.
        apron.send(frame("01020305" + "06d204fa" + "0002"));
        waitFor(() -> text(R.id.cover_status).equals("机场罩：已打开"), 3000);
        List<String> before = texts();

        // Three bad inputs: a wrong 66bb header, the first ten of a frame's thirteen bytes, then a
        // whole frame with four stray hex characters behind it; none may change any of the nine
        // texts.
        apron.send("66bb" + frame("01010000" + "00000000" + "0001").substring(4));
        Thread.sleep(300);
        apron.send(frame("01010000" + "00000000" + "0001").substring(0, 20));
        Thread.sleep(300);
        apron.send(frame("01010000" + "00000000" + "0001") + "55aa0101");
        Thread.sleep(500);
        // A last idle applies anything the reader posted during the sleeps before the comparison.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(before, texts());
    }

    @Test
    public void silenceShowsDisconnected() throws Exception {
        // With no frame after the first, the connection text turns from connected to not connected
        // within 13 s.
        apron.send(frame("01020305" + "06d204fa" + "0002"));
        waitFor(() -> text(R.id.connect_status).equals("已连接"), 3000);
        waitFor(() -> text(R.id.connect_status).equals("未连接"), 13000);

        // meanwhile the controller's timer has asked for the three temperatures, 10 s after init
        List<String> queries = new ArrayList<>();
        // Reads commands until the third temperature query, failing with those read so far if one
        // is missing; the three queries must be the only commands and come in order. Example
        // checksum: 0x55+0xaa+0xf0+0x01 = 0x1f0, low byte f0.
        while (!queries.contains("55aaf003000000f2")) {
            String command = apron.nextCommand(4000);
            assertTrue(queries.toString(), command != null);
            queries.add(command);
        }
        assertEquals(Arrays.asList("55aaf001000000f0", "55aaf002000000f1", "55aaf003000000f2"), queries);
    }

    @Test
    public void eachButtonWritesItsFramesAndACommandLine() throws Exception {
        // Each press needs its exact frames in order; the drone button writes two, the first equal
        // to charging-close's.
        press(R.id.gzjg_open_operation, "归中机构放", "55aa050000000004");
        press(R.id.gzjg_close_operation, "归中机构收", "55aa040000000003");
        press(R.id.cover_open_operation, "打开机场罩：", "55aa0b000000000a");
        press(R.id.cover_close_operation, "关闭机场罩：", "55aa0a0000000009");
        press(R.id.charging_open_operation, "开启充电", "55aa060000000005");
        press(R.id.charging_close_operation, "关闭充电", "55aa070000000006");
        press(R.id.uav_open_close, "无人机开关机", "55aa070000000006", "55aa020000000001");
        press(R.id.remoter_open_close, "遥控器开关机", "55aa030000000002");
        press(R.id.reboot, "重启停机坪", "55aa80100000008f");
        press(R.id.simulation_plugs_usb, "模拟插拔USB", "55aa08040000000b", "55aa08040100000c");
        // The command log also holds each write as cmd: with uppercase hex; this waits for the
        // reboot's.
        waitFor(() -> commandLogged("cmd:55AA80100000008F"), 2000);

        // a tap during the pause after a write is written when the pause ends
        activity.findViewById(R.id.cover_open_operation).performClick();
        // The second tap comes 40 ms after the first, inside the pause; both frames must still
        // arrive, in tap order.
        Thread.sleep(40);
        activity.findViewById(R.id.cover_close_operation).performClick();
        assertEquals(Arrays.asList("55aa0b000000000a", "55aa0a0000000009"),
                Arrays.asList(apron.nextCommand(3000), apron.nextCommand(3000)));
    }

    @Test
    public void startOpensTheCoverFirstAndRefusesShutDownWhileBusy() throws Exception {
        // A start tap is answered with a success toast and a command-log line.
        activity.findViewById(R.id.set_start_fly).performClick();
        waitFor(() -> "成功".equals(String.valueOf(ShadowToast.getTextOfLatestToast())), 2000);
        waitFor(() -> commandLogged("来自用户端指令：一键启动 成功"), 2000);

        // Cover-open comes first; after the status frame the app writes the remote frame and the
        // drone button's two frames, then gzjg-open within 10 s.
        assertEquals("55aa0b000000000a", apron.nextCommand(3000));
        apron.send(frame("01020000" + "00000000" + "0002"));
        assertEquals(Arrays.asList("55aa030000000002", "55aa070000000006", "55aa020000000001"),
                Arrays.asList(apron.nextCommand(4000), apron.nextCommand(2000), apron.nextCommand(2000)));
        assertEquals("55aa050000000004", apron.nextCommand(10000));

        // While the start sequence still runs, a shut-down tap is refused with a failure toast and
        // command-log line.
        activity.findViewById(R.id.set_over_fly).performClick();
        waitFor(() -> "失败".equals(String.valueOf(ShadowToast.getTextOfLatestToast())), 2000);
        waitFor(() -> commandLogged("来自用户端指令：一键关机 失败"), 2000);
    }

    @Test
    public void shutDownLocksTheGzjgThenClosesTheCover() throws Exception {
        // The gzjg is put in UNLOCK first, the state shut-down starts from.
        apron.send(frame("01010000" + "00000000" + "0002"));
        waitFor(() -> text(R.id.gzjg_status).equals("归中机构：UNLOCK"), 3000);

        // Shut-down writes gzjg-close; after a status frame, the drone button's two frames,
        // charging-open and cover-close; after a frame ending 0001, the remote frame.
        activity.findViewById(R.id.set_over_fly).performClick();
        waitFor(() -> "成功".equals(String.valueOf(ShadowToast.getTextOfLatestToast())), 2000);
        assertEquals("55aa040000000003", apron.nextCommand(3000));
        apron.send(frame("01020000" + "00000000" + "0002"));
        assertEquals(Arrays.asList("55aa070000000006", "55aa020000000001", "55aa060000000005", "55aa0a0000000009"),
                Arrays.asList(apron.nextCommand(4000), apron.nextCommand(2000), apron.nextCommand(4000),
                        apron.nextCommand(3000)));
        apron.send(frame("01020000" + "00000000" + "0001"));
        assertEquals("55aa030000000002", apron.nextCommand(4000));
    }

    @Test
    public void thirdTapOnTheTitleTogglesTheLogPanel() throws Exception {
        // Logs a command first, so the panel's first list has a row to find.
        press(R.id.reboot, "重启停机坪", "55aa80100000008f");
        View title = activity.findViewById(R.id.right_activity_title);
        View panel = activity.findViewById(R.id.log_panel);
        // Two taps leave the panel hidden; the third shows it, command lines in the first list and
        // receive lines in the second.
        title.performClick();
        title.performClick();
        assertEquals(View.GONE, panel.getVisibility());
        title.performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertTrue(rows(R.id.list_view_first).stream().anyMatch(row -> row.endsWith("来自用户端指令：重启停机坪")));
        assertTrue(rows(R.id.list_view_second).stream().anyMatch(row -> row.contains("串口开启成功")));

        // Three more taps hide it again.
        for (int i = 0; i < 3; i++) {
            title.performClick();
        }
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void closingTheScreenClosesThePortAndStopsTheControllerTimer() throws Exception {
        // Kept to show that closing discards the controller: getInstance afterwards returns
        // another object.
        ParkingApronController controller = ParkingApronController.getInstance();
        // Destroying the screen stops both services, in either order, and closes the port, which
        // adds a disconnect line to the receive log.
        screen.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        Application app = RuntimeEnvironment.getApplication();
        List<String> stopped = Arrays.asList(shadowOf(app).getNextStoppedService().getComponent().getClassName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(stopped.contains(PullService.class.getName()) && stopped.contains(DriverService.class.getName()));
        assertTrue(received("断开连接"));
        assertNotSame(controller, ParkingApronController.getInstance());

        // Counts command lines, then waits past the controller's 10 s timer; no new cmd: line may
        // appear. Math.min keeps subList valid if the log shrank meanwhile.
        int logged = MessageLogger.getInstance().getCommandMessages().size();
        Thread.sleep(11000);
        shadowOf(Looper.getMainLooper()).idle();
        List<String> later = new ArrayList<>(MessageLogger.getInstance().getCommandMessages());
        assertTrue(later.subList(Math.min(logged, later.size()), later.size()).toString(),
                later.subList(Math.min(logged, later.size()), later.size()).stream().noneMatch(m -> m.contains("cmd:")));
        // the closed port's send and heartbeat threads have ended
        assertTrue(Thread.getAllStackTraces().keySet().stream().noneMatch(
                t -> t.getClass().getName().startsWith(SerialCommunicator.class.getName() + "$")));
    }

    /**
     * 100 numbered lines per caller, written straight to the file logger.
     */
    private static void logBurst(String name) {
        for (int i = 0; i < 100; i++) {
            FileLogger.getInstance().log("burst " + name + i);
        }
    }

    /** Taps a button and expects its frames at the apron, in order, and its line in the command log. */
    private void press(int id, String line, String... frames) throws Exception {
        // Each expected frame must arrive within 3 s, then the command-log line within 2 s; the
        // closing 150 ms sleep spaces one press from the next.
        activity.findViewById(id).performClick();
        for (String frame : frames) {
            assertEquals(frame, apron.nextCommand(3000));
        }
        waitFor(() -> commandLogged("来自用户端指令：" + line), 2000);
        Thread.sleep(150);
    }

    /** 55 AA, ten bytes, and the checksum (low byte of the sum), as the apron sends them. */
    static String frame(String tenBytes) {
        // The checksum adds every byte including 55 AA and keeps the low byte: for
        // 55aa0102030506d204fa0002 the sum is 738 (0x2e2), so e2 is appended.
        String head = "55aa" + tenBytes;
        int sum = 0;
        for (int i = 0; i < head.length(); i += 2) {
            sum += Integer.parseInt(head.substring(i, i + 2), 16);
        }
        return head + String.format("%02x", sum & 0xff);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The nine texts a status frame sets; the temperatures are left out.
     */
    private List<String> texts() {
        List<String> texts = new ArrayList<>();
        for (int id : new int[]{R.id.connect_status, R.id.init_status, R.id.gzjg_status, R.id.charage_status,
                R.id.cover_status, R.id.voltage, R.id.ampere, R.id.sensor_error, R.id.motor_error}) {
            texts.add(text(id));
        }
        return texts;
    }

    /**
     * Builds each row from the adapter instead of reading the list's child views, then reads its
     * title.
     */
    private List<String> rows(int listId) {
        ListView list = activity.findViewById(listId);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.title)).getText().toString());
        }
        return rows;
    }

    /**
     * Matched by the line's end, so whatever precedes the message is ignored.
     */
    private static boolean commandLogged(String line) {
        return MessageLogger.getInstance().getCommandMessages().stream().anyMatch(m -> m.endsWith(line));
    }

    /** The logs outlive a test; cleared, they show only what the next one does. */
    static void clearMessageLogs() {
        // Runs pending main-looper tasks first, so lines posted by a previous test land before the
        // clear and not after it.
        shadowOf(Looper.getMainLooper()).idle();
        MessageLogger.getInstance().getCommandMessages().clear();
        MessageLogger.getInstance().getReceiveMessages().clear();
    }

    /**
     * Receive lines may hold the text anywhere.
     */
    static boolean received(String line) {
        return MessageLogger.getInstance().getReceiveMessages().stream().anyMatch(m -> m.contains(line));
    }

    /**
     * Today's Apron.txt inside the yyyyMMdd folder.
     */
    private static File todayLog() {
        return new File(LOG_DIR, new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date()) + "/Apron.txt");
    }

    private static String fileLog() {
        try {
            // A missing file reads as empty; offset and length are clamped so a file shorter than
            // logStart gives an empty string: logStart 500 and a 300-byte file give offset 300,
            // length 0.
            byte[] log = todayLog().exists() ? Files.readAllBytes(todayLog().toPath()) : new byte[0];
            return new String(log, (int) Math.min(logStart, log.length), (int) Math.max(0, log.length - logStart),
                    StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Turned into an assertion failure, as the BooleanSupplier lambdas that call this
            // cannot throw checked exceptions.
            throw new AssertionError(e);
        }
    }

    /** Runs what other threads posted to the main looper until the condition holds. */
    static void waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            // Idles before each check so other threads' posted updates apply; the condition is
            // checked before the deadline, so one met right at the end still passes.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("condition not met within " + millis + " ms");
            }
            // 20 ms between polls lets the app's threads run.
            Thread.sleep(20);
        }
    }
}
