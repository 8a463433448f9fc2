/*
 * Exposes the parking apron controller to other processes as a bound Android service, through an
 * AIDL binder stub. Constructing the service initializes the shared ParkingApronController
 * singleton with CommonConstance.HSTJP_PORT and registers the service as an observer. onDestroy
 * removes that registration. Binder calls either read a value straight from the controller or log
 * a command line through MessageLogger and then forward it. All apron state therefore lives in the
 * controller, and this class keeps none of its own. resetApron sets the controller's ready flag,
 * which PullService checks and clears on its timer.
 */
package com.telnovan.parkingapron.servers;

import android.content.Intent;
import android.os.IBinder;

import com.telnovan.parkingapron.MyApplication;
import com.telnovan.parkingapron.ParkingApronInterface;
import com.telnovan.parkingapron.R;
import com.telnovan.parkingapron.log.MessageLogger;
import com.telnovan.parkingapron.constances.CommonConstance;
import com.telnovan.parkingapron.constances.ParkingApronConstance;
import com.telnovan.parkingapron.controllers.ParkingApronController;
import com.telnovan.parkingapron.interfaces.ParkingApronObservable;
import com.telnovan.parkingapron.util.logging.LogUtil;

public class DriverService extends CommonService implements ParkingApronObservable {
    private int wakeCount = 0;

    public DriverService() {
        super();
        wakeCount++;
        LogUtil.debug("唤醒次数：" + wakeCount);
        // Initialization runs in the constructor, before onCreate, so the controller is set up as
        // soon as the system instantiates this service. The controller is the same singleton that
        // PullService and other getInstance callers use.
        ParkingApronController.getInstance().init(CommonConstance.HSTJP_PORT);
        // Registration lets the controller call the ParkingApronObservable methods at the bottom
        // of this class. It is paired with removeObserver in onDestroy.
        ParkingApronController.getInstance().addObserver(this);

    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every client gets this same binder instance. It holds no per-client state, so calls from
        // different clients all reach the one controller singleton.
        return binder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // super.onDestroy runs first. Nothing here shuts the controller down, so the singleton
        // stays as it is after this service goes away, and only this instance's observer entry is
        // dropped.
        ParkingApronController.getInstance().removeObserver(this);
    }

    /**
     * Methods of this stub run on the process's binder threads when called from other processes,
     * not on the main thread, so they reach the controller from those threads.
     */
    private final ParkingApronInterface.Stub binder = new ParkingApronInterface.Stub() {

        @Override
        public boolean isUavPresent() {
            // The answer comes from a boolean resource, so the build's resources fix it. It does
            // not ask the apron hardware.
            return MyApplication.getInstance().getResources().getBoolean(R.bool.enable_uav);
        }

        @Override
        public String ampereChange() {
            return ParkingApronController.getInstance().ampereChange();
        }

        @Override
        public void chargingOff() {
            // Command methods log first and then forward, so the log line is written even if the
            // controller call that follows throws.
            MessageLogger.getInstance().postCommandMessage("来自服务端指令：关闭充电");
            ParkingApronController.getInstance().chargingOff();
        }

        @Override
        public void chargingOn() {
            MessageLogger.getInstance().postCommandMessage("来自服务端指令：开启充电");
            ParkingApronController.getInstance().chargingOn();
        }

        @Override
        public boolean chargingOnSmart(boolean isOperatorUav) {
            MessageLogger.getInstance().postCommandMessage("来自服务端指令：chargingOnSmart:isOperatorUav=" + isOperatorUav);
            // The controller's boolean result goes back to the caller unchanged. The flag value
            // also appears in the log line, so each call can be traced.
            return ParkingApronController.getInstance().chargingOnSmart(isOperatorUav);
        }

        @Override
        public void operatorAirConditioner(boolean isUnLockAir) {
            MessageLogger.getInstance().postCommandMessage("来自服务端指令：operatorAirConditioner:isOpen=" + isUnLockAir);
            ParkingApronController.getInstance().operatorAirConditioner(isUnLockAir);
        }

        @Override
        public void coverClose() {
            MessageLogger.getInstance().postCommandMessage("来自服务端指令：关闭机场罩：");
            ParkingApronController.getInstance().coverClose();
        }

        @Override
        public void coverOpen() {
            MessageLogger.getInstance().postCommandMessage("来自服务端指令：打开机场罩：");
            ParkingApronController.getInstance().coverOpen();
        }

        @Override
        public boolean isHeating() {
            return ParkingApronController.getInstance().isBusy();
        }

        @Override
        public boolean isCooling() {
            return ParkingApronController.getInstance().isFlying();
        }

        @Override
        public int getApronColdTemperature() {
            return ParkingApronController.getInstance().getApronColdTemperature();
        }

        @Override
        public int getApronHotTemperature() {
            return ParkingApronController.getInstance().getApronHotTemperature();
        }

        @Override
        public String getApronTemperature() {
            // Converts the controller's integer reading to text; for example, 23 becomes "23". Any
            // exception from the controller becomes "0", so callers see the same value for a
            // failure and for a real reading of 0.
            try {
                int temperature = ParkingApronController.getInstance().getApronTemperature();
                return String.valueOf(temperature);
            } catch (Exception e) {
                return "0";
            }

        }


        @Override
        public int getCoverState() {
            return ParkingApronController.getInstance().getCoverState();
        }

        @Override
        public int getGzjgState() {
            return ParkingApronController.getInstance().getGzjgState();
        }

        @Override
        public String getMotorErrorCode() {
            return ParkingApronController.getInstance().getMotorErrorCode();
        }

        @Override
        public String getSensorErrorCode() {
            return ParkingApronController.getInstance().getSensorErrorCode();
        }

        @Override
        public void gzjgOpenClose(boolean isReleased) {
            MessageLogger.getInstance().postCommandMessage("来自服务端指令：归中机构收");
            ParkingApronController.getInstance().gzjgOpenClose(isReleased);
        }

        @Override
        public boolean isInitOk() {
            return ParkingApronController.getInstance().isInitOk();
        }

        @Override
        public boolean isCharging() {
            // POWER_ON is the charging state that the main screen shows as charging (充电中).
            return ParkingApronController.getInstance().getChargingState() == ParkingApronConstance.CHARGING_STATE_POWER_ON;
        }

        @Override
        public boolean openOrCloseUavRemote(boolean isCharging) {
            MessageLogger.getInstance().postCommandMessage("来自服务端指令：openOrCloseUavRemote:isCharging=" + isCharging);
            // The parameter is passed on exactly as received, and the controller's boolean result
            // is returned unchanged.
            return ParkingApronController.getInstance().openOrCloseUavRemote(isCharging);
        }

        @Override
        public boolean overFly(boolean isStartUav) {
            MessageLogger.getInstance().postCommandMessage("来自服务端指令：一键关机");
            // isStartUav is passed through untouched; this method only logs the command and relays
            // the controller's result, as startFly does below.
            return ParkingApronController.getInstance().overFly(isStartUav);
        }

        @Override
        public void resetApron() {
            // Sets the controller's ready flag. On each 30-second tick PullService clears a set
            // flag, and if it finds the flag already clear it launches an external app. Calling
            // this at least once per tick keeps that launch from happening.
            ParkingApronController.getInstance().setReady(true);
        }

        @Override
        public int getChargeLevel() {
            // Returns the raw charging state code, the same value isCharging compares with
            // CHARGING_STATE_POWER_ON, rather than a battery percentage.
            return ParkingApronController.getInstance().getChargingState();
        }

        @Override
        public void reboot() {
            MessageLogger.getInstance().postCommandMessage("来自服务端指令：重启停机坪");
            ParkingApronController.getInstance().reboot();
        }


        @Override
        public void remoteOpenClose() {
            MessageLogger.getInstance().postCommandMessage("来自服务端指令：遥控器开关机");
            ParkingApronController.getInstance().remoteOpenClose();
        }

        @Override
        public void setApronColdHotTemperature(int hotTemperature, int coldTemperature) {
            MessageLogger.getInstance().postCommandMessage("来自服务端指令：setApronColdHotTemperature:hotTemperature=" + hotTemperature + ",coldTemperature=" + coldTemperature);
            // Hot comes first and cold second, matching the controller's parameter order rather
            // than the method name, so swapping the arguments would store each threshold in the
            // other's place.
            ParkingApronController.getInstance().setApronColdHotTemperature(hotTemperature, coldTemperature);
        }

        @Override
        public boolean startFly(boolean isStartUav) {
            MessageLogger.getInstance().postCommandMessage("来自服务端指令：一键启动");
            return ParkingApronController.getInstance().startFly(isStartUav);
        }

        @Override
        public void triggerUsbPlug() {
            MessageLogger.getInstance().postCommandMessage("来自服务端指令：模拟插拔USB");
            ParkingApronController.getInstance().triggerUsbPlug();
        }

        @Override
        public void uavOpenClose() {
            MessageLogger.getInstance().postCommandMessage("来自服务端指令：无人机开关机");
            ParkingApronController.getInstance().uavOpenClose();
        }

        @Override
        public String voltageChange() {
            return ParkingApronController.getInstance().voltageChange();
        }

        @Override
        public void setApronMode(int mode) {
        }

        @Override
        public void setApronCode(String code) {

        }

        @Override
        public String getFirmwareVersion() {
            return "";
        }

        @Override
        public String getSerialNumber() {
            return "0";
        }

        @Override
        public void initialize() {

        }

        @Override
        public String getHardwareInfo() {
            return "0";
        }

        @Override
        public boolean isDoorLocked() {
            return false;
        }

        @Override
        public int getUavState() {
            return 0;
        }

        @Override
        public void stopUavFlight() {

        }

        @Override
        public int getHumidity() {
            return 0;
        }

        @Override
        public int getBatteryLevel() {
            return 0;
        }

        @Override
        public String getRunStatus() {
            return "1.6.3.211112";
        }

        @Override
        public void emergencyStop() {

        }

        @Override
        public void powerOff() {

        }

        @Override
        public int getLightLevel() {
            return 0;
        }

        @Override
        public void clearErrors() {

        }

        @Override
        public void resetMotor() {

        }

        @Override
        public void stopTask() {

        }

        @Override
        public int getErrorCount() {
            return 0;
        }

        @Override
        public void clearError() {

        }


    };

    /**
     * Every observer callback from here down has an empty body, so registering with the controller
     * triggers no work in this service; binder callers get current values by reading the
     * controller on each call instead.
     */
    @Override
    public void temperatureChange(int temperature, int cold, int hot) {
    }

    @Override
    public void isConnect(boolean isConnect) {

    }

    @Override
    public void initChange(boolean isInitOk) {

    }

    @Override
    public void voltageChange(String Voltage) {

    }

    @Override
    public void ampereChange(String ampere) {

    }

    @Override
    public void chargingChange(int chargingState) {

    }

    @Override
    public void gzjgChange(int gzjgState) {

    }

    @Override
    public void coverStateChange(int coverState) {

    }

    @Override
    public void sensorErrorCodeChange(String errorCode) {

    }

    @Override
    public void motorErrorCodeChange(String errorCode) {

    }
}
