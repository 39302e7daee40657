/*
 * Lays out the chips of one history timeline entry inside a FlowRow, so they wrap onto new lines
 * when space runs out. The row shows the time, a record header chip and a mode badge, then a style
 * chip and a voice-trace chip only when their conditions hold. Each chip is a 6dp rounded Surface
 * whose fill shows how much it stands out, and the caller supplies the text, intent and trace it
 * shows.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.elsalin.ime.data.HistoryRecord
import com.elsalin.ime.data.VoiceIntentMode
import com.elsalin.ime.data.VoiceLatencyTrace
import com.elsalin.ime.i18n.AppLang

@Composable
internal fun FlowRowScope.HistoryTimelineFlowRowContent(
    timeOnlyText: String,
    resolvedIntent: VoiceIntentMode,
    formattedStyleLabel: String,
    activeVoiceTrace: VoiceLatencyTrace?,
    record: HistoryRecord,
    appLang: AppLang,
    modeBadgeText: String,
) {
    // The time is centred vertically against the taller chips beside it; align comes from the
    // FlowRowScope receiver, so this composable only works inside a FlowRow.
    Text(
        text = timeOnlyText,
        style = MaterialTheme.typography.labelMedium.copy(fontFamily = FontFamily.Monospace),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.align(Alignment.CenterVertically),
    )
    Surface(
        shape = RoundedCornerShape(6.dp),
        color = MaterialTheme.colorScheme.surfaceVariant,
    ) {
        HistoryTimelineAppNameText(
            record = record,
            appLang = appLang,
        )()
    }
    // Any intent other than DICTATE counts as prominent: SPEAK_TO_EDIT, for example, gets a
    // primaryContainer fill and the badge is told to match, while DICTATE gets a muted
    // surfaceVariant fill at 70% alpha.
    val modeProminent = resolvedIntent != VoiceIntentMode.DICTATE
    Surface(
        shape = RoundedCornerShape(6.dp),
        color = if (modeProminent) {
            MaterialTheme.colorScheme.primaryContainer
        } else {
            MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.70f)
        },
    ) {
        HistoryTimelineModeBadge(
            isSpecialMode = modeProminent,
            modeBadgeText = modeBadgeText,
        )()
    }
    // A blank style label drops the whole chip rather than drawing an empty rounded box.
    if (formattedStyleLabel.isNotBlank()) {
        Surface(
            shape = RoundedCornerShape(6.dp),
            color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.65f),
        ) {
            HistoryTimelineStyleLabel(formattedStyleLabel = formattedStyleLabel)()
        }
    }
    // Both checks must pass, a non-null trace and a non-blank mode label; the trace itself is only
    // used as this gate and is not passed on to the label.
    if (activeVoiceTrace != null && record.modeLabel.isNotBlank()) {
        // Transparent fill with a faint outline sets this chip apart from the filled chips before
        // it.
        Surface(
            shape = RoundedCornerShape(6.dp),
            color = Color.Transparent,
            border = BorderStroke(0.75.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.50f)),
        ) {
            HistoryTimelineModeLabel(
                record = record,
                appLang = appLang,
            )()
        }
    }
}
