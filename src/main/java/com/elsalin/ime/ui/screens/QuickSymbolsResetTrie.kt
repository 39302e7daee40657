/*
 * Restores a schema's quick symbols to their defaults via RimeDataManager and returns the
 * resulting trie.
 */
package com.elsalin.ime.ui.screens

import com.elsalin.core.ime.overlay.SymbolTrie
import com.elsalin.ime.ime.engine.RimeDataManager

internal suspend fun resetTrie(rimeDataManager: RimeDataManager, schemaId: String): SymbolTrie =
    rimeDataManager.resetQuickSymbolsToDefault(schemaId)
