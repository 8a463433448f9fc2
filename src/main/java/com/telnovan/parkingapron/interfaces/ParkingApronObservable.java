package com.telnovan.parkingapron.interfaces;

/**
 * Push callbacks for apron state changes; DriverService registers itself with
 * ParkingApronController as one. Voltage, current and error codes arrive as strings, and states as
 * ints.
 */
public interface ParkingApronObservable {
    /**
     * 温度变化
     * @param temperature
     * @param cold
     * @param hot
     */
    void temperatureChange(int temperature, int cold, int hot);

    /**
     * 是否连接
     * @param isConnect
     */
    void isConnect(boolean isConnect);

    /**
     * 停机坪初始化完成
     * @param isInitOk
     */
    void initChange(boolean isInitOk);

    /**
     * 电压变化
     * @param Voltage
     */
    void voltageChange(String Voltage);

    /**
     * 电流变化
     * @param ampere
     */
    void ampereChange(String ampere);

    /**
     * 充电状态改变
     * @param chargingState
     */
    void chargingChange(int chargingState);

    /**
     * 归中机构变化
     * @param gzjgState
     */
    void gzjgChange(int gzjgState);

    /**
     * 机场罩状态变化
     * @param coverState
     */
    void coverStateChange(int coverState);

    /**
     * 机坪传感器错误码
     * @param errorCode
     */
    void sensorErrorCodeChange(String errorCode);

    /**
     * 电机错误码
     * @param errorCode
     */
    void motorErrorCodeChange(String errorCode);

}
