/*
 * Serial device path and baud rate for the HSTJP link; only the rate is final.
 */
package com.telnovan.parkingapron.constances;

public class  CommonConstance {

    public static String HSTJP_PORT = "/dev/ttyS4";
    public static final int HSTJP_RATE = 57600;
}
