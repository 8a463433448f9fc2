package com.telnovan.parkingapron.interfaces;

/**
 * Pull and command side of the apron, beside the push callbacks in ParkingApronObservable.
 * voltageChange and ampereChange return the latest readings as strings; they are not events.
 * Temperatures are ints, and setApronColdHotTemperature takes hot first, then cold. Actions such
 * as startFly, overFly, chargingOnSmart and openOrCloseUavRemote return a boolean result.
 */
public interface ParkingApronObserver {
    /**
     * 停机坪是否准备就绪
     * @return
     */
    boolean isInitOk();

    /**
     * 电压
     * @return
     */
    String voltageChange();

    /**
     * 电流
     * @return
     */
    String ampereChange();

    /**
     * 充电状态
     * @return
     */
    int getChargingState();

    /**
     * 获取归中机构状态
     * @return
     */
    int getGzjgState();

    /**
     * 机场盖状态
     * @return
     */
    int getCoverState();

    /**
     * 机坪传感器错误码
     * @return
     */
    String getSensorErrorCode();

    /**
     * 电机错误码
     * @return
     */
    String getMotorErrorCode();

    /**
     * 机坪当前温度
     * @return
     */
    int getApronTemperature();

    /**
     * 机坪热温度
     * @return
     */
    int getApronHotTemperature();

    /**
     * 机坪冷温度
     * @return
     */
    int getApronColdTemperature();

    /**
     * 一键关机
     * @return
     */
    boolean overFly(boolean isStartUav);

    /**
     * 一键启动
     * @return
     */
    boolean startFly(boolean isStartUav);

    /**
     * 打开机场盖
     */
    void coverOpen();

    /**
     * 关闭机场盖
     */
    void coverClose();

    /**
     * 遥控器开关机
     */
    void remoteOpenClose();

    /**
     * 开关无人机
     */
    void uavOpenClose();

    /**
     * 立即开启充电
     */
    void chargingOn();

    /**
     * 智能开启充电
     *
     * @return
     */
    boolean chargingOnSmart(boolean isOperatorUav);

    /**
     * 关闭充电
     */
    void chargingOff();

    /**
     * 开关无人机遥控器
     * @return
     */
    boolean openOrCloseUavRemote(boolean isConnected);

    /**
     * 设置机坪冷热温度
     * @param hotTemperature
     * @param coldTemperature
     */
    void setApronColdHotTemperature(int hotTemperature, int coldTemperature);

    /**
     * 开关归中机构
     * @param isReleased
     */
    void gzjgOpenClose(boolean isReleased);

    /**
     * 立即发送机场温度
     */
    void sendUpdateTemperature();

    /**
     * 操作空调
     * @param isUnLockAir
     */
    void operatorAirConditioner(boolean isUnLockAir);

    /**
     * 模拟插拔USB
     */
    void triggerUsbPlug();

    /**
     * 重新启动停机坪
     */
    void reboot();

}
