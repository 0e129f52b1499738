// Stand-in for the bike BLE SDK (the maker's SDK can't be had here): a packet's command id and its key/value entries.
package com.norrerix.tbitblesdk.protocol;

import java.util.Arrays;
import java.util.List;

public class PacketValue {
    public static class DataBean {
        private final byte key;
        private final byte[] value;

        public DataBean(byte key, byte[] value) {
            this.key = key;
            this.value = value;
        }

        public byte getKey() {
            return key;
        }

        public byte[] getValue() {
            return value;
        }
    }

    private final byte commandId;
    private final List<DataBean> data;

    public PacketValue(byte commandId, DataBean... data) {
        this.commandId = commandId;
        this.data = Arrays.asList(data);
    }

    public byte getCommandId() {
        return commandId;
    }

    public List<DataBean> getData() {
        return data;
    }
}
