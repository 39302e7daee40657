/*
 * Reads a schema's user phrases, either the top-pinned list or the other one, and pushes them into
 * Compose state. Loading swallows any exception and yields an empty list, so a failed read looks
 * the same as having no entries.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.runtime.MutableState
import com.elsalin.core.ime.importer.CustomUserPhraseFileEditor
import com.elsalin.ime.ime.engine.RimeDataManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal fun loadUserPhrases(
    rimeDataManager: RimeDataManager,
    schemaId: String,
    topPinned: Boolean,
): List<CustomUserPhraseFileEditor.UserPhraseEntry> =
    runCatching {
        rimeDataManager.getUserPhraseEditor(schemaId).listPhrases(topPinned)
    }.getOrElse { emptyList() }

// Reloads the phrase list off the main thread and publishes it to the UI state
internal fun reloadList(
    scope: CoroutineScope,
    rimeDataManager: RimeDataManager,
    schemaId: String,
    isTopPinned: Boolean,
    entries: MutableState<List<CustomUserPhraseFileEditor.UserPhraseEntry>>,
) {
    scope.launch {
        val loaded = withContext(Dispatchers.IO) {
            loadUserPhrases(rimeDataManager, schemaId, isTopPinned)
        }
        // This runs after withContext returns, back on the scope's dispatcher. If two reloads
        // overlap, the one that finishes last wins.
        entries.value = loaded
    }
}
