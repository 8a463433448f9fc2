/*
 * Shows toasts from any thread by posting the work to the main looper.
 */
package com.telnovan.parkingapron.util2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class ToastUtil {
    private static Toast toast;
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void showToast(Context context, String text, int duration) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The static toast field is read and written only inside main-thread runnables,
                // and cancelling the previous toast means a rapid series of calls shows just the
                // latest text.
                if (toast != null)
                    toast.cancel();
                toast = Toast.makeText(context, text, duration);
                toast.show();
            }
        });
    }

    public static void showToast(Context context, String text) {
        showToast(context, text, Toast.LENGTH_SHORT);
    }
}
