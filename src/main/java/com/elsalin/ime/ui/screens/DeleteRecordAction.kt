/*
 * Deletes one history record by id through the repository, then shows a short toast in the current
 * language confirming the deletion.
 */
package com.elsalin.ime.ui.screens

import android.content.Context
import android.widget.Toast

import com.elsalin.ime.data.AppRepository
import com.elsalin.ime.data.HistoryRecord
import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.i18n.AppStrings

/** 删除这条历史记录。 */
internal class DeleteRecordAction(
    private val repository: AppRepository,
    private val record: HistoryRecord,
    private val context: Context,
    private val appLang: AppLang
) {
    operator fun invoke() {
        // Only the id is passed, so the repository finds the record by id rather than by object.
        repository.deleteHistoryItem(record.id)
        Toast.makeText(
            context,
            AppStrings.pick(appLang, zhCn = "已删除记录", en = "Record deleted", zhTw = "已刪除記錄"),
            Toast.LENGTH_SHORT
        ).show()
    }
}
