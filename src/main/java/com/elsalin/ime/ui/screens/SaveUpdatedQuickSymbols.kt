package com.elsalin.ime.ui.screens

import com.elsalin.core.ime.overlay.SymbolTrie
import com.elsalin.ime.ime.engine.RimeDataManager

internal fun saveUpdatedQuickSymbols(
    rimeDataManager: RimeDataManager,
    updatedTrie: SymbolTrie,
    schemaId: String
) {
    // Not a suspend function, so the caller must choose the thread.
    rimeDataManager.saveQuickSymbolsTrie(updatedTrie, schemaId)
}
