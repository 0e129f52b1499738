/*
 * Builds a device search result only from the already bonded devices, by matching the MAC address
 * derived from the device id, and turns any result into a config made from the stored uuid and
 * resolver. Scan data never counts as a match here. setUuid and setResolver must be called before
 * resolve, because resolve reads whatever values this singleton holds at that moment.
 */
package com.norrerix.tbitble_flutter.ble

import android.bluetooth.BluetoothDevice
import com.norrerix.tbitblesdk.Bike.services.config.BikeConfig
import com.norrerix.tbitblesdk.Bike.services.config.Uuid
import com.norrerix.tbitblesdk.Bike.services.resolver.Resolver
import com.norrerix.tbitblesdk.Bike.tasks.manufacturer.IManufacturer
import com.norrerix.tbitblesdk.Bike.tasks.manufacturer.ISearchResultProvider
import com.norrerix.tbitblesdk.bluetooth.model.SearchResult

object MacMF : IManufacturer, ISearchResultProvider {
    private var resolver: Resolver<*>? = null
    private var uuid: Uuid? = null

    override fun getSearchResult(deviceId: String): SearchResult? {
        val mac = BleUtil.deviceId2Mac(deviceId)
        val bondedDevices = BleUtil.getBondedDevices()
        // The first bonded device whose address equals the derived MAC is returned. A null bonded
        // list, or no match, yields null.
        bondedDevices?.firstOrNull { it.address == mac }?.run {
            return SearchResult(this, -1, byteArrayOf(), MacMF)
        }
        return null
    }

    fun setResolver(resolver: Resolver<*>?) {
        this.resolver = resolver
    }

    fun setUuid(uuid: Uuid?) {
        this.uuid = uuid
    }

    override fun isFound(
        deviceId: String,
        bluetoothDevice: BluetoothDevice,
        rssi: Int,
        bytes: ByteArray
    ): Boolean {
        // Rejects every scanned device, so the bonded-device lookup above is the only way this
        // object produces a result.
        return false
    }

    override fun resolve(searchResult: SearchResult): BikeConfig {
        // The search result is ignored. Two calls with the same stored uuid and resolver give
        // equal inputs to the config.
        return Config_Mac(uuid, resolver)
    }
}
