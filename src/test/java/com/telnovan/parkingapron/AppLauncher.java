package com.telnovan.parkingapron;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;

import standin.ApronStandIn;
import standin.SlsServerStandIn;

/**
 * Starts the app in Robolectric, its host here, as Android would (MyApplication, then the launcher
 * activity from its launcher intent), beside the stand-ins from stubs/: a socat pty pair whose app
 * end is linked at /dev/ttyS4, so that the start's serial scan picks it; the apron stand-in on the
 * other end; and the cloud-log servers' stand-in on the port of the app's setting sls_server_2,
 * keeping the logs it receives in target/sls-logstore.jsonl. Runs in real time for -Dseconds
 * (default 30) and prints the main screen's status texts as they change.
 * <p>
 * mvn test -Dtest=AppLauncher -Dseconds=60
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealSleepSystemClock.class)
public class AppLauncher {

    private static final Path APP_PORT = Paths.get("/dev/ttyS4");
    private static final int[] STATUS_TEXTS = {R.id.version_name, R.id.connect_status, R.id.init_status,
            R.id.gzjg_status, R.id.charage_status, R.id.cover_status, R.id.voltage, R.id.ampere,
            R.id.temperature, R.id.cold_temperature, R.id.hot_temperature, R.id.sensor_error, R.id.motor_error};

    private static SlsServerStandIn logServer;
    private static Process socat;
    private static ApronStandIn apron;

    /** Before Robolectric creates the application, so that its start finds the port and the log server. */
    @BeforeClass
    public static void startStandIns() throws Exception {
        logServer = new SlsServerStandIn(18930, Paths.get("target", "sls-logstore.jsonl"));
        Path apronEnd = Files.createTempDirectory("apron").resolve("apron");
        socat = PtyApron.socat(APP_PORT, apronEnd);
        apron = new ApronStandIn(apronEnd);
    }

    @Test
    public void run() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class);
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(launcher, launch).setup();

        long start = System.currentTimeMillis();
        long end = start + 1000L * Long.parseLong(System.getProperty("seconds", "30"));
        String[] shown = new String[STATUS_TEXTS.length];
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
            for (int i = 0; i < STATUS_TEXTS.length; i++) {
                String text = ((TextView) screen.get().findViewById(STATUS_TEXTS[i])).getText().toString();
                if (!text.equals(shown[i])) {
                    shown[i] = text;
                    System.out.printf("[%5.1f s] %s%n", (System.currentTimeMillis() - start) / 1000.0, text);
                }
            }
        }
        screen.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("log store stand-in kept " + logServer.getLogs().size() + " logs");
    }

    @AfterClass
    public static void stopStandIns() throws Exception {
        apron.close();
        socat.destroy();
        socat.waitFor();
        if (Files.isSymbolicLink(APP_PORT)) {
            Files.delete(APP_PORT);
        }
        logServer.close();
    }
}
