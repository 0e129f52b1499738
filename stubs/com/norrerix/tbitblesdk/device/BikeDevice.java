// Stand-in for the bike itself (the device; there is none here). Tests and the example place one
// at a Bluetooth address with its key and readings; the SDK stand-in reaches it there. It answers
// from its state, and pushes a heartbeat, a 0x0E report, a state change or a dropped link.
package com.norrerix.tbitblesdk.device;

import com.norrerix.tbitblesdk.Bike.TbitBle;
import com.norrerix.tbitblesdk.Bike.model.BikeState;
import com.norrerix.tbitblesdk.Bike.model.ControllerState;
import com.norrerix.tbitblesdk.protocol.Packet;
import com.norrerix.tbitblesdk.protocol.PacketValue;
import com.norrerix.tbitblesdk.protocol.callback.PacketCallback;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class BikeDevice {
    /** What the SDK hears from the bike while linked. */
    public interface Link {
        void onPacket(Packet packet);

        void onStateUpdated(BikeState bikeState);

        void onDropped();
    }

    private static final Map<String, BikeDevice> PLACED = new ConcurrentHashMap<>();

    private final String key;
    private final Map<String, String> settings = new HashMap<>();
    private byte[] challenge;
    private Link link;

    public boolean locked = true;
    public double lng;
    public double lat;
    public int voltage;
    public int battery;
    public int speed;
    public int totalMillage;
    public int singleMillage;
    public int bmsVoltage;
    public int bmsBattery;

    /** Places the bike at address, in place of any bike there before. */
    public BikeDevice(String address, String key) {
        this.key = key;
        PLACED.put(address, this);
    }

    public static BikeDevice at(String address) {
        return PLACED.get(address);
    }

    public byte[] challenge() {
        challenge = new byte[16];
        new SecureRandom().nextBytes(challenge);
        return challenge.clone();
    }

    /** Links when response is the last challenge encrypted by AES under this bike's key. */
    public boolean connect(byte[] response, Link link) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
        if (challenge == null || !Arrays.equals(cipher.doFinal(challenge), response)) return false;
        challenge = null;
        this.link = link;
        return true;
    }

    public void disconnect() {
        link = null;
    }

    public BikeState state() {
        return new BikeState(new int[] {locked ? 0x41 : 0x44}, new double[] {lng, lat}, battery,
                new ControllerState(totalMillage, singleMillage, speed, voltage, 0, battery));
    }

    /**
     * Text commands come under key 0xFD and are answered under 0xFE: NSBMSINFO gives the BMS
     * readings, NAME=VALUE is kept ("Y:NAME=VALUE"), NAME gives the kept "NAME=VALUE", or "N:NAME"
     * with a refusal. Any other key is refused without an answer.
     */
    public int answer(PacketValue request, PacketCallback reply) {
        PacketValue.DataBean in = request.getData().get(0);
        if ((in.getKey() & 0xFF) != 0xFD) return TbitBle.COMMAND_REFUSED;
        String text = new String(in.getValue(), StandardCharsets.UTF_8);
        String answer;
        int code = 0;
        if (text.equals("NSBMSINFO")) {
            answer = "NSBMSINFO=Vol:" + bmsVoltage + ",brc:" + bmsBattery;
        } else if (text.contains("=")) {
            settings.put(text.substring(0, text.indexOf('=')), text.substring(text.indexOf('=') + 1));
            answer = "Y:" + text;
        } else if (settings.containsKey(text)) {
            answer = text + "=" + settings.get(text);
        } else {
            answer = "N:" + text;
            code = TbitBle.COMMAND_REFUSED;
        }
        reply.onPacket(new Packet(new PacketValue(request.getCommandId(),
                new PacketValue.DataBean((byte) 0xFE, answer.getBytes(StandardCharsets.UTF_8)))));
        return code;
    }

    public void heartbeat() {
        if (link != null) link.onPacket(new Packet(new PacketValue((byte) 0x04,
                new PacketValue.DataBean((byte) 0x85, new byte[] {(byte) battery}))));
    }

    public void report(byte[] data) {
        if (link != null) link.onPacket(new Packet(new PacketValue((byte) 0x0E,
                new PacketValue.DataBean((byte) 0x01, data))));
    }

    public void pushState() {
        if (link != null) link.onStateUpdated(state());
    }

    public void drop() {
        Link dropped = link;
        link = null;
        if (dropped != null) dropped.onDropped();
    }
}
