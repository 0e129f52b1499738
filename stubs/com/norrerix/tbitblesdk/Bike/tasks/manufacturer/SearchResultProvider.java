// Stand-in for the bike BLE SDK (the maker's SDK can't be had here): the providers asked, in order, before any scan.
package com.norrerix.tbitblesdk.Bike.tasks.manufacturer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class SearchResultProvider {
    private static final List<ISearchResultProvider> PROVIDERS = new CopyOnWriteArrayList<>();

    public static void addFirst(ISearchResultProvider provider) {
        PROVIDERS.remove(provider);
        PROVIDERS.add(0, provider);
    }

    public static List<ISearchResultProvider> all() {
        return PROVIDERS;
    }
}
