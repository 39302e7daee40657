/*
 * Renders a voice editing panel for the current text selection. It has three parts: a header row
 * with the brand and a bridge bar at the top, a middle area in the centre and a voice trigger row
 * at the bottom. The middle area shows either an error banner or a preview of the selection with
 * tappable rewrite chips. All displayed data comes from the passed ImeUiState and the level
 * inputs, and every user action leaves through a callback, so the panel keeps no state of its own
 * beyond the chip row's scroll position. The voice phase decides whether the error banner replaces
 * the middle area, whether the chips accept taps, and what the trigger row shows.
 */
package com.elsalin.ime.ime.panels

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elsalin.ime.i18n.AppStrings
import com.elsalin.ime.i18n.LocalAppLanguage
import com.elsalin.ime.i18n.tr
import com.elsalin.ime.ime.ImeLogic
import com.elsalin.ime.ime.ImeUiState
import com.elsalin.ime.ime.LocalKeyboardMetrics
import com.elsalin.ime.ime.QuickEditChip
import com.elsalin.ime.ime.VoicePhase
import com.elsalin.ime.ime.chrome.ErrorContextBanner
import com.elsalin.ime.ime.chrome.SubPanelHeaderBridgeBar
import com.elsalin.ime.ime.chrome.SubPanelVoiceTriggerRow
import com.elsalin.ime.ui.components.TypeFreeIcons
import com.elsalin.ime.ui.theme.LocalTypeFreeKeyboardPalette

/**
 * The caller owns recording and editing. amplitude is taken as a function and handed on unchanged
 * to the trigger row, while waveform and elapsedMs are passed as plain values. The defaults give a
 * level of 0f and an empty waveform, so a caller without audio data can omit both.
 */
@Composable
internal fun SpeakToEditPanel(
    uiState: ImeUiState,
    amplitude: () -> Float = { 0f },
    waveform: List<Float> = emptyList(),
    elapsedMs: Long,
    onDismissSelection: () -> Unit,
    onSwitchToQwerty: () -> Unit,
    onOpenClipboard: () -> Unit,
    onQuickChipClick: (QuickEditChip) -> Unit,
    onStartRecording: () -> Unit,
    onReleaseRecording: () -> Unit,
    onFinishHandsFree: () -> Unit,
    onCancelRecording: () -> Unit,
    onOpenHostApp: (Int) -> Unit,
    onRetryLastAudio: () -> Unit,
    onDismissError: () -> Unit,
    onHideKeyboard: () -> Unit,
    onSwitchKeyboard: () -> Unit,
    onShowImePicker: () -> Unit,
    /** When non-null, an "Ask AI" chip is shown ahead of the quick edit chips. */
    onAskAi: (() -> Unit)? = null,
) {
    val palette = LocalTypeFreeKeyboardPalette.current
    val scale = LocalKeyboardMetrics.current.elementScale
    val voicePhase = uiState.voicePhase
    // Processing counts as recording here, so chips stay disabled from the start of capture until
    // the phase moves past Processing. For example, in Processing this is true, and the chips are
    // greyed and ignore taps.
    val recording = voicePhase is VoicePhase.Recording ||
        voicePhase is VoicePhase.Processing
    Box(modifier = Modifier.fillMaxSize()) {
        // SpaceBetween keeps the header at the top and the trigger row at the bottom, with the
        // middle area between them. The bottom padding follows elementScale: a scale of 1.5 gives
        // 3dp.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(bottom = (2f * scale).dp),
            verticalArrangement = Arrangement.SpaceBetween,
        ) {
            // The header height is fixed at 34dp and does not scale, unlike the paddings below.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(34.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives the brand group only the width left after the bridge bar is
                // measured, so the bar always keeps its natural size.
                Row(
                    modifier = Modifier.weight(1f),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // requiredWidth(IntrinsicSize.Max) keeps the logo and name at full width even
                    // when the weighted row is narrow. Only the mode subtitle next to them
                    // shrinks.
                    Row(
                        modifier = Modifier
                            .requiredWidth(IntrinsicSize.Max)
                            .padding(horizontal = 2.dp, vertical = 3.dp),
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(
                            imageVector = TypeFreeIcons.logoMark,
                            contentDescription = null,
                            modifier = Modifier.size(18.dp),
                            tint = palette.keyTextPrimary,
                        )
                        Text(
                            text = "TypeFree",
                            color = palette.keyTextPrimary,
                            fontSize = 14.5.sp,
                            fontWeight = FontWeight.Bold,
                            maxLines = 1,
                        )
                    }
                    // With maxLines 1 and Ellipsis, this subtitle is the part that gets cut when
                    // the header runs short of width.
                    Text(
                        text = tr("· 语音编辑", "· Voice Edit", "· 語音編輯"),
                        color = palette.keyTextMuted,
                        fontSize = 12.5.sp,
                        fontWeight = FontWeight.Medium,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
                // The clipboard badge shows only while freshClipboardBannerItem is non-null. The
                // close action dismisses the selection rather than the panel.
                SubPanelHeaderBridgeBar(
                    isChineseMode = uiState.isFlypyChineseMode,
                    chineseName = uiState.activeInputScheme.shortBadge,
                    hasBadge = uiState.freshClipboardBannerItem != null,
                    onSwitchToQwerty = onSwitchToQwerty,
                    onOpenClipboard = onOpenClipboard,
                    closeDescription = tr("忽略选区切回普通口述", "Dismiss selection", "忽略選取切回一般口述"),
                    onClose = onDismissSelection,
                )
            }
            // On Error, the banner takes the whole middle area, so the selection preview and chips
            // vanish. The trigger row below still renders.
            if (voicePhase is VoicePhase.Error) {
                // Retry and dismiss are forwarded as given. Both setup actions go through
                // onOpenHostApp, told apart only by the integer argument.
                ErrorContextBanner(
                    error = voicePhase,
                    onRetry = onRetryLastAudio,
                    onOpenApiSetup = { onOpenHostApp(2) },
                    onOpenPermissionSetup = { onOpenHostApp(0) },
                    onDismiss = onDismissError,
                )
            } else {
                // The gap between the preview card and the chip row scales with elementScale, for
                // example 6f × 1.5 gives 9dp.
                Column(verticalArrangement = Arrangement.spacedBy((6f * scale).dp)) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(12.dp))
                            .background(palette.cardElevatedBg)
                            .border(1.dp, palette.keyBorder, RoundedCornerShape(12.dp))
                            .padding(horizontal = 10.dp, vertical = (6f * scale).dp),
                    ) {
                        // The preview comes from effectiveSelectedText with a limit of 64 handed
                        // to ImeLogic. The Text below also caps it at two lines with an ellipsis.
                        val selectionPreview = ImeLogic.formatSelectionPreview(
                            uiState.effectiveSelectedText,
                            64,
                        )
                        // The selection is drawn on its own tinted background, so it reads as
                        // highlighted text inside the card.
                        Text(
                            text = selectionPreview,
                            color = palette.keyTextPrimary,
                            fontSize = 12.sp,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier
                                .clip(RoundedCornerShape(4.dp))
                                .background(
                                    if (palette.isDark) {
                                        // The tint is picked by palette.isDark. The dark theme
                                        // uses a lower alpha (0.55) than the light one (0.65).
                                        Color(0xFF1E3A5F).copy(alpha = 0.55f)
                                    } else {
                                        Color(0xFFBFDBFE).copy(alpha = 0.65f)
                                    },
                                )
                                .padding(horizontal = 5.dp, vertical = 2.dp),
                        )
                    }
                    // Horizontal scroll lets the whole chip list sit on one line, however many
                    // chips there are. rememberScrollState keeps the offset across recompositions.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // The language is read once here and reused for every chip label below.
                        val lang = LocalAppLanguage.current
                        // The Ask AI chip appears only when a callback is supplied, and it always
                        // sits ahead of the quick chips.
                        if (onAskAi != null) {
                            // Accent tint that sets the AI chip apart from the regular quick chips.
                            val accentColor = Color(0xFF6366F1)
                            // The label colour depends on the theme, while the fill and border
                            // reuse accentColor at theme-dependent alphas.
                            val accentFg = if (palette.isDark) Color(0xFFA5B4FC) else Color(0xFF4F46E5)
                            Box(
                                modifier = Modifier
                                    .clip(RoundedCornerShape(12.dp))
                                    .background(accentColor.copy(alpha = if (palette.isDark) 0.18f else 0.12f))
                                    .border(1.dp, accentColor.copy(alpha = if (palette.isDark) 0.45f else 0.40f), RoundedCornerShape(12.dp))
                                    .clickable(enabled = !recording, onClick = { onAskAi() })
                                    .padding(horizontal = 10.dp, vertical = (5f * scale).dp),
                            ) {
                                Text(
                                    text = tr("🔍 问AI", "🔍 Ask AI", "🔍 問AI"),
                                    color = if (recording) palette.keyTextMuted else accentFg,
                                    fontSize = 11.5.sp,
                                    fontWeight = FontWeight.Bold,
                                )
                            }
                        }
                        // Chips come from ImeLogic.quickEditChips in list order. For the five
                        // known ids, AppStrings.pick chooses a label by lang, with chip.label as
                        // the first option. Any other id shows chip.label unchanged. For example,
                        // id "make_formal" calls pick(lang, chip.label, "💼 Formal", "💼 改正式").
                        ImeLogic.quickEditChips.forEach { chip ->
                            val pickedLabel = when (chip.id) {
                                "translate_en" -> AppStrings.pick(lang, chip.label, "\uD83C\uDF10 To English", "\uD83C\uDF10 譯英文")
                                "translate_zh" -> AppStrings.pick(lang, chip.label, "\uD83C\uDDE8\uD83C\uDDF3 To Chinese", "\uD83C\uDDE8\uD83C\uDDF3 譯中文")
                                "smart_polish" -> AppStrings.pick(lang, chip.label, "✨ Polish", "✨ 智慧潤飾")
                                "bullet_summary" -> AppStrings.pick(lang, chip.label, "📌 Bullet Points", "📌 提煉要點")
                                "make_formal" -> AppStrings.pick(lang, chip.label, "💼 Formal", "💼 改正式")
                                else -> chip.label
                            }
                            Box(
                                modifier = Modifier
                                    .clip(RoundedCornerShape(12.dp))
                                    .background(palette.keyCapBg)
                                    .border(1.dp, palette.keyBorder, RoundedCornerShape(12.dp))
                                    .clickable(
                                        enabled = !recording,
                                        onClick = { onQuickChipClick(chip) },
                                    )
                                    .padding(horizontal = 10.dp, vertical = (5f * scale).dp),
                            ) {
                                Text(
                                    text = pickedLabel,
                                    color = if (recording) {
                                        palette.keyTextMuted
                                    } else {
                                        palette.keyTextPrimary
                                    },
                                    fontSize = 11.5.sp,
                                    fontWeight = FontWeight.Medium,
                                )
                            }
                        }
                    }
                }
            }
            // The phase and level data drive the trigger row's display. The idle and recording
            // titles come from tr in the three languages. All four recording callbacks pass
            // straight through, so this panel never starts or stops audio itself.
            SubPanelVoiceTriggerRow(
                phase = voicePhase,
                level = amplitude,
                levels = waveform,
                elapsedMillis = elapsedMs,
                idleTitle = tr(
                    "Speak to edit · 语音编辑",
                    "Speak to edit",
                    "Speak to edit · 語音編輯",
                ),
                idleSubtitle = tr(
                    "轻点说出修改指令（如：改成正式语气 / 翻译成英文）",
                    "Hold or tap and say how to rewrite (e.g. make it shorter / more friendly)",
                    "輕點說出修改指令（如：改成正式語氣 / 翻譯成英文）",
                ),
                recordingTitle = tr(
                    "Speak to edit · 正在聆听修改指令",
                    "Listening for edit instruction",
                    "正在聆聽修改指令",
                ),
                onStartRecording = onStartRecording,
                onReleaseRecording = onReleaseRecording,
                onFinishHandsFree = onFinishHandsFree,
                onCancelRecording = onCancelRecording,
            )
        }
    }
}
