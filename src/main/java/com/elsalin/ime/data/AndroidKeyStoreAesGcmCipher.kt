/*
 * Encrypts and decrypts strings with an AES-256 GCM key kept in the Android Keystore under one
 * alias, producing a text envelope "v1:<base64 IV>:<base64 ciphertext>". Both directions get the
 * key through getOrCreateSecretKey, which creates it on first use, so no setup call is needed
 * beforehand.
 */
package com.elsalin.ime.data

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.nio.charset.StandardCharsets
import java.security.KeyStore
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class AndroidKeyStoreAesGcmCipher(
    private val keyAlias: String = "typefree_master_key_v1"
) : SecretCipher {

    companion object {
        private const val ANDROID_KEYSTORE = "AndroidKeyStore"
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
        private const val GCM_TAG_BITS = 128
    }

    /**
     * Synchronized so that two first calls cannot both find no entry and then each generate a key
     * under the same alias. If the entry exists it is reused; otherwise the key is generated
     * inside the keystore, limited to GCM with no padding.
     */
    @Synchronized
    private fun getOrCreateSecretKey(): SecretKey {
        val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        val existing = keyStore.getEntry(keyAlias, null) as? KeyStore.SecretKeyEntry
        if (existing != null) return existing.secretKey

        val keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
        val spec = KeyGenParameterSpec.Builder(
            keyAlias,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .build()
        keyGenerator.init(spec)
        return keyGenerator.generateKey()
    }

    override fun encrypt(plainText: String): String {
        // Empty input maps to empty output in both directions without touching the keystore.
        if (plainText.isEmpty()) return ""
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateSecretKey())
        // The provider picks the IV during init, so it is read back here and carried in the
        // envelope for decrypt.
        val iv = cipher.iv
        val cipherBytes = cipher.doFinal(plainText.toByteArray(StandardCharsets.UTF_8))
        return "v1:${Base64.getEncoder().encodeToString(iv)}:${Base64.getEncoder().encodeToString(cipherBytes)}"
    }

    override fun decrypt(cipherText: String): String {
        if (cipherText.isEmpty()) return ""
        val parts = cipherText.split(':')
        // A wrong part count or prefix throws IllegalArgumentException; a bad Base64 part or a
        // failed GCM tag check in doFinal also throws.
        require(parts.size == 3 && parts[0] == "v1") { "Unsupported ciphertext envelope" }

        val iv = Base64.getDecoder().decode(parts[1])
        val ciphertextBytes = Base64.getDecoder().decode(parts[2])
        val cipher = Cipher.getInstance(TRANSFORMATION)
        val spec = GCMParameterSpec(GCM_TAG_BITS, iv)
        cipher.init(Cipher.DECRYPT_MODE, getOrCreateSecretKey(), spec)
        val plainBytes = cipher.doFinal(ciphertextBytes)
        return String(plainBytes, StandardCharsets.UTF_8)
    }
}
