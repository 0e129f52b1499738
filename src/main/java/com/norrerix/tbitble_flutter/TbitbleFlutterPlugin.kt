/*
 * Bridges the TbitBle SDK to Flutter over the "tbitble_flutter" method channel. On attach it
 * initializes the SDK, puts MacMF first in both manufacturer lists, routes incoming calls to a
 * BleMethodCallHandler, and sends SDK debug messages, realtime bike state and raw 0E packets back
 * to Dart. Disconnects come from three sources: the SDK listener, adapter state broadcasts and ACL
 * disconnect broadcasts. All three go through emitDisconnected, which drops repeats that arrive
 * within 500 ms. Detach clears the SDK hooks, destroys the SDK and unregisters the receiver only
 * if it was registered.
 */
package com.norrerix.tbitble_flutter

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import com.norrerix.tbitble_flutter.ble.BikeStateUpdateBridge
import com.norrerix.tbitble_flutter.ble.BleEvent
import com.norrerix.tbitble_flutter.ble.MacMF
import com.norrerix.tbitble_flutter.ble.SecretProtocolAdapter
import com.norrerix.tbitblesdk.Bike.TbitBle
import com.norrerix.tbitblesdk.Bike.TbitListener
import com.norrerix.tbitblesdk.Bike.model.BikeState
import com.norrerix.tbitblesdk.Bike.tasks.manufacturer.ManufacturerFactory
import com.norrerix.tbitblesdk.Bike.tasks.manufacturer.SearchResultProvider
import com.norrerix.tbitblesdk.bluetooth.util.ByteUtil
import com.norrerix.tbitblesdk.protocol.PacketValue

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodChannel

class TbitbleFlutterPlugin : FlutterPlugin {
    private lateinit var channel: MethodChannel
    private var methodCallHandler: BleMethodCallHandler? = null
    /**
     * Time of the last disconnect that was forwarded to Dart. It starts at 0, so the first
     * disconnect always passes the 500 ms check.
     */
    private var lastDisconnectEventAtMs = 0L
    private var receiverRegistered = false

    /**
     * Reads the lateinit channel. This is only safe because onAttachedToEngine assigns channel
     * before it registers this receiver.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null) return
            // Bluetooth turning off/off and ACL disconnects are reported as disconnects
            if (intent.action == BluetoothAdapter.ACTION_STATE_CHANGED) {
                val state = intent.getIntExtra(
                    BluetoothAdapter.EXTRA_STATE,
                    BluetoothAdapter.ERROR,
                )
                channel.invokeMethod(
                    "BluetoothStateChange",
                    BleEvent(202, bluetoothStatePayload(state)),
                )
                // Every adapter state change is reported as event 202. Only STATE_TURNING_OFF and
                // STATE_OFF also count as a disconnect. When both arrive within 500 ms, they
                // produce one disconnect event.
                if (state == BluetoothAdapter.STATE_OFF || state == BluetoothAdapter.STATE_TURNING_OFF) {
                    emitDisconnected("bluetooth_state_${state}", cleanupNative = false)
                }
            } else if (intent.action == BluetoothDevice.ACTION_ACL_DISCONNECTED) {
                emitDisconnected("acl_disconnected", cleanupNative = false)
            }
        }
    }

    /**
     * Any code other than these four maps to "unknown". This includes BluetoothAdapter.ERROR,
     * which is the default when the intent has no EXTRA_STATE.
     */
    private fun bluetoothStateName(state: Int): String {
        return when (state) {
            BluetoothAdapter.STATE_OFF -> "off"
            BluetoothAdapter.STATE_TURNING_ON -> "turning_on"
            BluetoothAdapter.STATE_ON -> "on"
            BluetoothAdapter.STATE_TURNING_OFF -> "turning_off"
            else -> "unknown"
        }
    }

    private fun bluetoothStatePayload(state: Int): Map<String, Any> {
        return mapOf(
            "state" to bluetoothStateName(state),
            "stateCode" to state,
            "isOn" to (state == BluetoothAdapter.STATE_ON),
        )
    }

    /**
     * Example: an ACL disconnect at t=1000 is forwarded. An SDK onDisconnected at t=1300 is
     * dropped. A third disconnect at t=1600 passes, because 1600-1000=600. Dropped events do not
     * move the timestamp. Every caller in this file passes cleanupNative=false, so only
     * handleDisconnected runs.
     */
    private fun emitDisconnected(reason: String, cleanupNative: Boolean) {
        val now = System.currentTimeMillis()
        if (now - lastDisconnectEventAtMs < 500) {
            return
        }
        lastDisconnectEventAtMs = now
        if (cleanupNative) {
            methodCallHandler?.cleanupNativeConnection(reason)
        } else {
            methodCallHandler?.handleDisconnected()
        }
        // Sent with code 200 and no payload, after the handler has updated its own state.
        channel.invokeMethod("BluetoothDisConnect", BleEvent<Void>(200))
    }

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        // The SDK must be initialized before the listeners and callbacks below are attached to it.
        TbitBle.initialize(flutterPluginBinding.getApplicationContext(), SecretProtocolAdapter())
        // addFirst puts MacMF ahead of any entries already in each list.
        SearchResultProvider.addFirst(MacMF)
        ManufacturerFactory.addFirst(MacMF)

        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "tbitble_flutter")
        methodCallHandler = BleMethodCallHandler(BikeStateUpdateBridge(channel))
        channel.setMethodCallHandler(methodCallHandler)
        TbitBle.setDebugListener { msg ->
            if (!msg.isNullOrEmpty()) {
                channel.invokeMethod("LogEvent", BleEvent(-1, msg))
            }
        }
        TbitBle.setListener(object : TbitListener {
            override fun onConnectResponse(resultCode: Int) {}

            override fun onCommonCommandResponse(resultCode: Int, packetValue: PacketValue) {}

            override fun onUpdateResponse(resultCode: Int) {}

            override fun onDisconnected(resultCode: Int) {
                emitDisconnected("sdk_onDisconnected_${resultCode}", cleanupNative = false)
            }

            override fun onLockResponse(resultCode: Int) {}

            override fun onUnlockResponse(resultCode: Int) {}

            // forceEmit=true passes every realtime update to the bridge as REALTIME.
            override fun onStateUpdated(bikeState: BikeState) {
                methodCallHandler?.publishBikeStateUpdate(
                    bikeState = bikeState,
                    source = BikeStateUpdateBridge.Source.REALTIME,
                    forceEmit = true,
                )
            }
        })
        TbitBle.setCmd0EDataChangeCallback { packet ->
            if (packet != null) {
                // The raw packet bytes are sent to Dart as a hex string under the "data" key.
                val hex = ByteUtil.bytesToHexString(packet.toByteArray())
                channel.invokeMethod("ReportEvent", mapOf("data" to hex))
            }
        }

        val intentFilter = IntentFilter()
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED)
        // The application context is used here and again in onDetachedFromEngine, so the receiver
        // is registered and unregistered on the same context.
        flutterPluginBinding.getApplicationContext().registerReceiver(receiver, intentFilter)
        receiverRegistered = true
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        methodCallHandler?.dispose()
        methodCallHandler = null

        TbitBle.unSetListener() // remove listener
        TbitBle.setDebugListener(null)
        TbitBle.setCmd0EDataChangeCallback(null)
        // The listener, debug listener and 0E callback are cleared before destroy. This leaves no
        // SDK hook pointing at this plugin's channel.
        TbitBle.destroy()
        channel.setMethodCallHandler(null)

        // The flag prevents unregistering a receiver that was never registered, which would throw.
        if (receiverRegistered) {
            binding.getApplicationContext().unregisterReceiver(receiver)
            receiverRegistered = false
        }
    }
}
