// Stand-in for the bike BLE SDK (the maker's SDK can't be had here): finds a bike without scanning, or gives null.
package com.norrerix.tbitblesdk.Bike.tasks.manufacturer;

import com.norrerix.tbitblesdk.bluetooth.model.SearchResult;

public interface ISearchResultProvider {
    SearchResult getSearchResult(String deviceId);
}
