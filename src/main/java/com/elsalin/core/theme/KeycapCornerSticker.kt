/*
 * Corner sticker choices for keycaps, each with a lowercase stored code; NONE is also the
 * fallback.
 */
package com.elsalin.core.theme

enum class KeycapCornerSticker(val wireCode: String) {
    NONE("none"),
    PAW("paw"),
    STAR("star"),
    MECHA_CROSSHAIR("mecha_crosshair"),
    LEAF("leaf"),
    RELIC_SPIRAL("relic_spiral"),
    HEART("heart"),
    SPARKLE("sparkle"),
    ;

    companion object {
        /**
         * Parsing trims and ignores case on both code and name, so "Paw" and "PAW" both give PAW;
         * null or unmatched text gives NONE.
         */
        fun fromCode(raw: String?): KeycapCornerSticker {
            val n = raw?.trim().orEmpty()
            return KeycapCornerSticker.entries.firstOrNull {
                it.wireCode.equals(n, ignoreCase = true) || it.name.equals(n, ignoreCase = true)
            } ?: NONE
        }
    }
}
