// Stand-in for the bike BLE SDK (the maker's SDK can't be had here): the manufacturers asked, in order, about each scan result.
package com.norrerix.tbitblesdk.Bike.tasks.manufacturer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ManufacturerFactory {
    private static final List<IManufacturer> MANUFACTURERS = new CopyOnWriteArrayList<>();

    public static void addFirst(IManufacturer manufacturer) {
        MANUFACTURERS.remove(manufacturer);
        MANUFACTURERS.add(0, manufacturer);
    }

    public static List<IManufacturer> all() {
        return MANUFACTURERS;
    }
}
