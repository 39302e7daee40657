/*
 * Copies the record's polished text to the clipboard under the label "TypeFree Polished" and shows
 * a toast in the language that appLang selects.
 */
package com.elsalin.ime.ui.screens

import android.content.Context

import com.elsalin.ime.data.HistoryRecord
import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.i18n.AppStrings

/** 复制整理后最终文本到剪贴板。 */
internal class CopyPolishedTextAction(
    private val context: Context,
    private val record: HistoryRecord,
    private val appLang: AppLang
) {
    /**
     * The text is read from the record at call time. Unlike the raw-transcript copy, there is no
     * fallback when it is blank.
     */
    operator fun invoke() {
        context.copyTextToClipboard(
            label = "TypeFree Polished",
            text = record.polishedText,
            toastMessage = AppStrings.pick(
                appLang,
                zhCn = "已复制上屏文本",
                en = "Copied final text",
                zhTw = "已複製上屏文字"
            )
        )
    }
}
