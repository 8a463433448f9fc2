package com.garsalix.base.util;

import android.os.Build;

public class DeviceUtil {

    /**
     * The device's serial number. From Android 8 it needs a privileged permission; without it the
     * old Build.SERIAL field is used, which then reads "unknown".
     */
    public static String getSerial() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                return Build.getSerial();
            }
        } catch (SecurityException e) {
            // falls back below
        }
        return Build.SERIAL;
    }
}
