package com.elsalin.ime.ui.screens

import androidx.compose.runtime.MutableState
import com.elsalin.core.ime.importer.CustomUserPhraseFileEditor.UserPhraseEntry
import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.i18n.AppStrings
import com.elsalin.ime.ime.engine.RimeDataManager
import kotlinx.coroutines.CoroutineScope

private suspend fun deleteUserPhrase(
    rimeDataManager: RimeDataManager,
    schemaId: String,
    item: UserPhraseEntry,
    isTopPinned: Boolean,
    entries: MutableState<List<UserPhraseEntry>>,
    scope: CoroutineScope,
    onFeedback: (Boolean, String) -> Unit,
    appLang: AppLang,
) {
    val removed = removeUserPhrase(rimeDataManager, schemaId, item)
    // A false result triggers no reload and no feedback, so nothing visibly changes.
    if (removed) {
        // Reloads using the isTopPinned argument, not item.isTopPinned, so the list shown is
        // refreshed before success is reported.
        reloadList(scope, rimeDataManager, schemaId, isTopPinned, entries)
        onFeedback(
            true,
            AppStrings.pick(
                appLang,
                "已删除「${item.word}」，重新部署后生效",
                "Removed \"${item.word}\" · Redeploy to apply",
                "已刪除「${item.word}」，重新部署後生效",
            ),
        )
    }
}
