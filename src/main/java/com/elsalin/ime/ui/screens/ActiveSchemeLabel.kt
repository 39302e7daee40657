/*
 * Builds a one-line status label that names the active input scheme, choosing the text from flags
 * and names supplied by the caller. The class is itself a composable lambda, so an instance fits
 * any `@Composable () -> Unit` slot. invoke reads the settings and dictionary State values during
 * composition, so changes to either recompose the label.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.elsalin.ime.data.AppSettings
import com.elsalin.ime.data.InputScheme
import com.elsalin.ime.i18n.tr
import com.elsalin.ime.ime.flypy.FlypyDictionary
import com.elsalin.ime.ui.theme.TypeFreeEmerald

internal class ActiveSchemeLabel(
    private val isEnhancedXiaoheActive: Boolean,
    private val dispProfileName: String,
    private val archetypeTag: String,
    private val dispSchemeLabel: String,
    private val isCustomActive: Boolean,
    private val settings: State<AppSettings>,
    private val flypyDict: State<FlypyDictionary>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Branches are tried in order, so the enhanced Xiaohe flag wins over any scheme setting,
        // and RIME_CUSTOM is matched before the general usesRime test. Each tr call gets
        // Simplified Chinese, English and Traditional Chinese text.
        val currentActive = if (isEnhancedXiaoheActive) {
            tr("当前：小鹤音形 (Rime 原生码表)", "Active: Flypy (Native Rime)", "目前：小鶴音形 (Rime 原生碼表)")
        } else if (settings.value.inputScheme == InputScheme.RIME_CUSTOM) {
            val tag = tr("当前：${dispProfileName} (${archetypeTag})", "Active: ${dispProfileName} (${archetypeTag})", "目前：${dispProfileName} (${archetypeTag})")
            tag
        } else if (settings.value.inputScheme.usesRime) {
            val tag = tr("当前：${dispSchemeLabel} (${archetypeTag})", "Active: ${dispSchemeLabel} (${archetypeTag})", "目前：${dispSchemeLabel} (${archetypeTag})")
            tag
        } else if (isCustomActive) {
            // Both table branches report the loaded dictionary's codeCount. For example, a table
            // with 8000 codes reads "Custom Table (8000 codes)" in English.
            tr("自定义音形 (${flypyDict.value.codeCount} 编码)", "Custom Table (${flypyDict.value.codeCount} codes)", "自訂音形 (${flypyDict.value.codeCount} 編碼)")
        } else {
            tr("内置四码表 (${flypyDict.value.codeCount} 编码)", "Built-in Table (${flypyDict.value.codeCount} codes)", "內建四碼表 (${flypyDict.value.codeCount} 編碼)")
        }
        // The colour is emerald when custom, Rime or enhanced Xiaohe is active, and
        // onSurfaceVariant otherwise; long names are cut to one line with an ellipsis.
        Text(
            text = currentActive,
            style = MaterialTheme.typography.labelSmall,
            color = if (isCustomActive || settings.value.inputScheme.usesRime || isEnhancedXiaoheActive) TypeFreeEmerald else MaterialTheme.colorScheme.onSurfaceVariant,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(horizontal = 9.dp, vertical = 3.dp)
        )
    }
}
