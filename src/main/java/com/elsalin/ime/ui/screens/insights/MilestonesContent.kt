/*
 * Turns the list of unlocked milestones into small rounded chips for placement inside a caller's
 * FlowRow. Each chip shows the milestone's glyph followed by its localized title. The snapshot and
 * language are passed through to localizedMilestoneTexts, which produces the wording, while the
 * palette supplies the chip fill, border and text colors.
 */
package com.elsalin.ime.ui.screens.insights

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elsalin.ime.data.stats.InsightsSnapshot
import com.elsalin.ime.data.stats.MilestoneItem
import com.elsalin.ime.i18n.AppLang

@Composable
internal fun FlowRowScope.MilestonesContent(
    unlocked: List<MilestoneItem>,
    snapshot: InsightsSnapshot,
    lang: AppLang,
    palette: PosterPalette,
) {
    // Only the first four milestones in list order are shown, and an empty list draws nothing.
    unlocked.take(4).forEach { item ->
        val (title) = localizedMilestoneTexts(item, snapshot, lang)
        // The same 9.dp corner radius is used for the clip and the border so that the outline
        // matches the clipped fill.
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(9.dp))
                .background(palette.chipBg)
                .border(0.6.dp, palette.accent.copy(alpha = 0.35f), RoundedCornerShape(9.dp))
                .padding(horizontal = 8.dp, vertical = 4.dp),
        ) {
            Text(
                text = "${item.glyph} $title",
                fontSize = 10.5.sp,
                color = palette.textPrimary,
                fontWeight = FontWeight.Medium,
            )
        }
    }
}
