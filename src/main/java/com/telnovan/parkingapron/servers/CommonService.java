package com.telnovan.parkingapron.servers;

import android.app.Service;

import com.telnovan.parkingapron.notification.NotificationHelper;

/**
 * Base of the app's services. Each goes to the foreground with NotificationHelper's notification
 * when created, as a service started with startForegroundService must.
 */
public abstract class CommonService extends Service {

    private static final int NOTIFICATION_ID = 1;

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(NOTIFICATION_ID, new NotificationHelper(this).buildNotification());
    }
}
