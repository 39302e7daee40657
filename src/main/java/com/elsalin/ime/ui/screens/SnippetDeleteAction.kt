/*
 * Deletes one snippet from the stored settings and confirms with a short toast. Each instance is
 * bound to a single snippet and serves as a no-argument callback.
 */
package com.elsalin.ime.ui.screens

import android.content.Context
import android.widget.Toast
import com.elsalin.ime.data.AppRepository
import com.elsalin.ime.data.SnippetEntry
import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.i18n.AppStrings

internal class SnippetDeleteAction(
    private val repository: AppRepository,
    private val context: Context,
    private val appLang: AppLang,
    private val snip: SnippetEntry
) : () -> Unit {
    override fun invoke() {
        // Removes every entry sharing the snippet's id. If none matches, the settings stay the
        // same but the toast still appears.
        repository.updateSettings { curr -> curr.copy(snippets = curr.snippets.filter { it.id != snip.id }) }
        Toast.makeText(context, AppStrings.pick(appLang, "已删除短语「${snip.title}」", "Deleted snippet \"${snip.title}\"", "已刪除片語「${snip.title}」"), Toast.LENGTH_SHORT).show()
    }
}
