/*
 * Lazy-list row that draws a two-segment tab bar switching between the tone style library and the
 * per-app rule list. Both segments read and write one shared MutableIntState, where 0 means styles
 * and 1 means app rules. Each label shows the size of its list. Any other index value leaves
 * neither segment marked as selected.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.elsalin.ime.data.AppToneRule
import com.elsalin.ime.data.ToneStyle
import com.elsalin.ime.i18n.tr

internal class StylesTabsItem(
    private val styles: List<ToneStyle>,
    private val selectedSubTab: MutableIntState,
    private val appRules: List<AppToneRule>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        val styles = styles
        val selectedSubTab = selectedSubTab
        val appRules = appRules
        // A flat surface frames the segments; with both elevations at zero, only the outline
        // border at 40% alpha sets it apart from the background.
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(14.dp),
            color = MaterialTheme.colorScheme.surfaceVariant,
            tonalElevation = 0.0.dp,
            shadowElevation = 0.0.dp,
            border = BorderStroke(
                1.dp,
                MaterialTheme.colorScheme.outline.copy(alpha = 0.4f),
            ),
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(4.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The counts come from the lists passed in at construction, so with 3 styles the
                // English label reads "Tone Styles (3)".
                SegmentedTabButton(
                    label = tr("语气风格库 (${styles.size})", "Tone Styles (${styles.size})", "語氣風格庫 (${styles.size})"),
                    selected = selectedSubTab.intValue == 0,
                    onClick = { selectedSubTab.intValue = 0 },
                    modifier = Modifier.weight(1f),
                )
                // Equal weights split the row width evenly between the two segments, whatever the
                // label lengths.
                SegmentedTabButton(
                    label = tr("应用自动匹配规则 (${appRules.size})", "App Rules (${appRules.size})", "應用匹配規則 (${appRules.size})"),
                    selected = selectedSubTab.intValue == 1,
                    onClick = { selectedSubTab.intValue = 1 },
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }
}
