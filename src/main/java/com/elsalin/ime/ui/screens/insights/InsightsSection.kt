/*
 * Draws the Insights section on Home. One snapshot computed from the repository feeds the summary
 * line, the charts, the DNA card and the milestones. The highlighted hour, month and day are kept
 * locally and updated by each chart's callback. The two buttons at the end open a reset
 * confirmation or the poster studio. The studio's state is created inside its if block, so it
 * lives only while the studio is open.
 */
package com.elsalin.ime.ui.screens.insights

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.elsalin.ime.data.AppRepository
import com.elsalin.ime.data.stats.SharePosterModule
import com.elsalin.ime.data.stats.SharePosterSkin
import com.elsalin.ime.data.stats.StatsTimeRange
import com.elsalin.ime.i18n.LocalAppLanguage
import com.elsalin.ime.i18n.tr
import com.elsalin.ime.pro.ProEntitlementManager
import com.elsalin.ime.ui.screens.ResetStatsCancelButton
import com.elsalin.ime.ui.screens.ResetStatsConfirmButton
import com.elsalin.ime.ui.screens.ResetStatsConfirmText

/**
 * Insights on Home: usage charts (7 days, voice vs keys, 24 h, months, heatmap), token usage,
 * style DNA, milestones, the share poster studio and the stats reset.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun InsightsSection(repository: AppRepository) {
    val context = LocalContext.current
    val appLang = LocalAppLanguage.current
    val scope = rememberCoroutineScope()
    // All three flows are collected so that a settings, stats or history change recomposes the
    // section.
    val settings by repository.settings.collectAsState()
    val revision by repository.dailyStatsRevision.collectAsState()
    val history by repository.history.collectAsState()
    // The snapshot is recomputed only when the stats revision or the history size changes. An edit
    // that keeps both the same reuses the old snapshot.
    val snapshot = remember(revision, history.size) { repository.computeInsightsSnapshot(StatsTimeRange.ALL) }
    // Resolved again from settings on every recomposition, and it decides whether the DNA card is
    // locked.
    val proSnapshot = ProEntitlementManager.resolveSnapshot(settings)
    val showResetStatsConfirm = remember { mutableStateOf(false) }
    val showPoster = remember { mutableStateOf(false) }
    // A value of -1 means no hour is highlighted, and the waveform callback stores the tapped
    // hour.
    var selectedHour by remember { mutableIntStateOf(-1) }
    // The month chart callback stores the tapped entry's month, and -1 means none.
    var selectedMonth by remember { mutableIntStateOf(-1) }
    // The heatmap stores the tapped cell's dateKey, and null means no day is selected.
    var selectedDay by remember { mutableStateOf<Int?>(null) }

    Column(verticalArrangement = Arrangement.spacedBy(12.dp), modifier = Modifier.fillMaxWidth()) {
        Text(tr("表达洞察", "Insights", "表達洞察"), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        Text(
            tr(
                "累计 ${snapshot.totalChars} 字 · 语音 ${snapshot.voiceCount} 次 · 连续 ${snapshot.streakDays} 天",
                "${snapshot.totalChars} chars · ${snapshot.voiceCount} voice runs · ${snapshot.streakDays}-day streak",
                "累計 ${snapshot.totalChars} 字 · 語音 ${snapshot.voiceCount} 次 · 連續 ${snapshot.streakDays} 天",
            ),
            style = MaterialTheme.typography.bodyMedium,
        )
        // The chart values all come from the same snapshot, so they are consistent with each
        // other.
        MiniSevenDayWaveform(values = snapshot.mini7DayChars)
        DualTrackRatioBar(voiceChars = snapshot.voiceChars, keyboardChars = snapshot.keyChars)
        DualTrack24hWaveform(snapshot.hourlyVoiceChars, snapshot.hourlyKeyChars, selectedHour, { selectedHour = it })
        MonthlyStackedTrendChart(snapshot.monthlyTrend, selectedMonth, { selectedMonth = it.month })
        CalendarHeatmapGrid(snapshot.heatmapDays, selectedDay, { selectedDay = it.dateKey })
        TokenUsageObservabilityCard(repository)
        // The lock state comes from ProEntitlementManager using the same Pro snapshot as the rest
        // of the section.
        JevStyleDnaCard(
            snapshot = snapshot,
            isProLocked = ProEntitlementManager.isJevDnaCardProLocked(proSnapshot),
            onRequestUnlockPro = {},
            onOpenJevMemory = {},
        )
        // Only unlocked milestones are listed, and the row is left out entirely when none are
        // unlocked.
        val unlocked = snapshot.milestones.filter { it.unlocked }
        if (unlocked.isNotEmpty()) {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // The milestone chips always use the EMERALD_NIGHT palette, whichever skin the
                // poster studio has selected.
                MilestonesContent(unlocked, snapshot, appLang, paletteForSkin(SharePosterSkin.EMERALD_NIGHT))
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // These two buttons only set their flags, and the dialogs below react to them.
            Button(onClick = { showPoster.value = true }) { Text(tr("生成分享海报", "Share poster", "生成分享海報")) }
            OutlinedButton(onClick = { showResetStatsConfirm.value = true }) { Text(tr("清零统计", "Reset stats", "清零統計")) }
        }
    }

    // Both dialog buttons receive the flag so they can close the dialog themselves.
    if (showResetStatsConfirm.value) {
        AlertDialog(
            onDismissRequest = { showResetStatsConfirm.value = false },
            text = { ResetStatsConfirmText(snapshot) },
            confirmButton = { ResetStatsConfirmButton(repository, context, appLang, showResetStatsConfirm) },
            dismissButton = { ResetStatsCancelButton(showResetStatsConfirm) },
        )
    }
    // Everything remembered in this block leaves composition when the flag turns false. Each
    // opening therefore starts with the obsidian skin, all modules selected, app names shown and
    // no session unlock.
    if (showPoster.value) {
        // While an export runs, tapping outside does not close the studio.
        val isExporting = remember { mutableStateOf(false) }
        val sessionUnlockedPosterPro = remember { mutableStateOf(false) }
        val selectedSkin = remember { mutableStateOf(SharePosterSkin.OBSIDIAN_DARK) }
        val proGateRequest = remember { mutableStateOf<Pair<String, () -> Unit>?>(null) }
        val hideAppNames = remember { mutableStateOf(false) }
        // This starts as the full set. The studio receives the entries filtered by this set, so
        // module order follows the enum order, not the order of selection.
        val selectedModules = remember { mutableStateOf(SharePosterModule.entries.toSet()) }
        // One graphics layer is remembered per opening of the studio and handed to it.
        val graphicsLayer = rememberGraphicsLayer()
        // usePlatformDefaultWidth = false lets the studio grow past the platform's default dialog
        // width.
        Dialog(
            onDismissRequest = { if (!isExporting.value) showPoster.value = false },
            properties = DialogProperties(usePlatformDefaultWidth = false),
        ) {
            // The studio's own onDismiss closes it without checking isExporting, unlike an outside
            // tap. .Content() draws the object built from these arguments.
            SharePosterStudioDialogProvider(
                appLang = appLang,
                repository = repository,
                onDismiss = { showPoster.value = false },
                isExporting = isExporting,
                proSnapshot = proSnapshot,
                sessionUnlockedPosterPro = sessionUnlockedPosterPro,
                selectedSkin = selectedSkin,
                proGateRequest = proGateRequest,
                graphicsLayer = graphicsLayer,
                snapshot = snapshot,
                orderedModules = SharePosterModule.entries.filter { it in selectedModules.value },
                hideAppNames = hideAppNames,
                selectedModules = selectedModules,
                context = context,
                scope = scope,
            ).Content()
        }
    }
}
