// Stand-in for the bike BLE SDK (the maker's SDK can't be had here): the GATT uuids of a bike; none are set by this app.
package com.norrerix.tbitblesdk.Bike.services.config;

public class Uuid {
}
