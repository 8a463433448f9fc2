/*
 * Builds an ongoing notification on the "apron" channel and creates that channel first when the
 * platform needs one. Callers only need buildNotification; the channel checks stay internal.
 */
package com.telnovan.parkingapron.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.telnovan.parkingapron.R;

public class NotificationHelper {
    private final NotificationManager notificationManager;
    private final Context context;

    public NotificationHelper(Context context){
        this.context = context;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private void createChannel() {
        // From API 26 the channel's low importance decides how the notification behaves, and the
        // builder's priority is not used.
        NotificationChannel notificationChannel = new NotificationChannel("apron",
                "当前运行",
                NotificationManager.IMPORTANCE_LOW);

        notificationChannel.setDescription("当前运行服务");
        notificationManager.createNotificationChannel(notificationChannel);
    }
    private boolean isChannelCreated(){
        return notificationManager.getNotificationChannel("apron") != null;
    }
    // 通知渠道仅在 Android 8.0 及以上需要创建
    private boolean needsChannel(){
        // The && short-circuits, so getNotificationChannel, which exists only from API 26, is
        // never called on older devices. On newer devices the channel is created once, and later
        // calls skip creation.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !isChannelCreated();
    }

    public Notification buildNotification(){
        if (needsChannel()) {
            createChannel();
        }
        // The id must match the channel created above. NotificationCompat ignores the id below API
        // 26.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "apron");
        builder.setSmallIcon(R.drawable.ic_notification);
        builder.setContentTitle("");
        builder.setContentText("");
        // Ongoing, so the user cannot swipe the notification away.
        builder.setOngoing(true);
        // The priority only takes effect below API 26.
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        return builder.build();

    }

}
