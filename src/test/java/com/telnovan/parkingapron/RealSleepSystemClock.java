package com.telnovan.parkingapron;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * Robolectric's SystemClock.sleep only moves a fake clock on; the app's serial threads and command
 * sequences need it to really sleep. The rest of the clock stays Robolectric's.
 */
@Implements(value = SystemClock.class, isInAndroidSdk = false)
public class RealSleepSystemClock extends ShadowPausedSystemClock {

    @Implementation
    protected static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Android's sleep keeps sleeping through interrupts and restores the flag after
            Thread.currentThread().interrupt();
        }
    }
}
