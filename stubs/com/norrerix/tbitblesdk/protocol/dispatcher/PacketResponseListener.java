// Stand-in for the bike BLE SDK (the maker's SDK can't be had here): hears each packet the bike sends; true stops the packet there.
package com.norrerix.tbitblesdk.protocol.dispatcher;

import com.norrerix.tbitblesdk.protocol.Packet;

public interface PacketResponseListener {
    boolean onPacketReceived(Packet packet);
}
