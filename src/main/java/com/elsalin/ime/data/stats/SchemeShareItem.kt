/*
 * One scheme's character count and percentage share, with its key and display name.
 */
package com.elsalin.ime.data.stats

data class SchemeShareItem(
    val key: String,
    val displayName: String,
    val chars: Int,
    val percent: Int,
)
