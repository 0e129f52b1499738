/*
 * Serves as the SDK's ProtocolAdapter. TbitBle.link passes it the key and the bike's challenge,
 * and treats a throw as a refused key.
 */
package com.norrerix.tbitble_flutter.ble

import com.norrerix.tbitblesdk.protocol.ProtocolAdapter
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

/**
 * Answers the bike's connect challenge: the challenge encrypted by AES under the key's bytes. An
 * empty key, or one that is not 16, 24 or 32 bytes long, throws, and the SDK refuses the connect.
 */
class SecretProtocolAdapter : ProtocolAdapter {
    override fun encrypt(key: String, challenge: ByteArray): ByteArray {
        // With ECB and NoPadding, doFinal throws unless the challenge is a multiple of 16 bytes
        // long. A 16-character ASCII key gives 16 UTF-8 bytes, which means AES-128.
        val cipher = Cipher.getInstance("AES/ECB/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key.toByteArray(Charsets.UTF_8), "AES"))
        return cipher.doFinal(challenge)
    }
}
