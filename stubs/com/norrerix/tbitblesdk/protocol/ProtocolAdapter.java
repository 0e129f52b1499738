// Stand-in for the bike BLE SDK (the maker's SDK can't be had here): the app's step in the connect handshake: the bike's challenge encrypted with the key.
package com.norrerix.tbitblesdk.protocol;

public interface ProtocolAdapter {
    byte[] encrypt(String key, byte[] challenge) throws Exception;
}
