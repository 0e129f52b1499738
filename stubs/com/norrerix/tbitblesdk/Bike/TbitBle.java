// Stand-in for the bike BLE SDK (the maker's SDK can't be had here): its entry point, with only
// the members the plugin calls. connect finds the bike through the search result providers, else
// by a bounded scan, opens a GATT link to it and verifies the key through the ProtocolAdapter; the
// BikeDevice stand-in at that address answers the requests. Every step goes to the debug listener.
package com.norrerix.tbitblesdk.Bike;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.norrerix.tbitblesdk.Bike.model.BikeState;
import com.norrerix.tbitblesdk.Bike.services.config.BikeConfig;
import com.norrerix.tbitblesdk.Bike.tasks.manufacturer.IManufacturer;
import com.norrerix.tbitblesdk.Bike.tasks.manufacturer.ISearchResultProvider;
import com.norrerix.tbitblesdk.Bike.tasks.manufacturer.ManufacturerFactory;
import com.norrerix.tbitblesdk.Bike.tasks.manufacturer.SearchResultProvider;
import com.norrerix.tbitblesdk.bluetooth.model.SearchResult;
import com.norrerix.tbitblesdk.device.BikeDevice;
import com.norrerix.tbitblesdk.protocol.Packet;
import com.norrerix.tbitblesdk.protocol.PacketValue;
import com.norrerix.tbitblesdk.protocol.ProtocolAdapter;
import com.norrerix.tbitblesdk.protocol.callback.PacketCallback;
import com.norrerix.tbitblesdk.protocol.callback.ResultCallback;
import com.norrerix.tbitblesdk.protocol.callback.StateCallback;
import com.norrerix.tbitblesdk.protocol.dispatcher.ReceivedPacketDispatcher;

public class TbitBle {
    public static final int NOT_FOUND = -1001;
    public static final int KEY_REFUSED = -1002;
    public static final int NOT_CONNECTED = -1003;
    public static final int COMMAND_REFUSED = -1004;
    public static final long SCAN_TIMEOUT_MS = 10_000;

    private static TbitBle instance;
    private static TbitListener listener;
    private static TbitDebugListener debugListener;
    private static PacketCallback cmd0ECallback;

    private static final class BikeService {
        private final ReceivedPacketDispatcher receivedPacketDispatcher = new ReceivedPacketDispatcher();

        ReceivedPacketDispatcher getReceivedPacketDispatcher() {
            return receivedPacketDispatcher;
        }
    }

    private static final class BleClient {
        private BluetoothGatt bluetoothGatt;
    }

    private final Context context;
    private final ProtocolAdapter protocolAdapter;
    private final BikeService bikeService = new BikeService();
    private final BleClient bleClient = new BleClient();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BikeDevice bike;
    private BikeState state;
    private ScanCallback scanCallback;
    private ResultCallback pendingConnect;

    private final BikeDevice.Link link = new BikeDevice.Link() {
        @Override
        public void onPacket(Packet packet) {
            state = bike.state();
            if (packet.getPacketValue().getCommandId() == 0x0E && cmd0ECallback != null) {
                cmd0ECallback.onPacket(packet);
            }
            bikeService.getReceivedPacketDispatcher().dispatch(packet);
        }

        @Override
        public void onStateUpdated(BikeState bikeState) {
            state = bikeState;
            if (listener != null) listener.onStateUpdated(bikeState);
        }

        @Override
        public void onDropped() {
            log("link lost");
            disConnect();
            if (listener != null) listener.onDisconnected(NOT_CONNECTED);
        }
    };

    private TbitBle(Context context, ProtocolAdapter protocolAdapter) {
        this.context = context;
        this.protocolAdapter = protocolAdapter;
    }

    public static void initialize(Context context, ProtocolAdapter protocolAdapter) {
        instance = new TbitBle(context, protocolAdapter);
    }

    public static void setListener(TbitListener tbitListener) {
        listener = tbitListener;
    }

    public static void unSetListener() {
        listener = null;
    }

    public static void setDebugListener(TbitDebugListener tbitDebugListener) {
        debugListener = tbitDebugListener;
    }

    public static void setCmd0EDataChangeCallback(PacketCallback callback) {
        cmd0ECallback = callback;
    }

    private static void log(String msg) {
        if (debugListener != null) debugListener.onLogStrReceived(msg);
    }

    public static void connect(String machineId, String key, ResultCallback resultCallback,
            StateCallback stateCallback) {
        log("connect " + machineId);
        if (machineId == null) {
            resultCallback.onResult(NOT_FOUND);
            return;
        }
        for (ISearchResultProvider provider : SearchResultProvider.all()) {
            SearchResult found = provider.getSearchResult(machineId);
            if (found != null) {
                instance.link(found, key, resultCallback, stateCallback);
                return;
            }
        }
        instance.scan(machineId, key, resultCallback, stateCallback);
    }

    private void scan(String machineId, String key, ResultCallback resultCallback,
            StateCallback stateCallback) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (scanner == null) {
            resultCallback.onResult(NOT_FOUND);
            return;
        }
        log("scan for " + machineId);
        pendingConnect = resultCallback;
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                byte[] bytes = result.getScanRecord() == null ? new byte[0] : result.getScanRecord().getBytes();
                for (IManufacturer manufacturer : ManufacturerFactory.all()) {
                    if (manufacturer.isFound(machineId, result.getDevice(), result.getRssi(), bytes)) {
                        pendingConnect = null;
                        stopScan();
                        link(new SearchResult(result.getDevice(), result.getRssi(), bytes, manufacturer),
                                key, resultCallback, stateCallback);
                        return;
                    }
                }
            }
        };
        scanner.startScan(scanCallback);
        handler.postDelayed(TbitBle::stopScan, SCAN_TIMEOUT_MS);
    }

    /** Ends a scan; a connect still waiting on it answers NOT_FOUND. */
    public static void stopScan() {
        TbitBle ble = instance;
        if (ble == null || ble.scanCallback == null) return;
        ble.handler.removeCallbacksAndMessages(null);
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        if (scanner != null) scanner.stopScan(ble.scanCallback);
        ble.scanCallback = null;
        ResultCallback pending = ble.pendingConnect;
        ble.pendingConnect = null;
        if (pending != null) {
            log("scan ended, not found");
            pending.onResult(NOT_FOUND);
        }
    }

    private void link(SearchResult found, String key, ResultCallback resultCallback,
            StateCallback stateCallback) {
        BluetoothDevice device = found.getDevice();
        BikeConfig config = found.getManufacturer().resolve(found);
        log("found " + device.getAddress() + " rssi " + found.getRssi() + " uuid " + config.getUuid()
                + " resolver " + config.getResolver());
        bleClient.bluetoothGatt = device.connectGatt(context, false, new BluetoothGattCallback() {});
        bike = BikeDevice.at(device.getAddress());
        if (bike == null) {
            log("no answer from " + device.getAddress());
            resultCallback.onResult(NOT_FOUND);
            return;
        }
        boolean verified;
        try {
            verified = bike.connect(protocolAdapter.encrypt(key, bike.challenge()), link);
        } catch (Exception e) {
            verified = false;
        }
        if (!verified) {
            bike = null;
            log("key refused");
            resultCallback.onResult(KEY_REFUSED);
            return;
        }
        state = bike.state();
        log("connected");
        resultCallback.onResult(0);
        stateCallback.onStateUpdated(state);
    }

    private static BikeDevice linkedBike() {
        return instance == null ? null : instance.bike;
    }

    public static void update(ResultCallback resultCallback, StateCallback stateCallback) {
        BikeDevice bike = linkedBike();
        if (bike == null) {
            resultCallback.onResult(NOT_CONNECTED);
            return;
        }
        instance.state = bike.state();
        resultCallback.onResult(0);
        stateCallback.onStateUpdated(instance.state);
    }

    /** The state last heard from the bike, or null before any. */
    public static BikeState getState() {
        return instance == null ? null : instance.state;
    }

    public static void lock(ResultCallback resultCallback) {
        setLocked(true, resultCallback);
    }

    public static void unlock(ResultCallback resultCallback) {
        setLocked(false, resultCallback);
    }

    private static void setLocked(boolean locked, ResultCallback resultCallback) {
        BikeDevice bike = linkedBike();
        if (bike == null) {
            resultCallback.onResult(NOT_CONNECTED);
            return;
        }
        bike.locked = locked;
        log(locked ? "locked" : "unlocked");
        resultCallback.onResult(0);
    }

    /** The bike's answer packet, if any, goes to packetCallback before the result code. */
    public static void commonCommand(byte commandId, byte key, Byte[] value,
            ResultCallback resultCallback, PacketCallback packetCallback) {
        BikeDevice bike = linkedBike();
        if (bike == null) {
            resultCallback.onResult(NOT_CONNECTED);
            return;
        }
        byte[] bytes = new byte[value.length];
        for (int i = 0; i < value.length; i++) bytes[i] = value[i];
        resultCallback.onResult(bike.answer(
                new PacketValue(commandId, new PacketValue.DataBean(key, bytes)), packetCallback));
    }

    public static void disConnect() {
        TbitBle ble = instance;
        if (ble == null) return;
        if (ble.bike != null) {
            ble.bike.disconnect();
            ble.bike = null;
            log("disconnected");
        }
        if (ble.bleClient.bluetoothGatt != null) {
            ble.bleClient.bluetoothGatt.disconnect();
            ble.bleClient.bluetoothGatt.close();
            ble.bleClient.bluetoothGatt = null;
        }
    }

    public static void destroy() {
        disConnect();
        stopScan();
        instance = null;
    }
}
