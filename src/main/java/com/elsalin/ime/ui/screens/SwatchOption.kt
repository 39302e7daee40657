/*
 * Swatch choice holding zh, en and tw strings plus an argb Long.
 */
package com.elsalin.ime.ui.screens

internal data class SwatchOption(
    val zh: String,
    val en: String,
    val tw: String,
    val argb: Long
)
