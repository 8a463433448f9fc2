/*
 * Exposes a parking apron's controls and status readings over Android Binder IPC, as one contract
 * that a caller and an implementing service share. The interface lists commands (cover, charging,
 * temperature limits, flight start and landing, power) and getters (states, levels, error codes,
 * version strings). Stub is the receiving end: onTransact takes each incoming Parcel, checks the
 * interface token, reads any arguments in a fixed order and calls the matching abstract method on
 * itself. It then writes a no-exception header followed by the result, if any. Caller and receiver
 * have to agree on the transaction codes, the argument order and the 0/1 encoding of booleans.
 */
package com.telnovan.parkingapron;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Extending IInterface means every implementation must expose a Binder through asBinder(), which
 * Stub provides by returning itself, so one object is both the service logic and its IPC endpoint.
 */
public interface ParkingApronInterface extends IInterface
{
    /**
     * 机场复位
     */
    void resetApron();

    /**
     * 仓门打开
     */
    void coverOpen();

    /**
     * 仓门关闭
     */
    void coverClose();

    /**
     * 无人机开关
     */
    void uavOpenClose();

    /**
     * 停止飞行
     */
    void stopUavFlight();

    /**
     * 停止任务
     */
    void stopTask();

    /**
     * 遥控器开关
     */
    void remoteOpenClose();

    /**
     * 急停
     */
    void emergencyStop();

    /**
     * 清除错误
     */
    void clearError();

    /**
     * gzjg机构开关
     *
     * @param isOpen true:打开  false:关闭
     */
    void gzjgOpenClose(boolean isOpen);

    /**
     * 关机
     */
    void powerOff();

    /**
     * 初始化
     */
    void initialize();

    /**
     * 开始充电
     */
    void chargingOn();

    /**
     * 停止充电
     */
    void chargingOff();

    /**
     * 设置机场编码
     */
    void setApronCode(String code);

    /**
     * 设置机场模式
     */
    void setApronMode(int mode);

    /**
     * 机场重启
     */
    void reboot();

    /**
     * 一键起飞
     */
    boolean startFly(boolean isLock);

    /**
     * 一键降落
     */
    boolean overFly(boolean isLock);

    /**
     * 无人机遥控器开关
     */
    boolean openOrCloseUavRemote(boolean isOpen);

    /**
     * 重置电机
     */
    void resetMotor();

    /**
     * 设置冷热温度
     */
    void setApronColdHotTemperature(int apronTemperatureInCold, int apronTemperatureInHot);

    /**
     * 空调操作
     */
    void operatorAirConditioner(boolean isOpen);

    /**
     * smart充电
     */
    boolean chargingOnSmart(boolean isCharging);

    /**
     * 触发USB插拔
     */
    void triggerUsbPlug();

    /**
     * 获取充电状态
     */
    boolean isCharging();

    /**
     * 获取初始化状态
     */
    boolean isInitOk();

    /**
     * 获取仓门状态
     */
    int getCoverState();

    /**
     * 获取gzjg机构状态
     */
    int getGzjgState();

    /**
     * 获取充电电量
     */
    int getChargeLevel();

    /**
     * 充电电压
     */
    String voltageChange();

    /**
     * 充电电流
     */
    String ampereChange();

    /**
     * 返回传感器错误
     */
    String getSensorErrorCode();

    /**
     * 获取电机错误
     */
    String getMotorErrorCode();

    /**
     * 获取是否正在加热
     */
    boolean isHeating();

    /**
     * 是否正在制冷
     */
    boolean isCooling();

    /**
     * 获取机场温度
     */
    String getApronTemperature();

    /**
     * 获取冷机场温度临界
     */
    int getApronColdTemperature();

    /**
     * 获取热机场温度临界
     */
    int getApronHotTemperature();

    /**
     * 获取运行状态
     */
    String getRunStatus();

    /**
     * 获取光照强度
     */
    int getLightLevel();

    /**
     * 库门锁状态
     */
    boolean isDoorLocked();

    /**
     * 清除错误
     */
    void clearErrors();

    /**
     * 获取机库内部的无人机的序列号
     *
     * @return 无人机序列号
     */
    String getSerialNumber();

    /**
     * 获取机场错误次数
     */
    int getErrorCount();

    /**
     * 获取电池电量
     */
    int getBatteryLevel();

    /**
     * 获取湿度
     */
    int getHumidity();

    /**
     * 获取硬件信息
     */
    String getHardwareInfo();

    /**
     * 获取无人机存在状态
     *
     * @return false：没检测到无人机  true:检测到无人机
     */
    boolean isUavPresent();

    /**
     * 获取无人机状态
     */
    public int getUavState();

    /**
     * 获取当前版本信息
     */
    String getFirmwareVersion();

    /**
     * Concrete services extend this class and supply every interface method; Stub itself handles
     * only unmarshalling and dispatch, and holds no apron state of its own.
     */
    abstract class Stub extends Binder implements ParkingApronInterface
    {
        /**
         * This token is written at the front of every call's data Parcel and checked by
         * enforceInterface; changing this string makes every existing caller's transactions fail
         * the check.
         */
        private static final String DESCRIPTOR = "com.telnovan.parkingapron.ParkingApronInterface";

        /**
         * A subclass constructor runs this first, so the descriptor is bound before the object can
         * be handed out as a Binder.
         */
        public Stub() {
            // Registering this object under DESCRIPTOR lets queryLocalInterface in the same
            // process return this instance directly, so in-process callers skip Parcel marshalling
            // entirely.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns true when the code was handled here. Arguments are read from data and results
         * written to reply, strictly in the order the caller wrote them and expects to read them.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Each numbered case follows the same steps: verify the token, read arguments, invoke
            // the method, write the success header, then write the return value if there is one.
            switch (code) {
                // Binder's built-in descriptor query carries no token, so it is answered without
                // enforceInterface and replies with only the descriptor string.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                // Codes 1 to 51 follow the interface's declaration order, from resetApron through
                // getFirmwareVersion. Inserting or reordering a method means renumbering here and
                // in every caller together, otherwise calls land on the wrong method.
                case 1:
                    // The token sits at the very start of the Parcel, so it must be consumed
                    // before any argument is read; a mismatched token makes enforceInterface throw
                    // a SecurityException and the method is never called.
                    data.enforceInterface(DESCRIPTOR);
                    this.resetApron();
                    // The header is written only after the method returns, so if the
                    // implementation throws, this code never writes a success header. Void
                    // commands add nothing after it.
                    reply.writeNoException();
                    return true;
                case 2:
                    data.enforceInterface(DESCRIPTOR);
                    this.coverOpen();
                    reply.writeNoException();
                    return true;
                case 3:
                    data.enforceInterface(DESCRIPTOR);
                    this.coverClose();
                    reply.writeNoException();
                    return true;
                case 4:
                    data.enforceInterface(DESCRIPTOR);
                    this.uavOpenClose();
                    reply.writeNoException();
                    return true;
                case 5:
                    data.enforceInterface(DESCRIPTOR);
                    this.stopUavFlight();
                    reply.writeNoException();
                    return true;
                case 6:
                    data.enforceInterface(DESCRIPTOR);
                    this.stopTask();
                    reply.writeNoException();
                    return true;
                case 7:
                    data.enforceInterface(DESCRIPTOR);
                    this.remoteOpenClose();
                    reply.writeNoException();
                    return true;
                case 8:
                    data.enforceInterface(DESCRIPTOR);
                    this.emergencyStop();
                    reply.writeNoException();
                    return true;
                case 9:
                    data.enforceInterface(DESCRIPTOR);
                    this.clearError();
                    reply.writeNoException();
                    return true;
                case 10:
                    data.enforceInterface(DESCRIPTOR);
                    // All cases share one switch block scope in Java, so each local needs a name
                    // unique across the whole switch: each is named for what it holds.
                    boolean gzjgOpen;
                    // Booleans travel as ints, and any nonzero value counts as true: a caller
                    // writing 1 or 2 opens, and only 0 closes.
                    gzjgOpen = 0 != data.readInt();
                    this.gzjgOpenClose(gzjgOpen);
                    reply.writeNoException();
                    return true;
                case 11:
                    data.enforceInterface(DESCRIPTOR);
                    this.powerOff();
                    reply.writeNoException();
                    return true;
                case 12:
                    data.enforceInterface(DESCRIPTOR);
                    this.initialize();
                    reply.writeNoException();
                    return true;
                case 13:
                    data.enforceInterface(DESCRIPTOR);
                    this.chargingOn();
                    reply.writeNoException();
                    return true;
                case 14:
                    data.enforceInterface(DESCRIPTOR);
                    this.chargingOff();
                    reply.writeNoException();
                    return true;
                case 15:
                    data.enforceInterface(DESCRIPTOR);
                    String apronCode;
                    // The code string is passed to setApronCode exactly as read; if the caller
                    // wrote a null string, the implementation receives null.
                    apronCode = data.readString();
                    this.setApronCode(apronCode);
                    reply.writeNoException();
                    return true;
                case 16:
                    data.enforceInterface(DESCRIPTOR);
                    int apronMode;
                    // The mode is forwarded as a raw int with no range check here, so any
                    // validation falls to the implementation.
                    apronMode = data.readInt();
                    this.setApronMode(apronMode);
                    reply.writeNoException();
                    return true;
                case 17:
                    data.enforceInterface(DESCRIPTOR);
                    this.reboot();
                    reply.writeNoException();
                    return true;
                case 18:
                    data.enforceInterface(DESCRIPTOR);
                    boolean startFlyLock;
                    startFlyLock = 0 != data.readInt();
                    // startFly's boolean result is kept in its own local so it can be written
                    // after the success header.
                    boolean startFlyAccepted = this.startFly(startFlyLock);
                    reply.writeNoException();
                    // The caller reads the exception header first and then this int, so the order
                    // of these two writes must not change; true becomes 1, false becomes 0.
                    reply.writeInt(startFlyAccepted ? 1 : 0);
                    return true;
                case 19:
                    data.enforceInterface(DESCRIPTOR);
                    boolean overFlyLock;
                    overFlyLock = 0 != data.readInt();
                    boolean overFlyAccepted = this.overFly(overFlyLock);
                    reply.writeNoException();
                    reply.writeInt(overFlyAccepted ? 1 : 0);
                    return true;
                case 20:
                    data.enforceInterface(DESCRIPTOR);
                    boolean uavRemoteOpen;
                    uavRemoteOpen = 0 != data.readInt();
                    boolean uavRemoteAccepted = this.openOrCloseUavRemote(uavRemoteOpen);
                    reply.writeNoException();
                    reply.writeInt(uavRemoteAccepted ? 1 : 0);
                    return true;
                case 21:
                    data.enforceInterface(DESCRIPTOR);
                    this.resetMotor();
                    reply.writeNoException();
                    return true;
                case 22:
                    data.enforceInterface(DESCRIPTOR);
                    // The two limits are read positionally, cold first, then hot. A caller that
                    // writes 5 then 35 gets cold = 5 and hot = 35, and swapping the writes
                    // silently swaps the limits.
                    int newColdTemperature;
                    newColdTemperature = data.readInt();
                    int newHotTemperature;
                    newHotTemperature = data.readInt();
                    // Both values are handed over exactly as read, with no check here that the
                    // cold limit is below the hot one.
                    this.setApronColdHotTemperature(newColdTemperature, newHotTemperature);
                    reply.writeNoException();
                    return true;
                case 23:
                    data.enforceInterface(DESCRIPTOR);
                    boolean airConditionerOpen;
                    // The air conditioner flag follows the same 0 / nonzero rule as the other
                    // boolean arguments.
                    airConditionerOpen = 0 != data.readInt();
                    this.operatorAirConditioner(airConditionerOpen);
                    reply.writeNoException();
                    return true;
                case 24:
                    data.enforceInterface(DESCRIPTOR);
                    boolean smartChargingFlag;
                    smartChargingFlag = 0 != data.readInt();
                    // chargingOnSmart both takes a boolean and returns one, so this case reads an
                    // int argument and also writes an int result.
                    boolean smartChargingAccepted = this.chargingOnSmart(smartChargingFlag);
                    reply.writeNoException();
                    reply.writeInt(smartChargingAccepted ? 1 : 0);
                    return true;
                case 25:
                    data.enforceInterface(DESCRIPTOR);
                    this.triggerUsbPlug();
                    reply.writeNoException();
                    return true;
                case 26:
                    data.enforceInterface(DESCRIPTOR);
                    // Getters read nothing after the token; the caller sends only the descriptor
                    // and gets back the header plus a single value.
                    boolean charging = this.isCharging();
                    reply.writeNoException();
                    reply.writeInt(charging ? 1 : 0);
                    return true;
                case 27:
                    data.enforceInterface(DESCRIPTOR);
                    boolean initOk = this.isInitOk();
                    reply.writeNoException();
                    reply.writeInt(initOk ? 1 : 0);
                    return true;
                case 28:
                    data.enforceInterface(DESCRIPTOR);
                    // State values such as the cover state are written as raw ints; their meaning
                    // is defined by the implementation and must be decoded the same way by the
                    // caller.
                    int coverState = this.getCoverState();
                    reply.writeNoException();
                    reply.writeInt(coverState);
                    return true;
                case 29:
                    data.enforceInterface(DESCRIPTOR);
                    int gzjgState = this.getGzjgState();
                    reply.writeNoException();
                    reply.writeInt(gzjgState);
                    return true;
                case 30:
                    data.enforceInterface(DESCRIPTOR);
                    int chargeLevel = this.getChargeLevel();
                    reply.writeNoException();
                    reply.writeInt(chargeLevel);
                    return true;
                case 31:
                    data.enforceInterface(DESCRIPTOR);
                    String voltage;
                    // String results go back through writeString, which the caller must pair with
                    // readString; a null return is carried as a null string rather than failing.
                    voltage = this.voltageChange();
                    reply.writeNoException();
                    reply.writeString(voltage);
                    return true;
                case 32:
                    data.enforceInterface(DESCRIPTOR);
                    String ampere;
                    ampere = this.ampereChange();
                    reply.writeNoException();
                    reply.writeString(ampere);
                    return true;
                case 33:
                    data.enforceInterface(DESCRIPTOR);
                    String sensorErrorCode;
                    sensorErrorCode = this.getSensorErrorCode();
                    reply.writeNoException();
                    reply.writeString(sensorErrorCode);
                    return true;
                case 34:
                    data.enforceInterface(DESCRIPTOR);
                    String motorErrorCode;
                    motorErrorCode = this.getMotorErrorCode();
                    reply.writeNoException();
                    reply.writeString(motorErrorCode);
                    return true;
                case 35:
                    data.enforceInterface(DESCRIPTOR);
                    boolean heating;
                    heating = this.isHeating();
                    reply.writeNoException();
                    reply.writeInt(heating ? 1 : 0);
                    return true;
                case 36:
                    data.enforceInterface(DESCRIPTOR);
                    boolean cooling;
                    cooling = this.isCooling();
                    reply.writeNoException();
                    reply.writeInt(cooling ? 1 : 0);
                    return true;
                case 37:
                    data.enforceInterface(DESCRIPTOR);
                    String apronTemperature;
                    apronTemperature = this.getApronTemperature();
                    reply.writeNoException();
                    reply.writeString(apronTemperature);
                    return true;
                case 38:
                    data.enforceInterface(DESCRIPTOR);
                    int coldTemperature;
                    // The cold and hot limit getters (codes 38 and 39) return the same two ints
                    // that code 22 sets, each in its own transaction.
                    coldTemperature = this.getApronColdTemperature();
                    reply.writeNoException();
                    reply.writeInt(coldTemperature);
                    return true;
                case 39:
                    data.enforceInterface(DESCRIPTOR);
                    int hotTemperature;
                    hotTemperature = this.getApronHotTemperature();
                    reply.writeNoException();
                    reply.writeInt(hotTemperature);
                    return true;
                case 40:
                    data.enforceInterface(DESCRIPTOR);
                    String runStatus;
                    runStatus = this.getRunStatus();
                    reply.writeNoException();
                    reply.writeString(runStatus);
                    return true;
                case 41:
                    data.enforceInterface(DESCRIPTOR);
                    int lightLevel;
                    lightLevel = this.getLightLevel();
                    reply.writeNoException();
                    reply.writeInt(lightLevel);
                    return true;
                case 42:
                    data.enforceInterface(DESCRIPTOR);
                    boolean doorLocked;
                    doorLocked = this.isDoorLocked();
                    reply.writeNoException();
                    reply.writeInt(doorLocked ? 1 : 0);
                    return true;
                case 43:
                    data.enforceInterface(DESCRIPTOR);
                    // This is a separate transaction from code 9 even though both take no
                    // arguments and reply with only the header; each reaches its own interface
                    // method.
                    this.clearErrors();
                    reply.writeNoException();
                    return true;
                case 44:
                    data.enforceInterface(DESCRIPTOR);
                    String serialNumber;
                    // The serial number string comes straight from the implementation, and whether
                    // it is empty or null when no aircraft is inside is left to that
                    // implementation.
                    serialNumber = this.getSerialNumber();
                    reply.writeNoException();
                    reply.writeString(serialNumber);
                    return true;
                case 45:
                    data.enforceInterface(DESCRIPTOR);
                    int errorCount;
                    errorCount = this.getErrorCount();
                    reply.writeNoException();
                    reply.writeInt(errorCount);
                    return true;
                case 46:
                    data.enforceInterface(DESCRIPTOR);
                    int batteryLevel;
                    batteryLevel = this.getBatteryLevel();
                    reply.writeNoException();
                    reply.writeInt(batteryLevel);
                    return true;
                case 47:
                    data.enforceInterface(DESCRIPTOR);
                    int humidity;
                    humidity = this.getHumidity();
                    reply.writeNoException();
                    reply.writeInt(humidity);
                    return true;
                case 48:
                    data.enforceInterface(DESCRIPTOR);
                    String hardwareInfo;
                    hardwareInfo = this.getHardwareInfo();
                    reply.writeNoException();
                    reply.writeString(hardwareInfo);
                    return true;
                case 49:
                    data.enforceInterface(DESCRIPTOR);
                    boolean uavPresent;
                    uavPresent = this.isUavPresent();
                    reply.writeNoException();
                    reply.writeInt(uavPresent ? 1 : 0);
                    return true;
                case 50:
                    data.enforceInterface(DESCRIPTOR);
                    int uavState;
                    uavState = this.getUavState();
                    reply.writeNoException();
                    // Like the cover state, the UAV state goes out as an unmapped int, so callers
                    // must share the implementation's value meanings.
                    reply.writeInt(uavState);
                    return true;
                case 51:
                    data.enforceInterface(DESCRIPTOR);
                    String firmwareVersion;
                    firmwareVersion = this.getFirmwareVersion();
                    reply.writeNoException();
                    // Code 51 is the highest code handled here; a new method would take code 52 in
                    // both this switch and the callers.
                    reply.writeString(firmwareVersion);
                    return true;
                // Any code without a case leaves the switch unhandled instead of returning, so it
                // reaches the superclass below.
                default:
                    break;
            }
            // Unknown codes and Binder's standard system transactions are left to
            // Binder.onTransact, which supplies the platform's default handling and return value.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Binder通信用来 返回的是自身
         */
        @Override
        public IBinder asBinder() {
            // Stub extends Binder, so the object itself is the IBinder that gets published to
            // callers; no separate wrapper is created.
            return this;
        }

    }

}
