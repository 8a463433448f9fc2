/*
 * Checks the application's start in Robolectric: the serial scan picks /dev/ttyS4 while the
 * scanned directory lists ttyS4, and /dev/ttyS0 once that file is gone. The directory is handed
 * over through the serialport.dir system property before Robolectric creates the application, and
 * onCreate is called a second time to rescan.
 */
package com.telnovan.parkingapron;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.garsalix.base.AppContext;
import com.telnovan.parkingapron.constances.CommonConstance;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    private static File devDir;

    /** Runs before Robolectric creates the application: the scan sees ttyS0 and ttyS4. */
    @BeforeClass
    public static void serialPorts() throws Exception {
        devDir = Files.createTempDirectory("dev").toFile();
        new File(devDir, "ttyS0").createNewFile();
        new File(devDir, "ttyS4").createNewFile();
        System.setProperty("serialport.dir", devDir.getPath());
    }

    @Test
    public void startPicksTtyS4WhenListedElseTtyS0() {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        // The started application is both MyApplication's instance and AppContext's context; here
        // getApplicationContext returns the application itself.
        assertSame(app, MyApplication.getInstance());
        assertSame(app, AppContext.getContext());
        assertEquals("/dev/ttyS4", CommonConstance.HSTJP_PORT);

        // Only ttyS0 is left, so the second onCreate must fall back to it.
        new File(devDir, "ttyS4").delete();
        app.onCreate();
        assertEquals("/dev/ttyS0", CommonConstance.HSTJP_PORT);
    }
}
