/*
 * Deletes one dictionary entry through the repository when invoked, then confirms with a short
 * toast naming the removed term.
 */
package com.elsalin.ime.ui.screens

import android.content.Context
import android.widget.Toast

import com.elsalin.ime.data.AppRepository
import com.elsalin.ime.data.DictionaryEntry
import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.i18n.AppStrings

internal class DeleteEntryAction(private val repository: AppRepository, private val entry: DictionaryEntry, private val context: Context, private val appLang: AppLang) : () -> Unit {
    override fun invoke() {
        repository.deleteDictionaryEntries(setOf(entry.id))
        // The three strings are simplified Chinese, English and traditional Chinese, and the toast
        // appears only after the delete call has returned.
        Toast.makeText(context, AppStrings.pick(appLang, "已删除词条「${entry.term}」", "Deleted entry \"${entry.term}\"", "已刪除詞條「${entry.term}」"), Toast.LENGTH_SHORT).show()
    }
}
