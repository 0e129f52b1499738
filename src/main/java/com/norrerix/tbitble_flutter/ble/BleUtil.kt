/*
 * Converts device numbers to Bluetooth MAC address strings, caching the last three results, and
 * reads the system's bonded devices.
 */
package com.norrerix.tbitble_flutter.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.util.Log
import android.util.LruCache
import java.util.Locale

object BleUtil {
    private val caches = LruCache<String, String>(3)

    //根据设备号转换为mac(仅支持15位或9位的设备)
    private fun deviceId2MacImpl(deviceId: String): String? {
        // A 9-character id is read in two-character pairs from the end, with the last character
        // padded by F, e.g. 123456789 becomes FF:9F:78:56:34:12.
        if (deviceId.length == 9) { //兼容特殊短号设备号的情况
            val str = StringBuilder()
            str.append("FF:")
            str.append(deviceId[8]).append("F:")
            str.append(deviceId.substring(6, 8)).append(":")
            str.append(deviceId.substring(4, 6)).append(":")
            str.append(deviceId.substring(2, 4)).append(":")
            str.append(deviceId.substring(0, 2))
            return str.toString().uppercase(Locale.ROOT)
        }
        // A 15-character id drops its first three characters and splits the other twelve into
        // colon-separated pairs, e.g. 861234567890123 becomes 23:45:67:89:01:23; unlike the short
        // form it is not upper-cased.
        if (deviceId.length == 15) {
            val str = deviceId.substring(3, 15)
            val arr = StringBuilder()
            for (i in 0..10 step 2) {
                arr.append(str.substring(i, i + 2))
                if (i < 10) {
                    arr.append(":")
                }
            }
            Log.d("dd", "==========imei设备号转mac=$arr")
            return arr.toString()
        }
        return null
    }

    fun deviceId2Mac(deviceId: String?): String? {
        if (deviceId == null) {
            return null
        }
        // Only non-null results are cached, so an id of any other length is recomputed and returns
        // null each time.
        return caches.get(deviceId) ?: deviceId2MacImpl(deviceId)?.also {
            caches.put(deviceId, it)
        }

    }

    /**
     * 获取系统已绑定设备
     */
    @SuppressLint("MissingPermission")
    fun getBondedDevices(): Set<BluetoothDevice>? {
        // Returns null when there is no adapter, Bluetooth is off, or reading the bonded set
        // throws.
        val defaultAdapter = BluetoothAdapter.getDefaultAdapter() ?: return null
        if (!defaultAdapter.isEnabled) {
            return null
        }
        return try {
            defaultAdapter.bondedDevices
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }
}
