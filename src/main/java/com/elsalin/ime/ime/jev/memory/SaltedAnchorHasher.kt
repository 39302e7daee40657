/*
 * Builds an anchor string from app, topology and title, then hashes it with HMAC-SHA256 keyed by
 * the salt into lowercase hex; no state is kept between calls.
 */
package com.elsalin.ime.ime.jev.memory

import java.util.Locale
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * 盐化锚点哈希。纯 JVM。
 * 本模块只负责「拿 salt + 明文 → 锚点哈希」这一纯算法。
 */
object SaltedAnchorHasher {

    private const val HMAC_ALGO = "HmacSHA256"

    /** HMAC-SHA256(salt, input) 的小写十六进制摘要。 */
    fun hmacSha256Hex(salt: ByteArray, input: String): String {
        val mac = Mac.getInstance(HMAC_ALGO)
        mac.init(SecretKeySpec(salt, HMAC_ALGO))
        val digest = mac.doFinal(input.encodeToByteArray())
        val sb = StringBuilder(digest.size * 2)
        for (b in digest) {
            // Masks the signed byte to 0..255, so -1 becomes 255 and prints "ff"; the 32 digest
            // bytes give 64 hex chars.
            val v = b.toInt() and 0xFF
            sb.append("0123456789abcdef"[v ushr 4])
            sb.append("0123456789abcdef"[v and 0x0F])
        }
        return sb.toString()
    }

    /**
     * 由锚点字段拼出 HMAC 输入：
     * app 包名（去空白、小写）::拓扑::规范化标题，次级机构提示非空白时再追加 ::sub_提示。
     */
    fun buildAnchorInput(
        canonicalApp: String,
        topologyKind: TopologyKind,
        normalizedTitle: String,
        secondaryOrgHint: String? = null
    ): String {
        // Only the app is trimmed and lowercased: " Com.X ", PRIV, "t" gives "com.x::PRIV::t".
        val base = "${canonicalApp.trim().lowercase(Locale.ROOT)}::${topologyKind.name}::$normalizedTitle"
        return if (secondaryOrgHint.isNullOrBlank()) base else "$base::sub_$secondaryOrgHint"
    }
}
