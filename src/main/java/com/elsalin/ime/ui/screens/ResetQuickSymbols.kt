/*
 * Restores a schema's quick-symbol mapping to its defaults, then pushes the new trie into the
 * editor's Compose state, clears both inputs and reports the entry count.
 */
package com.elsalin.ime.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.elsalin.core.ime.overlay.SymbolTrie
import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.i18n.AppStrings
import com.elsalin.ime.ime.engine.RimeDataManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun resetQuickSymbols(
    context: Context,
    rimeDataManager: RimeDataManager,
    schemaId: String,
    currentTrie: MutableState<SymbolTrie>,
    keyInput: MutableState<String>,
    valueInput: MutableState<String>,
    onFeedback: (Boolean, String) -> Unit,
    appLang: AppLang
) {
    // The reset runs on the IO dispatcher; any exception it throws propagates, so the state
    // updates and feedback below are skipped.
    val newTrie = withContext(Dispatchers.IO) {
        rimeDataManager.resetQuickSymbolsToDefault(schemaId)
    }
    currentTrie.value = newTrie
    // Both inputs are emptied so no half-typed mapping outlives the reset.
    keyInput.value = ""
    valueInput.value = ""
    // The count comes from the new trie, e.g. 40 entries gives "(40 items)" in English.
    onFeedback(true, AppStrings.pick(appLang, "✓ 快符映射已恢复默认 (${newTrie.size} 项)", "✓ Restored default quick symbols (${newTrie.size} items)", "✓ 快符映射已恢復預設 (${newTrie.size} 項)"))
    Toast.makeText(context, AppStrings.pick(appLang, "✓ 快符映射已恢复默认", "✓ Quick symbols reset to default", "✓ 快符映射已恢復預設"), Toast.LENGTH_SHORT).show()
}
