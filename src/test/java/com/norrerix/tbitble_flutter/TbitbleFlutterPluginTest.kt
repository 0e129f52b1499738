/*
 * Checks the tbitble_flutter channel end to end. Each test launches the app, creates a bike at a
 * bonded address, sends channel calls as Dart would, and reads the result maps and the events sent
 * back. setUp runs before every test, so each starts unconnected with a fresh bike and app. call
 * sends and then idles without advancing time, so tests that depend on a delay send through app
 * directly and step the clock themselves.
 */
package com.norrerix.tbitble_flutter

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.os.Looper
import com.norrerix.tbitble_flutter.ble.BikeStateUpdateBridge
import com.norrerix.tbitble_flutter.ble.BleUtil
import com.norrerix.tbitblesdk.Bike.TbitBle
import com.norrerix.tbitblesdk.device.BikeDevice
import com.norrerix.uq_flutter.LaunchedApp
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class TbitbleFlutterPluginTest {
    private val machineId = "123456789"
    private val key = "0123456789abcdef"
    /**
     * The readings set here are what connect, update and getState report. Tests change speed later
     * to watch fresh states being published.
     */
    private lateinit var bike: BikeDevice
    private lateinit var app: LaunchedApp

    @Before
    fun setUp() {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(true)
        shadowOf(adapter).setBondedDevices(setOf(adapter.getRemoteDevice("FF:9F:78:56:34:12")))
        bike = BikeDevice("FF:9F:78:56:34:12", key).apply {
            lng = 1.5; lat = 2.5; voltage = 48; battery = 70; bmsVoltage = 52; bmsBattery = 81
        }
        app = LaunchedApp()
    }

    /**
     * Idles with zero time, so it only gives a result map for calls that answer with no delay.
     */
    private fun call(method: String, args: Any? = null) =
        app.send("tbitble_flutter", method, args).also { app.idle() }.value as Map<*, *>?

    private fun connect(key: String = this.key) = call("connect", mapOf("machineId" to machineId, "key" to key))

    /**
     * text gives the byte list that commonGet and commonSet take as value or data. answer reads
     * the reply from offset 10, which is the 8 header bytes plus the key byte and the length byte.
     */
    private fun text(s: String) = s.toByteArray().toList()

    /** The answer text after the 8-byte header and the 0xFE key and length. */
    private fun answer(data: Any?): String =
        (data as? ByteArray ?: (data as List<*>).map { (it as Int).toByte() }.toByteArray())
            .let { String(it, 10, it.size - 10) }

    /** The controller map of each BikeStateUpdate sent to Dart, then forgets what was sent. */
    private fun controllers(): List<Map<*, *>> = app.events("BikeStateUpdate")
        .map { ((it as Map<*, *>)["value"] as Map<*, *>)["controller"] as Map<*, *> }
        .also { app.messenger.toDart.clear() }

    @Test
    fun connectPublishesThenPollsAndHearsHeartbeats() {
        assertEquals(0, connect()!!["resultCode"])
        assertTrue(app.events("LogEvent").contains(mapOf("eventId" to -1, "value" to "connected")))
        // The base state first, then the one with the BMS readings.
        assertEquals(listOf(48 to 70, 52 to 81), controllers().map { it["voltage"] to it["battery"] })

        // Within 2000 ms exactly one poll runs, and like connect it publishes a pair of states,
        // both carrying the new speed.
        bike.speed = 9
        app.idle(2000)
        assertEquals(listOf(9, 9), controllers().map { it["speed"] })

        bike.speed = 4
        // The heartbeat after the speed change publishes the pair. The next one, with nothing
        // changed, publishes nothing, unlike pushState in the next test.
        bike.heartbeat()
        app.idle()
        assertEquals(listOf(4, 4), controllers().map { it["speed"] })
        bike.heartbeat()
        app.idle()
        assertEquals(emptyList<Any>(), controllers())
    }

    @Test
    fun realtimeStatesAreSentEvenWhenUnchanged() {
        connect()
        controllers()
        // Each push yields two states, so two pushes give four even though nothing changed.
        bike.pushState()
        bike.pushState()
        app.idle()
        assertEquals(4, controllers().size)
    }

    @Test
    fun connectFailsOnWrongKeyEmptyKeyAndUnbondedBike() {
        assertEquals(TbitBle.KEY_REFUSED, connect("fedcba9876543210")!!["resultCode"])
        // A refused key leaves no link behind, so getDeviceAddress answers -1 afterwards.
        assertEquals(-1, call("getDeviceAddress")!!["resultCode"])
        assertEquals(TbitBle.KEY_REFUSED, connect("")!!["resultCode"])

        // Machine id 987654321 has no bike set up, so connect scans. The reply stays open until
        // exactly SCAN_TIMEOUT_MS has passed, then answers NOT_FOUND.
        val reply = app.send("tbitble_flutter", "connect", mapOf("machineId" to "987654321", "key" to key))
        app.idle(TbitBle.SCAN_TIMEOUT_MS - 1)
        assertFalse(reply.done)
        app.idle(1)
        assertEquals(mapOf("resultCode" to TbitBle.NOT_FOUND), reply.value)
    }

    @Test
    fun updateAndGetStateReadTheBike() {
        connect()
        val state = call("update")!!["data"] as Map<*, *>
        assertEquals(true, state["isLocked"])
        assertEquals(mapOf("lng" to 1.5, "lat" to 2.5), state["location"])
        assertEquals(48, (state["controller"] as Map<*, *>)["voltage"])

        // getState merges the BMS answer into the controller map, so its voltage and battery are
        // 52 and 81, where update gave 48 and 70.
        val merged = (call("getState")!!["data"] as Map<*, *>)["controller"] as Map<*, *>
        assertEquals(52 to 81, merged["voltage"] to merged["battery"])
    }

    @Test
    fun lockAndUnlockDriveTheBike() {
        // Before connect there is no linked bike, so the SDK's NOT_CONNECTED code comes back
        // unchanged.
        assertEquals(TbitBle.NOT_CONNECTED, call("unlock")!!["resultCode"])
        connect()
        assertEquals(0, call("unlock")!!["resultCode"])
        assertFalse(bike.locked)
        assertEquals(false, (call("update")!!["data"] as Map<*, *>)["isLocked"])
        assertEquals(0, call("lock")!!["resultCode"])
        assertTrue(bike.locked)
    }

    @Test
    fun commonGetAnswersThePacketBytes() {
        connect()
        assertEquals(-1, call("commonGet", mapOf("commandId" to 4, "key" to 0xFD))!!["resultCode"])

        // An empty value gives way to data.
        val args = mapOf("commandId" to 4, "key" to 0xFD, "value" to emptyList<Int>(), "data" to text("NSBMSINFO"))
        // The bike answers with its BMS readings after the NSBMSINFO= marker, the same 52 and 81
        // that getState merges in.
        assertEquals("NSBMSINFO=Vol:52,brc:81", answer(call("commonGet", args)!!["data"]))

        // A refusal comes with its packet; it is answered once.
        val refused = call("commonGet", mapOf("commandId" to 4, "key" to 0xFD, "value" to text("COLOR")))!!
        assertEquals("N:COLOR", answer(refused["data"]))
    }

    @Test
    fun commonSetIsSettledByTheAnswerTextOrTheCode() {
        connect()
        val kept = call("commonSet", mapOf("commandId" to 4, "key" to 0xFD, "value" to text("SPEEDMAX=25")))!!
        assertEquals(0, kept["resultCode"])
        assertEquals("Y:SPEEDMAX=25", answer(kept["data"]))
        val read = call("commonGet", mapOf("commandId" to 4, "key" to 0xFD, "value" to text("SPEEDMAX")))!!
        assertEquals("SPEEDMAX=25", answer(read["data"]))

        val refused = call("commonSet", mapOf("commandId" to 4, "key" to 0xFD, "value" to text("COLOR")))!!
        // An N: answer text fails the call with -1, but the packet is still returned as data.
        assertEquals(-1, refused["resultCode"])
        assertEquals("N:COLOR", answer(refused["data"]))

        // No answer text: the code settles it 250 ms later.
        val reply = app.send("tbitble_flutter", "commonSet", mapOf("commandId" to 4, "key" to 0x01, "value" to listOf(1)))
        // At 249 ms the reply is still open. The 250th ms settles it with COMMAND_REFUSED and no
        // data.
        app.idle(249)
        assertFalse(reply.done)
        app.idle(1)
        assertEquals(mapOf("resultCode" to TbitBle.COMMAND_REFUSED), reply.value)
    }

    @Test
    fun disconnectEndsTheLink() {
        connect()
        assertEquals(mapOf("resultCode" to 0, "data" to "FF:9F:78:56:34:12"), call("getDeviceAddress"))
        assertEquals(mapOf("resultCode" to 0), call("disconnect"))
        assertEquals(-1, call("getDeviceAddress")!!["resultCode"])
        assertEquals(TbitBle.NOT_CONNECTED, call("update")!!["resultCode"])
        // Polling has stopped: nothing is left on the main looper.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).nextScheduledTaskTime)
    }

    @Test
    fun bluetoothBroadcastsAreReportedAndDisconnectsSentOnce() {
        val context = RuntimeEnvironment.getApplication()
        // STATE_OFF has the value 10, which the event passes on as stateCode alongside the text
        // off.
        context.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF))
        context.sendBroadcast(Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED))
        app.idle()
        assertEquals(listOf(mapOf("eventId" to 202, "value" to mapOf("state" to "off", "stateCode" to 10, "isOn" to false))),
            app.events("BluetoothStateChange"))
        // One ACL broadcast gives one BluetoothDisConnect event, which carries no value.
        assertEquals(listOf(mapOf("eventId" to 200)), app.events("BluetoothDisConnect"))
    }

    @Test
    fun droppedLinkIsReportedAndStopsPolling() {
        connect()
        // The bike drops the link on its own. The plugin reports this as a disconnect and cancels
        // its poll.
        bike.drop()
        app.idle()
        assertEquals(listOf(mapOf("eventId" to 200)), app.events("BluetoothDisConnect"))
        // Polling has stopped: nothing is left on the main looper.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).nextScheduledTaskTime)
    }

    @Test
    fun reportsAreSentAsHex() {
        connect()
        bike.report(byteArrayOf(1, 2))
        // The report reaches Dart as a single upper-case hex string that is longer than the two
        // bytes given.
        assertEquals(listOf(mapOf("data" to "AA0E00000000000401020102")), app.events("ReportEvent"))
    }

    @Test
    fun machineIdsBecomeMacs() {
        // A nine-digit id and a fifteen-digit id map to these addresses. A ten-digit id gives
        // null.
        assertEquals("FF:9F:78:56:34:12", BleUtil.deviceId2Mac("123456789"))
        assertEquals("45:67:89:01:23:45", BleUtil.deviceId2Mac("123456789012345"))
        assertNull(BleUtil.deviceId2Mac("1234567890"))
    }

    @Test
    fun answerTextIsFoundAtOffsetZeroOrAfterTheHeaderAndMergedOnlyWithItsMarker() {
        val handler = BleMethodCallHandler(BikeStateUpdateBridge(MethodChannel(BinaryMessenger(), "t")))
        // These private methods are reached by reflection, so renaming one or changing its
        // parameter types breaks this test at the lookup.
        val extract = BleMethodCallHandler::class.java.getDeclaredMethod("extractTlvString", ByteArray::class.java, Int::class.java)
            .apply { isAccessible = true }
        val tlv = byteArrayOf(0xFE.toByte(), 2) + "Y:".toByteArray()
        assertEquals("Y:", extract.invoke(handler, tlv, 0xFE))
        // The same TLV is found whether it starts the buffer or follows an 8-byte header that
        // begins with 0x55.
        assertEquals("Y:", extract.invoke(handler, byteArrayOf(0x55, 9, 0, 0, 0, 0, 0, 4) + tlv, 0xFE))

        val merge = BleMethodCallHandler::class.java.getDeclaredMethod("buildEnhancedBikeStateMap", Map::class.java, String::class.java)
            .apply { isAccessible = true }
        // The readings text without the NSBMSINFO= marker is not merged, and the result is null.
        assertNull(merge.invoke(handler, mapOf("isLocked" to true), "Vol:52,brc:81"))
    }
}
