/*
 * Lists the particle effect kinds with their wire codes. fromCode trims the raw string, so "
 * Ink_Drop " or "INK_DROP" both give INK_DROP. Null, blank or unmatched input returns NONE.
 */
package com.elsalin.core.theme

enum class ParticleEffectKind(val wireCode: String) {
    NONE("none"),
    RIPPLE_RING("ripple_ring"),
    STAR_SPARKS("star_sparks"),
    PIXEL_BLOCKS("pixel_blocks"),
    SAKURA_PETALS("sakura_petals"),
    INK_DROP("ink_drop");

    companion object {
        fun fromCode(raw: String?): ParticleEffectKind {
            val code = raw?.trim().orEmpty()
            return entries.firstOrNull { it.wireCode.equals(code, ignoreCase = true) || it.name.equals(code, ignoreCase = true) }
                ?: NONE
        }
    }
}
