// Stand-in for the bike BLE SDK (the maker's SDK can't be had here): the controller's readings.
package com.norrerix.tbitblesdk.Bike.model;

public class ControllerState {
    private final int totalMillage;
    private final int singleMillage;
    private final int speed;
    private final int voltage;
    private final int electricCurrent;
    private final int battery;
    private final int[] errCode = new int[0];

    public ControllerState(int totalMillage, int singleMillage, int speed, int voltage,
            int electricCurrent, int battery) {
        this.totalMillage = totalMillage;
        this.singleMillage = singleMillage;
        this.speed = speed;
        this.voltage = voltage;
        this.electricCurrent = electricCurrent;
        this.battery = battery;
    }

    public int getTotalMillage() {
        return totalMillage;
    }

    public int getSingleMillage() {
        return singleMillage;
    }

    public int getSpeed() {
        return speed;
    }

    public int getVoltage() {
        return voltage;
    }

    public int getElectricCurrent() {
        return electricCurrent;
    }

    public int getBattery() {
        return battery;
    }

    public int[] getErrCode() {
        return errCode;
    }
}
