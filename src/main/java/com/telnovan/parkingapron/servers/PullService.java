/*
 * Runs a repeating check on the controller's ready flag. Each tick consumes a set flag by clearing
 * it. If the flag is already clear, meaning nothing has set it since the last tick, the tick
 * launches an external app package instead.
 */
package com.telnovan.parkingapron.servers;

import android.content.Intent;
import android.os.IBinder;

import com.telnovan.parkingapron.controllers.ParkingApronController;
import com.telnovan.parkingapron.util.CommonUtil;

import java.util.Timer;
import java.util.TimerTask;

public class PullService extends CommonService {
    private Timer timer;
    private TimerTask pullTask;

    public PullService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        timer = new Timer();
        pullTask = new TimerTask() {
            @Override
            public void run() {
                if (ParkingApronController.getInstance().isReady()) {
                    ParkingApronController.getInstance().setReady(false);
                } else {
                    CommonUtil.launchApp(getApplicationContext(), "com.garsalix.djiremotecontrol", getApplicationContext().getPackageManager());
                }
            }
        };
        // The first run is 15000 ms after onCreate, and then every 30000 ms; the task runs on the
        // Timer's own thread.
        timer.schedule(pullTask, 15000, 30000);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling stops future runs and ends the timer thread; nulling both fields drops the
        // references once the service is destroyed.
        if (timer != null)
            timer.cancel();
        timer = null;
        pullTask = null;
    }
}
