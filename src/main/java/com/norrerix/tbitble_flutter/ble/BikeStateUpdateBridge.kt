/*
 * Turns SDK bike-state snapshots into maps and sends them to Flutter as BikeStateUpdate calls,
 * skipping a snapshot whose contents match the last one sent. publish builds a text signature of
 * the whole state, compares and stores it under lock, and posts the base map. When BMS info is
 * wanted, it then sends a text command through TbitBle.commonCommand; from the reply it posts a
 * second map with controller voltage and battery replaced. The stored signature is the only shared
 * state: reset clears it so the next state is always sent, and a late reply is dropped unless its
 * signature is still the latest.
 */
package com.norrerix.tbitble_flutter.ble

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.norrerix.tbitblesdk.Bike.TbitBle
import com.norrerix.tbitblesdk.Bike.model.BikeState
import com.norrerix.tbitblesdk.Bike.model.ControllerState
import io.flutter.plugin.common.MethodChannel
import java.util.Locale

class BikeStateUpdateBridge(
    private val channel: MethodChannel,
) {
    enum class Source(val label: String) {
        CONNECT("connect"),
        POLL("poll"),
        REALTIME("realtime"),
        HEARTBEAT("heartbeat"),
    }

    private val mainHandler = Handler(Looper.getMainLooper())
    private val lock = Any()
    /**
     * Read and written under lock, so the compare-and-store in publish and the staleness check in
     * enrichWithBms see one consistent value.
     */
    @Volatile
    private var lastRawSignature: String? = null

    fun reset() {
        synchronized(lock) {
            lastRawSignature = null
        }
    }

    /**
     * forceEmit sends the state even when its signature equals the last one published.
     */
    fun publish(
        bikeState: BikeState,
        source: Source,
        includeBmsInfo: Boolean = true,
        forceEmit: Boolean = false,
    ) {
        val rawSignature = bikeStateSignature(bikeState)
        // Compare and store happen in one synchronized block, so two threads publishing the same
        // state at once cannot both pass the check.
        val shouldPublish = synchronized(lock) {
            if (lastRawSignature == rawSignature && !forceEmit) {
                false
            } else {
                lastRawSignature = rawSignature
                true
            }
        }
        if (!shouldPublish) {
            Log.i("ddd", "bikeState skip source=${source.label} signature=$rawSignature")
            return
        }

        // The base map goes out before the BMS command is sent, so Flutter gets lock, location and
        // controller data even if that command fails or never answers.
        val baseMap = BleBikeState(bikeState)
        publishMap(baseMap, source, "base", rawSignature)
        if (includeBmsInfo) {
            enrichWithBms(baseMap, rawSignature, source)
        }
    }

    private fun enrichWithBms(
        baseMap: Map<String, Any>,
        rawSignature: String,
        source: Source,
    ) {
        val command = "NSBMSINFO".toByteArray(Charsets.UTF_8)
        TbitBle.commonCommand(
            0x04,
            0xFD.toByte(),
            command.toTypedArray(),
            { resultCode ->
                if (resultCode != 0) {
                    // A non-zero result code is only logged; no further map is sent, and the base
                    // map already posted stands.
                    Log.i(
                        "ddd",
                        "bikeState enrich resultCode=$resultCode source=${source.label} signature=$rawSignature"
                    )
                }
            },
        ) { packet ->
            val bytes = packet.toByteArray()
            // Replies shorter than 10 bytes cannot hold one type and length pair after the 8-byte
            // header, so they are ignored.
            if (bytes.size < 10) {
                return@commonCommand
            }

            // Walk the type/length/value fields after the header looking for the BMS text field
            var pos = 8
            // Each field is a type byte, a length byte and that many value bytes; for example type
            // 0xFE with length 5 at offset 8 covers bytes 10 to 14, and the next field starts at
            // 15.
            while (pos + 2 <= bytes.size) {
                val type = bytes[pos].toInt() and 0xFF
                val length = bytes[pos + 1].toInt() and 0xFF
                if (pos + 2 + length > bytes.size) {
                    break
                }

                // Only the first 0xFE field is used; the callback returns after it whether or not
                // the text parsed.
                if (type == 0xFE) {
                    val text = String(bytes, pos + 2, length, Charsets.UTF_8)
                    val enrichedMap = buildEnhancedBikeStateMap(baseMap, text) ?: return@commonCommand
                    // A newer publish or a reset may have replaced the signature while the command
                    // was pending, and an older reply must not overwrite the newer state in
                    // Flutter.
                    val stillCurrent = synchronized(lock) {
                        lastRawSignature == rawSignature
                    }
                    if (!stillCurrent) {
                        Log.i(
                            "ddd",
                            "bikeState drop stale enrich source=${source.label} signature=$rawSignature"
                        )
                        return@commonCommand
                    }
                    publishMap(enrichedMap, source, "bms", rawSignature)
                    return@commonCommand
                }
                pos += 2 + length
            }
        }
    }

    private fun buildEnhancedBikeStateMap(
        baseMap: Map<String, Any>,
        responseString: String,
    ): Map<String, Any>? {
        if (!responseString.contains("NSBMSINFO=")) {
            return null
        }

        // Copies the base map and its controller entry so the map already posted at the base stage
        // is left unchanged; a controller entry is created even when the base state had none.
        val updatedMap = HashMap<String, Any>(baseMap)
        val controllerMap = HashMap<String, Any?>()
        (updatedMap["controller"] as? Map<*, *>)?.forEach { (key, value) ->
            (key as? String)?.let { controllerMap[it] = value }
        }

        // For example NSBMSINFO=Vol:48000,brc:85 sets voltage to 48000 and battery to 85; other
        // keys are ignored, pairs without a colon are skipped, and values that are not integers
        // become 0.
        responseString
            .substringAfter("NSBMSINFO=")
            .split(",")
            .forEach { pair ->
                val parts = pair.split(":", limit = 2)
                if (parts.size != 2) {
                    return@forEach
                }

                val key = parts[0].trim()
                val value = parts[1].trim().toIntOrNull() ?: 0
                if (key == "Vol") {
                    controllerMap["voltage"] = value
                }
                if (key == "brc") {
                    controllerMap["battery"] = value
                }
            }

        updatedMap["controller"] = controllerMap
        return updatedMap
    }

    private fun publishMap(
        map: Map<String, Any>,
        source: Source,
        stage: String,
        rawSignature: String,
    ) {
        val payload = HashMap(map)
        Log.i(
            "ddd",
            "bikeState publish source=${source.label} stage=$stage signature=$rawSignature"
        )
        // Flutter method channels must be invoked on the platform main thread, hence the post
        // through the main-looper handler, which keeps events in the order they were posted.
        mainHandler.post {
            channel.invokeMethod("BikeStateUpdate", BleEvent(201, payload))
        }
    }

    /**
     * Any change in one of these fields gives a new signature and so a new publish; a null array
     * or controller shows as -.
     */
    private fun bikeStateSignature(bikeState: BikeState): String {
        val parts = listOf(
            "gpsState=${bikeState.gpsState}",
            "systemState=${bikeState.systemState.signature()}",
            "baseStation=${bikeState.baseStation.signature()}",
            "version=${bikeState.version.signature()}",
            "operateFaultCode=${bikeState.operateFaultCode}",
            "battery=${bikeState.battery}",
            "location=${bikeState.location.signature()}",
            "signal=${bikeState.signal.signature()}",
            "verifyFailedCode=${bikeState.verifyFailedCode}",
            "deviceFaultCode=${bikeState.deviceFaultCode}",
            "functions=${bikeState.functions}",
            "controller=${bikeState.controllerState.signature()}",
        )
        return parts.joinToString("|")
    }

    private fun IntArray?.signature(): String {
        return this?.joinToString(",") ?: "-"
    }

    private fun DoubleArray?.signature(): String {
        // Fixed six-decimal formatting in Locale.US keeps the signature independent of the device
        // locale, e.g. 22.5 becomes 22.500000.
        return this?.joinToString(",") { String.format(Locale.US, "%.6f", it) } ?: "-"
    }

    private fun ControllerState?.signature(): String {
        if (this == null) {
            return "-"
        }
        return listOf(
            "totalMillage=$totalMillage",
            "singleMillage=$singleMillage",
            "speed=$speed",
            "voltage=$voltage",
            "electricCurrent=$electricCurrent",
            "battery=$battery",
            "errCode=${errCode.signature()}",
        ).joinToString("|")
    }
}
