/*
 * Font family with its wire code; fromCode matches the trimmed code ignoring case, and null or
 * unknown codes give DEFAULT.
 */
package com.elsalin.core.theme

/**
 * 主题按键字体族；wireCode 为 JSON / 二维码中的编码，未知编码回落 DEFAULT。
 */
enum class ThemeFontKind(val wireCode: String) {
    DEFAULT("default"),
    MONOSPACE("monospace"),
    SERIF("serif"),
    ROUNDED("rounded");

    companion object {
        fun fromCode(code: String?): ThemeFontKind =
            entries.firstOrNull { it.wireCode.equals(code?.trim(), ignoreCase = true) } ?: DEFAULT
    }
}
