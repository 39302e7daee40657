/*
 * Lists the four distribution channels with their raw codes, which the entitlement and privacy
 * checks compare against to gate UI and consent.
 */
package com.elsalin.ime.pro

enum class ChannelFlavor(val rawCode: String) {
    OSS("oss"),
    PLAY("play"),
    CN_DIRECT("cn_direct"),
    CN_STORE("cn_store");
    companion object {
        /** 按渠道码匹配（忽略首尾空白与大小写），未知渠道回退为 [OSS]。 */
        fun fromCode(code: String) = ChannelFlavor.entries.firstOrNull { it.rawCode.equals(code.trim(), ignoreCase = true) } ?: OSS
    }
}
