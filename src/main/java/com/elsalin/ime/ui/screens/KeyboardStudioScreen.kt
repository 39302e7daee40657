package com.elsalin.ime.ui.screens

import com.elsalin.ime.ime.engine.RimeDataManager

/** 用户词条计数；失败时返回 0 */
suspend fun countUserPhrases(manager: RimeDataManager, schemaIdForCount: String): Int =
    runCatching {
        val editor = manager.getUserPhraseEditor(schemaIdForCount)
        // Totals both listPhrases(true) and listPhrases(false); a throw from either yields 0.
        editor.listPhrases(true).size + editor.listPhrases(false).size
    }.getOrDefault(0)
