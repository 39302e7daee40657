package com.elsalin.ime.ui.screens

import com.elsalin.core.ime.importer.CustomUserPhraseFileEditor
import com.elsalin.ime.ime.engine.RimeDataManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadUserPhrases(
    rimeDataManager: RimeDataManager,
    schemaId: String,
    isTopPinned: Boolean
): List<CustomUserPhraseFileEditor.UserPhraseEntry> = withContext(Dispatchers.IO) {
    // Any failure yields an empty list, so callers cannot tell an error from having no phrases.
    runCatching {
        val editor = rimeDataManager.getUserPhraseEditor(schemaId)
        editor.listPhrases(isTopPinned)
    }.getOrDefault(emptyList())
}
