/*
 * Holds a symbol's label, committed text and optional open and close pair.
 */
package com.elsalin.ime.ime.expression

data class SymbolItem(
    val display: String,
    val commitText: String = display,
    val pairedOpen: String? = null,
    val pairedClose: String? = null,
) {
    /**
     * Needs both halves; one alone is not paired.
     */
    val isPaired: Boolean get() = pairedOpen != null && pairedClose != null
}
