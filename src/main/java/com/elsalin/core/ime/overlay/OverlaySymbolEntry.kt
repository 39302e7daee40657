/*
 * Binds an overlay key, its shown text and optional label to a commit action.
 */
package com.elsalin.core.ime.overlay

import com.elsalin.core.ime.coordinator.CommitAction

data class OverlaySymbolEntry(
    val key: String,
    val displayText: String,
    val label: String = "",
    val action: CommitAction,
)
