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
    onFeedback: (ok: Boolean, msg: String) -> Unit,
    appLang: AppLang,
    targetTopPinned: Boolean,
    cleanWord: String,
    cleanCode: String,
    rimeDataManager: RimeDataManager,
    schemaId: String,
    selectedTab: MutableIntState,
    showAddPhraseDialog: MutableState<Boolean>,
    scope: CoroutineScope,
    isTopPinned: Boolean,
    entries: MutableState<List<CustomUserPhraseFileEditor.UserPhraseEntry>>,
) {
    // Editor calls run on IO inside runCatching, so the dialog, tab and list updates below run
    // back on the caller's dispatcher.
    withContext(Dispatchers.IO) {
        runCatching {
            val editor = rimeDataManager.getUserPhraseEditor(schemaId)
            // Any exception from lookup or write skips the success branch, so the dialog stays
            // open and feedback shows the message, or generic invalid-input text.
            editor.addPhrase(cleanWord, cleanCode, targetTopPinned)
        }
    }.onSuccess {
        // Switch to tab 0 for a top-pinned phrase, otherwise tab 1.
        selectedTab.intValue = if (targetTopPinned) 0 else 1
        showAddPhraseDialog.value = false
        reloadList(
            scope,
            rimeDataManager,
            schemaId,
            isTopPinned,
            entries
        )
        onFeedback(
            true,
            AppStrings.pick(appLang,
                "✓ 已写入「$cleanWord ($cleanCode)」，点击重新部署生效",
                "✓ Saved \"$cleanWord ($cleanCode)\" · Tap Redeploy to apply",
                "✓ 已寫入「$cleanWord ($cleanCode)」，點擊重新部署生效"
            )
        )
    }.onFailure { e ->
        onFeedback(false,
            AppStrings.pick(appLang,
                "添加失败: ${e.message ?: "输入不合法"}",
                "Failed to add: ${e.message ?: "Invalid input"}",
                "新增失敗: ${e.message ?: "輸入不合法"}"
            )
        )
    }
}
