// Stand-in for the bike BLE SDK (the maker's SDK can't be had here): hands each packet the bike sends to its listeners.
package com.norrerix.tbitblesdk.protocol.dispatcher;

import com.norrerix.tbitblesdk.protocol.Packet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReceivedPacketDispatcher {
    private final List<PacketResponseListener> listeners = new CopyOnWriteArrayList<>();

    public void addPacketResponseListener(PacketResponseListener listener) {
        listeners.add(listener);
    }

    public void removePacketResponseListener(PacketResponseListener listener) {
        listeners.remove(listener);
    }

    public void dispatch(Packet packet) {
        for (PacketResponseListener listener : listeners) {
            if (listener.onPacketReceived(packet)) return;
        }
    }
}
