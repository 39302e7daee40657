/*
 * One T9 key: its digit, its letters and a delimiter flag that defaults to false.
 */
package com.elsalin.ime.ime

internal data class T9KeySpec(
    val digit: String,
    val letters: String,
    val isDelimiterKey: Boolean = false,
)
