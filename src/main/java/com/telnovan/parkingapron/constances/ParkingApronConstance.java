/*
 * Integer state codes for three separate state groups: cover, GZJG and charging. Each group
 * restarts at 0 for its unknown or not-charging state, so the same number means different things
 * in different groups.
 */
package com.telnovan.parkingapron.constances;

public class ParkingApronConstance {
    /**
     * Cover codes: 1 and 2 are closed and open, and 4 and 5 are the opening and closing
     * transitions.
     */
    public static final int COVER_STATE_UNKNOWN = 0;
    public static final int COVER_STATE_CLOSE = 1;
    public static final int COVER_STATE_OPEN = 2;
    public static final int COVER_STATE_ERROR = 3;
    public static final int COVER_STATE_OPEN_ING = 4;
    public static final int COVER_STATE_CLOSE_ING = 5;

    /**
     * GZJG codes: 3 and 4 are two separate INING steps, and 5 is OUTING.
     */
    public final static int GZJG_STATE_UNKNOWN  = 0;
    public final static int GZJG_STATE_UNLOCK  = 1;
    public final static int GZJG_STATE_LOCK  = 2;
    public final static int GZJG_STATE_INING1  = 3;
    public final static int GZJG_STATE_INING2  = 4;
    public final static int GZJG_STATE_OUTING  = 5;

    /**
     * Charging codes run from 0 (not charging) to 4 (completed).
     */
    public final static int CHARGING_STATE_NOT  = 0;
    public final static int CHARGING_STATE_INIT  = 1;
    public final static int CHARGING_STATE_POWER_OFF  = 2;
    public final static int CHARGING_STATE_POWER_ON  = 3;
    public final static int CHARGING_STATE_COMPLETED  = 4;


}
