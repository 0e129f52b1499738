/*
 * Gives the SDK a bike config holding a fixed uuid and resolver, returned exactly as given, null
 * included; TbitBle.link reads both for its log line.
 */
package com.norrerix.tbitble_flutter.ble

import com.norrerix.tbitblesdk.Bike.services.config.BikeConfig
import com.norrerix.tbitblesdk.Bike.services.config.Uuid
import com.norrerix.tbitblesdk.Bike.services.resolver.Resolver

/**
 * The config of a bike found by MacMF: the uuid and resolver set on MacMF, either of which may be
 * null.
 */
class Config_Mac(
    private val uuid: Uuid?,
    private val resolver: Resolver<*>?,
) : BikeConfig {
    override fun getUuid(): Uuid? = uuid

    override fun getResolver(): Resolver<*>? = resolver
}
