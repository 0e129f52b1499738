/*
 * Runs the whole app once under Robolectric and prints each step instead of asserting anything. It
 * sets up the Bluetooth host, a bike at a bonded address and an advertising sensor, launches
 * MainActivity, then drives the bike channel and the app channel. Each step goes through call,
 * which sends on the messenger, advances the main looper, prints the reply and then the events
 * sent to Dart since the step before. The bike calls need connect to run first. The write needs
 * the GATT link to be reported up first.
 */
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanResult
import android.os.Looper
import com.norrerix.tbitblesdk.device.BikeDevice
import com.norrerix.uq_flutter.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.UUID

/**
 * The start: the host's part (adapter on, a bonded bike, an advertising device), then MainActivity
 * launched and every channel called once as the Dart side would, printing each reply and each
 * event sent to Dart.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun main() {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(true)
        val bikeAddress = "FF:9F:78:56:34:12" // machine id 123456789
        shadowOf(adapter).setBondedDevices(setOf(adapter.getRemoteDevice(bikeAddress)))
        // Creating the BikeDevice at the bonded address, with the same key that connect sends,
        // lets connect find and verify it. These readings are what getState and update print.
        BikeDevice(bikeAddress, "0123456789abcdef").apply {
            lng = 153.0137; lat = -27.4975; voltage = 48; battery = 76; speed = 0
            totalMillage = 1200; singleMillage = 3; bmsVoltage = 52; bmsBattery = 81
        }
        val sensor = adapter.getRemoteDevice("AA:BB:CC:DD:EE:01")
        shadowOf(sensor).setName("UQ-Sensor")
        shadowOf(sensor).setCreatedBond(true)
        // The sensor is named UQ-Sensor, so the scan's name filter UQ lists it with rssi -58.
        shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(sensor, null, -58, 0))

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        val messenger = activity.get().flutterEngine.dartExecutor.binaryMessenger
        // Byte arrays print as their numbers, not as an object reference, and so do byte arrays
        // nested inside maps.
        fun show(value: Any?): Any? = when (value) {
            is ByteArray -> value.toList()
            is Map<*, *> -> value.mapValues { show(it.value) }
            else -> value
        }
        // Clearing after printing keeps each step's output to the events that step caused.
        fun events() {
            messenger.toDart.forEach { println("  event to Dart: ${it.channel} ${it.call.method} ${show(it.call.arguments)}") }
            messenger.toDart.clear()
        }
        fun call(channel: String, method: String, args: Any? = null, waitMs: Long = 0) {
            val reply = messenger.send(channel, method, args)
            // Advances simulated time by waitMs and runs what falls due. Unlock waits 2000 ms so a
            // periodic state poll lands. Scan waits its own 1000 ms timeout so its reply is done.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(waitMs))
            // A reply that has not finished prints as itself, which shows the step is still
            // waiting.
            println("$channel $method $args -> ${if (reply.done) show(reply.value) else reply}")
            events()
        }

        val bike = "tbitble_flutter"
        call(bike, "connect", mapOf("machineId" to "123456789", "key" to "0123456789abcdef"))
        call(bike, "getState")
        call(bike, "unlock", waitMs = 2000)
        call(bike, "update")
        call(bike, "lock")
        call(bike, "commonSet", mapOf("commandId" to 4, "key" to 0xFD, "value" to "SPEEDMAX=25".toByteArray().toList()))
        call(bike, "commonGet", mapOf("commandId" to 4, "key" to 0xFD, "value" to "SPEEDMAX".toByteArray().toList()))
        call(bike, "getDeviceAddress")
        call(bike, "disconnect")

        val app = "com.uq.ble/methods"
        call(app, "scan", mapOf("timeoutMs" to 1000, "name" to "UQ"), waitMs = 1000)
        call(app, "connect", mapOf("id" to sensor.address))
        // This is the GATT client that the connect call just opened, and services added to it here
        // are the ones it offers.
        val gatt = shadowOf(sensor).bluetoothGatts.last()
        val characteristic = BluetoothGattCharacteristic(UUID.fromString("0000fec7-0000-1000-8000-00805f9b34fb"),
            BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)
        // 0x2902 is the standard client configuration descriptor, through which notifications are
        // switched on.
        characteristic.addDescriptor(BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 0))
        val service = BluetoothGattService(UUID.fromString("0000fee7-0000-1000-8000-00805f9b34fb"), 0)
        service.addCharacteristic(characteristic)
        shadowOf(gatt).addDiscoverableService(service)
        shadowOf(sensor).simulateGattConnectionChange(0, BluetoothProfile.STATE_CONNECTED)
        call(app, "write", mapOf("data" to listOf(1, 2, 255), "service" to "fee7", "characteristic" to "fec7", "withoutResponse" to false))
        println("  the device's characteristic now holds ${characteristic.value.toList()}")
        characteristic.value = byteArrayOf(9, 8)
        // Plays a notification from the device. The idle that follows lets the plugin's event
        // reach Dart before it is printed.
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, characteristic)
        shadowOf(Looper.getMainLooper()).idle()
        events()
        call(app, "refreshBluetooth")
        call(app, "disconnect")
        call("bluetooth_pairing_channel", "requestPairing", mapOf("deviceAddress" to sensor.address))
        activity.pause().stop().destroy()
    }
}
