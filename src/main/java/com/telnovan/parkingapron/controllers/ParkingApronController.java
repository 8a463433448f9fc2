/*
 * Drives a parking-apron controller board over a serial port. It sends fixed command frames,
 * decodes status and temperature replies into a shared ParkingApronBean, and notifies registered
 * observers when values change. One shared instance is set up by init, which opens the port on a
 * background thread and schedules temperature queries; exit closes the port, cancels the timer and
 * shuts down the executor. Replies enter through serialPortDataReceive, which sends them to
 * parseStatus or parseTemperature, and the getters read back the bean these fill. The multi-step
 * sequences run on their own threads, gated by the busy flag, and poll that bean while they wait,
 * so they depend on status replies arriving meanwhile.
 */
package com.telnovan.parkingapron.controllers;

import android.os.SystemClock;

import androidx.annotation.Keep;

import com.telnovan.parkingapron.ParkingApronBean;
import com.telnovan.parkingapron.beans.SerialBean;
import com.telnovan.parkingapron.constances.CommonConstance;
import com.telnovan.parkingapron.constances.ParkingApronConstance;
import com.telnovan.parkingapron.serial.SerialCommunicator;
import com.telnovan.parkingapron.util.logging.LogUtil;
import com.telnovan.parkingapron.interfaces.ParkingApronObservable;
import com.telnovan.parkingapron.interfaces.ParkingApronObserver;
import com.telnovan.parkingapron.interfaces.SerialPortReceiveListener;
import com.telnovan.parkingapron.log.MessageLogger;
import com.telnovan.parkingapron.util.CommonUtil;
import com.garsalix.fslog.Logs;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ParkingApronController implements SerialPortReceiveListener, ParkingApronObserver {


    //串口
    private static SerialCommunicator serialPort;

    // 单例实例
    private static ParkingApronController instance;
    // 轮询检测时间
    private long pollInterval = 200L;
    /**
     * Holds "-1" until the first status frame and then the last raw status reply; being static,
     * exit does not reset it.
     */
    private static String lastStatus = "-1";
    // 第一次初始化
    private boolean firstInit = true;
    // 连接状态
    private boolean connected = false;

    /**
     * Notified on whichever thread calls serialPortDataReceive or disConnect.
     */
    private ArrayList<ParkingApronObservable> observers = new ArrayList<>();

    /**
     * Latest decoded board state; parseStatus stores the charging byte through setCoverState and
     * the cover byte through setChargingState, and the getters read them back the same crossed
     * way.
     */
    private ParkingApronBean bean = new ParkingApronBean();

    /**
     * Set under the controller's lock by the sequence methods and cleared by their worker threads
     * when the sequence ends; volatile so isBusy sees the worker's write.
     */
    private volatile boolean busy = false;
    /**
     * Changed only through setReady and separate from the bean's ready bit that isInitOk reports.
     */
    private boolean ready = false;
    /**
     * Set when startFly is accepted and cleared when overFly is accepted, before either sequence
     * runs.
     */
    private boolean flying = false;

    /**
     * Runs triggerUsbPlug tasks one at a time in submission order, so two triggers never
     * interleave their frames.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();



    /**
     * Opens the port on a new thread so init returns before the open finishes; failures are only
     * logged and posted, never reported to the caller.
     */
    private void openSerialPort(final String portName) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // An already connected static port is reused, so a second call sends nothing
                    // to the device.
                    if (serialPort == null || !serialPort.isConnected()) {
                        LogUtil.debug("停机坪串口打开...");
                        MessageLogger.getInstance().postReceiveMessage("停机坪串口打开...");
                        serialPort = new SerialCommunicator(portName, CommonConstance.HSTJP_RATE, ParkingApronController.this);
                        serialPort.open();
                    }
                    // The success messages follow this pause even when the existing port was
                    // reused.
                    SystemClock.sleep(500);
                    LogUtil.debug("串口开启成功！串口名：".concat(portName));
                    LogUtil.debug("轮询检测时间：" + pollInterval);
                    MessageLogger.getInstance().postReceiveMessage("串口开启成功！串口名：".concat(portName));
                    MessageLogger.getInstance().postReceiveMessage("轮询检测时间：" + pollInterval);
                } catch (IOException ioe) {
                    // A null exception message is replaced so the posted text is never "...Error:
                    // null"; each catch uses its own placeholder.
                    String msg = ioe.getMessage();
                    if (msg == null) {
                        msg = "error";
                    }
                    LogUtil.debug("Serialport disconnect Error: " + msg);
                    MessageLogger.getInstance().postReceiveMessage("Serialport disconnect Error: " + msg);
                } catch (SecurityException se) {
                    se.printStackTrace();
                    LogUtil.logThrowable("串口打开 ", se);
                    String msg = se.getMessage();
                    if (msg == null) {
                        msg = "error1";
                    }
                    MessageLogger.getInstance().postReceiveMessage("Serialport disconnect Error: " + msg);
                } catch (Exception e) {
                    e.printStackTrace();
                    String msg = e.getMessage();
                    if (msg == null) {
                        msg = "error2";
                    }
                    MessageLogger.getInstance().postReceiveMessage("Serialport disconnect Error: " + msg);
                }
            }
        }).start();
    }

    /**
     * Lazily creates the shared instance with a double-checked lock so concurrent first calls
     * build only one.
     */
    public static ParkingApronController getInstance() {
        if (instance == null) {
            synchronized (ParkingApronController.class) {
                if (instance == null) {
                    instance = new ParkingApronController();
                }
            }
        }
        return instance;
    }

    /**
     * Sends the gzjgOpenClose(false) command every 2 s until the bean reports GZJG_STATE_LOCK; the
     * state only changes when a status reply is parsed. With count 0 to 60, at most 61 commands go
     * out, roughly 122 s, before it gives up silently and the caller carries on.
     */
    private void ensureGzjgLocked() {
        int count = 0;
        while (getInstance().getGzjgState() != ParkingApronConstance.GZJG_STATE_LOCK) {
            getInstance().gzjgOpenClose(false);
            SystemClock.sleep(2000);
            if (count == 60) {
                break;
            }
            count++;
        }
    }

    /**电流变化*/
    @Override
    public String ampereChange() {
        return bean.getAmpere();
    }

    /**
     * 停止充电
     **/
    @Override
    public void chargingOff() {
        byte[] data = new byte[]{(byte) 0x55, (byte) 0xAA, (byte) 0x07, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x06};

        // A null port drops the frame silently; every send method below follows the same rule.
        if (serialPort != null) {
            serialPort.send(data);
        }
    }

    /**
     * 开始充电
     **/
    @Override
    public void chargingOn() {
        byte[] data = new byte[]{(byte) 0x55, (byte) 0xAA, (byte) 0x06, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x05};

        if (serialPort != null) {
            serialPort.send(data);
        }
    }

    /**
     * Returns true only to say the sequence was accepted; the work runs afterwards. With smart
     * false it only waits for the lock state and starts charging.
     */
    @Override
    public synchronized boolean chargingOnSmart(boolean smart) {
        // Like startFly and overFly, this sequence holds busy while it runs, so the other
        // sequences are refused meanwhile.
        if (!busy) {
            busy = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    ensureGzjgLocked();

                    // The remote is toggled first and the UAV 1 s later; uavOpenClose itself stops
                    // charging and waits 500 ms before its own frame.
                    if (smart) {
                        getInstance().remoteOpenClose();
                        SystemClock.sleep(1000);
                        getInstance().uavOpenClose();
                        SystemClock.sleep(6000);
                    }
                    getInstance().chargingOn();
                    SystemClock.sleep(1000);
                    busy = false;
                }
            }).start();
            return true;
        }
        return false;
    }

    /**
     * 舱盖关闭
     **/
    @Override
    public void coverClose() {
        byte[] data = new byte[]{(byte) 0x55, (byte) 0xAA, (byte) 0x0A, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x09};

        if (serialPort != null) {
            serialPort.send(data);
        }
    }

    /**
     * 舱盖打开
     **/
    @Override
    public void coverOpen() {
        byte[] data = new byte[]{(byte) 0x55, (byte) 0xAA, (byte) 0x0B, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x0A};

        if (serialPort != null) {
            serialPort.send(data);
        }
    }

    public boolean isFlying() {
        return flying;
    }

    /**
     * Notifies every observer even if connected was already false; the next non-null received
     * frame sets it back to true.
     */
    @Override
    public void disConnect() {
        connected = false;
        for (ParkingApronObservable ob : observers) {
            ob.isConnect(connected);
        }
        Logs.log("停机坪断开连接");
    }

    /**
     * Order matters: the port is closed first, then the instance is cleared so the next
     * getInstance builds a fresh controller whose init runs again, and finally this instance's
     * timer and executor are released.
     */
    @Keep
    public void exit() {
        if (serialPort != null) {
            serialPort.close();
        }
        instance = null;
        firstInit = true;
        release();
    }

    /**
     * 获取制冷温度
     **/
    @Override
    public int getApronColdTemperature() {
        return bean.getColdTemperature();
    }

    /**
     * 获取制热温度
     **/
    @Override
    public int getApronHotTemperature() {
        return bean.getHotTemperature();
    }

    /**
     * 获取停机坪温度
     **/
    @Override
    public int getApronTemperature() {
        return bean.getApronTemperature();
    }

    /**
     * 获取充电状态
     **/
    @Override
    public int getChargingState() {
        // Returns the value parseStatus took from reply characters 8 to 10, which the bean holds
        // in its cover-state slot.
        return bean.getCoverState();
    }

    /**
     * 获取舱盖状态
     **/
    @Override
    public int getCoverState() {
        // Returns the value parseStatus took from reply characters 22 to 24, held in the bean's
        // charging slot; moveCover compares this against the cover constants.
        return bean.getChargingState();
    }

    /**
     * 获取工装架状态
     **/
    @Override
    public int getGzjgState() {
        return bean.getGzjgState();
    }

    /**
     * 获取电机错误码
     **/
    @Override
    public String getMotorErrorCode() {
        return bean.getMotorErrorCode();
    }


    /**
     * 获取传感器错误码
     **/
    @Override
    public String getSensorErrorCode() {
        return bean.getSensorErrorCode();
    }

    /**
     * 工装架开关
     **/
    @Override
    public void gzjgOpenClose(boolean open) {
        // The open flag selects one of two frames; ensureGzjgLocked sends the false form and
        // startFly the true form.
        byte[] data = new byte[]{(byte) 0x55, (byte) 0xAA, (byte) (open ? 0x05 : 0x04), (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) (open ? 0x04 : 0x03)};

        if (serialPort != null) {
            serialPort.send(data);
        }
    }

    /**
     * Only the first call after construction opens the port and starts the timer and returns true;
     * later calls return false. A true result does not mean the port opened, since that happens on
     * another thread.
     */
    @Keep
    public boolean init(String serialPortName) {
        boolean ok = false;
        if (firstInit) {
            openSerialPort(serialPortName);
            firstInit = false;
            Logs.log("ParkingApron初始化完成");
            MessageLogger.getInstance().postReceiveMessage("ParkingApron初始化完成");
            ok = true;
            // The timer is created once per instance; release clears it on exit.
            if (timer == null) {
                timer = new Timer();
                timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        sendUpdateTemperature();
                    }
                };

                // The first query runs after 10 s and then every 2 minutes on the Timer's own
                // thread, which each run blocks for about 2 s.
                timer.schedule(timerTask, 10 * 1000, 2 * 60 * 1000);
            }
        } else {
            Logs.log("parkingApron非第一次不进行初始化");
            MessageLogger.getInstance().postReceiveMessage("parkingApron非第一次不进行初始化");
        }
        return ok;
    }

    /**
     * 获取初始化状态
     **/
    @Override
    public boolean isInitOk() {
        return bean.getReady();
    }

    /**
     * Unlike chargingOnSmart, the remote and UAV toggles always run here and charging is the
     * optional step.
     */
    @Override
    public synchronized boolean openOrCloseUavRemote(boolean autoCharging) {
        // Holds busy while it runs. The remote is toggled first, then the UAV after 1 s, then
        // there is a 6 s wait before optional charging.
        if (!busy) {
            busy = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    ensureGzjgLocked();

                    getInstance().remoteOpenClose();
                    SystemClock.sleep(1000);
                    getInstance().uavOpenClose();
                    SystemClock.sleep(6000);
                    if (autoCharging) {
                        getInstance().chargingOn();
                        SystemClock.sleep(1000);
                    }
                    busy = false;
                }
            }).start();
            return true;
        }
        return false;
    }

    /**
     * 空调控制
     */
    @Override
    public void operatorAirConditioner(boolean close) {
        // The close flag picks both the fourth byte and the final byte, so the two forms differ in
        // exactly those positions.
        byte[] data = new byte[]{(byte) 0x55, (byte) 0xAA, (byte) 0xF0, (byte) (close ? 0x04 : 0x05), (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) (close ? 0xF3 : 0xF4)};

        if (serialPort != null) {
            serialPort.send(data);
        }
    }

    /**
     * Clears flying at once, then waits for the lock state, optionally toggles the UAV and starts
     * charging, closes the cover, and with autoChargingOn also toggles the remote and holds busy
     * 10 s more.
     */
    @Override
    public synchronized boolean overFly(boolean autoChargingOn) {
        if (!busy) {
            busy = true;
            flying = false;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    ensureGzjgLocked();

                    if (autoChargingOn) {
                        getInstance().uavOpenClose();
                        SystemClock.sleep(2000);
                        getInstance().chargingOn();
                        SystemClock.sleep(1000);
                    }

                    // Any action other than 1 means close to moveCover.
                    moveCover(2);

                    if (autoChargingOn) {
                        getInstance().remoteOpenClose();
                        SystemClock.sleep(10000);
                    }
                    busy = false;
                }
            }).start();
            return true;
        }
        return false;
    }

    /**
     * 停机坪硬件重启
     **/
    @Override
    public void reboot() {
        byte[] data = new byte[]{(byte) 0x55, (byte) 0xAA, (byte) 0x80, (byte) 0x10, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x8F};

        if (serialPort != null) {
            serialPort.send(data);
        }
    }

    /**
     * 遥控开关
     **/
    @Override
    public void remoteOpenClose() {
        byte[] data = new byte[]{(byte) 0x55, (byte) 0xAA, (byte) 0x03, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x02};
        if (serialPort != null) {
            serialPort.send(data);
        }
    }

    /**
     * 发送请求温度数据
     **/
    @Override
    public void sendUpdateTemperature() {
        // Sends three queries 1 s apart and blocks the calling thread about 2 s; the replies
        // arrive later through serialPortDataReceive.
        Logs.log("发送查询普通、制热、制冷温度指令");
        byte[] data1 = new byte[]{(byte) 0x55, (byte) 0xAA, (byte) 0xF0, (byte) 0x01, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0xF0};
        if (serialPort != null) {
            serialPort.send(data1);
        }
        SystemClock.sleep(1000);
        byte[] data2 = new byte[]{(byte) 0x55, (byte) 0xAA, (byte) 0xF0, (byte) 0x02, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0xF1};
        if (serialPort != null) {
            serialPort.send(data2);
        }
        SystemClock.sleep(1000);
        byte[] data3 = new byte[]{(byte) 0x55, (byte) 0xAA, (byte) 0xF0, (byte) 0x03, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0xF2};
        if (serialPort != null) {
            serialPort.send(data3);
        }
    }

    /**
     * Called by the serial layer for each received frame; null frames are ignored without touching
     * connection state.
     */
    @Override
    public void serialPortDataReceive(SerialBean bean) {
        if (bean == null) {
            return;
        }
        // Any non-null frame, even a malformed one, marks the link connected, and observers are
        // told on every frame, not only on a change.
        connected = true;
        for (ParkingApronObservable ob : observers) {
            ob.isConnect(connected);
        }

        String reply = bean.getMsg();
        // A reply must be exactly 26 hex characters, 13 bytes; other lengths are dropped after the
        // connection update.
        if (reply == null || reply.length() != 26) {
            return;
        }

        String type = reply.substring(4, 6);
        // The third byte picks the parser: "F0" gives 240 and goes to parseTemperature, while "01"
        // gives 1 and goes to parseStatus. Non-hex characters make parseInt throw
        // NumberFormatException out of this method.
        int res = Integer.parseInt(type, 16);

        if (res == 0xF0) {
            // 温度
            parseTemperature(reply);
        } else {
            parseStatus(reply);
        }
    }

    /**设置冷热停机坪温度*/
    @Override
    public void setApronColdHotTemperature(int cold, int hot) {
        // 999 skips either value and a negative cold value is also skipped. For cold 300, "%04x"
        // gives "012c", so the low byte 0x2c goes before the high byte 0x01, and
        // CommonUtil.appendChecksum completes the frame. The 200 ms pause between the two sends
        // runs even when both are skipped.
        if (cold >= 0 && cold != 999) {
            String hexString = String.format("%04x", cold);

            String highByte = hexString.substring(0, 2);
            String lowByte = hexString.substring(2, 4);

            byte[] hBytes = CommonUtil.hexToBytes(highByte, 2);
            byte[] lBytes = CommonUtil.hexToBytes(lowByte, 2);

            byte[] data = new byte[]{(byte) 0x55, (byte) 0xAA, (byte) 0xF0, (byte) 0x07, lBytes[0],hBytes[0], (byte) 0x00};
            byte[] fdata = CommonUtil.appendChecksum(data);

            if (serialPort != null) {
                serialPort.send(fdata);
            }
        }

        SystemClock.sleep(200);

        if (hot != 999) {
            String hexString = String.format("%04x", hot);

            String highByte = hexString.substring(0, 2);
            String lowByte = hexString.substring(2, 4);
            byte[] hBytes = CommonUtil.hexToBytes(highByte, 2);
            byte[] lBytes = CommonUtil.hexToBytes(lowByte, 2);

            byte[] data = new byte[]{(byte) 0x55, (byte) 0xAA, (byte) 0xF0, (byte) 0x06, lBytes[0],hBytes[0], (byte) 0x00};
            byte[] fdata = CommonUtil.appendChecksum(data);

            if (serialPort != null) {
                serialPort.send(fdata);
            }
        }
    }

    /**
     * Opens the cover first; with autoCharging it then waits for the lock state and toggles remote
     * and UAV. It always ends by sending the gzjg open frame and keeps busy set for another 13 s.
     */
    @Override
    public synchronized boolean startFly(boolean autoCharging) {
        if (!busy) {
            // busy is set on the caller's thread under the controller's lock, so a second call
            // made before the worker starts is refused.
            busy = true;
            flying = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    moveCover(1);
                    if (autoCharging) {
                        ensureGzjgLocked();

                        getInstance().remoteOpenClose();
                        SystemClock.sleep(1000);
                        getInstance().uavOpenClose();
                        SystemClock.sleep(6000);
                    }

                    // 工装架
                    getInstance().gzjgOpenClose(true);
                    SystemClock.sleep(13000);
                    busy = false;
                }
            }).start();
            return true;
        }
        return false;
    }

    /**触发USB检测*/
    @Override
    public void triggerUsbPlug() {
        // Queued on the single-thread executor so the caller returns at once; the two frames go
        // out 1 s apart and differ only in their fifth and last bytes.
        executor.submit(new Runnable() {
            @Override
            public void run() {
                byte[] data0 = new byte[]{(byte) 0x55, (byte) 0xAA, (byte) 0x08, (byte) 0x04, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x0B};
                byte[] data1 = new byte[]{(byte) 0x55, (byte) 0xAA, (byte) 0x08, (byte) 0x04, (byte) 0x01, (byte) 0x00, (byte) 0x00, (byte) 0x0C};

                if (serialPort != null) {
                    serialPort.send(data0);
                }

                SystemClock.sleep(1000);

                if (serialPort != null) {
                    serialPort.send(data1);
                }
            }
        });
    }

    /**
     * 无人机开关
     **/
    @Override
    public void uavOpenClose() {
        // Every UAV toggle first sends the stop-charging frame and blocks the caller 500 ms, so
        // sequences that toggle the UAV turn charging off until they call chargingOn again.
        chargingOff();
        SystemClock.sleep(500);
        byte[] data = new byte[]{(byte) 0x55, (byte) 0xAA, (byte) 0x02, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x01};

        if (serialPort != null) {
            serialPort.send(data);
        }
    }

    /**电压变化*/
    @Override
    public String voltageChange() {
        return bean.getVoltage();
    }

    private Timer timer;
    private TimerTask timerTask;

    /**
     * Removes one matching entry per call, so an observer added twice must be removed twice.
     */
    public void removeObserver(ParkingApronObservable ob) {
        if (ob != null) {
            observers.remove(ob);
        }
    }

    //停机坪状态
    private void parseStatus(String reply) {
        //停机坪就绪
        String readyHexStr = reply.substring(4, 6);
        // The ready flag is the last character of the bit string from CommonUtil.byteToBits, read
        // from the same byte serialPortDataReceive used as the type; observers hear only when it
        // flips.
        String readyBits = CommonUtil.byteToBits((byte) Integer.parseInt(readyHexStr, 16));
        if (readyBits.length() == 8) {
            int ready = Integer.parseInt(readyBits.substring(7));
            boolean flag = ready == 1;
            if (bean.getReady() != flag) {
                bean.setReady(flag);
                for (ParkingApronObservable ob : observers) {
                    ob.initChange(flag);
                }
            }
        }

        //工装架状态
        String gzjgHexStr = reply.substring(6, 8);
        // Observers are called before the bean is updated, so a getter used inside the callback
        // still returns the old value; charging, the error codes and the cover follow the same
        // order.
        int gzjg = Integer.parseInt(gzjgHexStr, 16);
        if (bean.getGzjgState() != gzjg) {
            for (ParkingApronObservable ob : observers) {
                ob.gzjgChange(gzjg);
            }
        }
        bean.setGzjgState(gzjg);

        //充电状态
        String chargingHexStr = reply.substring(8, 10);
        int chargingState = Integer.parseInt(chargingHexStr, 16);
        if (bean.getCoverState() != chargingState) {
            for (ParkingApronObservable ob : observers) {
                ob.chargingChange(chargingState);
            }
        }
        bean.setCoverState(chargingState);

        //传感器错误码
        String sensorErrorCodeHexStr = reply.substring(10, 12);
        // Error codes are kept and compared as the bit strings from byteToBits, not as numbers.
        String sensorErrorCode = CommonUtil.byteToBits((byte) Integer.parseInt(sensorErrorCodeHexStr, 16));
        if (!bean.getSensorErrorCode().equals(sensorErrorCode)) {
            for (ParkingApronObservable ob : observers) {
                ob.sensorErrorCodeChange(sensorErrorCode);
            }
        }
        bean.setSensorErrorCode(sensorErrorCode);

        //电机错误码
        String motorErrorHexStr = reply.substring(12, 14);
        String motorErrorCode = CommonUtil.byteToBits((byte) Integer.parseInt(motorErrorHexStr, 16));
        if (!bean.getMotorErrorCode().equals(motorErrorCode)) {
            for (ParkingApronObservable ob : observers) {
                ob.motorErrorCodeChange(motorErrorCode);
            }
        }
        bean.setMotorErrorCode(motorErrorCode);

        //电压
        String voltageHexLoStr = reply.substring(14, 16);
        String voltageHexHiStr = reply.substring(16, 18);
        // Unlike the fields above, voltage and ampere update the bean before notifying observers.
        String voltage = decodeValue(voltageHexLoStr, voltageHexHiStr);
        if (!voltage.equals(bean.getVoltage())) {
            bean.setVoltage(voltage);
            for (ParkingApronObservable ob : observers) {
                ob.voltageChange(voltage);
            }
        }

        //电流
        String ampereHexLoStr = reply.substring(18, 20);
        String ampereHexHiStr = reply.substring(20, 22);
        String ampere = decodeValue(ampereHexLoStr, ampereHexHiStr);
        if (!ampere.equals(bean.getAmpere())) {
            bean.setAmpere(ampere);
            for (ParkingApronObservable ob : observers) {
                ob.ampereChange(ampere);
            }
        }

        //舱盖状态
        String outsideCoverHexStr = reply.substring(22, 24);
        int outsideCover = Integer.parseInt(outsideCoverHexStr, 16);
        if (bean.getChargingState() != outsideCover) {
            for (ParkingApronObservable ob : observers) {
                ob.coverStateChange(outsideCover);
            }
        }
        bean.setChargingState(outsideCover);

        // Logs the connected message only for the first status frame in the process, because
        // lastStatus is static.
        if ("-1".equals(lastStatus)) {
            Logs.log("已连接并通讯");
        }
        lastStatus = reply;
    }

    public boolean isReady() {
        return ready;
    }

    public void addObserver(ParkingApronObservable ob) {
        if (ob != null) {
            observers.add(ob);
        }
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Handles replies whose third byte is F0: the fourth byte selects the reading and the next two
     * bytes hold it low byte first, so lo "1A" and hi "01" join to "011A", which is 282.
     */
    private void parseTemperature(String reply) {
        int type = Integer.parseInt(reply.substring(6, 8), 16);

        String lo = reply.substring(8, 10);
        String hi = reply.substring(10, 12);
        int value = Integer.parseInt(hi + lo, 16); //数据低字节在前，高字节在后

        // Type 0 and any type above 3 change nothing, but observers are still notified below.
        switch (type) {
            case 0: break;
            case 1:
                if (bean != null) {
                    bean.setApronTemperature(value);
                }
                break;
            case 2:
                if (bean != null) {
                    bean.setColdTemperature(value);
                }
                break;
            case 3:
                if (bean != null) {
                    bean.setHotTemperature(value);
                }
                break;
        }

        // Every observer receives all three current temperatures, not just the one that changed.
        for (ParkingApronObservable ob : observers) {
            ob.temperatureChange(bean.getApronTemperature(), bean.getColdTemperature(), bean.getHotTemperature());
        }
    }

    /**
     * Joins two hex bytes low first and divides by 100: lo "D2" (210) and hi "04" (4) give 210 +
     * 1024 = 1234, so 12.34 and "12.34"; 300 gives 3.0, formatted as "3"; zero returns "0" without
     * formatting.
     */
    private String decodeValue(String lo, String hi) {
        double f = (CommonUtil.parseHexSafe(lo) + 256.0 * CommonUtil.parseHexSafe(hi)) / 100.0;
        String target = "0";
        if (f != 0.0) {
            DecimalFormat df = new DecimalFormat("#.###");
            target = df.format(f);
        }
        return target;
    }

    /**
     * Resends the open or close frame every 2 s until getCoverState matches; like ensureGzjgLocked
     * it stops silently after 61 frames, about 122 s, and relies on status replies updating the
     * bean.
     */
    private void moveCover(int action) {
        int state = action == 1 ? ParkingApronConstance.COVER_STATE_OPEN : ParkingApronConstance.COVER_STATE_CLOSE;

        int count = 0;
        while (getInstance().getCoverState() != state) {
            if (action == 1) {
                getInstance().coverOpen();
            } else {
                getInstance().coverClose();
            }
            SystemClock.sleep(2000);
            if (count == 60) {
                break;
            }
            count++;
        }
    }

    /**
     * Only changes the local flag that isReady returns; no frame is sent.
     */
    public void setReady(boolean ready) {
        this.ready = ready;
    }

    /**
     * True from the moment a sequence is accepted until its worker finishes, so callers can poll
     * it before starting another.
     */
    public boolean isBusy() {
        return busy;
    }

    /**
     * Ends the temperature timer and drops queued USB triggers, so this controller writes nothing
     * more to the port.
     */
    private void release() {
        // Cancelling the timer stops future temperature queries; after shutdownNow this executor
        // rejects new tasks, so triggerUsbPlug on a released instance throws
        // RejectedExecutionException.
        if (timer != null) {
            timer.cancel();
            timer = null;
            timerTask = null;
        }
        executor.shutdownNow();
    }
}
