/*
 * Decode snapshot returned by the session port after keys, selections and frame queries.
 */
package com.elsalin.core.ime.coordinator

data class RimeDecodeFrame(
    val rawInput: String = "",
    val preedit: String = "",
    val candidates: List<Pair<String, String>> = emptyList(),
    val autoCommittedText: String? = null,
    val hasMore: Boolean = false
)
