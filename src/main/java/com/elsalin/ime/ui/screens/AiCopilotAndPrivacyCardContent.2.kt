package com.elsalin.ime.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.elsalin.ime.i18n.tr
import com.elsalin.ime.ui.components.ContinuousRoundedCornerShape
import com.elsalin.ime.ui.theme.TypeFreeEmerald

/**
 * Compact status card for learned style memory. The caller owns showJevMemoryDialog. This card
 * only ever sets it to true and never closes the dialog.
 */
@Composable
private fun AiCopilotAndPrivacyCardContent(
    activeDnaCount: Int,
    jevSessionCount: Int,
    showJevMemoryDialog: MutableState<Boolean>
) {
    // Either counter above zero switches the whole card to the emerald "learned" styling. Only
    // when both are zero does it show the on-device learning message. Example: 0 traits and 3
    // profiles still counts as learned and reads "0 style traits · 3 chat profiles".
    val learned = activeDnaCount > 0 || jevSessionCount > 0
    val lineLabel = when {
        // Each tr call passes Simplified Chinese, English and Traditional Chinese text in that
        // order.
        learned ->
            tr(
                "已习得 $activeDnaCount 条语体习惯 · $jevSessionCount 个会话档案",
                "$activeDnaCount style traits · $jevSessionCount chat profiles",
                "已習得 $activeDnaCount 條語體習慣 · $jevSessionCount 個對話檔案"
            )
        else ->
            tr(
                "正在端侧学习你的语体习惯",
                "Learning your phrasing habits on-device",
                "正在端側學習你的語體習慣"
            )
    }
    // Tapping the card opens the memory management dialog.
    Surface(
        onClick = { showJevMemoryDialog.value = true },
        modifier = Modifier.fillMaxWidth(),
        shape = ContinuousRoundedCornerShape(12.dp),
        color = if (learned) TypeFreeEmerald.copy(alpha = 0.10f)
        else MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.50f),
        border = BorderStroke(
            1.dp,
            if (learned) TypeFreeEmerald.copy(alpha = 0.34f) else MaterialTheme.colorScheme.outline.copy(alpha = 0.30f)
        )
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 9.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the label only the width left after the "Manage ›" text, so the
            // link is never squeezed. A long label is cut to one line with an ellipsis.
            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.spacedBy(7.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(
                    modifier = Modifier
                        .size(7.dp)
                        .clip(CircleShape)
                        .background(
                            if (learned) TypeFreeEmerald
                            else MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.55f)
                        )
                )
                Text(
                    text = lineLabel,
                    style = MaterialTheme.typography.labelSmall,
                    color = if (learned) TypeFreeEmerald else MaterialTheme.colorScheme.onSurfaceVariant,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            Text(
                text = tr("管理记忆 ›", "Manage ›", "管理記憶 ›"),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.Bold
            )
        }
    }
}
