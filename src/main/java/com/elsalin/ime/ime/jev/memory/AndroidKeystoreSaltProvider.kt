/*
 * Supplies a 32-byte random device salt, stored Base64-encoded in the secret vault, with a private
 * file copy kept only when the vault does not return what was written. getOrCreateDeviceSalt tries
 * the in-memory cache, then the vault, then the fallback file, and generates new bytes only when
 * none of them yields exactly 32 bytes. rotateDeviceSalt and adoptSalt replace the salt through
 * the same persist step. Every write and cache fill happens under one lock, and callers always
 * receive a copy, never the cached array.
 */
package com.elsalin.ime.ime.jev.memory

import android.content.Context
import com.elsalin.ime.data.AndroidKeyStoreAesGcmCipher
import com.elsalin.ime.data.SecretVault
import java.io.File
import java.security.SecureRandom
import java.util.Base64

class AndroidKeystoreSaltProvider(
    context: Context,
    private val secretVault: SecretVault = SecretVault.fromContext(
        context.applicationContext ?: context,
        AndroidKeyStoreAesGcmCipher(),
    ),
) : AnchorSaltProvider {
    companion object {
        private const val KEY_JEV_DEVICE_SALT = "sec_jev_memory_salt_v2"
        private const val FALLBACK_SALT_FILE = ".jev_salt_fallback_v2"
        private const val SALT_BYTES = 32
    }

    private val appContext = context.applicationContext ?: context
    private val lock = Any()
    private val random = SecureRandom()

    @Volatile
    private var cachedSalt: ByteArray? = null

    override fun getOrCreateDeviceSalt(): ByteArray {
        // Lock-free fast path; the volatile cache is checked again under the lock so two first
        // callers cannot both generate a salt.
        cachedSalt?.let { return it.copyOf() }
        synchronized(lock) {
            cachedSalt?.let { return it.copyOf() }

            // A vault exception counts as an empty value, so reading falls through to the file
            // instead of failing.
            val encoded = runCatching { secretVault.getSecret(KEY_JEV_DEVICE_SALT) }
                .getOrDefault("")
            if (encoded.isNotBlank()) {
                val decoded = runCatching { Base64.getDecoder().decode(encoded) }.getOrNull()
                // A decoded value of the wrong length, such as 16 bytes, is ignored rather than
                // used.
                if (decoded != null && decoded.size == SALT_BYTES) {
                    cachedSalt = decoded
                    return decoded.copyOf()
                }
            }

            val file = File(appContext.filesDir, FALLBACK_SALT_FILE)
            // Checking the length first avoids reading a file that is truncated or oversized.
            if (file.isFile && file.length() == SALT_BYTES.toLong()) {
                val fallback = runCatching { file.readBytes() }.getOrNull()
                if (fallback != null && fallback.size == SALT_BYTES) {
                    cachedSalt = fallback
                    return fallback.copyOf()
                }
            }

            // Reached only when no stored salt is usable; the new salt overwrites whatever invalid
            // value was stored.
            val generated = ByteArray(SALT_BYTES).also(random::nextBytes)
            persistSaltLocked(generated)
            cachedSalt = generated
            return generated.copyOf()
        }
    }

    /**
     * Persists before updating the cache, so if putSecret throws, the cache still holds the
     * previous salt.
     */
    override fun rotateDeviceSalt(): ByteArray = synchronized(lock) {
        val rotated = ByteArray(SALT_BYTES).also(random::nextBytes)
        persistSaltLocked(rotated)
        cachedSalt = rotated
        rotated.copyOf()
    }

    fun adoptSalt(importedSalt: ByteArray) {
        // Rejects a bad length before taking the lock, so nothing is persisted or cached.
        require(importedSalt.size == SALT_BYTES) { "Invalid salt length" }
        synchronized(lock) {
            // Copying keeps later changes to the caller's array out of the stored and cached salt.
            val copy = importedSalt.copyOf()
            persistSaltLocked(copy)
            cachedSalt = copy
        }
    }

    // Writes the salt to the vault; if the vault does not read it back, keeps a file copy instead.
    private fun persistSaltLocked(salt: ByteArray) {
        val encoded = Base64.getEncoder().encodeToString(salt)
        secretVault.putSecret(KEY_JEV_DEVICE_SALT, encoded)
        val readBack = runCatching { secretVault.getSecret(KEY_JEV_DEVICE_SALT) }.getOrDefault("")
        val fallbackFile = File(appContext.filesDir, FALLBACK_SALT_FILE)
        if (readBack != encoded) {
            runCatching {
                appContext.openFileOutput(FALLBACK_SALT_FILE, Context.MODE_PRIVATE).use { out ->
                    out.write(salt)
                }
            }
        } else if (fallbackFile.exists()) {
            // Removing the stale copy stops a later vault read failure from reviving an old salt.
            runCatching { fallbackFile.delete() }
        }
    }
}
