/*
 * Encrypts and decrypts strings with AES-256-GCM in a text envelope, "v1:" then the IV and the
 * ciphertext, each Base64 and joined by colons. Each encrypt draws a new random 12-byte IV and
 * puts it in the envelope, where decrypt reads it back. The 128-bit tag is carried at the end of
 * the ciphertext. Empty input gives empty output in both directions.
 */
package com.elsalin.ime.data

import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import java.security.SecureRandom

class JvmAesGcmCipher : SecretCipher {
    private val secretKey: SecretKey
    private val secureRandom = SecureRandom()

    /**
     * The key is always 32 bytes for AES-256. Shorter input is zero-padded and longer input is cut
     * off. Without a key, each instance draws its own random one.
     */
    constructor(rawKeyBytes: ByteArray = ByteArray(32).also { SecureRandom().nextBytes(it) }) {
        secretKey = SecretKeySpec(rawKeyBytes.copyOf(32), "AES")
    }

    override fun encrypt(plainText: String): String {
        if (plainText.isEmpty()) return ""
        val iv = ByteArray(12)
        secureRandom.nextBytes(iv)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, GCMParameterSpec(128, iv))
        val cipherText = cipher.doFinal(plainText.toByteArray(Charsets.UTF_8))
        return "v1:${Base64.getEncoder().encodeToString(iv)}:${Base64.getEncoder().encodeToString(cipherText)}"
    }

    override fun decrypt(cipherText: String): String {
        if (cipherText.isEmpty()) return ""
        val parts = cipherText.split(':')
        // Wrong prefixes and envelopes without exactly three parts throw IllegalArgumentException
        // before any Base64 decoding.
        require(parts.size == 3 && parts[0] == "v1") { "Unsupported ciphertext envelope" }
        val iv = Base64.getDecoder().decode(parts[1])
        val encrypted = Base64.getDecoder().decode(parts[2])
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, secretKey, GCMParameterSpec(128, iv))
        // doFinal checks the GCM tag and throws AEADBadTagException if the key, IV or bytes do not
        // match.
        return cipher.doFinal(encrypted).toString(Charsets.UTF_8)
    }
}
