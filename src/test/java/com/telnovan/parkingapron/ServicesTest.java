/*
 * Runs DriverService's binder, PullService's watchdog and the boot broadcast inside Robolectric,
 * with PtyApron on the far end of the app's serial port, so each check sees both the binder reply
 * and the bytes the app really writes. setUp must point CommonConstance.HSTJP_PORT at the pty
 * before any service opens the port. tearDown exits the controller singleton before closing the
 * pty, because the controller outlives each test. Transactions are built by hand as interface
 * token plus int arguments, and replies are read back as an exception header followed by an int.
 */
package com.telnovan.parkingapron;

import static com.telnovan.parkingapron.MainActivityTest.clearMessageLogs;
import static com.telnovan.parkingapron.MainActivityTest.frame;
import static com.telnovan.parkingapron.MainActivityTest.received;
import static com.telnovan.parkingapron.MainActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;

import com.telnovan.parkingapron.constances.CommonConstance;
import com.telnovan.parkingapron.controllers.ParkingApronController;
import com.telnovan.parkingapron.servers.DriverService;
import com.telnovan.parkingapron.servers.PullService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * The binder other apps call, the watchdog and the boot start, with the components created as
 * Android creates them and the apron on a socat pty.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealSleepSystemClock.class)
public class ServicesTest {

    /**
     * Token that transact writes first; a call carrying any other token gets a SecurityException
     * written into its reply, as aCallWithoutTheInterfaceTokenIsRefused checks.
     */
    private static final String DESCRIPTOR = "com.telnovan.parkingapron.ParkingApronInterface";
    /**
     * Package the watchdog is expected to launch; installRemoteControlApp registers it with a
     * MAIN/LAUNCHER activity for the watchdog tests.
     */
    private static final String REMOTE_CONTROL = "com.garsalix.djiremotecontrol";

    private PtyApron apron;
    private Application app;

    @Before
    public void setUp() throws Exception {
        clearMessageLogs();
        apron = new PtyApron();
        // Must be set before any service is created, so the app opens the pty's app end and not a
        // real device.
        CommonConstance.HSTJP_PORT = apron.appPort();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        // The controller is a singleton that survives between tests, so it is exited here before
        // the pty it talks to goes away.
        ParkingApronController.getInstance().exit();
        apron.close();
    }

    @Test
    public void binderTransactionsReachTheController() throws Exception {
        IBinder binder = bindDriverService();

        // Code 22 with 300 and 50 must write two commands in the 55 AA cmd sub b4 b5 b6 checksum
        // layout: sub 07 with 300 = 0x012C sent low byte first as 2c 01, checksum
        // 0x55+0xAA+0xF0+0x07+0x2C+0x01 = 0x223, low byte 0x23; then sub 06 with 50 = 0x32,
        // checksum 0x227, low byte 0x27.
        Parcel reply = transact(binder, 22, 300, 50);
        reply.readException();
        assertEquals("55aaf0072c010023", apron.nextCommand(3000));
        assertEquals("55aaf00632000027", apron.nextCommand(3000));

        // The body follows the apron's status layout: type 01, gzjg 02, charging 00, voltage and
        // current bytes, and cover 02 last, which getCoverState then reports.
        apron.send(frame("01020000" + "00000000" + "0002"));
        waitFor(() -> ParkingApronController.getInstance().getCoverState() == 2, 3000);
        reply = transact(binder, 28);
        reply.readException();
        assertEquals(2, reply.readInt());

        // isCharging (26) follows the charging state, not the connection
        assertFalse(result(transact(binder, 26)));
        // Same status with only the charging byte set to 03, so code 26 turns true while the
        // connection stays as before.
        apron.send(frame("01020300" + "00000000" + "0002"));
        waitFor(() -> ParkingApronController.getInstance().getChargingState() == 3, 3000);
        assertTrue(result(transact(binder, 26)));

        assertFalse(ParkingApronController.getInstance().isReady());
        // Code 1 sets the ready flag that the watchdog tests rely on.
        transact(binder, 1).readException();
        assertTrue(ParkingApronController.getInstance().isReady());
    }

    @Test
    public void aRunningSequenceRefusesTheOthers() throws Exception {
        IBinder binder = bindDriverService();
        apron.send(frame("01020000" + "00000000" + "0002"));
        waitFor(() -> ParkingApronController.getInstance().getCoverState() == 2, 3000);

        // Code 24 starts a sequence that writes cmd 06 (checksum 0x55+0xAA+0x06 = 0x105, low byte
        // 05); while it runs, code 18 is refused with false.
        assertTrue(result(transact(binder, 24, 0)));
        assertFalse(result(transact(binder, 18, 0)));
        assertEquals("55aa060000000005", apron.nextCommand(3000));
        // Gives the code-24 sequence time to finish, so the next code 18 is accepted.
        Thread.sleep(1500);

        assertTrue(result(transact(binder, 18, 0)));
        // A second code 18 while the first is still running is refused too, so the refusal holds
        // for any running sequence, not only code 24.
        assertFalse(result(transact(binder, 18, 0)));
        assertEquals("55aa050000000004", apron.nextCommand(3000));
    }

    @Test
    public void aCallWithoutTheInterfaceTokenIsRefused() throws Exception {
        IBinder binder = bindDriverService();
        Parcel data = Parcel.obtain();
        // Any token other than DESCRIPTOR must make the service answer with a SecurityException
        // instead of acting.
        data.writeInterfaceToken("some.other.Interface");
        Parcel reply = Parcel.obtain();
        binder.transact(2, data, reply, 0);
        reply.setDataPosition(0);
        assertThrows(SecurityException.class, reply::readException);
        // Nothing may reach the pty within 500 ms, so the refused call left the serial line
        // untouched.
        assertNull(apron.nextCommand(500));
    }

    @Test
    public void watchdogTickLaunchesTheRemoteControlAppWhenNoResetCame() throws Exception {
        installRemoteControlApp();
        Robolectric.buildService(PullService.class).create();

        Intent launched = null;
        // Polls every 100 ms for up to 17 s; a null after that fails on the next line.
        for (int i = 0; i < 170 && launched == null; i++) {
            Thread.sleep(100);
            launched = shadowOf(app).getNextStartedActivity();
        }
        assertEquals(REMOTE_CONTROL, launched.getComponent().getPackageName());
    }

    @Test
    public void watchdogTickOnlyClearsTheFlagThatResetApronSet() throws Exception {
        installRemoteControlApp();
        // The ready flag is set before the watchdog starts, so its tick finds a reset and should
        // only clear the flag.
        transact(bindDriverService(), 1).readException();
        Robolectric.buildService(PullService.class).create();

        for (int i = 0; i < 170 && ParkingApronController.getInstance().isReady(); i++) {
            Thread.sleep(100);
        }
        assertFalse(ParkingApronController.getInstance().isReady());
        // Waits a little more so that a launch started on the same tick would already be recorded.
        Thread.sleep(500);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void bootCompletedStartsTheServicesAndTheScreenSixSecondsLater() throws Exception {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Delivers the broadcast to the receiver on the main looper, which shows the toast at
        // once.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("StartUpReceiver", ShadowToast.getTextOfLatestToast());
        // Nothing has started at 5 s and everything has by 7 s, so the starts must come between 5
        // and 7 s after boot.
        Thread.sleep(5000);
        assertNull(shadowOf(app).getNextStartedService());

        Thread.sleep(2000);
        Intent driver = shadowOf(app).getNextStartedService();
        assertEquals(DriverService.class.getName(), driver.getComponent().getClassName());
        assertEquals(PullService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        Intent screen = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), screen.getComponent().getClassName());
        // Android requires FLAG_ACTIVITY_NEW_TASK to start an activity from a non-activity context
        // such as a receiver.
        assertTrue((screen.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // Creating the service from the intent the receiver sent runs its onCreate, which must put
        // it in the foreground with a notification.
        DriverService service = Robolectric.buildService(DriverService.class, driver).create().get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("apron", notification.getChannelId());
        // Compared as a raw generated resource id, so this breaks whenever the R ids shift.
        assertEquals(2131427330, notification.getSmallIcon().getResId());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // IMPORTANCE_LOW keeps the foreground notification silent.
        assertEquals(NotificationManager.IMPORTANCE_LOW, manager.getNotificationChannel("apron").getImportance());
    }

    /** Binds DriverService as a client would and returns the binder it hands out. */
    private IBinder bindDriverService() throws Exception {
        Intent intent = new Intent(app, DriverService.class);
        ServiceController<DriverService> service = Robolectric.buildService(DriverService.class, intent).create();
        IBinder binder = service.get().onBind(intent);
        // Waits up to 5 s for the port-opened message, so the serial port is open before any
        // transaction is sent.
        waitFor(() -> received("串口开启成功"), 5000);
        return binder;
    }

    /**
     * Writes the interface token, then each int in order, asserts the call was handled, and
     * rewinds the reply so readException starts at its header.
     */
    private static Parcel transact(IBinder binder, int code, int... args) throws Exception {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInterfaceToken(DESCRIPTOR);
        for (int arg : args) {
            data.writeInt(arg);
        }
        assertTrue(binder.transact(code, data, reply, 0));
        reply.setDataPosition(0);
        return reply;
    }

    /**
     * Rethrows any exception the service wrote, then reads the boolean, which the reply carries as
     * an int with 0 meaning false.
     */
    private static boolean result(Parcel reply) {
        reply.readException();
        return reply.readInt() != 0;
    }

    /**
     * An activity answering MAIN/LAUNCHER is what PackageManager.getLaunchIntentForPackage
     * resolves for a package.
     */
    private void installRemoteControlApp() {
        PackageInfo info = new PackageInfo();
        info.packageName = REMOTE_CONTROL;
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(REMOTE_CONTROL, REMOTE_CONTROL + ".MainActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
    }
}
