/*
 * Defines backdrop ornament kinds keyed by wire codes and parses strings back into them.
 */
package com.elsalin.core.theme

/** Backdrop ornaments. */
enum class BackdropPatternKind(val wireCode: String) {
    NONE("none"),
    ZONAI_RINGS("zonai_rings"),
    MECHA_HEX("mecha_hex"),
    DOT_MATRIX("dot_matrix"),
    INK_WAVES("ink_waves"),
    STAR_CONSTELLATION("star_constellation"),
    COMIC_SLASH("comic_slash"),
    ARGYLE_PLAID("argyle_plaid"),
    TOPO_CONTOUR("topo_contour");

    companion object {
        fun fromCode(raw: String?): BackdropPatternKind {
            val s = raw?.trim().orEmpty()
            // Trimmed input matches either the wire code or the constant name, ignoring case;
            // null, blank or unknown strings give NONE.
            return entries.find { it.wireCode.equals(s, ignoreCase = true) || it.name.equals(s, ignoreCase = true) }
                ?: NONE
        }
    }
}
