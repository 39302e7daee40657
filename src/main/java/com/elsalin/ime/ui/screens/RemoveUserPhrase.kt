/*
 * Removes one user phrase for a schema through that schema's phrase editor, running the blocking
 * work on the IO dispatcher and returning the editor's result.
 */
package com.elsalin.ime.ui.screens

import com.elsalin.core.ime.importer.CustomUserPhraseFileEditor.UserPhraseEntry
import com.elsalin.ime.ime.engine.RimeDataManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun removeUserPhrase(
    rimeDataManager: RimeDataManager,
    schemaId: String,
    item: UserPhraseEntry,
): Boolean = withContext(Dispatchers.IO) {
    // Word, code and top-pinned flag all come from the entry.
    rimeDataManager.getUserPhraseEditor(schemaId).removePhrase(item.word, item.code, item.isTopPinned)
}
