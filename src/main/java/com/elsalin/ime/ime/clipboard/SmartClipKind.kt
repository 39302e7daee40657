/*
 * Kinds of extracted values, each with a badge label for display.
 */
package com.elsalin.ime.ime.clipboard

enum class SmartClipKind(val badgePrefix: String) {
    OTP_CODE("🔢 验证码"),
    PICKUP_CODE("📦 取件码"),
    TRACKING_NUMBER("🚚 快递单号"),
    URL("🔗 链接"),
    PHONE("📱 号码"),
    EMAIL("✉️ 邮箱"),
    ADDRESS("📍 地址"),
}
