/*
 * Answers Flutter method-channel calls by driving the TbitBle bike SDK: most call names in
 * onMethodCall map to one SDK command whose callbacks reply through MethodChannel.Result, with
 * BleResult wrapping codes and payloads. After a successful connect, bike state reaches
 * BikeStateUpdateBridge by three paths: one immediate update, a main-looper poll every
 * pollingIntervalMs, and a heartbeat listener that reflection hooks into the SDK's packet
 * dispatcher. Disconnect, failed connects and dispose all end in handleDisconnected, which stops
 * the poll, unhooks the listener and resets the bridge. Byte replies are walked as
 * key-length-value entries to pull out ASCII answers, such as the Y:/N: reply of commonSet or the
 * battery fields merged into getState.
 */
package com.norrerix.tbitble_flutter

import android.bluetooth.BluetoothGatt
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.norrerix.tbitble_flutter.ble.BikeStateUpdateBridge
import com.norrerix.tbitble_flutter.ble.BleBikeState
import com.norrerix.tbitble_flutter.ble.BleResult
import com.norrerix.tbitblesdk.Bike.TbitBle
import com.norrerix.tbitblesdk.Bike.model.BikeState
import com.norrerix.tbitblesdk.protocol.Packet
import com.norrerix.tbitblesdk.protocol.callback.ResultCallback
import com.norrerix.tbitblesdk.protocol.dispatcher.PacketResponseListener
import com.norrerix.tbitblesdk.protocol.dispatcher.ReceivedPacketDispatcher
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.atomic.AtomicBoolean

/**
 * One instance owns the poll loop and the heartbeat hook; the bridge it receives gets every state
 * publish and is reset both before a connect and on teardown.
 */
class BleMethodCallHandler(
    private val bikeStateUpdateBridge: BikeStateUpdateBridge
) : MethodChannel.MethodCallHandler {
    /**
     * Main-looper handler: the poll runnable and commonSet's 250 ms delayed decision both run on
     * the main thread through it.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Guards heartbeatPacketDispatcher and heartbeatPacketListener together, so attach and detach
     * never see one set without the other.
     */
    private val heartbeatLock = Any()
    /**
     * Guards only the disconnecting flag; the cleanup work itself runs outside this lock.
     */
    private val disconnectLock = Any()
    /**
     * True while the poll chain is live; poller checks it at the start of each tick, so a tick
     * posted before stopPolling ends the chain when it runs.
     */
    private var polling = false
    /**
     * Delay in milliseconds before the first tick and between ticks; 2000 gives one update request
     * about every 2 s.
     */
    private var pollingIntervalMs = 2000L
    /**
     * Kept so that detach removes the listener from the same dispatcher object it was added to.
     */
    private var heartbeatPacketDispatcher: ReceivedPacketDispatcher? = null
    private var heartbeatPacketListener: PacketResponseListener? = null
    /**
     * Set while cleanupNativeConnection runs so an overlapping call is skipped.
     */
    private var disconnecting = false

    init {
        // Tries to hook heartbeats at construction; if the SDK instance is not ready the attempt
        // returns quietly and a successful connect retries it.
        attachHeartbeatPacketListener()
    }
    /**
     * Each tick asks TbitBle for a fresh state, publishes it with Source.POLL, then reposts
     * itself. The repost happens right after the request, not in its callback, so ticks stay about
     * 2 s apart even when an update is slow or never answers.
     */
    private val poller = object : Runnable {
        override fun run() {
            if (!polling) return
            TbitBle.update(ResultCallback { resultCode ->
                if (resultCode != 0) {
                    // A failed poll is only logged; the chain keeps running.
                    Log.i("ddd", "poll update failed: $resultCode")
                }
            }, { bikeState ->
                publishBikeStateUpdate(
                    bikeState,
                    BikeStateUpdateBridge.Source.POLL,
                    includeBmsInfo = true
                )
            })
            handler.postDelayed(this, pollingIntervalMs)
        }
    }

    private fun startPolling() {
        // The guard keeps a second connect from starting a second chain, which would double the
        // request rate.
        if (polling) return
        polling = true
        handler.postDelayed(poller, pollingIntervalMs)
    }

    private fun stopPolling() {
        // Clearing the flag and removing pending posts together stop the chain whether or not a
        // tick is queued.
        polling = false
        handler.removeCallbacks(poller)
    }

    // 解析TLV数据，返回指定key对应的字符串值
    private fun extractTlvString(data: ByteArray, targetKey: Int): String? {
        // 尝试从索引0开始解析
        val result1 = extractTlvString(data, targetKey, 0)
        if (result1 != null) {
            return result1
        }

        // 如果前8个字节不是TLV数据，尝试从索引8开始解析
        if (data.size >= 10) {
            // Fallback: the same walk from index 8, which needs at least one two-byte entry header
            // after the first 8 bytes, hence the size check of 10.
            return extractTlvString(data, targetKey, 8)
        }

        return null
    }

    /**
     * Tears down local state and then the SDK link. The flag checked and set under disconnectLock
     * makes a call that arrives while another is in progress, from another thread or nested
     * through the calls below, return at once; the finally block clears it so the next disconnect
     * can clean up again. A failure of disConnect or stopScan is logged and does not stop the
     * other call.
     */
    fun cleanupNativeConnection(reason: String) {
        synchronized(disconnectLock) {
            if (disconnecting) {
                Log.i("ddd", "skip duplicate native cleanup: $reason")
                return
            }
            disconnecting = true
        }
        try {
            Log.i("ddd", "cleanup native connection: $reason")
            // Local state goes first, so polling and heartbeat publishing stop before the SDK link
            // is dropped.
            handleDisconnected()
            runCatching { TbitBle.disConnect() }.onFailure {
                Log.w("ddd", "TbitBle.disConnect failed during cleanup: $reason", it)
            }
            runCatching { TbitBle.stopScan() }.onFailure {
                Log.w("ddd", "TbitBle.stopScan failed during cleanup: $reason", it)
            }
        } finally {
            // Cleared under the same lock that set it, so the next caller reads the current value.
            synchronized(disconnectLock) {
                disconnecting = false
            }
        }
    }

    /**
     * Adds one listener to the SDK dispatcher, at most once until detach. If the dispatcher cannot
     * be found nothing is stored, so the next call tries again.
     */
    private fun attachHeartbeatPacketListener() {
        synchronized(heartbeatLock) {
            if (heartbeatPacketListener != null) return
            val dispatcher = resolveReceivedPacketDispatcher() ?: return
            // Every received packet passes through here; only heartbeats trigger a publish, and
            // false is returned for every packet, heartbeat or not.
            val listener = PacketResponseListener { packet ->
                if (isHeartbeatPacket(packet)) {
                    publishCurrentBikeState(BikeStateUpdateBridge.Source.HEARTBEAT)
                }
                false
            }
            dispatcher.addPacketResponseListener(listener)
            heartbeatPacketDispatcher = dispatcher
            heartbeatPacketListener = listener
            Log.i("ddd", "heartbeat packet listener attached")
        }
    }

    /**
     * Removes the listener when both parts are known and clears both fields even when removal
     * throws, so a later attach can register afresh.
     */
    private fun detachHeartbeatPacketListener() {
        synchronized(heartbeatLock) {
            heartbeatPacketDispatcher?.let { dispatcher ->
                heartbeatPacketListener?.let { listener ->
                    runCatching { dispatcher.removePacketResponseListener(listener) }
                        .onFailure { error ->
                            Log.w("ddd", "heartbeat packet listener detach failed", error)
                        }
                }
            }
            heartbeatPacketDispatcher = null
            heartbeatPacketListener = null
        }
    }

    /**
     * A heartbeat has command id 0x04 and a first data entry with key 0x85; a packet with no value
     * or no entries is not one. Bytes are signed, so they are masked first: the key byte 0x85
     * reads as -123, and -123 and 0xFF gives 133, which equals 0x85.
     */
    private fun isHeartbeatPacket(packet: Packet): Boolean {
        val value = packet.packetValue ?: return false
        if ((value.commandId.toInt().and(0xFF)) != 0x04) return false

        return value.data?.firstOrNull()?.let { bean ->
            (bean.key.toInt().and(0xFF)) == 0x85
        } == true
    }

    /**
     * Walks private members by name: the static TbitBle field instance, its bikeService field,
     * then that object's getReceivedPacketDispatcher method. A null at either field step returns
     * null directly; a missing member throws, and the exception is logged and turned into null.
     */
    private fun resolveReceivedPacketDispatcher(): ReceivedPacketDispatcher? {
        return runCatching {
            val tbitField = TbitBle::class.java.getDeclaredField("instance")
            tbitField.isAccessible = true
            val tbitInstance = tbitField.get(null) ?: return null

            val bikeServiceField = tbitInstance.javaClass.getDeclaredField("bikeService")
            bikeServiceField.isAccessible = true
            val bikeService = bikeServiceField.get(tbitInstance) ?: return null

            val getDispatcherMethod = bikeService.javaClass.getDeclaredMethod("getReceivedPacketDispatcher")
            getDispatcherMethod.isAccessible = true
            // as? turns an unexpected return type into null instead of throwing.
            getDispatcherMethod.invoke(bikeService) as? ReceivedPacketDispatcher
        }.onFailure { error ->
            Log.w("ddd", "resolveReceivedPacketDispatcher failed", error)
        }.getOrNull()
    }

    /**
     * Heartbeats carry no state of their own here; the state TbitBle currently holds is read
     * instead, and a throw or null only logs and skips the publish.
     */
    private fun publishCurrentBikeState(source: BikeStateUpdateBridge.Source) {
        val bikeState = runCatching { TbitBle.getState() }.getOrNull()
        if (bikeState == null) {
            Log.i("ddd", "heartbeat bikeState unavailable source=${source.label}")
            return
        }
        publishBikeStateUpdate(bikeState, source, includeBmsInfo = true)
    }

    /**
     * Each branch answers through result.success, with BleResult carrying the code, never through
     * result.error. Unknown method names fall into the empty else branch and get no reply.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "commonGet" -> {
                val args = call.arguments as? Map<*, *>
                val commandIdRaw = args?.get("commandId")
                val keyRaw = args?.get("key")
                val valueRaw = args?.get("value")
                val dataRaw = args?.get("data")
                // Numbers are cut to their low 8 bits, so 253 becomes the byte -3, the same bit
                // pattern as 0xFD, and 300 becomes 44; a missing or non-numeric argument gives
                // null.
                val commandId = when (commandIdRaw) {
                    is Int -> commandIdRaw.toByte()
                    is Number -> commandIdRaw.toByte()
                    is Byte -> commandIdRaw
                    else -> null
                }
                val key = when (keyRaw) {
                    is Int -> keyRaw.toByte()
                    is Number -> keyRaw.toByte()
                    is Byte -> keyRaw
                    else -> null
                }
                // value is used if it holds at least one byte, otherwise data; see
                // resolveByteArrayArg.
                val valueBytes = resolveByteArrayArg(valueRaw, dataRaw)
                // Any argument that cannot be read answers BleResult.failed() without touching the
                // SDK.
                if (commandId == null || key == null || valueBytes == null) {
                    result.success(BleResult.failed())
                    return
                }
                // A refusal can come with its answer packet; only the first of the two replies.
                val replied = AtomicBoolean(false)
                // A zero result code sends nothing here; the reply then comes only when the answer
                // packet arrives, carrying its raw bytes.
                TbitBle.commonCommand(commandId, key, valueBytes, object : ResultCallback {
                    override fun onResult(resultCode: Int) {
                        Log.i("ddd", "commonGet onResult: $resultCode")
                        if (resultCode != 0 && replied.compareAndSet(false, true)) {
                            result.success(BleResult.noData(resultCode))
                        }
                    }
                }, { packet ->
                    Log.i("ddd", "commonGet onPacket: $packet")
                    if (replied.compareAndSet(false, true)) {
                        result.success(BleResult.success(packet.toByteArray()))
                    }
                })
            }
            "commonSet" -> {
                val args = call.arguments as? Map<*, *>
                val commandIdRaw = args?.get("commandId")
                val keyRaw = args?.get("key")
                val valueRaw = args?.get("value")
                val dataRaw = args?.get("data")
                val commandId = when (commandIdRaw) {
                    is Int -> commandIdRaw.toByte()
                    is Number -> commandIdRaw.toByte()
                    is Byte -> commandIdRaw
                    else -> null
                }
                val key = when (keyRaw) {
                    is Int -> keyRaw.toByte()
                    is Number -> keyRaw.toByte()
                    is Byte -> keyRaw
                    else -> null
                }
                val valueBytes = resolveByteArrayArg(valueRaw, dataRaw)
                if (commandId == null || key == null || valueBytes == null) {
                    result.success(BleResult.failed())
                    return
                }
                // Shared by both callbacks and the delayed check; finishSuccess and finishFailure
                // flip it once, so result gets at most one answer however packet and result code
                // interleave.
                val replied = AtomicBoolean(false)
                // Written by the packet callback and read later by onResult or its delayed check;
                // null means no packet has arrived yet.
                var responseData: List<Int>? = null
                var responsePayload: String? = null
                TbitBle.commonCommand(commandId, key, valueBytes, object : ResultCallback {
                    override fun onResult(resultCode: Int) {
                        Log.i("ddd", "onResult: $resultCode")
                        // 失败码时延迟确认，等待onPacket中的应答内容再决定结果
                        if (resultCode == 0) {
                            // A zero code answers at once, with the packet bytes only if the
                            // packet already came.
                            finishSuccess(replied, result, responseData)
                        } else {
                            // Example: code 3 arrives and no packet with a Y: or N: answer follows
                            // within 250 ms, so code 3 goes back with whatever bytes were kept.
                            // Had a packet with Y:OK arrived, it would already have answered
                            // success and this check finds replied set and does nothing.
                            handler.postDelayed({
                                if (!replied.get()) {
                                    if (responsePayload?.startsWith("Y:") == true) {
                                        finishSuccess(replied, result, responseData)
                                    } else {
                                        finishFailure(replied, result, resultCode, responseData)
                                    }
                                }
                            }, 250)
                        }
                    }
                }, { packet ->
                    Log.i("ddd", "commonSet onPacket: $packet")
                    // Every packet overwrites the stored bytes, kept as unsigned ints 0 to 255 so
                    // byte -1 becomes 255, and the 0xFE entry is looked up as text.
                    val bytes = packet.toByteArray()
                    responseData = bytes.map { it.toInt() and 0xFF }
                    responsePayload = extractTlvString(bytes, 0xFE)
                    Log.i(
                        "ddd",
                        "commonSet response payload: ${responsePayload ?: bytes.joinToString(" ") { "%02X".format(it) }}"
                    )
                    // Only a Y: or N: prefix decides here; other or missing text leaves the answer
                    // to onResult or its delayed check. An N: reply answers with code -1.
                    when {
                        responsePayload?.startsWith("Y:") == true -> {
                            finishSuccess(replied, result, responseData)
                        }
                        responsePayload?.startsWith("N:") == true -> {
                            // 明确失败才透传错误
                            finishFailure(replied, result, -1, responseData)
                        }
                    }
                })
            }
            "unlock" -> {
                // Whatever code the SDK reports is sent straight back, zero included.
                TbitBle.unlock(object : ResultCallback {
                    override fun onResult(resultCode: Int) {
                        result.success(BleResult.noData(resultCode))
                    }
                })
            }
            "update" -> {
                // A non-zero code answers with that code; otherwise the answer is the state from
                // the second callback wrapped in BleBikeState.
                TbitBle.update(object : ResultCallback {
                    override fun onResult(resultCode: Int) {
                        Log.i("ddd", "onResult: $resultCode")
                        if (resultCode != 0) {
                            result.success(BleResult.noData(resultCode))
                        }
                    }
                }, { bikeState ->
                    runCatching {
                        val value = bikeState.systemState
                        if (value != null && value.isNotEmpty()) {
                            val state = value[0]
                            val hex = "%02X".format(state)
                            Log.i(
                                "ddd",
                                "getState header systemState=0x$hex " +
                                    "bits[0:${if (state.toInt() and 0x01 == 0x01) "还车" else "借车"}," +
                                    "1:${if (state.toInt() and 0x02 == 0x02) "运动" else "静止"}," +
                                    "2:${if (state.toInt() and 0x04 == 0x04) "解锁" else "加锁"}," +
                                    "3:${if (state.toInt() and 0x08 == 0x08) "供电" else "断电"}," +
                                    "4:${if (state.toInt() and 0x10 == 0x10) "ACK" else "非ACK"}," +
                                    "5:${if (state.toInt() and 0x20 == 0x20) "休眠/外接不在位" else "未休眠"}," +
                                    "6:${if (state.toInt() and 0x40 == 0x40) "蓝牙连接" else "蓝牙未连接"}," +
                                    "7:${if (state.toInt() and 0x80 == 0x80) "电池锁加锁" else "电池锁打开"}]"
                            )
                        }
                    }
                    result.success(BleResult.success(BleBikeState(bikeState)))
                })
            }
            "lock" -> {
                TbitBle.lock(object : ResultCallback {
                    override fun onResult(resultCode: Int) {
                        result.success(BleResult.noData(resultCode))
                    }
                })
            }
            "disconnect" -> {
                // Answers success even when cleanup was skipped as a duplicate or disConnect
                // failed.
                cleanupNativeConnection("method_disconnect")
                result.success(BleResult.success())
            }
            "getDeviceAddress" -> {
                // Attempt to get device address via reflection
                var address: String? = null
                // Reads the GATT object through the SDK's private fields instance, bleClient and
                // bluetoothGatt; a null link leaves address null, and a thrown exception is
                // printed and ends the same way.
                try {
                    val instanceField = TbitBle::class.java.getDeclaredField("instance")
                    instanceField.isAccessible = true
                    val tbitInstance = instanceField.get(null)
                    if (tbitInstance != null) {
                        val bleClientField = tbitInstance.javaClass.getDeclaredField("bleClient")
                        bleClientField.isAccessible = true
                        val bleClient = bleClientField.get(tbitInstance)
                        if (bleClient != null) {
                            val gattField = bleClient.javaClass.getDeclaredField("bluetoothGatt")
                            gattField.isAccessible = true
                            val gatt = gattField.get(bleClient) as? BluetoothGatt
                            address = gatt?.device?.address
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                if (address != null) {
                    result.success(BleResult.success(address))
                } else {
                    // No address gives code -1 with no payload.
                    result.success(BleResult(-1, null))
                }
            }
            "connect" -> {
                // machineId is passed on as given, null included; key may be null.
                val machineId = call.argument<String>("machineId")
                val key = call.argument<String?>("key")
                // The bridge is reset before each attempt, so it starts clean for this connection.
                bikeStateUpdateBridge.reset()
                TbitBle.connect(machineId, key, object : ResultCallback {
                    override fun onResult(resultCode: Int) {
                        Log.i("ddd", "onResult: $resultCode")
                        // The connect code is answered first; the follow-up work below does not
                        // delay the Flutter reply.
                        result.success(BleResult.noData(resultCode))
                        if (resultCode == 0) {
                            // A no-op if the listener from init is still in place; otherwise it
                            // retries the reflection lookup now that a connection exists.
                            attachHeartbeatPacketListener()
                            // One immediate update publishes with Source.CONNECT, so state arrives
                            // before the first poll tick about 2 s later.
                            TbitBle.update(object : ResultCallback {
                                override fun onResult(resultCode: Int) {
                                    Log.i("ddd", "connect immediate update onResult: $resultCode")
                                }
                            }, { bikeState ->
                                publishBikeStateUpdate(
                                    bikeState,
                                    BikeStateUpdateBridge.Source.CONNECT,
                                    includeBmsInfo = true,
                                )
                            })
                            startPolling()
                        } else {
                            // A failed connect runs the full cleanup: local teardown, then
                            // disConnect and stopScan.
                            cleanupNativeConnection("connect_failed resultCode=$resultCode machineId=$machineId")
                        }
                    }
                }, { _ ->
                })
            }
            "getState" -> {
                // Two steps: an update for the base state, then an NSBMSINFO text command whose
                // reply adds battery fields. A non-zero update code answers with that code; after
                // that, a failed command or any packet answers with at least the base state.
                TbitBle.update(object : ResultCallback {
                    override fun onResult(resultCode: Int) {
                        Log.i("ddd", "getState onResult: $resultCode")
                        if (resultCode != 0) {
                            result.success(BleResult.noData(resultCode))
                        }
                    }
                }, { bikeState ->
                    runCatching {
                        val value = bikeState.systemState
                        if (value != null && value.isNotEmpty()) {
                            val state = value[0]
                            val hex = "%02X".format(state)
                            Log.i(
                                "ddd",
                                "getState header systemState=0x$hex " +
                                    "bits[0:${if (state.toInt() and 0x01 == 0x01) "还车" else "借车"}," +
                                    "1:${if (state.toInt() and 0x02 == 0x02) "运动" else "静止"}," +
                                    "2:${if (state.toInt() and 0x04 == 0x04) "解锁" else "加锁"}," +
                                    "3:${if (state.toInt() and 0x08 == 0x08) "供电" else "断电"}," +
                                    "4:${if (state.toInt() and 0x10 == 0x10) "ACK" else "非ACK"}," +
                                    "5:${if (state.toInt() and 0x20 == 0x20) "休眠/外接不在位" else "未休眠"}," +
                                    "6:${if (state.toInt() and 0x40 == 0x40) "蓝牙连接" else "蓝牙未连接"}," +
                                    "7:${if (state.toInt() and 0x80 == 0x80) "电池锁加锁" else "电池锁打开"}]"
                            )
                        }
                    }
                    // Built once and reused as the fallback answer in every branch of the command
                    // below.
                    val baseState = BleBikeState(bikeState)

                    // 使用0xFD键发送NSBMSINFO获取BMS信息
                    TbitBle.commonCommand(
                        0x04.toByte(),
                        0xFD.toByte(),
                        "NSBMSINFO".toByteArray(Charsets.UTF_8).toTypedArray(),
                        object : ResultCallback {
                            override fun onResult(resultCode: Int) {
                                // A zero code answers nothing here; the reply waits for the packet
                                // callback.
                                if (resultCode == 0) {
                                    // 响应将在onPacket中处理
                                } else {
                                    result.success(BleResult.success(baseState))
                                }
                            }
                        },
                        { packet ->
                            val bytes = packet.toByteArray()
                            // Replies shorter than 10 bytes cannot hold a key-length pair after
                            // the first 8 bytes, so the base state is sent.
                            if (bytes.size < 10) {
                                result.success(BleResult.success(baseState))
                                return@commonCommand
                            }

                            // Same walk as extractTlvString from index 8. Example: at index 8 the
                            // bytes 0xFE, 0x16 are followed by the 22 bytes
                            // NSBMSINFO=Vol:48,brc:9, which become voltage 48 and battery 9 in the
                            // controller map.
                            var index = 8
                            while (index + 2 <= bytes.size) {
                                val key = bytes[index].toInt() and 0xFF
                                val length = bytes[index + 1].toInt() and 0xFF
                                // A length running past the end stops the walk and falls back to
                                // the base state.
                                if (index + 2 + length > bytes.size) break
                                if (key == 0xFE) { // ASCII格式的BMS信息
                                    val responseString = String(bytes, index + 2, length, Charsets.UTF_8)
                                    Log.i("ddd", "getState 0xFE response: $responseString")

                                    // 解析NSBMSINFO响应并更新controller字段
                                    val mergedMap = buildEnhancedBikeStateMap(baseState, responseString)
                                    if (mergedMap != null) {
                                        result.success(BleResult.success(mergedMap))
                                        return@commonCommand
                                    }
                                    // A 0xFE entry without NSBMSINFO= ends the search; later
                                    // entries are not examined.
                                    break
                                }
                                // Skips key, length and value to reach the next entry.
                                index += 2 + length
                            }
                            result.success(BleResult.success(baseState))
                        }
                    )
                })
            }
            else -> {
            }
        }
    }

    /**
     * Shared teardown for disconnect, failed connect and dispose; it leaves the SDK connection
     * itself alone, which cleanupNativeConnection closes afterwards.
     */
    fun handleDisconnected() {
        stopPolling()
        detachHeartbeatPacketListener()
        bikeStateUpdateBridge.reset()
    }

    /**
     * Pass-through to the bridge; every caller in this class leaves forceEmit false and
     * includeBmsInfo true.
     */
    fun publishBikeStateUpdate(
        bikeState: BikeState,
        source: BikeStateUpdateBridge.Source,
        includeBmsInfo: Boolean = true,
        forceEmit: Boolean = false,
    ) {
        bikeStateUpdateBridge.publish(
            bikeState = bikeState,
            source = source,
            includeBmsInfo = includeBmsInfo,
            forceEmit = forceEmit,
        )
    }

    /**
     * Stops polling and heartbeats and resets the bridge, but does not call TbitBle.disConnect.
     */
    fun dispose() {
        handleDisconnected()
    }

    /**
     * Walks entries from index 10 for tag 0x8A and returns bit 0 of its first value byte: 0x03
     * gives true, 0x02 false. A truncated entry, an empty 0x8A value, no such tag or input of 10
     * bytes or fewer gives null.
     */
    private fun parseVibrationSupport(data: ByteArray): Boolean? {
        if (data.size < 10) return null
        var index = 10
        while (index + 2 <= data.size) {
            val tag = data[index].toInt() and 0xFF
            val length = data[index + 1].toInt() and 0xFF
            val valueStart = index + 2
            if (valueStart + length > data.size) return null
            if (tag == 0x8A) {
                if (length < 1) return null
                val flag = data[valueStart].toInt() and 0xFF
                return (flag and 0x01) == 0x01
            }
            index += 2 + length
        }
        return null
    }

    /**
     * Answers failure only if nothing has answered yet; the kept packet bytes, when present, go
     * along with the code.
     */
    private fun finishFailure(
        replied: AtomicBoolean,
        result: MethodChannel.Result,
        resultCode: Int,
        responseData: List<Int>? = null,
    ) {
        if (!replied.compareAndSet(false, true)) return
        if (responseData != null) {
            result.success(BleResult(resultCode, responseData))
        } else {
            result.success(BleResult.noData(resultCode))
        }
    }

    /**
     * Same once-only gate as finishFailure; the payload is the packet bytes when a packet has
     * arrived, or nothing.
     */
    private fun finishSuccess(
        replied: AtomicBoolean,
        result: MethodChannel.Result,
        responseData: List<Int>? = null,
    ) {
        if (!replied.compareAndSet(false, true)) return
        if (responseData != null) {
            result.success(BleResult.success(responseData))
        } else {
            result.success(BleResult.success())
        }
    }

    /**
     * Returns null unless the text contains NSBMSINFO=, which makes the caller fall back. The base
     * map and its controller map are copied, not changed in place; non-string controller keys are
     * dropped, and only Vol and brc are written, an unparsable number becoming 0. Example:
     * Vol:abc,brc:85 sets voltage 0 and battery 85, and a pair such as a:b:c is skipped.
     */
    private fun buildEnhancedBikeStateMap(
        baseState: Map<String, Any?>,
        responseString: String
    ): Map<String, Any?>? {
        if (!responseString.contains("NSBMSINFO=")) {
            return null
        }

        // 解析BMS信息，格式: "NSBMSINFO=Vol:...,brc:..."，以逗号分隔的键值对
        val bmsData = responseString.substringAfter("NSBMSINFO=")

        val modifiedState = HashMap(baseState)
        val existingController = modifiedState["controller"] as? Map<*, *> ?: emptyMap<Any, Any>()
        val modifiedController = HashMap<String, Any?>().apply {
            // 保留原有的controller信息
            existingController.forEach { (key, value) ->
                if (key is String) {
                    put(key, value)
                }
            }
        }

        // 更新BMS相关字段
        bmsData.split(",").forEach { pair ->
            val keyValue = pair.split(":")
            if (keyValue.size == 2) {
                val rawKey = keyValue[0].trim()
                val rawValue = keyValue[1].trim()
                when (rawKey) {
                    "Vol" -> modifiedController["voltage"] = rawValue.toIntOrNull() ?: 0
                    "brc" -> modifiedController["battery"] = rawValue.toIntOrNull() ?: 0
                }
            }
        }

        // 将更新后的controller放回modifiedState
        modifiedState["controller"] = modifiedController

        return modifiedState
    }

    /**
     * Walks entries from startIndex: one key byte, one unsigned length byte, then that many value
     * bytes. Example: 01 02 AA BB FE 03 59 3A 31 from index 0 skips the first entry to index 4 and
     * returns Y:1. A length overrunning the data ends the walk with null.
     */
    private fun extractTlvString(data: ByteArray, targetKey: Int, startIndex: Int): String? {
        var index = startIndex
        if (startIndex < 0 || startIndex + 2 > data.size) return null

        while (index + 2 <= data.size) {
            val tlvKey = data[index].toInt() and 0xFF
            val tlvLen = data[index + 1].toInt() and 0xFF
            val valueStart = index + 2

            if (valueStart + tlvLen > data.size) break

            if (tlvKey == targetKey) {
                return String(data, valueStart, tlvLen, Charsets.UTF_8)
            }

            index = valueStart + tlvLen
        }
        return null
    }

    /**
     * An empty value does not win: value [] with data [1, 2] gives [1, 2]. If both are absent the
     * result is null and the command is refused; if data is absent but value was an empty list,
     * the empty array is returned.
     */
    private fun resolveByteArrayArg(valueAny: Any?, dataAny: Any?): Array<Byte>? {
        val parsedValue = toByteArrayArg(valueAny)
        if (parsedValue != null && parsedValue.isNotEmpty()) {
            return parsedValue
        }
        return toByteArrayArg(dataAny) ?: parsedValue
    }

    /**
     * Accepts a raw ByteArray or any array or list of numbers, each cut to its low 8 bits;
     * non-number items are dropped, so [1, "x", 2] gives [1, 2].
     */
    private fun toByteArrayArg(value: Any?): Array<Byte>? {
        return when (value) {
            is ByteArray -> value.toTypedArray()
            is Array<*> -> value.mapNotNull { item -> (item as? Number)?.toByte() }.toTypedArray()
            is List<*> -> value.mapNotNull { item -> (item as? Number)?.toByte() }.toTypedArray()
            else -> null
        }
    }
}
