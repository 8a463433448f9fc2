/*
 * Routes text updates and toasts onto the main thread through a single static Handler bound to the
 * main looper. Callers on any thread queue a Message whose what code selects the action: 1 sets a
 * TextView's text, and 2 shows a toast.
 */
package com.telnovan.parkingapron.util2;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Pair;
import android.widget.TextView;

import com.telnovan.parkingapron.MyApplication;

public class UiMessageHandler {
    private static Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Code 1 carries a Pair of a TextView and its new text; code 2 carries a plain String
            // for ToastUtil.
            switch (msg.what) {
                case 1:
                    //异步显示文本
                    Pair<TextView, String> pair = (Pair<TextView, String>) msg.obj;
                    // If the view is null the update is silently dropped; a null text still
                    // reaches setText.
                    if (pair != null && pair.first != null) {//判断是否为空
                        pair.first.setText(pair.second);
                    }
                    break;
                case 2:
                    //Toast显示日志
                    ToastUtil.showToast(MyApplication.getInstance(), (String) msg.obj);
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }

        }
    };

    public static void showToastMessage(String message) {
        // Messages are delivered in the order they were sent, so several setTextAsync calls on one
        // view leave the last text showing.
        Message msg = new Message();
        msg.what = 2;
        msg.obj = message;
        handler.sendMessage(msg);
    }

    public static void setTextAsync(TextView textView, String message) {
        Message msg = new Message();
        msg.what = 1;
        Pair<TextView, String> pair = new Pair<>(textView, message);
        msg.obj = pair;
        handler.sendMessage(msg);
    }
}
