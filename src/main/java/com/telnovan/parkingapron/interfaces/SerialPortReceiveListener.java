/*
 * Callback for serial port data that arrives as SerialBean objects, and for loss of the
 * connection.
 */
package com.telnovan.parkingapron.interfaces;

import com.telnovan.parkingapron.beans.SerialBean;

public interface SerialPortReceiveListener {
    void serialPortDataReceive(SerialBean serialBean);

    void disConnect();
}
