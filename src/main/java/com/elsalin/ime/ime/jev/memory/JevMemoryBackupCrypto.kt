/*
 * Turns a plain backup payload into an encrypted archive and back. The payload goes to JSON with
 * Gson, and PBKDF2-HMAC-SHA256 derives a 256-bit AES key from the passphrase and a random salt.
 * AES-GCM then encrypts the JSON under a random 12-byte IV, and the archive stores the salt, IV
 * and ciphertext as Base64 along with the iteration count. Decryption reads that count back from
 * the archive. By default both directions zero the passphrase array when done, so a caller that
 * needs it again must pass false.
 */
package com.elsalin.ime.ime.jev.memory

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/**
 * 军师记忆导入/导出加密编解码器。
 * 使用密码 + PBKDF2(HMAC-SHA256) 派生密钥，再用 AES/GCM 加密。
 */
object JevMemoryBackupCrypto {

    /**
     * Written into each archive; decryption uses the archive's own value rather than this
     * constant.
     */
    private const val KDF_ITERATIONS = 120_000
    private const val GCM_TAG_BITS = 128
    private val gson: Gson = GsonBuilder().create()

    fun encryptPayload(
        payload: JevMemoryPlainBackupPayload,
        passphrase: CharArray,
        wipePassphraseAfterUse: Boolean = true
    ): EncryptedJevMemoryArchive {
        // Encryption throws on an empty passphrase, while decryption returns a failed Result
        // instead.
        require(passphrase.isNotEmpty()) { "备份密码不能为空" }
        val secureRandom = SecureRandom()
        // A fresh salt and IV on every call make repeated exports of the same payload differ; GCM
        // requires an IV that is never reused under one key.
        val salt = ByteArray(16).also { secureRandom.nextBytes(it) }
        val iv = ByteArray(12).also { secureRandom.nextBytes(it) }
        try {
            val key = deriveAesKey(passphrase, salt, KDF_ITERATIONS)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(GCM_TAG_BITS, iv))
            val plainBytes = gson.toJson(payload).toByteArray(Charsets.UTF_8)
            // The JCE GCM output carries the 16-byte authentication tag appended, so the
            // ciphertext is 16 bytes longer than the JSON.
            val cipherText = cipher.doFinal(plainBytes)

            val encoder = Base64.getEncoder()
            return EncryptedJevMemoryArchive(
                version = 1,
                kdfIterations = KDF_ITERATIONS,
                kdfSaltB64 = encoder.encodeToString(salt),
                ivB64 = encoder.encodeToString(iv),
                cipherTextB64 = encoder.encodeToString(cipherText)
            )
        } finally {
            // Runs whether encryption succeeded or threw.
            if (wipePassphraseAfterUse) {
                passphrase.fill('\u0000')
            }
        }
    }

    fun decryptPayload(
        archive: EncryptedJevMemoryArchive,
        passphrase: CharArray,
        wipePassphraseAfterUse: Boolean = true
    ): Result<JevMemoryPlainBackupPayload> {
        if (passphrase.isEmpty()) {
            return Result.failure(IllegalArgumentException("导入军师加密记忆需要输入备份密码"))
        }
        return try {
            val decoder = Base64.getDecoder()
            val salt = decoder.decode(archive.kdfSaltB64)
            val iv = decoder.decode(archive.ivB64)
            val cipherText = decoder.decode(archive.cipherTextB64)
            // Example: a stored 1_000_000 becomes 600_000 and 5_000 becomes 10_000; the derived
            // key then differs, and the tag check fails.
            val iterations = archive.kdfIterations.coerceIn(10_000, 600_000)
            val key = deriveAesKey(passphrase, salt, iterations)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(GCM_TAG_BITS, iv))
            // A wrong passphrase or altered bytes makes the GCM tag check throw here, and that is
            // reported as a failure below.
            val plainBytes = cipher.doFinal(cipherText)
            val plainJson = String(plainBytes, Charsets.UTF_8)
            // Gson yields null for empty JSON, which becomes a failure rather than a null payload.
            val parsed = gson.fromJson(plainJson, JevMemoryPlainBackupPayload::class.java)
                ?: return Result.failure(IllegalStateException("军师记忆载荷为空"))
            Result.success(parsed)
        } catch (e: Exception) {
            Result.failure(IllegalArgumentException("军师记忆解密失败（密码错误或数据已损坏）：${e.message ?: "校验失败"}"))
        } finally {
            if (wipePassphraseAfterUse) {
                passphrase.fill('\u0000')
            }
        }
    }

    private fun deriveAesKey(
        passphrase: CharArray,
        salt: ByteArray,
        iterations: Int
    ): SecretKeySpec {
        val factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        // A 256-bit length gives an AES-256 key.
        val spec = PBEKeySpec(passphrase, salt, iterations, 256)
        val keyBytes = factory.generateSecret(spec).encoded
        return SecretKeySpec(keyBytes, "AES")
    }
}
