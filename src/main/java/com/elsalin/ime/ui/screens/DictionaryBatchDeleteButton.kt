/*
 * Renders a red confirm button that deletes the selected dictionary entries through the
 * repository, then clears the shared selection, closes the confirm dialog and shows a toast with
 * the count. The click handler is remembered against the constructor inputs, so it is rebuilt only
 * when one of them changes.
 */
package com.elsalin.ime.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import com.elsalin.ime.data.AppRepository
import com.elsalin.ime.data.DictionaryEntry
import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.i18n.AppStrings

/** 批量删除确认按钮。 */
internal class DictionaryBatchDeleteButton(
    private val validSelectedIds: Set<String>,
    private val repository: AppRepository,
    private val dictionary: List<DictionaryEntry>,
    private val isBatchMode: MutableState<Boolean>,
    private val context: Context,
    private val appLang: AppLang,
    private val selectedIds: MutableState<Set<String>>,
    private val showBatchDeleteConfirm: MutableState<Boolean>
) {

    @Composable
    operator fun invoke() {
        val onClick = remember(
            validSelectedIds, repository, dictionary, isBatchMode, context, appLang
        ) {
            {
                // The count is read before the deletion call, so the toast and the batch-mode
                // check both use the number of ids submitted.
                val size = validSelectedIds.size
                repository.deleteDictionaryEntries(validSelectedIds)
                // The selection and dialog flags are MutableState held by the caller, so these
                // writes close the dialog and uncheck items on screen.
                selectedIds.value = emptySet()
                showBatchDeleteConfirm.value = false
                // Leave batch mode once every entry has been deleted
                if (dictionary.size <= size) {
                    // The dictionary list is the one passed in before deletion: with 5 entries
                    // listed and 5 selected, 5 <= 5 ends batch mode, while 3 selected keeps it on.
                    isBatchMode.value = false
                }
                // The message is chosen by appLang from three language variants, each showing the
                // deleted count.
                Toast.makeText(
                    context,
                    AppStrings.pick(
                        appLang,
                        "已批量删除 $size 个词条",
                        "Deleted $size entries",
                        "已批次刪除 $size 個詞條"
                    ),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }

        // The error colour scheme with white text marks this as a destructive action.
        Button(
            onClick = onClick,
            colors = ButtonDefaults.buttonColors(
                containerColor = MaterialTheme.colorScheme.error,
                contentColor = Color.White
            ),
            content = { DeleteSelectedLabel(validSelectedIds) }
        )
    }
}
