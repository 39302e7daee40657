/*
 * Saves an edited quick-symbol table for a schema. saveUpdatedEntries builds a new trie from the
 * edited entries and saves it on the IO dispatcher through saveUpdatedQuickSymbols. It swaps that
 * trie into the shared Compose state only after the save succeeds.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.runtime.MutableState
import com.elsalin.core.ime.overlay.OverlaySymbolEntry
import com.elsalin.core.ime.overlay.SymbolTrie
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.elsalin.ime.ime.engine.RimeDataManager

internal fun saveUpdatedQuickSymbols(
    rimeDataManager: RimeDataManager,
    updatedTrie: SymbolTrie,
    schemaId: String
) {
    // Exceptions from the save reach the caller; saveUpdatedEntries catches them.
    rimeDataManager.saveQuickSymbolsTrie(updatedTrie, schemaId)
}

/**
 * Rebuilds the trie from [updatedEntries] with the current guide key and commit settings, saves it
 * off the main thread, then shows it and reports [successMessage] (or the failure).
 */
internal fun saveUpdatedEntries(
    scope: CoroutineScope,
    currentTrie: MutableState<SymbolTrie>,
    onFeedback: (Boolean, String) -> Unit,
    rimeDataManager: RimeDataManager,
    schemaId: String,
    updatedEntries: List<OverlaySymbolEntry>,
    successMessage: String,
) {
    // The current trie supplies the guide key and three flags, so only the entry list changes.
    val base = currentTrie.value
    val updated = SymbolTrie(base.guideKey, base.doubleTapCommit, base.doubleTapAsciiCommit, base.showAllOnEnter, updatedEntries)
    scope.launch {
        val outcome = runCatching { withContext(Dispatchers.IO) { saveUpdatedQuickSymbols(rimeDataManager, updated, schemaId) } }
        // After a failed save, the displayed trie keeps its old entries.
        if (outcome.isSuccess) currentTrie.value = updated
        // Feedback is the exception's message, its toString() when the message is null, or
        // successMessage on success.
        onFeedback(outcome.isSuccess, outcome.exceptionOrNull()?.let { it.message ?: it.toString() } ?: successMessage)
    }
}
