/*
 * Draws the share poster as one Compose column: a range badge, then, for each module in the order
 * given, a chip title, that module's body and a divider, and a closing metaphor line. Every colour
 * comes from the palette that paletteForSkin returns for the skin, and every figure comes from the
 * snapshot. The chart bodies get null or -1 and a no-op lambda for their remaining arguments.
 * PosterStat is the large value-over-label cell that only the hero row uses.
 */
package com.elsalin.ime.ui.screens.insights

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elsalin.ime.data.stats.InsightsSnapshot
import com.elsalin.ime.data.stats.SharePosterModule
import com.elsalin.ime.data.stats.SharePosterSkin
import com.elsalin.ime.i18n.LocalAppLanguage
import com.elsalin.ime.i18n.tr

/**
 * The share poster: the chosen modules of the insights snapshot drawn in the skin's colours. With
 * [hideNames] the app names of the scene list are masked.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun SharePosterCard(
    snapshot: InsightsSnapshot,
    modules: List<SharePosterModule>,
    skin: SharePosterSkin,
    hideNames: Boolean,
) {
    // The language is passed to formatChartCompactChars, localizedPosterModuleChip and the DNA and
    // milestone content.
    val lang = LocalAppLanguage.current
    // The palette is resolved once per composition. Every text, accent and hairline colour below
    // reads from it, so a new skin only needs a palette entry.
    val palette = paletteForSkin(skin)
    // Clipping comes before the gradient, so the gradient gets the 20 dp rounded corners. Padding
    // comes after it, so the gradient reaches the edges while the content is inset by 18 dp.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(Brush.verticalGradient(listOf(palette.bgTop, palette.bgBottom)))
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text(snapshot.range.posterBadge, color = palette.textSecondary, style = MaterialTheme.typography.labelMedium)
        // Modules are drawn in list order. A module listed twice is drawn twice, and an empty list
        // leaves only the badge and the metaphor line.
        modules.forEach { module ->
            Text(module.localizedPosterModuleChip(lang), color = palette.accent, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelLarge)
            // Every module gets exactly one body. The chip above and the divider below are the
            // same for all of them.
            when (module) {
                SharePosterModule.HERO -> Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                    // Only the character total goes through the compact formatter. Minutes saved
                    // and streak days are printed as raw numbers.
                    PosterStat(formatChartCompactChars(snapshot.totalChars, lang), tr("总字数", "characters", "總字數"), palette)
                    PosterStat("${snapshot.savedMinutes}", tr("节省分钟", "minutes saved", "節省分鐘"), palette)
                    PosterStat("${snapshot.streakDays}", tr("连续天数", "day streak", "連續天數"), palette)
                }
                SharePosterModule.DUAL_TRACK -> DualTrackRatioBar(snapshot.voiceChars, snapshot.keyChars, Modifier.fillMaxWidth())
                SharePosterModule.SHORTCUTS -> Text(
                    tr(
                        "短语命中 ${snapshot.snippetHits} 次，联想省下 ${snapshot.predictionSavedKeys} 键",
                        "${snapshot.snippetHits} snippet hits, ${snapshot.predictionSavedKeys} keys saved by prediction",
                        "片語命中 ${snapshot.snippetHits} 次，聯想省下 ${snapshot.predictionSavedKeys} 鍵",
                    ),
                    color = palette.textPrimary,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // The heatmap gets null and an empty lambda, so nothing is passed in for its
                // selection.
                SharePosterModule.HEATMAP -> CalendarHeatmapGrid(snapshot.heatmapDays, null, {}, Modifier.fillMaxWidth())
                // -1 and an empty lambda take the place of the trend chart's index and callback.
                // The 24-hour waveform below gets the same pair.
                SharePosterModule.MONTHLY_TREND -> MonthlyStackedTrendChart(snapshot.monthlyTrend, -1, {}, Modifier.fillMaxWidth())
                SharePosterModule.RHYTHM_24H -> DualTrack24hWaveform(snapshot.hourlyVoiceChars, snapshot.hourlyKeyChars, -1, {}, Modifier.fillMaxWidth())
                SharePosterModule.JEV_DNA -> FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    JevDnaItemsContent(snapshot, palette, lang)
                }
                SharePosterModule.SCENES -> Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // At most five scenes are listed, and fewer simply give fewer rows. With
                    // hideNames, each name becomes its scene category, and a blank category falls
                    // back to a label numbered from 1, so the third row reads "App 3". Without
                    // hideNames, the real appName is shown.
                    snapshot.topAppScenes.take(5).forEachIndexed { index, scene ->
                        val name = if (hideNames) scene.sceneCategory.ifBlank { tr("应用 ${index + 1}", "App ${index + 1}", "應用 ${index + 1}") } else scene.appName
                        // The name takes weight 1f, which pushes the percentage to the right edge
                        // of the row.
                        Row(modifier = Modifier.fillMaxWidth()) {
                            Text(name, modifier = Modifier.weight(1f), color = palette.textPrimary, style = MaterialTheme.typography.bodySmall)
                            Text("${scene.percent}%", color = palette.textSecondary, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
                SharePosterModule.MILESTONES -> FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Only unlocked milestones reach the poster. Locked ones are filtered out
                    // before rendering.
                    MilestonesContent(snapshot.milestones.filter { it.unlocked }, snapshot, lang, palette)
                }
            }
            // A hairline follows every module, including the last, so the metaphor line always
            // sits below a divider.
            HorizontalDivider(color = palette.hairline)
        }
        Text(snapshot.metaphorLine, color = palette.textSecondary, style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * Stacks a 26 sp extra-bold value over a small secondary-coloured label.
 */
@Composable
private fun PosterStat(value: String, label: String, palette: PosterPalette) {
    Column {
        Text(value, color = palette.textPrimary, fontSize = 26.sp, fontWeight = FontWeight.ExtraBold)
        Text(label, color = palette.textSecondary, style = MaterialTheme.typography.labelSmall)
    }
}
