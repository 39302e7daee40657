/*
 * Holds the pixel measurements behind the IME bottom inset, with every field defaulting to zero or
 * false. It renders them either as one diagnostic text line or as an ordered string map, and both
 * forms read the same fields.
 */
package com.elsalin.ime.ime

import java.util.LinkedHashMap

/** Diagnostic geometry snapshot for the IME bottom inset. */
data class ImeBottomInsetGeometry(
    val rawDecorBottomInsetPx: Int = 0,
    val reservedBelowInputPx: Int = 0,
    val inWindowReservedPx: Int = 0,
    val effectiveBottomInsetPx: Int = 0,
    val decorHeightPx: Int = 0,
    val inputBottomInWindowPx: Int = 0,
    val decorBottomOnScreenPx: Int = 0,
    val screenBottomPx: Int = 0,
    val inputLaidOut: Boolean = false,
) {
    /**
     * Gives a single line with short labels, where only the first three values carry a px suffix.
     */
    fun toDiagnosticDetail(): String =
        "raw=${rawDecorBottomInsetPx}px reserved=${reservedBelowInputPx}px " +
            "eff=${effectiveBottomInsetPx}px decorH=$decorHeightPx " +
            "inputBot=$inputBottomInWindowPx decorScrBot=$decorBottomOnScreenPx " +
            "scrBot=$screenBottomPx laidOut=$inputLaidOut"

    /**
     * LinkedHashMap keeps insertion order, so the keys come out as written. Eight entries are
     * always present, and a non-null argument adds a ninth one after imeInsetEffPx.
     */
    fun toDiagnosticStateMap(composeSystemBarsBottomPx: Int? = null): Map<String, String> =
        LinkedHashMap<String, String>().apply {
            put("imeInsetRawPx", rawDecorBottomInsetPx.toString())
            put("imeInsetReservedPx", reservedBelowInputPx.toString())
            put("imeInsetEffPx", effectiveBottomInsetPx.toString())
            if (composeSystemBarsBottomPx != null) {
                put("imeInsetComposePx", composeSystemBarsBottomPx.toString())
            }
            put("imeDecorH", decorHeightPx.toString())
            put("imeInputBot", inputBottomInWindowPx.toString())
            put("imeDecorScrBot", decorBottomOnScreenPx.toString())
            put("imeScrBot", screenBottomPx.toString())
            put("imeLaidOut", inputLaidOut.toString())
        }
}
