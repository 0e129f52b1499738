// Stand-in for the bike BLE SDK (the maker's SDK can't be had here): a snapshot of the bike. systemState[0] bit 0 is locked, bit 2 unlocked, bit 6
// connected; location is longitude, latitude. Readings the bike stand-in has no value for stay
// at zero or empty.
package com.norrerix.tbitblesdk.Bike.model;

public class BikeState {
    private final int gpsState = 0;
    private final int[] systemState;
    private final int[] baseStation = new int[0];
    private final int[] version = new int[0];
    private final int operateFaultCode = 0;
    private final float battery;
    private final double[] location;
    private final int[] signal = new int[0];
    private final int verifyFailedCode = 0;
    private final int deviceFaultCode = 0;
    private final int functions = 0;
    private final ControllerState controllerState;

    public BikeState(int[] systemState, double[] location, float battery,
            ControllerState controllerState) {
        this.systemState = systemState;
        this.location = location;
        this.battery = battery;
        this.controllerState = controllerState;
    }

    public int getGpsState() {
        return gpsState;
    }

    public int[] getSystemState() {
        return systemState;
    }

    public int[] getBaseStation() {
        return baseStation;
    }

    public int[] getVersion() {
        return version;
    }

    public int getOperateFaultCode() {
        return operateFaultCode;
    }

    public float getBattery() {
        return battery;
    }

    public double[] getLocation() {
        return location;
    }

    public int[] getSignal() {
        return signal;
    }

    public int getVerifyFailedCode() {
        return verifyFailedCode;
    }

    public int getDeviceFaultCode() {
        return deviceFaultCode;
    }

    public int getFunctions() {
        return functions;
    }

    public ControllerState getControllerState() {
        return controllerState;
    }
}
