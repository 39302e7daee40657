/*
 * Immutable value holding three strings: commit, display and preedit text.
 */
package com.elsalin.core.ime.enhancer

data class VirtualCandidate(
    val commitText: String,
    val displayText: String,
    val preedit: String,
)
