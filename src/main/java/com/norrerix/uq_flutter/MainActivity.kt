/*
 * Gives Flutter Bluetooth LE scanning, one GATT link, characteristic writes and bonding through
 * two method channels. A scan collects devices into scanResults and answers its Dart call once,
 * after the timeout. connect replaces any current link and starts service discovery. write picks a
 * service and characteristic by UUID, or falls back to the first ones discovered. Notifications
 * are turned on after a write completes, and incoming values go back to Dart as "notify" calls.
 * gatt and notifyCharacteristic are shared between the channel calls and the GATT callbacks.
 */
package com.norrerix.uq_flutter

import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.Build
import android.os.Handler
import android.os.Looper
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class MainActivity: FlutterActivity() {
    private var methodChannel: MethodChannel? = null
    private val channelName = "com.uq.ble/methods"

    /**
     * Keyed by device address, or by name when the address is null. Each value holds id, name and
     * rssi. A later advertisement from the same device overwrites its entry, so rssi is the latest
     * reading.
     */
    internal val scanResults = mutableMapOf<String, MutableMap<String, Any>>()
    private var scanner: BluetoothLeScanner? = null
    private var gatt: android.bluetooth.BluetoothGatt? = null
    private var notifyCharacteristic: android.bluetooth.BluetoothGattCharacteristic? = null
    private var scanCallback: ScanCallback? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        methodChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, channelName)
        methodChannel?.setMethodCallHandler { call: MethodCall, result: MethodChannel.Result ->
            when (call.method) {
                "scan" -> {
                    val timeout = call.argument<Int>("timeoutMs") ?: 5000
                    val nameFilter = call.argument<String>("name")
                    startScan(timeout, nameFilter, result)
                }
                "connect" -> {
                    // A missing id reports an ARG error and returns from the handler without
                    // connecting.
                    val id = call.argument<String>("id") ?: return@setMethodCallHandler result.error("ARG", "missing id", null)
                    connect(id)
                    // Success is sent at once, while the connection is still being made, so it
                    // does not mean the link is up.
                    result.success(null)
                }
                "disconnect" -> {
                    disconnect()
                    result.success(null)
                }
                "write" -> {
                    // Each number keeps only its low 8 bits, so 200 becomes the byte -56. Missing
                    // data becomes an empty array, which is still written.
                    val data = call.argument<List<Number>>("data")?.map { it.toInt().toByte() }?.toByteArray() ?: byteArrayOf()
                    val service = call.argument<String>("service")
                    val characteristic = call.argument<String>("characteristic")
                    val withoutResp = call.argument<Boolean>("withoutResponse") ?: true
                    // The value is false when there is no link or no characteristic. Otherwise it
                    // only reports whether the write was started.
                    val ok = write(data, service, characteristic, withoutResp)
                    result.success(ok)
                }
                "refreshBluetooth" -> {
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        }

        // 提供名为 bluetooth_pairing_channel 的 requestPairing 实现
        val pairingChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "bluetooth_pairing_channel")
        pairingChannel.setMethodCallHandler { call: MethodCall, result: MethodChannel.Result ->
            if (call.method == "requestPairing") {
                val address = call.argument<String>("deviceAddress")
                val device = BluetoothAdapter.getDefaultAdapter()?.let { adapter ->
                    address?.let { addr -> adapter.getRemoteDevice(addr) }
                }
                // A missing address or adapter gives false. Otherwise the value is whether bonding
                // was started.
                val ok = device?.createBond() ?: false
                result.success(ok)
            } else {
                result.notImplemented()
            }
        }
    }

    private fun startScan(timeoutMs: Int, name: String?, result: MethodChannel.Result) {
        // Results from an earlier scan are dropped. The Dart call gets exactly one answer: an
        // empty list right away, or the collected list after the timeout.
        scanResults.clear()
        val adapter = BluetoothAdapter.getDefaultAdapter()
        if (adapter == null) return result.success(emptyList<Any>())
        scanner = adapter.bluetoothLeScanner
        if (scanner == null) return result.success(emptyList<Any>())
        val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
        val cb = object: ScanCallback() {
            override fun onScanResult(callbackType: Int, r: ScanResult) {
                val dev = r.device
                val devName = dev.name ?: ""
                if (!name.isNullOrEmpty()) {
                    // The match is a case-sensitive substring test, so the filter "UQ" matches
                    // "UQ-7" but not "uq-7". Devices without a name are skipped whenever a filter
                    // is given.
                    if (devName.isEmpty() || !devName.contains(name)) return
                }
                val id = dev.address ?: devName
                val map = scanResults.getOrPut(id) { mutableMapOf() }
                map["id"] = dev.address
                map["name"] = devName
                map["rssi"] = r.rssi
            }
        }
        scanCallback = cb
        scanner?.startScan(null, settings, cb)

        // Failures from stopScan are swallowed, so the collected list is still sent. The list is
        // copied out of the map before it is sent.
        Handler(Looper.getMainLooper()).postDelayed({
            try { scanner?.stopScan(scanCallback) } catch (_: Throwable) {}
            val list = scanResults.values.toList()
            result.success(list)
        }, timeoutMs.toLong())
    }

    private fun connect(address: String) {
        val adapter = BluetoothAdapter.getDefaultAdapter() ?: return
        val device = adapter.getRemoteDevice(address)
        // The old link is closed and notifyCharacteristic is cleared before the new connection
        // attempt. autoConnect is false, so this is a direct attempt.
        disconnect()
        gatt = device.connectGatt(this, false, object: android.bluetooth.BluetoothGattCallback() {
            override fun onConnectionStateChange(g: android.bluetooth.BluetoothGatt, status: Int, newState: Int) {
                when (newState) {
                    // Until discovery finishes the service list is empty, so write finds no
                    // characteristic and returns false.
                    android.bluetooth.BluetoothProfile.STATE_CONNECTED -> g.discoverServices()
                    android.bluetooth.BluetoothProfile.STATE_DISCONNECTED -> {
                        notifyCharacteristic = null
                        g.close()
                        gatt = null
                    }
                }
            }
            override fun onServicesDiscovered(g: android.bluetooth.BluetoothGatt, status: Int) {
            }
            override fun onCharacteristicWrite(g: android.bluetooth.BluetoothGatt, c: android.bluetooth.BluetoothGattCharacteristic, status: Int) {
                // Notifications are switched on only on API 33 and later, once per link, for the
                // characteristic of the first write, once that write is done and the link is free.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU&& notifyCharacteristic == null) {
                    enableNotify(g, c)
                }
            }
            override fun onCharacteristicChanged(g: android.bluetooth.BluetoothGatt, c: android.bluetooth.BluetoothGattCharacteristic) {
                // Bytes reach Dart as signed values, so 0xFF arrives as -1.
                val data = c.value ?: return
                // notify Flutter (platform channels must be called on the main thread)
                Handler(Looper.getMainLooper()).post {
                    methodChannel?.invokeMethod("notify", data.toList())
                }
            }
        })
    }

    private fun disconnect() {
        // Errors are ignored, and the fields are cleared either way.
        try { gatt?.disconnect(); gatt?.close() } catch (_: Throwable) {}
        gatt = null
        notifyCharacteristic = null
    }

    private fun write(data: ByteArray, service: String?, characteristic: String?, withoutResponse: Boolean): Boolean {
        val g = gatt ?: return false
        val serviceUuid = service?.let { java.util.UUID.fromString(uuidFrom(it)) }
        val charUuid = characteristic?.let { java.util.UUID.fromString(uuidFrom(it)) }
        // A requested service that is not found also falls back to the first discovered service.
        // For example, asking for "ffe0" on a device without it uses its first service instead.
        val svc = serviceUuid?.let { g.getService(it) } ?: g.services.firstOrNull()
        // When a characteristic UUID is given but the chosen service lacks it, ch is null and
        // write returns false.
        val ch = if (svc != null && charUuid != null) svc.getCharacteristic(charUuid) else svc?.characteristics?.firstOrNull()
        ch ?: return false
        ch.value = data
        ch.writeType = if (withoutResponse) android.bluetooth.BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE else android.bluetooth.BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
        return g.writeCharacteristic(ch)
    }

    private fun enableNotify(g: android.bluetooth.BluetoothGatt, ch: android.bluetooth.BluetoothGattCharacteristic) {
        // enable notifications for this characteristic via its 2902 descriptor
        g.setCharacteristicNotification(ch, true)
        // The first descriptor whose UUID string contains "2902" is taken as the notification
        // config descriptor.
        val cccd = ch.descriptors.firstOrNull { it.uuid.toString().contains("2902", ignoreCase = true) }
        cccd?.let {
            it.value = android.bluetooth.BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            g.writeDescriptor(it)
        }
        // This is set even when no such descriptor exists, so later write callbacks do not try
        // again on this link.
        notifyCharacteristic = ch
    }

    /**
     * Dashes are removed only for the length check. A 4-digit short id such as "ff-e1" becomes
     * "0000ffe1-0000-1000-8000-00805f9b34fb" on the Bluetooth base UUID. Any other input is
     * returned unchanged, dashes included.
     */
    private fun uuidFrom(hex: String): String {
        val clean = hex.replace("-", "")
        return if (clean.length == 4) {
            "0000${clean}-0000-1000-8000-00805f9b34fb"
        } else hex
    }
}
