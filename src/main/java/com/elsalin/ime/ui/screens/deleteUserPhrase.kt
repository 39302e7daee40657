/*
 * Removes one user phrase entry on the IO dispatcher and, only if the removal succeeds, reloads
 * the shared list state and reports a localized confirmation. userPhraseEntryAction binds
 * ::reloadList as the reload step, so a row action needs only the entry, the schema and the list
 * state.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.runtime.MutableState

import com.elsalin.core.ime.importer.CustomUserPhraseFileEditor
import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.i18n.AppStrings
import com.elsalin.ime.ime.engine.RimeDataManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun deleteUserPhrase(
    rimeDataManager: RimeDataManager,
    schemaId: String,
    item: CustomUserPhraseFileEditor.UserPhraseEntry,
    isTopPinned: Boolean,
    scope: CoroutineScope,
    onFeedback: (Boolean, String) -> Unit,
    appLang: AppLang,
    entriesState: MutableState<List<CustomUserPhraseFileEditor.UserPhraseEntry>>,
    reloadList: (
        CoroutineScope,
        RimeDataManager,
        String,
        Boolean,
        MutableState<List<CustomUserPhraseFileEditor.UserPhraseEntry>>
    ) -> Unit
) {
    // The file edit runs on Dispatchers.IO so the calling context is not blocked; it matches the
    // entry by word, code and the entry's own pin flag.
    val deleted = withContext(Dispatchers.IO) { removeUserPhraseEntry(rimeDataManager, schemaId, item) }
    // A false result skips both the reload and the feedback, so the user sees no message on
    // failure.
    if (deleted) {
        // The list is reloaded before the feedback is sent, and the isTopPinned parameter goes
        // only to this reload, never to the removal.
        reloadList(
            scope,
            rimeDataManager,
            schemaId,
            isTopPinned,
            entriesState
        )
        // The message tells the user that the change takes effect only after a redeploy.
        onFeedback(
            true,
            AppStrings.pick(
                appLang,
                "已删除「${item.word}」，重新部署后生效",
                "Removed \"${item.word}\" · Redeploy to apply",
                "已刪除「${item.word}」，重新部署後生效"
            )
        )
    }
}

/** The row action of a phrase entry: removes it and reloads the list. */
internal suspend fun userPhraseEntryAction(
    onFeedback: (Boolean, String) -> Unit,
    lang: AppLang,
    entry: CustomUserPhraseFileEditor.UserPhraseEntry,
    manager: RimeDataManager,
    schemaId: String,
    scope: CoroutineScope,
    isTopPinned: Boolean,
    entries: MutableState<List<CustomUserPhraseFileEditor.UserPhraseEntry>>,
) = deleteUserPhrase(manager, schemaId, entry, isTopPinned, scope, onFeedback, lang, entries, ::reloadList)
