// Stand-in for the bike BLE SDK (the maker's SDK can't be had here): receives each step the SDK takes.
package com.norrerix.tbitblesdk.Bike;

public interface TbitDebugListener {
    void onLogStrReceived(String msg);
}
