package com.elsalin.ime.ui.screens

import com.elsalin.core.ime.importer.CustomUserPhraseFileEditor
import com.elsalin.ime.ime.engine.RimeDataManager

/** 从方案的用户短语文件中删除指定条目。 */
internal fun removeUserPhraseEntry(
    rimeDataManager: RimeDataManager,
    schemaId: String,
    item: CustomUserPhraseFileEditor.UserPhraseEntry
): Boolean = rimeDataManager.getUserPhraseEditor(schemaId).removePhrase(
    item.word,
    item.code,
    item.isTopPinned
)
