/*
 * Draws the body of a tone style card. A full-width header row shows a localized System Prompt
 * label and a hint that changes with the bound app count, and the style's prompt instruction
 * follows beneath it. Whether the prompt is collapsed or expanded is read from a MutableState
 * passed in by the caller, which this class reads but never writes.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.elsalin.ime.data.ToneStyle
import com.elsalin.ime.i18n.tr

/**
 * Holds no state of its own. Reading promptExpanded.value during composition subscribes Content to
 * it, so a change made outside recomposes the prompt text.
 */
internal class ToneStyleCardContent(
    private val style: ToneStyle,
    private val boundAppCount: Int,
    private val promptExpanded: MutableState<Boolean>
) {
    @Composable
    fun Content() {
        Column(
            modifier = Modifier
                .padding(10.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // SpaceBetween pushes the label to the start and the hint to the end of the row.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                val s = tr(
                    zhCn = "System Prompt 润色指令",
                    en = "System Prompt",
                    zhHant = "System Prompt 潤飾指令"
                )
                Text(
                    text = s,
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.labelSmall
                )
                // Only a positive count shows the number. For example, 3 gives "3 apps · Tap to
                // toggle" in English, while zero or a negative value falls back to the plain
                // toggle hint.
                val s1 = if (boundAppCount > 0) {
                    tr(
                        zhCn = "已关联 $boundAppCount 个应用 · 点击展开",
                        en = "$boundAppCount apps · Tap to toggle",
                        zhHant = "已關聯 $boundAppCount 個應用 · 點擊展開"
                    )
                } else {
                    tr(
                        zhCn = "点击展开/收起",
                        en = "Tap to toggle",
                        zhHant = "點擊展開/收起"
                    )
                }
                Text(
                    text = s1,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall
                )
            }
            // When collapsed, the prompt is cut to three lines with an ellipsis. When expanded,
            // Int.MAX_VALUE lets text of any length show in full.
            Text(
                text = style.promptInstruction,
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.88f),
                maxLines = if (promptExpanded.value) Int.MAX_VALUE else 3,
                overflow = TextOverflow.Companion.Ellipsis,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }

}
