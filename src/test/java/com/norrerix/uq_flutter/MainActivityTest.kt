/*
 * Checks the com.uq.ble/methods channel and the pairing channel on a launched MainActivity:
 * scanning, the GATT link, writes and notifications, and teardown on destroy. Devices come from
 * Robolectric's Bluetooth shadows. connected() plays the device side: it offers service fee7, then
 * reports the link as up, which write needs before it answers true.
 */
package com.norrerix.uq_flutter

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanResult
import com.norrerix.tbitblesdk.Bike.TbitBle
import com.norrerix.tbitblesdk.device.BikeDevice
import io.flutter.plugin.common.BinaryMessenger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val channel = "com.uq.ble/methods"
    private val adapter: BluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
    private lateinit var app: LaunchedApp

    @Before
    fun setUp() {
        shadowOf(adapter).setEnabled(true)
        app = LaunchedApp()
    }

    private fun device(address: String, name: String?): BluetoothDevice =
        adapter.getRemoteDevice(address).also { shadowOf(it).setName(name) }

    /**
     * Expands a 16-bit short id within the Bluetooth base UUID, so fec7 becomes
     * 0000fec7-0000-1000-8000-00805f9b34fb.
     */
    private fun uuid(short: String) = UUID.fromString("0000$short-0000-1000-8000-00805f9b34fb")

    /**
     * Each characteristic allows both kinds of write and notify, and carries the 0x2902 descriptor
     * through which notifications are enabled.
     */
    private fun characteristic(short: String) = BluetoothGattCharacteristic(uuid(short), BluetoothGattCharacteristic.PROPERTY_WRITE or
        BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE or BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)
        .apply { addDescriptor(BluetoothGattDescriptor(uuid("2902"), 0)) }

    /** Connects to a device that offers service fee7 with characteristics fec7 and fec8. */
    private fun connected(): Triple<BluetoothDevice, BluetoothGattCharacteristic, BluetoothGattCharacteristic> {
        val device = device("AA:BB:CC:DD:EE:01", "UQ-Bike")
        val (first, second) = characteristic("fec7") to characteristic("fec8")
        app.send(channel, "connect", mapOf("id" to device.address))
        // The services go on the GATT this connect opened, and must be added before the connection
        // change reports the link as up.
        val gatt = shadowOf(device).bluetoothGatts.last()
        shadowOf(gatt).addDiscoverableService(BluetoothGattService(uuid("fee7"), 0).apply {
            addCharacteristic(first)
            addCharacteristic(second)
        })
        shadowOf(device).simulateGattConnectionChange(0, BluetoothProfile.STATE_CONNECTED)
        return Triple(device, first, second)
    }

    /**
     * Always asks for a write without response, and returns the channel's reply value, true or
     * false.
     */
    private fun write(data: List<Int>, service: String?, characteristic: String?): Any? = app.send(channel, "write",
        mapOf("data" to data, "service" to service, "characteristic" to characteristic, "withoutResponse" to true)).value

    @Test
    fun scanAnswersAfterTheTimeoutWithNamedDevicesAndTheirLatestRssi() {
        val bike = device("AA:BB:CC:DD:EE:01", "UQ-Bike")
        val scanner = adapter.bluetoothLeScanner
        shadowOf(scanner).addScanResult(ScanResult(bike, null, -70, 0))
        shadowOf(scanner).addScanResult(ScanResult(device("AA:BB:CC:DD:EE:02", "Other"), null, -40, 0))
        shadowOf(scanner).addScanResult(ScanResult(device("AA:BB:CC:DD:EE:03", null), null, -40, 0))
        val reply = app.send(channel, "scan", mapOf("timeoutMs" to 3000, "name" to "UQ"))
        // A later result for the same device replaces its rssi of -70 with -50. Other fails the
        // name filter, and the nameless device is left out.
        shadowOf(scanner).scanCallbacks.single().onScanResult(1, ScanResult(bike, null, -50, 1))
        // The reply waits the whole 3000 ms timeout: it is open at 2999 and done at 3000, and the
        // scan callback is removed by then.
        app.idle(2999)
        assertFalse(reply.done)
        app.idle(1)
        assertEquals(listOf(mapOf("id" to bike.address, "name" to "UQ-Bike", "rssi" to -50)), reply.value)
        assertTrue(shadowOf(scanner).scanCallbacks.isEmpty())
    }

    @Test
    fun connectAndDisconnectTheGattLink() {
        // connect without an id answers with the error code ARG rather than a value.
        assertEquals("ARG", app.send(channel, "connect", emptyMap<String, Any>()).errorCode)
        val (device) = connected()
        assertEquals(true, write(listOf(1), null, null))
        // A disconnect from the device side closes the GATT, and writes answer false after that.
        shadowOf(device).simulateGattConnectionChange(0, BluetoothProfile.STATE_DISCONNECTED)
        assertTrue(shadowOf(shadowOf(device).bluetoothGatts.last()).isClosed)
        assertEquals(false, write(listOf(1), null, null))

        connected()
        val gatt = shadowOf(device).bluetoothGatts.last()
        assertEquals(true, write(listOf(1), null, null))
        assertEquals(null, app.send(channel, "disconnect").value)
        assertTrue(shadowOf(gatt).isClosed)
        assertEquals(false, write(listOf(1), null, null))
    }

    @Test
    fun writeReachesTheCharacteristicAndNotificationsComeBack() {
        assertEquals(false, write(listOf(1), null, null))
        val (device, first) = connected()
        val gatt = shadowOf(device).bluetoothGatts.last()
        val callback = shadowOf(gatt).gattCallback
        var answer = {}
        // Swaps in a callback that holds back the write confirmation, so the test can see the
        // order of the two writes.
        shadowOf(gatt).setGattCallback(object : BluetoothGattCallback() {
            override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
                answer = { callback.onCharacteristicWrite(g, c, status) }
            }
        })
        assertEquals(true, write(listOf(1, 2, 255), "fee7", "0000fec7-0000-1000-8000-00805f9b34fb"))
        assertEquals(listOf<Byte>(1, 2, -1), first.value.toList())
        // Notifications are switched on once the device has answered the write, not while it is pending.
        assertEquals(listOf<Byte>(1, 2, -1), shadowOf(gatt).latestWrittenBytes.toList())
        // Passing the held confirmation to the plugin's own callback makes it write
        // ENABLE_NOTIFICATION_VALUE to the descriptor.
        answer()
        assertEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE.toList(), shadowOf(gatt).latestWrittenBytes.toList())

        shadowOf(gatt).setGattCallback(callback)
        first.value = byteArrayOf(9, 8)
        // The changed value reaches Dart as a notify event whose argument is the bytes.
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, first)
        app.idle()
        assertEquals(listOf(listOf<Byte>(9, 8)), app.events("notify"))
    }

    @Test
    fun writeFallsBackToTheFirstServiceAndCharacteristic() {
        val (_, first, second) = connected()
        // The unknown service abcd falls back to the first service and its first characteristic,
        // fec7. With no service given, characteristic fec8 is still found by its short id.
        assertEquals(true, write(listOf(4), "abcd", null))
        assertEquals(listOf<Byte>(4), first.value.toList())
        assertEquals(true, write(listOf(5), null, "fec8"))
        assertEquals(listOf<Byte>(5), second.value.toList())
    }

    @Test
    fun refreshBluetoothAnswersNullAndUnknownMethodsAreNotImplemented() {
        val refresh = app.send(channel, "refreshBluetooth")
        // refreshBluetooth succeeds with a null value and no error.
        assertTrue(refresh.done && refresh.value == null && refresh.errorCode == null)
        assertTrue(app.send(channel, "fly").notImplemented)
    }

    @Test
    fun requestPairingBondsWithTheGivenDevice() {
        val pairing = "bluetooth_pairing_channel"
        shadowOf(device("AA:BB:CC:DD:EE:01", "UQ-Bike")).setCreatedBond(true)
        // requestPairing answers true when the shadow bond succeeds, and false when no
        // deviceAddress is given.
        assertEquals(true, app.send(pairing, "requestPairing", mapOf("deviceAddress" to "AA:BB:CC:DD:EE:01")).value)
        assertEquals(false, app.send(pairing, "requestPairing", emptyMap<String, Any>()).value)
    }

    @Test
    fun destroyingTheActivityDetachesThePlugin() {
        shadowOf(adapter).setBondedDevices(setOf(adapter.getRemoteDevice("FF:9F:78:56:34:12")))
        val bike = BikeDevice("FF:9F:78:56:34:12", "0123456789abcdef")
        app.send("tbitble_flutter", "connect", mapOf("machineId" to "123456789", "key" to "0123456789abcdef"))
        app.idle()
        val messenger: BinaryMessenger = app.messenger
        // Destroying the activity must stop the poll, the SDK and the receivers. This shows as no
        // traffic for 4000 ms, a null SDK state, an unhandled bike channel and no registered
        // receivers.
        app.activity.pause().stop().destroy()
        // Cleared after destroy, so only traffic sent after it counts.
        messenger.toDart.clear()
        bike.speed = 5
        bike.pushState()
        app.idle(4000)
        assertEquals(emptyList<Any>(), messenger.toDart)
        assertEquals(null, TbitBle.getState())
        assertTrue(messenger.send("tbitble_flutter", "update", null).notImplemented)
        assertTrue(shadowOf(app.activity.get().application).registeredReceivers.isEmpty())
    }
}
