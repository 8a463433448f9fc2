/*
 * Holds the application singleton, sets up remote logging and picks the serial port the apron
 * controller uses. onCreate stores the instance first, so getInstance works from then on. It
 * configures logging, then lists serial ports and uses /dev/ttyS4 when a port named ttyS4 is
 * present, and /dev/ttyS0 otherwise. The result goes into CommonConstance.HSTJP_PORT, which
 * MainActivity passes to the controller.
 */
package com.telnovan.parkingapron;

import android.app.Application;

import com.telnovan.parkingapron.constances.CommonConstance;
import com.garsalix.base.AppContext;
import com.garsalix.base.util.DeviceUtil;
import com.garsalix.fslog.Logs;
import com.garsalix.fslog.SlsConfig;
import com.garsalix.fslog.SlsLogManager;

import java.util.Arrays;

public class MyApplication extends Application {


    private static MyApplication instance;

    /**
     * Null until onCreate has run.
     */
    public static MyApplication getInstance() {
        return instance;
    }

    private void initLogging() {

        SlsLogManager.getInstance().setServerType(2);
        SlsConfig.setLogStore("1.6.3.211112||23");
        SlsConfig.setToken("YOUR_TOKEN");
        SlsConfig.setProject(DeviceUtil.getSerial());

    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        AppContext.setApplication(this);
        initLogging();

        try {
            cardreader_serialport.SerialPortScanner scanner = new cardreader_serialport.SerialPortScanner();
            String[] ports = scanner.listPorts();
            Logs.log("串口信息：" + Arrays.toString(ports));
            boolean flag = false;
            for (String port : ports) {
                // Names are compared without a /dev prefix, so only a bare ttyS4 entry matches.
                if (port.equals("ttyS4")) {
                    flag = true;
                    break;
                }
            }
            if (flag) {
                CommonConstance.HSTJP_PORT = "/dev/ttyS4";
            } else {
                CommonConstance.HSTJP_PORT = "/dev/ttyS0";
            }

            // An exception anywhere in the scan is swallowed, and HSTJP_PORT keeps whatever value
            // it had before.
            Logs.log("串口地址为：" + CommonConstance.HSTJP_PORT);
        } catch (Exception e) {
        }
    }
}
