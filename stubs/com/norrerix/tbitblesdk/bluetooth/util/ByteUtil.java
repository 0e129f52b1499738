// Stand-in for the bike BLE SDK (the maker's SDK can't be had here): byte helpers.
package com.norrerix.tbitblesdk.bluetooth.util;

public final class ByteUtil {
    /** Two upper-case hex digits a byte, no separators. */
    public static String bytesToHexString(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }
}
