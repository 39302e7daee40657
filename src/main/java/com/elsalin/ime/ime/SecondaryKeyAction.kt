/*
 * Closed set of secondary-key results: commit one symbol, commit an open/close pair, or run an
 * editor shortcut.
 */
package com.elsalin.ime.ime

sealed interface SecondaryKeyAction {
    data class CommitSymbol(val symbol: String) : SecondaryKeyAction
    data class CommitPaired(val open: String, val close: String) : SecondaryKeyAction
    data class EditorShortcut(val action: EditorShortcutAction) : SecondaryKeyAction
}
