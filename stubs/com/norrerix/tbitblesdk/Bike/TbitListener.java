// Stand-in for the bike BLE SDK (the maker's SDK can't be had here): the SDK's listener.
package com.norrerix.tbitblesdk.Bike;

import com.norrerix.tbitblesdk.Bike.model.BikeState;
import com.norrerix.tbitblesdk.protocol.PacketValue;

public interface TbitListener {
    void onConnectResponse(int resultCode);

    void onCommonCommandResponse(int resultCode, PacketValue packetValue);

    void onUpdateResponse(int resultCode);

    void onDisconnected(int resultCode);

    void onLockResponse(int resultCode);

    void onUnlockResponse(int resultCode);

    void onStateUpdated(BikeState bikeState);
}
