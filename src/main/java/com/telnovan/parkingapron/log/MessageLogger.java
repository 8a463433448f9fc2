/*
 * Keeps two timestamped log lists, one for commands and one for received messages, and pushes each
 * new line to registered listeners. The post methods wrap the text in a Message and send it to a
 * Handler on the main looper. Because of that, lines from the post methods are appended and
 * delivered to listeners on the main thread, whatever thread posted them. A command post is also
 * written to Logs at once on the caller's thread. The enabled flag is checked only when a queued
 * message is handled, not when it is posted.
 */
package com.telnovan.parkingapron.log;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.telnovan.parkingapron.interfaces.IMessageArrive;
import com.telnovan.parkingapron.util.CommonUtil;
import com.garsalix.fslog.Logs;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MessageLogger {
    /**
     * Volatile, so a change made on another thread is seen by the main thread. While false,
     * handled lines are dropped, not buffered.
     */
    public static volatile boolean enabled = true;
    private static final MessageLogger INSTANCE = new MessageLogger();

    /**
     * The pattern gives month-day and hour:minute:second with a trailing space, which separates
     * the time from the message text.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm:ss ");
    private List<String> commandMessages = new ArrayList<>();
    private List<String> receiveMessages = new ArrayList<>();
    private List<IMessageArrive> listeners = new ArrayList<>();
    /**
     * Counts every reportStatus call and is used only for sampling.
     */
    private int counter = 0;

    private MessageLogger() {
        // Bound to the main looper, so handleMessage runs on the main thread. Any what value other
        // than MSG_COMMAND or MSG_RECEIVE is ignored.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                String message = (String) msg.obj;
                switch (msg.what){
                    case MSG_COMMAND:{
                        MessageLogger.this.putCommandMessage(message);
                        break;
                    }

                    case MSG_RECEIVE:{
                        MessageLogger.this.putReceiveMessage(message);
                        break;
                    }
                }

            }
        };
    }

    private String formatTime() {
        return dateFormat.format(new Date());
    }


    public static MessageLogger getInstance() {
        return INSTANCE;
    }

    private void putCommandMessage(String msg) {

        if (!enabled) {
            return;
        }
        // 到三百即自动清空
        if (commandMessages.size() > 300) {
            // The list is cleared only when its size goes past 300, so it holds at most 301
            // entries. At size 300 the new line is added, giving 301. At size 301 the list is
            // cleared and then the new line is added, giving 1.
            commandMessages.clear();
        }
        String processedMessage = formatTime() + msg;
        commandMessages.add(processedMessage);
        notifyListeners(true, processedMessage);
    }

    private Handler handler;

    private static final int MSG_COMMAND = 1;
    private static final int MSG_RECEIVE = 2;

    public void postReceiveMessage(String msg){
        // Message.obtain takes a message from the system pool, not a new allocation.
        Message message = Message.obtain();
        message.what = MSG_RECEIVE;
        message.obj = msg;
        handler.sendMessage(message);
    }

    public void postCommandMessage(String msg){

        // This runs before queueing, so the command reaches Logs even when enabled is false.
        Logs.log(msg);
        Message message = Message.obtain();
        message.what = MSG_COMMAND;
        message.obj = msg;
        handler.sendMessage(message);

    }

    public void reportStatus(String status){
        // Only every tenth call is recorded: calls 10, 20 and 30 post a line, and calls 1 to 9
        // post nothing.
        counter++;

        // 每十次状态只记录一次
        if (counter%10 == 0){
            String msg = "机场状态:" + status;
            postReceiveMessage(msg);
        }
    }

    /**
     * This method is public, so a direct call appends and notifies on the caller's thread and
     * skips the handler.
     */
    public void putReceiveMessage(String msg) {
        if (!enabled) {
            return;
        }
        // 到三百即自动清空
        if (receiveMessages.size() > 300) {
            receiveMessages.clear();
        }
        String processedMessage = formatTime() + msg;

        receiveMessages.add(processedMessage);
        notifyListeners(false, processedMessage);
    }

    public void removeListener(IMessageArrive listener) {
        if (listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }
    public void logCommand(byte[] cmd){
        // The hex text from CommonUtil.bytesToHex is uppercased and prefixed with "cmd:". It then
        // goes through postCommandMessage, so it also reaches Logs.
        this.postCommandMessage("cmd:"+CommonUtil.bytesToHex(cmd).toUpperCase());
    }

    public List<String> getReceiveMessages() {
        // Returns the live list, not a copy, so a caller sees later additions and clears.
        return receiveMessages;
    }

    private void notifyListeners(boolean isInCommand, String msg) {
        // The loop runs over the live list, so a listener must not call addListener or
        // removeListener from inside a callback.
        for (IMessageArrive listener : listeners) {
            if (isInCommand) {
                listener.commandMessageArrive(msg);
            } else {
                listener.receiveMessageArrive(msg);
            }
        }
    }

    public void addListener(IMessageArrive listener) {
        // Duplicate registrations are ignored, so each listener gets each line once.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public List<String> getCommandMessages() {
        return commandMessages;
    }
}
