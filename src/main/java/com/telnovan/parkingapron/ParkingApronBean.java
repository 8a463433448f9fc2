/*
 * Holds one snapshot of apron state and can be carried in a Parcel. Each field starts at a marker
 * meaning no data: -1 for the three state codes, -999 for the three temperatures, empty strings
 * for voltage, current and both error codes, and false for ready. writeToParcel and the Parcel
 * constructor handle the eleven fields in the same order, and that order has to stay matched,
 * because a Parcel holds values by position, not by name.
 */
package com.telnovan.parkingapron;

import android.os.Parcel;
import android.os.Parcelable;

public class ParkingApronBean implements Parcelable {

    private boolean ready = false;

    private int chargingState = -1;

    private int gzjgState = -1;

    private int coverState = -1;

    private String voltage = "";

    private String ampere = "";

    private String sensorErrorCode = "";

    private String motorErrorCode = "";

    /**
     * MainActivity divides these values by 10 for display, so the -999 marker would show as -99.9.
     */
    private int apronTemperature = -999;
    private int coldTemperature = -999;
    private int hotTemperature = -999;

    /**
     * Lets the platform rebuild a bean from a Parcel through the protected Parcel constructor, and
     * create typed arrays of the given size.
     */
    public static final Parcelable.Creator<ParkingApronBean> CREATOR = new Parcelable.Creator<ParkingApronBean>() {
        @Override
        public ParkingApronBean createFromParcel(Parcel source) {
            return new ParkingApronBean(source);
        }

        @Override
        public ParkingApronBean[] newArray(int size) {
            return new ParkingApronBean[size];
        }
    };

    public ParkingApronBean() {

    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public int getCoverState() {
        return coverState;
    }

    public void setChargingState(int chargingState) {
        this.chargingState = chargingState;
    }

    public int getChargingState() {
        return chargingState;
    }

    public int getGzjgState() {
        return gzjgState;
    }

    public void setApronTemperature(int apronTemperature) {
        this.apronTemperature = apronTemperature;
    }

    public String getMotorErrorCode() {
        return motorErrorCode;
    }

    public String getSensorErrorCode() {
        return sensorErrorCode;
    }

    public int getApronTemperature() {
        return apronTemperature;
    }

    public String getVoltage() {
        return voltage;
    }

    /**
     * ready is false until setReady is called; it is also written to and read from parcels.
     */
    public boolean getReady() {
        return this.ready;
    }

    /**
     * Returns 0, so the parcel is marked as holding no special objects such as file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The boolean is written as a byte, 1 for true and 0 for false; the reading side treats
        // any non-zero byte as true.
        dest.writeByte(this.ready ? (byte) 1 : (byte) 0);
        dest.writeInt(this.chargingState);
        dest.writeInt(this.gzjgState);
        dest.writeInt(this.coverState);
        dest.writeString(this.voltage);
        dest.writeString(this.ampere);
        dest.writeString(this.sensorErrorCode);
        dest.writeString(this.motorErrorCode);
        dest.writeInt(this.apronTemperature);
        dest.writeInt(this.coldTemperature);
        dest.writeInt(this.hotTemperature);
    }

    public void setCoverState(int coverState) {
        this.coverState = coverState;
    }

    public void setMotorErrorCode(String motorErrorCode) {
        this.motorErrorCode = motorErrorCode;
    }

    public void setSensorErrorCode(String sensorErrorCode) {
        this.sensorErrorCode = sensorErrorCode;
    }

    public void setGzjgState(int gzjgState) {
        this.gzjgState = gzjgState;
    }

    public void setHotTemperature(int hotTemperature) {
        this.hotTemperature = hotTemperature;
    }

    public int getHotTemperature() {
        return hotTemperature;
    }

    public String getAmpere() {
        return ampere;
    }

    public void setColdTemperature(int coldTemperature) {
        this.coldTemperature = coldTemperature;
    }

    public int getColdTemperature() {
        return coldTemperature;
    }

    public void setVoltage(String voltage) {
        this.voltage = voltage;
    }

    public void setAmpere(String ampere) {
        this.ampere = ampere;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Reading an int where a string
     * was written would shift every later field. readString returns null where the writer stored a
     * null string, so the string fields can come back null after a round trip.
     */
    protected ParkingApronBean(Parcel in) {
        this.ready = in.readByte() != 0;
        this.chargingState = in.readInt();
        this.gzjgState = in.readInt();
        this.coverState = in.readInt();
        this.voltage = in.readString();
        this.ampere = in.readString();
        this.sensorErrorCode = in.readString();
        this.motorErrorCode = in.readString();
        this.apronTemperature = in.readInt();
        this.coldTemperature = in.readInt();
        this.hotTemperature = in.readInt();
    }
}
