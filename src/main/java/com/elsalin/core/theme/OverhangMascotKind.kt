/*
 * Lists the mascot kinds with their wire codes. fromCode trims its input and matches either the
 * wire code or the constant name, ignoring case. It returns NONE for null, blank or unknown input.
 */
package com.elsalin.core.theme

/**
 * 悬挂式桌宠/挂件形象种类。
 */
enum class OverhangMascotKind(val wireCode: String) {
    NONE("none"),
    PIXEL_CAT("pixel_cat"),
    CYBER_COMBO("cyber_combo"),
    ZEN_WOODFISH("zen_woodfish"),
    ZONAI_PULSE("zonai_pulse");

    companion object {
        fun fromCode(raw: String?): OverhangMascotKind {
            val code = raw?.trim().orEmpty()
            return entries.firstOrNull { it.wireCode.equals(code, ignoreCase = true) || it.name.equals(code, ignoreCase = true) }
                ?: NONE
        }
    }
}
