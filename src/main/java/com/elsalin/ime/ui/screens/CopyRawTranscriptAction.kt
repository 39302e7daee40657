/*
 * Copies a record's raw transcript to the clipboard with a localized toast, choosing which text to
 * copy before handing it to the shared clipboard helper.
 */
package com.elsalin.ime.ui.screens

import android.content.Context

import com.elsalin.ime.data.HistoryRecord
import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.i18n.AppStrings

/** 复制原始转写稿到剪贴板（没有原始稿则回退到划选原文）。 */
internal class CopyRawTranscriptAction(
    private val record: HistoryRecord,
    private val context: Context,
    private val appLang: AppLang
) {
    operator fun invoke() {
        // ifBlank treats empty and whitespace-only transcripts alike. A transcript of "  " falls
        // back to originalSelectedText, while "hi" is copied unchanged.
        val copyValue = record.rawTranscript.ifBlank { record.originalSelectedText }
        context.copyTextToClipboard(
            label = "TypeFree Raw",
            text = copyValue,
            toastMessage = AppStrings.pick(
                appLang,
                zhCn = "已复制原始转写稿",
                en = "Copied raw transcript",
                zhTw = "已複製原始轉寫稿"
            )
        )
    }
}
