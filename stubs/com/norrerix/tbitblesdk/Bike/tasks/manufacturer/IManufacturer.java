// Stand-in for the bike BLE SDK (the maker's SDK can't be had here): recognises a bike among scan results and gives its config.
package com.norrerix.tbitblesdk.Bike.tasks.manufacturer;

import android.bluetooth.BluetoothDevice;
import com.norrerix.tbitblesdk.Bike.services.config.BikeConfig;
import com.norrerix.tbitblesdk.bluetooth.model.SearchResult;

public interface IManufacturer {
    boolean isFound(String deviceId, BluetoothDevice bluetoothDevice, int rssi, byte[] bytes);

    BikeConfig resolve(SearchResult searchResult);
}
