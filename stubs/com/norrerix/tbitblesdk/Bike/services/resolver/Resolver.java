// Stand-in for the bike BLE SDK (the maker's SDK can't be had here): a parser of a bike's packets; none is set by this app.
package com.norrerix.tbitblesdk.Bike.services.resolver;

public interface Resolver<T> {
}
