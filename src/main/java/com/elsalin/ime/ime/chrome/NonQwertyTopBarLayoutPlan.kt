/*
 * Both flags default to false, so buttons keep their labels unless compaction is requested.
 */
package com.elsalin.ime.ime.chrome

data class NonQwertyTopBarLayoutPlan(
    val compactJevIconOnly: Boolean = false,
    val compactVoicePenIconOnly: Boolean = false,
)
