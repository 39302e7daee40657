package com.elsalin.ime.ime.jev.memory

/**
 * 隐性记忆历史的加密归档格式：KDF 参数与密文信封，盐、IV 与密文均以 Base64 编码。
 */
data class EncryptedJevMemoryArchive(
    val version: Int = 1,
    val kdfIterations: Int = 120_000,
    val kdfSaltB64: String,
    val ivB64: String,
    val cipherTextB64: String,
)
