/*
 * Deletes the chosen voice hotwords when the user confirms, then resets the selection and closes
 * the dialog through MutableState values owned by the caller. The button writes those states but
 * never reads them back.
 */
package com.elsalin.ime.ui.screens

import android.content.Context
import android.widget.Toast

import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

import com.elsalin.ime.data.AppRepository
import com.elsalin.ime.data.DictionaryEntry
import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.i18n.AppStrings
import com.elsalin.ime.i18n.tr

// Confirm button of the batch-delete dialog.
@Composable
internal fun VoiceHotwordsBatchDeleteButton(
    validSelectedIds: Set<String>,
    repository: AppRepository,
    dictionary: List<DictionaryEntry>,
    isBatchMode: MutableState<Boolean>,
    context: Context,
    appLang: AppLang,
    selectedIds: MutableState<Set<String>>,
    showBatchDeleteConfirm: MutableState<Boolean>
) {
    // The count is read before the repository call, so the toast and the batch-mode check both use
    // the number of IDs that were sent for deletion.
    Button(onClick = {
        val count = validSelectedIds.size
        repository.deleteDictionaryEntries(validSelectedIds)
        selectedIds.value = emptySet()
        showBatchDeleteConfirm.value = false
        // Leave batch mode once nothing remains to select.
        if (dictionary.size <= count) {
            // dictionary is the list this composition received, so it still holds the deleted
            // entries. With 5 entries and 5 selected, 5 <= 5 exits batch mode, while 3 selected
            // keeps it on.
            isBatchMode.value = false
        }
        Toast.makeText(
            context,
            AppStrings.pick(
                appLang,
                "已批量删除 $count 个热词",
                "Deleted $count hotwords",
                "已批次刪除 $count 個熱詞"
            ),
            Toast.LENGTH_SHORT
        ).show()
    }, colors = ButtonDefaults.buttonColors(
        containerColor = MaterialTheme.colorScheme.error,
        contentColor = Color.White
    )) {
        Text(tr(
            zhCn = "确认删除 (${validSelectedIds.size})",
            en = "Delete (${validSelectedIds.size})",
            zhHant = "確認刪除 (${validSelectedIds.size})"
        ))
    }
}
