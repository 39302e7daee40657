/*
 * Renders a restore button for styles whose click rebuilds the stored style list from the presets,
 * resets a confirm flag and shows a localized toast. The button's handler is remembered and
 * delegates all work to restoreDefaultStyles, which edits settings through the repository's
 * updateSettings transform.
 */
package com.elsalin.ime.ui.screens

import com.elsalin.ime.i18n.tr
import androidx.compose.material3.Text
import androidx.compose.runtime.remember
import androidx.compose.runtime.Composable
import android.content.Context
import android.widget.Toast
import androidx.compose.material3.Button
import androidx.compose.runtime.MutableState
import com.elsalin.ime.data.AppRepository
import com.elsalin.ime.data.DefaultPresets
import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.i18n.AppStrings

internal class RestoreStylesButtonContent(
    private val repository: AppRepository,
    private val context: android.content.Context,
    private val appLang: AppLang,
    private val showRestoreStylesConfirm: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        val lang = appLang
        val confirmState = showRestoreStylesConfirm
        // The click handler is rebuilt only when the repository, context or language changes.
        val onClick = remember(repository, context, appLang) {
            { restoreDefaultStyles(repository, context, lang, confirmState) }
        }
        Button(onClick = onClick) {
            Text(tr("恢复默认", "Restore", "還原預設"))
        }
    }
}

// Built-in styles are replaced by the presets; user-created styles whose ids don't clash are kept after them.
internal fun restoreDefaultStyles(
    repository: AppRepository,
    context: Context,
    lang: AppLang,
    confirmState: MutableState<Boolean>
) {
    repository.updateSettings { current ->
        val defaults = DefaultPresets.defaultStyles()
        val defaultIds = defaults.map { it.id }.toSet()
        // Every built-in style is dropped, even one whose id is absent from the presets.
        val customStyles = current.styles.filter { !it.isBuiltIn && !defaultIds.contains(it.id) }
        // Example: stored [built-in "a", custom "b", custom "c"] with presets ["a", "c"] become
        // [preset a, preset c, custom b]; presets come first here, unlike rules, which go last.
        current.copy(styles = defaults + customStyles)
    }
    // The flag is cleared whether or not the stored list actually changed.
    confirmState.value = false
    Toast.makeText(
        context,
        AppStrings.pick(
            lang,
            "\u5df2\u6062\u590d\u9ed8\u8ba4\u5185\u7f6e\u98ce\u683c\u6307\u4ee4",
            "Restored built-in styles to defaults",
            "\u5df2\u6062\u5fa9\u9810\u8a2d\u5167\u5efa\u98a8\u683c\u6307\u4ee4"
        ),
        Toast.LENGTH_SHORT
    ).show()
}
