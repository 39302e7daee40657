/*
 * Renders one app tone rule as a card inside a lazy list. It looks the rule up by index and passes
 * it, with the shared style list, to AppToneRuleCard. Its toggle, delete and edit callbacks come
 * from handlers bound to the repository.
 */
package com.elsalin.ime.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.elsalin.ime.data.AppRepository
import com.elsalin.ime.data.AppToneRule
import com.elsalin.ime.data.ToneStyle
import com.elsalin.ime.i18n.AppLang

internal class StylesAppAwareItemContent(
    private val items: List<AppToneRule>,
    private val styles: List<ToneStyle>,
    private val repository: AppRepository,
    private val appLang: AppLang,
    private val context: Context
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // The index must lie within items; an out-of-range index throws instead of rendering an
        // empty card.
        val rule = items[index]
        // Each callback is remembered and keyed on the values it captures. A new rule or
        // repository rebuilds the handler, while recompositions with the same inputs reuse it.
        AppToneRuleCard(
            rule = rule,
            styles = styles,
            onToggle = remember(repository, rule) { SetAppRuleEnabledAction(repository, rule) },
            onDelete = remember(repository, rule, appLang, context) { RemoveAppRuleAction(rule, appLang, repository, context) },
            onEdit = remember(rule, appLang, repository, context) {
                SetAppRuleStyleAction(repository, rule)
            }
        )
    }

}
