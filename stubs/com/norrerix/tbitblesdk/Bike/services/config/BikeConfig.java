// Stand-in for the bike BLE SDK (the maker's SDK can't be had here): how the SDK talks to a found bike; either part may be null.
package com.norrerix.tbitblesdk.Bike.services.config;

import com.norrerix.tbitblesdk.Bike.services.resolver.Resolver;

public interface BikeConfig {
    Uuid getUuid();

    Resolver<?> getResolver();
}
