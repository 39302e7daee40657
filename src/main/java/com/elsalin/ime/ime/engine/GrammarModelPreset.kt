/*
 * Immutable model download entry: id, display texts, url and expected byte size.
 */
package com.elsalin.ime.ime.engine

data class GrammarModelPreset(
    val id: String,
    val displayName: String,
    val sizeLabel: String,
    val subtitle: String,
    val url: String,
    val expectedBytes: Long,
)
