/*
 * Deletes a tone style when its button is pressed, and repairs every setting that referred to that
 * style within a single settings update. It then clears stylePendingDelete and shows a toast
 * naming the removed style.
 */
package com.elsalin.ime.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.elsalin.ime.data.AppRepository
import com.elsalin.ime.data.DefaultPresets
import com.elsalin.ime.data.ToneStyle
import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.i18n.AppStrings
import com.elsalin.ime.i18n.tr

@Composable
internal fun DeleteStyleButton(
    repository: AppRepository,
    target: ToneStyle,
    context: Context,
    appLang: AppLang,
    stylePendingDelete: MutableState<ToneStyle?>,
) {
    Button(onClick = {
                        repository.updateSettings { current ->
                            val remaining = current.styles.filter { it.id != target.id }
                            // If the deleted style was the last one, the default presets replace
                            // the empty list, so first() below has entries to read.
                            val cleaned = if (remaining.isEmpty()) DefaultPresets.defaultStyles()
                                          else remaining
                            // The fallback prefers "smart_default" and otherwise takes the first
                            // style. For example, deleting "formal" from [smart_default, formal]
                            // gives smart_default.
                            val fallbackId = cleaned.find { it.id == "smart_default" }?.id ?: cleaned.first().id
                            // A manual selection that pointed at the deleted style reverts to
                            // "auto".
                            val manual = if (current.selectedManualStyleId == target.id) "auto" else current.selectedManualStyleId
                            // App rules bound to the deleted style are rebound to the fallback, so
                            // no rule keeps a removed id.
                            val rules = current.appRules.map { rule ->
                                if (rule.styleId == target.id) rule.copy(styleId = fallbackId) else rule
                            }
                            current.copy(styles = cleaned, appRules = rules, selectedManualStyleId = manual)
                        }
                        stylePendingDelete.value = null
                        Toast.makeText(context, AppStrings.pick(appLang, "已删除风格「${target.name}」", "Deleted style \"${target.name}\"", "已刪除風格「${target.name}」"), Toast.LENGTH_SHORT).show()
                    }) {
                        Text(tr("删除", "Delete", "刪除"))
                    }
}
