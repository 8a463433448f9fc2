/*
 * Drives one serial port. open() starts three threads that share the port streams and a few flags:
 * a reader, a writer and a heartbeat. The reader turns incoming bytes into lowercase hex text,
 * logs and reports it, and hands each 26-character (13-byte) frame starting with 55aa to the
 * controller. The writer sleeps until send() or setSendData() stores new bytes, then writes the
 * newest stored bytes once. The heartbeat thread watches a flag the reader sets whenever data
 * arrives, and tells the controller the port is gone after a silent interval; close() signals all
 * three threads to stop and closes the port.
 */
package com.telnovan.parkingapron.serial;

import android.os.SystemClock;

import cardreader_serialport.SerialPort;

import com.telnovan.parkingapron.log.MessageLogger;
import com.telnovan.parkingapron.beans.SerialBean;
import com.telnovan.parkingapron.controllers.ParkingApronController;
import com.telnovan.parkingapron.util.CommonUtil;
import com.telnovan.parkingapron.util.logging.FileLogger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class SerialCommunicator {

    private String portName = "/dev/ttymxc0";
    private int baudRate = 9600;
    /**
     * Set only by open() after the threads have started, and cleared by close(); a heartbeat
     * timeout does not change it.
     */
    private boolean connected = false; // 连接状态
    /**
     * Replaced, not queued: two send() calls before the next write leave only the second to be
     * written.
     */
    private byte[] sendData = {0x30};  // 默认发送的消息内容
    private int sendInterval = 80; // 连续发送间隔

    /**
     * Bytes received but not yet used, as two lowercase hex characters per byte; only the read
     * thread touches it.
     */
    private String receiveBuffer = ""; // 接收到的消息
    private ArrayList<String> receivedParts = new ArrayList<String>(); // 接收到的消息碎片， 按顺序执行的
    /**
     * Starts true so the first heartbeat pass never reports a disconnect.
     */
    private volatile boolean receivedFlag = true;  // 接收数据的标志，包括正确和错误的数据，控制心跳使用

    private SerialPort serialPort;
    private OutputStream outputStream;
    private InputStream inputStream;
    private ReadThread readThread;
    private SendThread sendThread;

    /**
     * In milliseconds. Because the flag is only checked once per sleep, a disconnect is reported
     * after roughly 5000 to 10000 ms of silence.
     */
    private int heartbeatTimeout = 5000; // 心跳检测间隔，在这个时长内未收到任何数据包，则认为串口断开
    private HeartbeatThread heartbeatThread;

    private ParkingApronController controller; // 主程序操作类

    /**
     * Stores settings only; nothing is opened until open().
     */
    public SerialCommunicator(String portName, int baudRate, ParkingApronController controller) {
        this.portName = portName;
        this.baudRate = baudRate;
        this.controller = controller;
    }

    public byte[] getSendData() {
        return sendData;
    }

    /**
     * 打开串口
     */
    public void open() throws IOException {
        // 创建串列端口。
        serialPort = new SerialPort(new File(portName), baudRate, 0);

        // The streams are taken before any thread starts, because the read thread returns at once
        // if inputStream is still null.
        outputStream = serialPort.getOutputStream();
        inputStream = serialPort.getInputStream();


        //启动通讯线程监听
        readThread = new ReadThread();
        readThread.start();

        //启动发送线程
        sendThread = new SendThread();
        // Paused before start, so nothing is written, not even the default sendData, until the
        // first send().
        sendThread.pause(); // 刚启动的时候等待指令
        sendThread.start();

        connected = true;

        //启动心跳监听
        heartbeatThread = new HeartbeatThread();
        heartbeatThread.start();
    }

    /**
     * 关闭串口
     */
    public void close() {
        MessageLogger.getInstance().postReceiveMessage("断开连接");
        if (readThread != null) {
            readThread.interrupt();
        }
        if (serialPort != null) {
            serialPort.close();
            serialPort = null;
        }
        if (sendThread != null) {
            sendThread.interrupt();
        }
        if (heartbeatThread != null) {
            // The heartbeat loop checks this only after its current sleep ends, so it exits up to
            // 5000 ms later.
            heartbeatThread.running = false;
        }

        connected = false;
    }

    /**
     * 判断是否连接
     */
    public boolean isConnected() {
        return connected;
    }

    /**
     * 发送数据
     */
    public void send(byte[] sendBuffer) {
        // The write happens on the send thread, so send() returns at once.
        MessageLogger.getInstance().logCommand(sendBuffer);
        setSendData(sendBuffer);
    }

    public void setSendData(byte[] data) {
        this.sendData = data;
        // Before open() the bytes are only stored; open() starts the thread paused, so they are
        // written only after a later call wakes it.
        if (sendThread != null) sendThread.wake();
    }

    /**
     * 写入内容
     */
    private void writeBytes(byte[] data) {
        // IOException is printed and swallowed so the send loop keeps running; the hex line is
        // logged even when there is no output stream.
        try {
            if (outputStream != null) {
                outputStream.write(data);
                outputStream.flush();
            }
            String sentHex = CommonUtil.bytesToHex(data);
            FileLogger.getInstance().log("S: " + sentHex);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 读取线程
     */
    private class ReadThread extends Thread {
        /**
         * Each pass reads one chunk, appends its hex to receiveBuffer, and then either dispatches
         * whole frames or keeps a short remainder for the next pass.
         */
        @Override
        public void run() {
            super.run();
            while (!isInterrupted()) {
                try {
                    byte[] buffer = new byte[128];
                    if (inputStream == null) {
                        return;
                    }
                    // Reads at most 128 bytes per call.
                    int size = inputStream.read(buffer);

                    for (int i = 0; i < size; i++) {
                        String hex = "";
                        // Adding 256 gives a negative byte its unsigned value, e.g. -86 becomes
                        // 170, hex aa; a single digit such as 5 gets a leading 0, giving 05.
                        if (buffer[i] < 0) {
                            hex = Integer.toHexString(buffer[i] + 256);
                        } else {
                            hex = Integer.toHexString(buffer[i]);
                        }
                        if (hex.length() == 1) { // 单字节数字
                            receivedParts.add("0".concat(hex));
                        } else {
                            receivedParts.add(hex);
                        }
                    }

                    for (int i = 0; i < receivedParts.size(); i++) {
                        receiveBuffer = receiveBuffer.concat(receivedParts.get(i));
                        // Set for every received byte, including bytes of frames that are later
                        // dropped, so any traffic at all satisfies the heartbeat.
                        receivedFlag = true;
                    }
                    receivedParts.clear();
                    // 写入日志文件
                    FileLogger.getInstance().log("R: " + receiveBuffer);
                    // 上报接收到的数据
                    MessageLogger.getInstance().reportStatus(receiveBuffer);

                    // 26 characters is one 13-byte frame. Other lengths of 26 or more are dropped;
                    // a shorter buffer is kept for the next pass, so a frame split over two reads
                    // is joined.
                    if (receiveBuffer.length() == 26) { // 确定只有一个消息的情况下使用
                        if (receiveBuffer.startsWith("55aa") || receiveBuffer.startsWith("55AA")) { //只处理正确的应答包
                            SerialBean bean = new SerialBean();
                            bean.setComPortAndMsg(portName, receiveBuffer);
                            //处理接收到的数据
                            controller.serialPortDataReceive(bean);
                            receiveBuffer = "";
                        } else {
                            receiveBuffer = "";// 清空接收到的数据
                            continue;
                        }

                    } else if (receiveBuffer.length() == 52) { // 两个消息合并在一起的处理
                        // Two frames arriving together: the first 26 characters and the remaining
                        // 26 are each handed over if they start with 55aa.
                        String[] msgArray = new String[]{receiveBuffer.substring(0, 26), receiveBuffer.substring(26)};
                        for (String msg : msgArray) {
                            if (msg.startsWith("55aa")) { //只处理正确的应答包
                                SerialBean bean = new SerialBean();
                                bean.setComPortAndMsg(portName, msg);
                                //处理接收到的数据
                                controller.serialPortDataReceive(bean);
                            }
                        }
                    }
                    // Handles the 52-character case and any other length of 26 or more; after a
                    // 26-character frame the buffer is already empty.
                    if (receiveBuffer.length() >= 26) {
                        receiveBuffer = ""; // 写入字符后清空接收到的数据
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * wake() and the wait loop use the thread's own monitor, so a wake is never missed between the
     * paused check and wait().
     */
    private class SendThread extends Thread {
        boolean paused = true;

        public synchronized void wake() {
            this.paused = false;
            notify();
        }

        public void pause() {
            this.paused = true;
        }

        @Override
        public void run() {
            super.run();
            while (!isInterrupted()) {
                synchronized (this) {
                    while (paused) {
                        try {
                            wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            return; // close() interrupts the wait: the thread ends
                        }
                    }
                    // Paused before the write, so a send() arriving during the write or the
                    // 80 ms sleep below wakes the next pass, which writes it.
                    pause();
                }
                // sendData is read after the lock is released, so the bytes written are the newest
                // ones stored by that moment.
                writeBytes(getSendData());
                // Keeps at least 80 ms between writes.
                SystemClock.sleep(sendInterval);
            }
        }
    }

    /**
     * 心跳监测线程（超过检测间隔没有收到数据，通知控制器串口断开）
     */
    private class HeartbeatThread extends Thread {
        /**
         * Makes controller.disConnect() run once per silent stretch; it is cleared when data
         * returns, so a later silence is reported again.
         */
        private boolean timeoutReported = false;
        private volatile boolean running = true;

        @Override
        public void run() {
            super.run();
            while (running) {
                if (receivedFlag) {
                    timeoutReported = false;
                }
                if (!receivedFlag && !timeoutReported) {
                    controller.disConnect(); // 判定为串口断开
                    timeoutReported = true;
                }
                // Only the read thread sets the flag again, so finding it false on the next pass
                // means no byte arrived during the whole sleep.
                receivedFlag = false;
                SystemClock.sleep(heartbeatTimeout);
            }
        }
    }

}
