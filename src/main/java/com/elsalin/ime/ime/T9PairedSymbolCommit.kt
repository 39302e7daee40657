package com.elsalin.ime.ime

/**
 * Click action for a T9 smart symbol: a paired symbol ("open|close") is inserted as a pair,
 * otherwise the single label is committed.
 */
internal class T9PairedSymbolCommit(
    private val paired: String?,
    private val onInsertPairedSymbol: (String, String) -> Unit,
    private val onCommitSecondarySymbol: (String) -> Unit,
    private val label: String,
) : () -> Unit {
    override fun invoke() {
        if (paired != null) {
            // Paired must contain '|', or parts[1] throws; "(|)" gives "(" and ")", and text after
            // a second '|' is dropped.
            val parts = paired.split('|')
            onInsertPairedSymbol(parts[0], parts[1])
        } else {
            onCommitSecondarySymbol(label)
        }
    }
}
