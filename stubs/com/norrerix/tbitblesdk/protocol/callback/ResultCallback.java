// Stand-in for the bike BLE SDK (the maker's SDK can't be had here): the result code of a request; 0 is success.
package com.norrerix.tbitblesdk.protocol.callback;

public interface ResultCallback {
    void onResult(int resultCode);
}
