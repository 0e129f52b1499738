// Stand-in for the bike BLE SDK (the maker's SDK can't be had here): a packet on the link: an 8-byte header (0xAA, the command id, four zero bytes, the body
// length, big-endian), then the body: a key, a length byte and the value, for each entry.
package com.norrerix.tbitblesdk.protocol;

import com.norrerix.tbitblesdk.bluetooth.util.ByteUtil;
import java.io.ByteArrayOutputStream;

public class Packet {
    private final PacketValue packetValue;

    public Packet(PacketValue packetValue) {
        this.packetValue = packetValue;
    }

    public PacketValue getPacketValue() {
        return packetValue;
    }

    public byte[] toByteArray() {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (PacketValue.DataBean bean : packetValue.getData()) {
            body.write(bean.getKey());
            body.write(bean.getValue().length);
            body.write(bean.getValue(), 0, bean.getValue().length);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0xAA);
        out.write(packetValue.getCommandId());
        out.write(new byte[4], 0, 4);
        out.write(body.size() >> 8);
        out.write(body.size());
        out.write(body.toByteArray(), 0, body.size());
        return out.toByteArray();
    }

    @Override
    public String toString() {
        return ByteUtil.bytesToHexString(toByteArray());
    }
}
