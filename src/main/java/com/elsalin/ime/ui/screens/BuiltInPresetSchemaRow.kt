/*
 * Shows a single feedback row for a preset install result: the message is green on success and
 * error-coloured on failure, next to a small dismiss button. The row holds no state of its own.
 * Its text and outcome come from the constructor, and dismissing writes null into the shared
 * feedbackMessage, which the caller can use to stop showing the row.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.elsalin.ime.R
import com.elsalin.ime.ui.theme.TypeFreeEmerald

// ══════════════════════════════════════════════════════════════════
// 预装方案安装状态
// ══════════════════════════════════════════════════════════════════

/** 预设方案安装行：安装成功（绿）/ 失败（error）提示文本 + 关闭按钮。 */
internal class BuiltInPresetSchemaRow(
    private val isSuccess: Boolean,
    private val text: String,
    private val feedbackMessage: MutableState<Pair<Boolean, String>?>,
) {
    @Composable
    operator fun invoke() = Row(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text all width left after the 22dp button, so long messages wrap
        // rather than pushing the button out of the row.
        Text(text, Modifier.weight(1f),
            color = if (isSuccess) TypeFreeEmerald else MaterialTheme.colorScheme.error,
            fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelMedium)
        // Setting the whole pair to null clears flag and text in one write.
        IconButton({ feedbackMessage.value = null }, Modifier.size(22.dp)) {
            // The icon has a null content description because the enclosing IconButton handles the
            // click.
            Icon(painterResource(R.drawable.ic_arrow_down), null, Modifier.size(12.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
