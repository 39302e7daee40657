/*
 * Writes a word/code pair into the schema's user phrase file on the IO dispatcher, then updates
 * Compose state in the caller's context. Any exception from the write becomes a value instead of
 * propagating. On success it switches the tab, closes the add dialog, starts a list reload and
 * reports a localized message. On failure it only reports the error text.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.elsalin.core.ime.importer.CustomUserPhraseFileEditor
import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.i18n.AppStrings
import com.elsalin.ime.ime.engine.RimeDataManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun addUserPhrase(
    rimeDataManager: RimeDataManager,
    schemaId: String,
    targetTopPinned: Boolean,
    cleanWord: String,
    cleanCode: String,
    appLang: AppLang,
    selectedTab: MutableIntState,
    showAddPhraseDialog: MutableState<Boolean>,
    scope: CoroutineScope,
    isTopPinned: Boolean,
    entries: MutableState<List<CustomUserPhraseFileEditor.UserPhraseEntry>>,
    onFeedback: (Boolean, String) -> Unit,
) {
    // runCatching turns a thrown error into a value, so a null failure means the write succeeded.
    val failure = withContext(Dispatchers.IO) {
        runCatching {
            rimeDataManager.getUserPhraseEditor(schemaId).addPhrase(cleanWord, cleanCode, targetTopPinned)
        }.exceptionOrNull()
    }
    if (failure == null) {
        // Switch to the tab that holds the newly added phrase
        selectedTab.intValue = if (targetTopPinned) 0 else 1
        // The dialog is closed only on success; on failure it stays open with its input.
        showAddPhraseDialog.value = false
        // The reload runs as a separate coroutine in scope and is not awaited, so onFeedback fires
        // before the list refreshes. It lists by isTopPinned as passed in, not by targetTopPinned.
        reloadList(scope, rimeDataManager, schemaId, isTopPinned, entries)
        onFeedback(
            true,
            AppStrings.pick(
                appLang,
                "✓ 已写入「$cleanWord ($cleanCode)」，点击重新部署生效",
                "✓ Saved \"$cleanWord ($cleanCode)\" · Tap Redeploy to apply",
                "✓ 已寫入「$cleanWord ($cleanCode)」，點擊重新部署生效",
            ),
        )
    } else {
        // If the exception has no message, the text falls back to a localized generic "invalid
        // input".
        onFeedback(
            false,
            AppStrings.pick(
                appLang,
                "添加失败: ${failure.message ?: "输入不合法"}",
                "Failed to add: ${failure.message ?: "Invalid input"}",
                "新增失敗: ${failure.message ?: "輸入不合法"}",
            ),
        )
    }
}
