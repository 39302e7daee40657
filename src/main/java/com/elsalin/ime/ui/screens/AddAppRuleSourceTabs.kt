/*
 * Two segmented tabs that switch the add-rule source between installed apps and manual package
 * entry by writing 0 or 1 into the shared integer state.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.elsalin.ime.i18n.tr

@Composable
internal fun AddAppRuleSourceTabs(
    inputModeDelegate: MutableIntState,
) {
    // Each button gets weight 1f, so the two split the row width evenly after the 4 dp gap.
    Row(
        modifier = Modifier.fillMaxWidth().padding(3.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // This tab shows as selected only while the mode is 0, and tapping it sets the mode to 0.
        SegmentedTabButton(
            text = tr("📱 本机已装应用", "📱 Installed Apps", "📱 本機已裝應用"),
            selected = inputModeDelegate.intValue == 0,
            onClick = { inputModeDelegate.intValue = 0 },
            modifier = Modifier.weight(1f),
        )
        // If the state holds any value other than 0 or 1, neither tab shows as selected.
        SegmentedTabButton(
            text = tr("⌨️ 手动输入包名", "⌨️ Manual Package", "⌨️ 手動輸入套件名"),
            selected = inputModeDelegate.intValue == 1,
            onClick = { inputModeDelegate.intValue = 1 },
            modifier = Modifier.weight(1f),
        )
    }
}
