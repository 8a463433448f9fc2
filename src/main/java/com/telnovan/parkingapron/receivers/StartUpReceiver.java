/*
 * Starts the app's background work when it receives a broadcast, typically at device boot.
 * onReceive shows a short toast, logs a start-up line through MessageLogger and schedules a
 * one-shot task. That task starts DriverService and PullService and then opens MainActivity. The
 * order matters: DriverService sets up the shared apron controller, and PullService depends on
 * that controller's ready flag.
 */
package com.telnovan.parkingapron.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.Toast;

import com.telnovan.parkingapron.MainActivity;
import com.telnovan.parkingapron.log.MessageLogger;
import com.telnovan.parkingapron.servers.DriverService;
import com.telnovan.parkingapron.servers.PullService;

import java.util.Timer;
import java.util.TimerTask;

public class StartUpReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {
        Toast.makeText(context, "StartUpReceiver", Toast.LENGTH_SHORT).show();
        // Any intent with a non-null action gets past this check, because the action's value is
        // never compared, so every broadcast this receiver is registered for starts the same work.
        if (context == null || intent == null || intent.getAction() == null) {
            return;
        }
        try {
            MessageLogger.getInstance().postReceiveMessage("开机启动");
            // The start-up work runs 6000 ms later on a Timer thread, and onReceive returns at
            // once. The task cancels its timer when done, which ends that thread.
            final Timer timer = new Timer();
            TimerTask tt = new TimerTask() {
                @Override
                public void run() {
                    try {
                        // From Android 8.0 (API 26) on, an app in the background can start a
                        // service only as a foreground service, so DriverService goes through
                        // startForegroundService there and through plain startService below that
                        // level.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            context.startForegroundService(new Intent(context, DriverService.class));
                        } else {
                            context.startService(new Intent(context, DriverService.class));
                        }
                        context.startService(new Intent(context, PullService.class));
                        Intent mainIntent = new Intent();
                        mainIntent.setClass(context, MainActivity.class);
                        // NEW_TASK is required because the context here is a receiver's context,
                        // not an Activity, and starting an activity from a non-Activity context
                        // without this flag throws.
                        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(mainIntent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    timer.cancel();
                }
            };
            timer.schedule(tt, 6000);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
