/*
 * Shows one feedback message as a full-width row, with its text tinted by outcome and a small
 * button that clears the shared message state. The caller passes the pair's parts separately,
 * along with the MutableState they came from, and writing null on a click is the only change made
 * here.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.elsalin.ime.ui.theme.TypeFreeEmerald

import kotlin.Pair

// 反馈消息行：消息文本与手动关闭按钮
@Composable
internal fun CodetableFeedbackRow(
    isSuccess: Boolean,
    text: String,
    feedbackMessage: MutableState<Pair<Boolean, String>?>
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Success uses the emerald theme color, and failure uses the Material error color from the
        // active scheme.
        val color = if (isSuccess) TypeFreeEmerald else MaterialTheme.colorScheme.error
        // weight(1f) gives the text all the width left after the 22dp button, so a long message
        // cannot push the button out of the row.
        Text(
            text = text,
            color = color,
            style = MaterialTheme.typography.labelMedium,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.weight(1f)
        )
        // Writing null clears the shared message for every reader of this state, not just this
        // row.
        IconButton(onClick = {
            feedbackMessage.value = null
        }, modifier = Modifier.size(22.dp)) {
            FeedbackIcon()
        }
    }
}
