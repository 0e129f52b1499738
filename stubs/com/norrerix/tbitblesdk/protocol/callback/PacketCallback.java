// Stand-in for the bike BLE SDK (the maker's SDK can't be had here): a packet the bike sent.
package com.norrerix.tbitblesdk.protocol.callback;

import com.norrerix.tbitblesdk.protocol.Packet;

public interface PacketCallback {
    void onPacket(Packet packet);
}
