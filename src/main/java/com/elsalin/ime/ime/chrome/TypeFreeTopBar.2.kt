/*
 * Builds the keyboard's top bar in Compose. It reads palette, language, metrics and density from
 * composition locals, then derives the left slots, overlay flags and pill visibility from
 * ImeUiState and AppSettings. Slot choices come from TopBarSlotPolicy, and Pro availability comes
 * from ProEntitlementManager. Pill widths are measured once from their labels and reused both for
 * the horizontal space reserve and as button base widths, so the spacing math and the drawn
 * buttons agree. A full-width box at the top-bar height always holds the left tool row; a second,
 * right-aligned pill row appears only while the hold-voice capsule is shown.
 */
package com.elsalin.ime.ime.chrome

import android.os.Build
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.elsalin.ime.data.AppSettings
import com.elsalin.ime.data.ToneStyle
import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.i18n.AppStrings
import com.elsalin.ime.i18n.LocalAppLanguage
import com.elsalin.ime.ime.ImeUiState
import com.elsalin.ime.ime.KeyboardTabMode
import com.elsalin.ime.ime.LocalKeyboardMetrics
import com.elsalin.ime.ime.VoicePhase
import com.elsalin.ime.pro.ProEntitlementManager
import com.elsalin.ime.ui.theme.LocalTypeFreeKeyboardPalette

// Top bar entry point: gathers state and settings, resolves the left slots and
// overlay flags, measures the pill widths and lays out the bar.
@Composable
fun TypeFreeTopBar(
    uiState: ImeUiState,
    settings: AppSettings,
    activeStyle: ToneStyle,
    stylePickerVisible: Boolean,
    onToggleToolPanel: () -> Unit,
    onSelectTabMode: (KeyboardTabMode) -> Unit,
    onOpenHelpMeWrite: () -> Unit,
    onToggleFlypyLanguageMode: () -> Unit,
    onToggleStylePicker: () -> Unit,
    onPerformUndo: () -> Unit,
    onPasteClipboardText: (String) -> Unit,
    onInsertText: (String) -> Unit = {},
    onAskAi: () -> Unit = {},
    onVoice: () -> Unit = {},
    onCopilot: () -> Unit = {},
    onOpenClipboard: () -> Unit = {},
    onCloseClipboard: () -> Unit = {},
    onCycleTone: () -> Unit = {},
    onOpenSettings: () -> Unit = {},
    onClose: () -> Unit = {},
    isPillHovered: Boolean = false,
    hasDetectedField: Boolean = false,
    onPillHoveredChange: (Boolean) -> Unit = {},
) {
    val palette = LocalTypeFreeKeyboardPalette.current
    val keyboardLang = LocalAppLanguage.current
    val metrics = LocalKeyboardMetrics.current
    val density = LocalDensity.current
    val techPillGap = with(density) { 42.dp.toPx() }
    // Latest tab state for scroll listener (avoid restarting listener on every compose).
    val currentTab = rememberUpdatedState(uiState.tabMode)
    val currentOnSelectTabMode = rememberUpdatedState(onSelectTabMode)

    // A suggestion item exists only when both the clipboard feature and its quick-paste suggestion
    // setting are on. Otherwise it is null, and that null turns off hasClipboardSuggestion, the
    // quick-paste overlay and the left-row clipboard button.
    val clipboardHistory = if (settings.clipboardEnabled && settings.clipboardQuickPasteSuggestion) {
        uiState.freshClipboardBannerItem
    } else {
        null
    }
    // The top-bar Jev pill is a premium keyboard entry; it depends on the Pro license,
    // purchase and trial settings.
    val proKeyboardAvailable = remember(
        settings.jevCopilotEnabled,
        settings.proLicenseCertificate,
        settings.proPlayPurchaseUnlocked,
        settings.firstInstallEpochMs,
        settings.proFreeTrialRemaining,
    ) {
        // The result is cached until one of the five keyed settings changes, so any other settings
        // change reuses the previous answer without calling the entitlement check again.
        ProEntitlementManager.isJevAvailableInKeyboard(settings)
    }
    val leftSlotState = remember(
        uiState.tabMode,
        uiState.isFlypyComposing,
        uiState.undoSnapshot,
        clipboardHistory,
        uiState.rawSelectedText,
        proKeyboardAvailable,
        keyboardLang,
    ) {
        // The policy gets booleans rather than raw values. Any undo snapshot counts as undo, and a
        // selection that is empty or only whitespace counts as no selection for Ask AI.
        TopBarSlotPolicy.resolveLeftSlots(
            tabMode = uiState.tabMode,
            isFlypyComposing = uiState.isFlypyComposing,
            hasUndo = uiState.undoSnapshot != null,
            hasClipboardSuggestion = clipboardHistory != null,
            hasSelectionForAskAi = !uiState.rawSelectedText.isBlank(),
            isProKeyboardAvailable = proKeyboardAvailable,
            keyboardLang = keyboardLang,
        )
    }
    // The policy may allow the capsule, but an open tool panel still suppresses it, and with it
    // the whole right-hand pill row further down.
    val showHoldVoiceCapsule = leftSlotState.showQwertyHoldVoiceCapsule && !uiState.isToolPanelOpen
    // Voice counts as active only on the QWERTY tab and only in the Recording or Processing
    // phases; every other tab or phase leaves it false.
    val isVoiceActive = uiState.tabMode == KeyboardTabMode.QWERTY &&
        (uiState.voicePhase is VoicePhase.Recording || uiState.voicePhase is VoicePhase.Processing)
    // Inline autofill only counts once at least one chip has an inflated view.
    val showInlineAutofill = Build.VERSION.SDK_INT >= 30 &&
        !uiState.isFlypyComposing &&
        !isVoiceActive &&
        uiState.inlineAutofillState.hasVisibleSuggestions &&
        (uiState.inlineAutofillState.regularChips.any { it.view != null } ||
            uiState.inlineAutofillState.pinnedActionChips.any { it.view != null })
    val autoLearnedToastTerm = uiState.autoLearnedToastTerm
    val quickActionToast = uiState.quickActionToast
    // Quick paste yields to voice, autofill and both toasts. For example, a non-blank
    // quickActionToast hides it even when a clipboard item and the policy slot are both present.
    val showClipboardQuickPaste = !isVoiceActive &&
        !showInlineAutofill &&
        autoLearnedToastTerm.isNullOrBlank() &&
        quickActionToast.isNullOrBlank() &&
        leftSlotState.showClipboardQuickPaste &&
        clipboardHistory != null
    // True while voice, inline autofill, a toast or the clipboard quick paste occupies the center.
    val showCenterOverlay = isVoiceActive ||
        showInlineAutofill ||
        !autoLearnedToastTerm.isNullOrBlank() ||
        !quickActionToast.isNullOrBlank() ||
        showClipboardQuickPaste
    // The policy check runs only when the capsule row will render; otherwise the pill is simply
    // false and the policy is not consulted.
    val showAskFunctionPill = if (showHoldVoiceCapsule) {
        TopBarSlotPolicy.shouldShowTopBarAskAiPill(
            settings,
            uiState.tabMode,
            uiState.isFlypyComposing,
            uiState.isToolPanelOpen,
            uiState.isClipboardOpen,
            uiState.currentInputType,
            uiState.currentEditorText,
            uiState.currentImeOptions,
            uiState.rawSelectedText,
        )
    } else {
        false
    }

    val textMeasurer = rememberTextMeasurer()

    // Keep text pills content-sized so translated labels keep matching widths.
    val isEnUi = keyboardLang == AppLang.EN
    // English labels use a slightly smaller font and tighter insets below, because the measured
    // widths depend on both.
    val pillFontSize = if (isEnUi) 10.5.sp else 11.sp
    val pillLabel = AppStrings.pick(keyboardLang, "问AI", "Ask AI", "問AI")
    val copilotLabel = AppStrings.pick(keyboardLang, "军师", "Copilot", "軍師")
    val voiceLabel = AppStrings.pick(keyboardLang, "语音", "Voice", "語音")
    val voicePenLabel = leftSlotState.voicePenLabel
    // The four measured widths come back in list order: Ask AI, Copilot, voice pen, voice. The
    // font size is not a key, but it is derived from isEnUi, which is.
    val (askPillDp, copilotPillDp, voicePenPillDp, voicePillDp) = remember(
        textMeasurer,
        density,
        isEnUi,
        pillLabel,
        copilotLabel,
        voicePenLabel,
        voiceLabel,
    ) {
        val textStyle = TextStyle(fontSize = pillFontSize, fontWeight = FontWeight.Bold)
        val contentHorizontalDp = if (isEnUi) 6.5f else 8f
        val contentGapDp = if (isEnUi) 2.5f else 3f
        // These wider insets apply only to the voice pill, which also uses an 11.5dp icon and a
        // fixed 3dp gap.
        val microContentHorizontalDp = if (isEnUi) 7f else 8.5f
        // Rendered label width plus both horizontal insets, the icon and the icon/label gap.
        fun measurePillDp(text: String, horizontalPadDp: Float, iconDp: Float, gapDp: Float): Float {
            val result = textMeasurer.measure(text = text, style = textStyle, maxLines = 1)
            val lineWidthDp = with(density) { result.size.width.toDp().value }
            // For example, an English label 30dp wide gives 30 + 6.5 × 2 + 11 + 2.5 = 56.5dp.
            return lineWidthDp + horizontalPadDp * 2f + iconDp + gapDp
        }
        listOf(
            measurePillDp(pillLabel, contentHorizontalDp, 11f, contentGapDp),
            measurePillDp(copilotLabel, contentHorizontalDp, 11f, contentGapDp),
            measurePillDp(leftSlotState.voicePenLabel, contentHorizontalDp, 11f, contentGapDp),
            measurePillDp(voiceLabel, microContentHorizontalDp, 11.5f, 3f),
        )
    }

    // Inside the box, maxWidth is the full width available to the bar, and all the reserve and
    // margin math below is in dp.
    BoxWithConstraints(Modifier.fillMaxWidth().height(metrics.topBarHeight)) {
        val pillToolGap = 3.dp

        // Center the hub in the full viewport and cap its width so the frame never
        // reaches the edges of the keyboard background.
        val hasUniversalSlots = leftSlotState.showAskAiSlot || leftSlotState.showClipboardSlot
        val parentWidthDp = maxWidth
        // The hub takes 44% of the width when an Ask AI or clipboard slot exists, and 18%
        // otherwise, capped at 500dp. For example, a 400dp bar with slots gives a 176dp hub.
        val hubWidthFraction = if (hasUniversalSlots) 0.44f else 0.18f
        val hubMaxWidthDp = (parentWidthDp * hubWidthFraction).coerceAtMost(500.dp)
        // Only reserve layout for actions that truly float, plus settings and Jev when Jev is shown at all.
        val effectiveHidePerTab = settings.hideJevIcon && !proKeyboardAvailable
        val floatingLeftToolCount = listOf(
            leftSlotState.showAskAiSlot,
            leftSlotState.showClipboardSlot,
        ).count { it }
        // Each floating slot adds 44dp plus one gap. For example, without Pro and with one slot,
        // the reserve is 42 + 3 + 1 × (44 + 3) = 92dp.
        val pillReserve = if (effectiveHidePerTab) {
            42.dp + pillToolGap + floatingLeftToolCount * (44.dp + pillToolGap)
        } else {
            // The Pro reserve is 42 + 44 + n × 47, plus the voice pen width and two gaps, plus the
            // Ask, Copilot and voice widths and three more gaps. All of these come from the
            // measured pill widths above.
            if (proKeyboardAvailable) {
                // Settings, Jev, Ask AI, Copilot and voice, plus the collapse button.
                42.dp + 44.dp + floatingLeftToolCount * (44.dp + pillToolGap) +
                    voicePenPillDp.dp + pillToolGap * 2 +
                    askPillDp.dp +
                    copilotPillDp.dp +
                    voicePillDp.dp + pillToolGap * 3
            } else {
                // Without Pro the top-right keeps only settings.
                42.dp + pillToolGap + floatingLeftToolCount * (44.dp + pillToolGap)
            }
        }
        // The reserve shifts the center to the right of the bar's midpoint. For example, width
        // 400dp, reserve 92dp and hub 176dp give centerX 246dp and a margin of 158dp. Because
        // centerX is at least half the width and the hub is at most 44% of it, the margin stays
        // positive.
        val centerX = (parentWidthDp + pillReserve) / 2
        val mirroredToolMargin = centerX - hubMaxWidthDp / 2
        // The horizontal padding applies the same margin on both sides, so the left row sits
        // inside a band the width of the hub, anchored at the start.
        TopBarContent(
            modifier = Modifier
                .padding(horizontal = mirroredToolMargin)
                .align(Alignment.CenterStart),
        ) {
            // Settings, Jev, then Copilot, Ask AI and the left slot.
            val quickWriteVoiceReady = clipboardHistory != null
            // The settings button and Jev badge are both skipped when the hide rule applies, so
            // their widths and gaps are absent from the row.
            if (!effectiveHidePerTab) {
                ToolButton(
                    glyph = "⚙",
                    label = TypeFreeStrings.settings(keyboardLang),
                    onClick = onOpenSettings,
                    baseWidth = 42.dp,
                    accent = false,
                    modifier = Modifier.animateContentSize(),
                    semanticLabel = TypeFreeStrings.settings(keyboardLang),
                )
                Spacer(Modifier.width(pillToolGap))
                if (proKeyboardAvailable) {
                    ProTextBadge(
                        text = TypeFreeStrings.homeJevPillBadge(keyboardLang),
                        onClick = onOpenHelpMeWrite,
                        baseWidth = 44.dp,
                        modifier = Modifier.animateContentSize(),
                        glyphTitle = TypeFreeStrings.homeJevPillBadge(keyboardLang),
                        contentContentDescription = TypeFreeStrings.homeJevPillBadge(keyboardLang),
                        requireProSelector = false,
                    )
                    // The double gap after Jev matches the pillToolGap × 2 counted in the Pro
                    // reserve.
                    Spacer(Modifier.width(pillToolGap * 2))
                }
            }
            // Copilot and the clean-rewrite pill appear only with Pro. The clean pill reuses the
            // Ask AI measurement as its base width instead of measuring its own label.
            if (proKeyboardAvailable) {
                TechAssistButton(
                    glyph = "军师",
                    label = copilotLabel,
                    onClick = onCopilot,
                    tall = false,
                    baseWidth = copilotPillDp.dp,
                    modifier = Modifier,
                )
                Spacer(Modifier.width(pillToolGap))
                TechAssistButton(
                    glyph = AppStrings.pick(keyboardLang, "清洁", "Clean", "清潔"),
                    label = AppStrings.pick(keyboardLang, "清洁改写", "Clean", "清潔"),
                    onClick = {
                        onAskAi()
                    },
                    tall = false,
                    voiceMicro = false,
                    baseWidth = askPillDp.dp,
                    modifier = Modifier,
                )
                Spacer(Modifier.width(pillToolGap))
            }
            // This single slot switches on showAskAiSlot. When true it runs Ask AI with a bold
            // label; when false it acts as a voice button with the rounded micro glyph. The
            // content description follows the same switch.
            ToolButton(
                glyph = stateLeftSlotGlyph(
                    showAskAiSlot = leftSlotState.showAskAiSlot,
                    showClipboardSlot = quickWriteVoiceReady,
                    clipboardHistory = clipboardHistory,
                    keyboardLang = keyboardLang,
                    proKeyboardAvailable = proKeyboardAvailable,
                    showMicroVoiceFallback = true,
                ),
                label = "",
                onClick = {
                    if (leftSlotState.showAskAiSlot) onAskAi() else onVoice()
                },
                useMorandiPromoChrome = false,
                boldLabel = leftSlotState.showAskAiSlot,
                roundedSignedMicroGlyph = !leftSlotState.showAskAiSlot,
                baseWidth = 44.dp,
                accent = false,
                contentDescription = if (leftSlotState.showAskAiSlot) pillLabel else voiceLabel,
            )
            if (quickWriteVoiceReady) {
                Spacer(Modifier.width(pillToolGap))
                // The glyph and the action both flip on isClipboardOpen, so the same button opens
                // the clipboard and then closes it.
                ToolButton(
                    glyph = if (uiState.isClipboardOpen) "✕" else "📋",
                    label = AppStrings.clipboard(keyboardLang),
                    onClick = if (uiState.isClipboardOpen) onCloseClipboard else onOpenClipboard,
                    accent = false,
                    contentDescription = AppStrings.clipboard(keyboardLang),
                )
            }
        }

        // Jev, Ask AI, Copilot and voice pills on one centered row at the right.
        if (showHoldVoiceCapsule) {
            // The close-button size is used only to compute the row's start padding below.
            val closeButtonSize = 28.dp
            // The row is never shorter than 44dp, even when the top bar is configured shorter.
            val assistantRowHeight = metrics.topBarHeight.coerceAtLeast(44.dp)
            // Without universal slots, one step is counted, plus one for Pro and one for the Ask
            // pill. For example, Pro with the Ask pill gives 3 steps and a start padding of 8 + 3
            // × (28 + 3) = 101dp. With universal slots the padding is only 8dp.
            val nonUniversalTopRightRows = if (!hasUniversalSlots) {
                1 + (if (proKeyboardAvailable) 1 else 0) + (if (showAskFunctionPill) 1 else 0)
            } else {
                0
            }
            TopBarContent(
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .padding(
                        start = 8.dp +
                            ((closeButtonSize + pillToolGap) * nonUniversalTopRightRows.coerceAtLeast(if (hasUniversalSlots) 0 else 1)),
                    ),
                contentFillHeight = true,
            ) {
                // spacedBy places 3dp between the pills and centers the whole group horizontally
                // within the padded row.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(assistantRowHeight)
                        .padding(start = 6.dp, end = 2.dp)
                        .alpha(if (showHoldVoiceCapsule || showAskFunctionPill) 1f else TopBarSlotPolicy.COLLAPSED_PILL_ALPHA),
                    horizontalArrangement = Arrangement.spacedBy(pillToolGap, Alignment.CenterHorizontally),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Here the Jev badge uses the voice pen label's measured width, not the fixed
                    // 44dp used in the left row.
                    if (proKeyboardAvailable) {
                        ProTextBadge(
                            text = TypeFreeStrings.homeJevPillBadge(keyboardLang),
                            onClick = onOpenHelpMeWrite,
                            baseWidth = voicePenPillDp.dp,
                            modifier = Modifier.animateContentSize(),
                            glyphTitle = TypeFreeStrings.homeJevPillBadge(keyboardLang),
                            contentContentDescription = TypeFreeStrings.homeJevPillBadge(keyboardLang),
                            requireProSelector = false,
                        )
                    }
                    if (showAskFunctionPill) {
                        TechAssistButton(
                            glyph = pillLabel,
                            label = pillLabel,
                            onClick = onAskAi,
                            tall = false,
                            microMark = true,
                            useMorandiPromoChrome = false,
                            boldLabel = true,
                            baseWidth = askPillDp.dp,
                            modifier = Modifier,
                        )
                    }
                    if (proKeyboardAvailable) {
                        TechAssistButton(
                            glyph = copilotLabel,
                            label = copilotLabel,
                            onClick = onCopilot,
                            tall = false,
                            microMark = true,
                            useMorandiPromoChrome = false,
                            boldLabel = true,
                            baseWidth = copilotPillDp.dp,
                            modifier = Modifier,
                        )
                    }
                    // The voice pill is always present in this row, sized by the micro-inset
                    // measurement taken earlier.
                    TechAssistButton(
                        glyph = voiceLabel,
                        label = voiceLabel,
                        onClick = onVoice,
                        tall = false,
                        microMark = true,
                        voiceMicro = true,
                        useMorandiPromoChrome = false,
                        boldLabel = true,
                        baseWidth = voicePillDp.dp,
                        modifier = Modifier,
                    )
                }
            }
        }
    }
}
