/*
 * Keycap outline styles, each with a lowercase stored code, parsed leniently with ROUNDED as the
 * default.
 */
package com.elsalin.core.theme

enum class KeycapShapeKind(val wireCode: String) {
    ROUNDED("rounded"),
    CHAMFERED_MECHA("chamfered_mecha"),
    RETRO_ROUND("retro_round"),
    PILL_CAPSULE("pill_capsule"),
    PIXEL_STEP("pixel_step"),
    CAT_EAR("cat_ear"),
    /**
     * 无键帽：不绘制主键背景。
     */
    KEYLESS_BORDERLESS("keyless_borderless"),
    ;

    companion object {
        /**
         * Trims the input and compares it to both code and constant name without case, so
         * "Pixel_Step" maps to PIXEL_STEP; anything else maps to ROUNDED.
         */
        fun fromCode(raw: String?): KeycapShapeKind {
            val n = raw?.trim().orEmpty()
            return KeycapShapeKind.entries.firstOrNull {
                it.wireCode.equals(n, ignoreCase = true) || it.name.equals(n, ignoreCase = true)
            } ?: ROUNDED
        }
    }
}
