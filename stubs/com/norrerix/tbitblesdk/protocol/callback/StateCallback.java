// Stand-in for the bike BLE SDK (the maker's SDK can't be had here): the bike's state as read.
package com.norrerix.tbitblesdk.protocol.callback;

import com.norrerix.tbitblesdk.Bike.model.BikeState;

public interface StateCallback {
    void onStateUpdated(BikeState bikeState);
}
