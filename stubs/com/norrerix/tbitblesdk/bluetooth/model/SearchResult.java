// Stand-in for the bike BLE SDK (the maker's SDK can't be had here): a found bike, with the
// manufacturer that found it (the advertisement bytes are not kept).
package com.norrerix.tbitblesdk.bluetooth.model;

import android.bluetooth.BluetoothDevice;
import com.norrerix.tbitblesdk.Bike.tasks.manufacturer.IManufacturer;

public class SearchResult {
    private final BluetoothDevice device;
    private final int rssi;
    private final IManufacturer manufacturer;

    public SearchResult(BluetoothDevice device, int rssi, byte[] bytes, IManufacturer manufacturer) {
        this.device = device;
        this.rssi = rssi;
        this.manufacturer = manufacturer;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public int getRssi() {
        return rssi;
    }

    public IManufacturer getManufacturer() {
        return manufacturer;
    }
}
