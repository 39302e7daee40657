/*
 * Holds a completion backend hint as a short label, a longer hint and a tone.
 */
package com.elsalin.ime.ui.components

data class CompletionBackendHintState(
    val compactLabel: String,
    val detailedHint: String,
    val tone: CompletionHintTone
)
