/*
 * Selectable key sound packs, each paired with the lowercase code that is stored for it.
 */
package com.elsalin.core.theme

enum class CustomSoundPackId(val wireCode: String) {
    SYSTEM("system"),
    HIFI_THOCKY("hifi_thocky"),
    CHERRY_BLUE("cherry_blue"),
    TOPRE_SILENT("topre_silent"),
    RETRO_TYPEWRITER("retro_typewriter"),
    WATER_DROP("water_drop"),
    ;

    companion object {
        /**
         * Trims the input, then matches it against the code or the enum name ignoring case, so "
         * Cherry_Blue " yields CHERRY_BLUE; null, blank or unknown input gives SYSTEM.
         */
        fun fromCode(raw: String?): CustomSoundPackId {
            val n = raw?.trim().orEmpty()
            return CustomSoundPackId.entries.firstOrNull {
                it.wireCode.equals(n, ignoreCase = true) || it.name.equals(n, ignoreCase = true)
            } ?: SYSTEM
        }
    }
}
