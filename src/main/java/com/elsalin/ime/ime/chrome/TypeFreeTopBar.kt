package com.elsalin.ime.ime.chrome

import android.os.Build
import android.view.HapticFeedbackConstants
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elsalin.ime.data.AppSettings
import com.elsalin.ime.data.ToneStyle
import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.i18n.AppStrings
import com.elsalin.ime.i18n.LocalAppLanguage
import com.elsalin.ime.i18n.tr
import com.elsalin.ime.ime.ImeUiState
import com.elsalin.ime.ime.KeyboardTabMode
import com.elsalin.ime.ime.LocalKeyboardMetrics
import com.elsalin.ime.ime.VoicePhase
import com.elsalin.ime.pro.ProEntitlementManager
import com.elsalin.ime.ui.components.TypeFreeIcons
import com.elsalin.ime.ui.theme.LocalTypeFreeKeyboardPalette
import com.elsalin.ime.ui.theme.TypeFreeEmerald

/*
 * Draws a round 28dp toggle for the top bar that opens or closes a tool panel, colored from the
 * current keyboard palette. The caller owns the active state and changes it in onClick; the button
 * only reflects it, and can add a small emerald badge dot.
 */
internal val AskAiPillIndigo = Color(0xFF6366F1)

@Composable
fun TopBarToolPanelButton(
    active: Boolean,
    showBadge: Boolean = false,
    onClick: () -> Unit,
) {
    val palette = LocalTypeFreeKeyboardPalette.current
    // Active fills the circle with the solid mic colors; inactive uses the plain key cap look.
    val bg = if (active) palette.primaryMicSolid else palette.keyCapBg
    // With no ring when active, the filled circle reads as one solid shape.
    val border = if (active) Color.Transparent else palette.keyBorder
    val fg = if (active) palette.onPrimaryMic else palette.keyTextPrimary
    // The outer box matches the circle's 28dp size, so the TopEnd badge sits over the circle's
    // corner instead of widening the button.
    Box(Modifier.size(28.dp), contentAlignment = Alignment.Center) {
        // clip comes before background, so the fill is painted as a circle.
        Box(
            modifier = Modifier
                .size(28.dp)
                .clip(CircleShape)
                .background(bg)
                .border(1.dp, border, CircleShape)
                .clickable(onClick = onClick),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                imageVector = TypeFreeIcons.logoMark,
                contentDescription = if (active) "收起工具面板" else "展开工具面板",
                modifier = Modifier.size(15.dp),
                tint = fg
            )
        }
        // Badge dot is only shown while the panel is collapsed.
        if (showBadge && !active) {
            // The 7dp dot's border uses the keyboard canvas color, giving a thin gap ring that
            // separates it from the button edge.
            Box(
                Modifier
                    .align(Alignment.TopEnd)
                    .size(7.dp)
                    .clip(CircleShape)
                    .background(TypeFreeEmerald)
                    .border(1.dp, palette.keyboardCanvas, CircleShape)
            )
        }
    }
}

/*
 * Builds the keyboard's top bar in Compose. It reads palette, language, metrics and density from
 * composition locals, then derives the left slots, overlay flags and pill visibility from
 * ImeUiState and AppSettings. Slot choices come from TopBarSlotPolicy, and Pro availability comes
 * from ProEntitlementManager. Pill widths are measured once from their labels and reused both for
 * the horizontal space reserve and as button base widths, so the spacing math and the drawn
 * buttons agree. A full-width box at the top-bar height always holds the left tool row; a second,
 * right-aligned pill row appears only while the hold-voice capsule is shown.
 */
// Top bar entry point: gathers state and settings, resolves the left slots and
// overlay flags, measures the pill widths and lays out the bar.
@Composable
fun TypeFreeTopBar(
    uiState: ImeUiState,
    settings: AppSettings,
    activeStyle: ToneStyle,
    isAutoMatched: Boolean,
    onToggleToolPanel: () -> Unit,
    onSelectTabMode: (KeyboardTabMode) -> Unit,
    onOpenHelpMeWrite: () -> Unit,
    onToggleFlypyLanguageMode: () -> Unit,
    onToggleStylePicker: () -> Unit,
    onPerformUndo: () -> Unit,
    onPasteClipboardText: (String) -> Unit,
    onImportThemeOrLayoutFromClipboard: (String) -> Unit,
    onDismissFreshClipboardBanner: () -> Unit,
    onToggleManualIncognito: () -> Unit,
    onOpenJevCopilot: () -> Unit,
    onOpenAskAiCard: () -> Unit,
    onToggleClipboard: () -> Unit,
    onStartVoiceDictation: () -> Unit,
    onStopVoiceDictation: () -> Unit,
    onDismissInlineAutofill: () -> Unit,
    isNumberLayerActive: Boolean,
    isNineGridNumberPad: Boolean,
    onSelectNineGridNumberPad: (Boolean) -> Unit,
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
            activeTab = uiState.tabMode,
            isComposing = uiState.isFlypyComposing,
            hasUndoSnapshot = uiState.undoSnapshot != null,
            hasFreshClipboardBanner = clipboardHistory != null,
            hasActiveSelection = !uiState.rawSelectedText.isBlank(),
            jevCopilotEnabled = proKeyboardAvailable,
            lang = keyboardLang,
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

    BoxWithConstraints(Modifier.fillMaxWidth().height(metrics.topBarHeight)) {
        TypeFreeTopBarContent(
            uiState = uiState,
            metrics = metrics,
            appLang = keyboardLang,
            palette = palette,
            slots = leftSlotState,
            settings = settings,
            quickToast = quickActionToast,
            learnedTerm = autoLearnedToastTerm,
            freshClip = clipboardHistory,
            activeStyle = activeStyle,
            isAutoMatched = isAutoMatched,
            isNumberLayerActive = isNumberLayerActive,
            isNineGridNumberPad = isNineGridNumberPad,
            isInPlaceQwertyVoiceActive = isVoiceActive,
            isClipboardBannerActive = showClipboardQuickPaste,
            isInlineAutofillBannerActive = showInlineAutofill,
            isQwertyRightCluster = uiState.tabMode == KeyboardTabMode.QWERTY,
            qwertyTopbarHasPriorityBanner = showCenterOverlay,
            qwertyAskAiStage1ShouldShow = showAskFunctionPill,
            measuredRightpillAskAiDp = askPillDp,
            measuredRightpillJevDp = copilotPillDp,
            measuredRightpillVoicePenDp = voicePenPillDp,
            measuredRightpillVoiceOnlyDp = voicePillDp,
            currentTabState = currentTab,
            swipeThresholdPx = techPillGap,
            currentOnSelectTabState = currentOnSelectTabMode,
            onSelectTabMode = onSelectTabMode,
            onSelectNineGridNumberPad = onSelectNineGridNumberPad,
            onToggleToolPanel = onToggleToolPanel,
            onToggleClipboard = onToggleClipboard,
            onToggleStylePicker = onToggleStylePicker,
            onOpenJevCopilot = onOpenJevCopilot,
            onOpenHelpMeWrite = onOpenHelpMeWrite,
            onOpenAskAiCard = onOpenAskAiCard,
            onPerformUndo = onPerformUndo,
            onToggleFlypyLanguageMode = onToggleFlypyLanguageMode,
            onToggleManualIncognito = onToggleManualIncognito,
            onStartVoiceDictation = onStartVoiceDictation,
            onStopVoiceDictation = onStopVoiceDictation,
            onDismissFreshClipboardBanner = onDismissFreshClipboardBanner,
            onPasteClipboardText = onPasteClipboardText,
            onImportThemeOrLayoutFromClipboard = onImportThemeOrLayoutFromClipboard,
            onDismissInlineAutofill = onDismissInlineAutofill,
        )
    }
}

/*
 * Draws a two-segment capsule toggle that switches the number layer between a row layout and a
 * nine-key pad. It also has a helper that sums a label's measured width with padding and dot sizes
 * to get a pill width. The capsule holds no state of its own. The caller passes `ninePad`, and
 * each tap reports the chosen mode back through `onModeChange`.
 */
// Width of a pill in dp: both edge paddings, the dot, the gap and the single-line label width.
internal fun measurePillDp(
    density: Density,
    measurer: TextMeasurer,
    style: TextStyle,
    label: String,
    dotPx: Float,
    innerGapPx: Float,
    edgePaddingPx: Float,
): Float {
    val textPx =
        with(density) {
            // The label is measured on one unwrapped line, and its pixel width is converted to dp
            // through the given density.
            measurer.measure(label, style, softWrap = false, maxLines = 1).size.width.toDp().value
        }
    // The result is both edge paddings, the dot, the gap, the text and 2 extra. For example, edge
    // 8, dot 6, gap 4 and text 40 give 8*2+6+4+40+2 = 68.
    return (edgePaddingPx * 2 + dotPx + innerGapPx + textPx + 2f).toFloat()
}

/**
 * The highlight follows `ninePad` alone. A tap only calls `onModeChange`, so the caller must
 * update `ninePad` for the selection to move. Tapping the segment that is already selected still
 * fires the callback with the same value.
 */
@Composable
internal fun TopBarNumberLayerSegmentedCapsule(
    ninePad: Boolean,
    compact: Boolean = false,
    onModeChange: (ninePad: Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    val p = LocalTypeFreeKeyboardPalette.current
    val v = LocalView.current
    // Compact mode shrinks each segment's side padding from 9 dp to 6 dp.
    val h = if (compact) 6.dp else 9.dp
    // The 14 dp corner radius is half the 28 dp height, which gives round ends. After the 2 dp
    // inset the segments are 24 dp tall, so their 12 dp radius also fits as half.
    Row(
        modifier = modifier
            .height(28.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(p.capsuleTrackBg)
            .border(1.dp, p.keyBorder, RoundedCornerShape(14.dp))
            .padding(2.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // This segment is highlighted when `ninePad` is false. Its border is added through `then`
        // only when it is selected.
        Box(
            modifier = Modifier
                .fillMaxHeight()
                .clip(RoundedCornerShape(12.dp))
                .background(if (!ninePad) p.capsuleSelectedBg else Color.Transparent)
                .then(
                    if (!ninePad) Modifier.border(0.6.dp, p.keyBorder, RoundedCornerShape(12.dp)) else Modifier,
                )
                .clickable {
                    // Haptic feedback fires before the mode callback.
                    @Suppress("DEPRECATION")
                    v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                    onModeChange(false)
                }
                .padding(horizontal = h),
            contentAlignment = Alignment.Center,
        ) {
            // `tr` picks the label for the current language.
            Text(
                text = tr(zhCn = "横排数符", en = "Row", zhHant = "橫排數符"),
                color = if (!ninePad) p.keyTextPrimary else p.keyTextMuted,
                fontSize = 11.sp,
                fontWeight = if (!ninePad) FontWeight.Bold else FontWeight.Medium,
                maxLines = 1,
            )
        }
        // This segment mirrors the first one and is highlighted when `ninePad` is true.
        Box(
            modifier = Modifier
                .fillMaxHeight()
                .clip(RoundedCornerShape(12.dp))
                .background(if (ninePad) p.capsuleSelectedBg else Color.Transparent)
                .then(
                    if (ninePad) Modifier.border(0.6.dp, p.keyBorder, RoundedCornerShape(12.dp)) else Modifier,
                )
                .clickable {
                    @Suppress("DEPRECATION")
                    v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                    onModeChange(true)
                }
                .padding(horizontal = h),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = tr(zhCn = "九宫数字", en = "9-Pad", zhHant = "九宮數字"),
                color = if (ninePad) p.keyTextPrimary else p.keyTextMuted,
                fontSize = 11.sp,
                fontWeight = if (ninePad) FontWeight.Bold else FontWeight.Medium,
                maxLines = 1,
            )
        }
    }
}

/*
 * Draws the voice-pen toggle pill, taking its colours from the keyboard palette composition local
 * and its spacing and text size from the current app language. Both the compact and labelled forms
 * share one rule: the solid mic colour and its matching foreground when active, and the key-cap
 * fill with a key border otherwise.
 */
// It draws a round pill when compact, or a labelled pill otherwise, tinted by the active state.
@Composable
internal fun TopBarVoicePenPill(
    label: String,
    active: Boolean,
    compact: Boolean = false,
    onClick: () -> Unit
) {
    val palette = LocalTypeFreeKeyboardPalette.current
    val appLanguage = LocalAppLanguage.current
    // Only the labelled form uses this: English gets 6.5dp padding, a 2.5dp gap and 10.5sp text,
    // while every other language gets 8dp, 3dp and 11sp.
    val isEnglish = appLanguage == AppLang.EN
    if (compact) {
        // Clip comes before background and clickable, so both the fill and the touch ripple stay
        // inside the circle, and the border turns transparent when active so no outline shows
        // around the solid fill.
        Box(
            modifier = Modifier
                .size(28.dp)
                .clip(CircleShape)
                .background(if (active) palette.primaryMicSolid else palette.keyCapBg)
                .border(1.dp, if (active) Color.Transparent else palette.keyBorder, CircleShape)
                .clickable(onClick = onClick),
            contentAlignment = Alignment.Center
        ) {
            // In this form the label is never drawn and serves only as the accessibility
            // description.
            Icon(
                imageVector = TypeFreeIcons.voicePen,
                contentDescription = label,
                modifier = Modifier.size(12.5.dp),
                tint = if (active) palette.onPrimaryMic else palette.keyTextPrimary
            )
        }
    } else {
        // The 28dp height matches the compact circle, and the 14dp radius is half of it, which
        // gives fully round ends; padding comes after clickable, so the padded area also takes
        // taps.
        Row(
            modifier = Modifier
                .height(28.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(if (active) palette.primaryMicSolid else palette.keyCapBg)
                .border(1.dp, if (active) Color.Transparent else palette.keyBorder, RoundedCornerShape(14.dp))
                .clickable(onClick = onClick)
                .padding(horizontal = if (isEnglish) 6.5.dp else 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(if (isEnglish) 2.5.dp else 3.dp)
        ) {
            Icon(
                imageVector = TypeFreeIcons.voicePen,
                contentDescription = label,
                modifier = Modifier.size(11.dp),
                tint = if (active) palette.onPrimaryMic else palette.keyTextPrimary
            )
            // With maxLines 1 the label stays on one line inside the fixed 28dp height, so a long
            // label is cut off instead of wrapping.
            Text(
                text = label,
                color = if (active) palette.onPrimaryMic else palette.keyTextPrimary,
                fontSize = if (isEnglish) 10.5.sp else 11.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1
            )
        }
    }
}

/*
 * Draws the ask-AI control for the keyboard's top bar, either as a 28dp round icon-only button or
 * as a 28dp rounded pill with an icon and a text label. Both forms are tinted with the one indigo
 * accent and use the same fill and border strengths. Those strengths depend on the selected flag
 * and the palette's dark mode. Taps are passed straight to onClick, and no state is kept here.
 */

/**
 * Selected strengthens the fill and thickens the border, and compact chooses the circle form over
 * the pill.
 */
@Composable
fun TopBarAskAiPill(
    selected: Boolean = false,
    compact: Boolean = false,
    onClick: () -> Unit,
) {
    val kp = LocalTypeFreeKeyboardPalette.current
    val lang = LocalAppLanguage.current
    val isEn = lang == AppLang.EN
    // The foreground is a lighter indigo on dark palettes and a deeper one on light palettes, so
    // the icon and text stand apart from the translucent fill.
    val fg = if (kp.isDark) Color(0xFFA5B4FC) else Color(0xFF4F46E5)
    // Selected is checked before dark mode, so a selected button on a dark palette gets 0.22
    // rather than 0.14.
    val bgAlpha = when {
        selected -> 0.22f
        kp.isDark -> 0.14f
        else -> 0.10f
    }
    // The border alpha follows the same order: 0.65 when selected, 0.38 on dark, and 0.35
    // otherwise.
    val borderAlpha = when {
        selected -> 0.65f
        kp.isDark -> 0.38f
        else -> 0.35f
    }
    // Compact form: a round icon-only button
    if (compact) {
        Box(
            modifier = Modifier
                .size(28.dp)
                .clip(CircleShape)
                .background(AskAiPillIndigo.copy(alpha = bgAlpha))
                .border(
                    width = if (selected) 1.25.dp else 1.dp,
                    color = AskAiPillIndigo.copy(alpha = borderAlpha),
                    shape = CircleShape,
                )
                .clickable(onClick = onClick),
            contentAlignment = Alignment.Center,
        ) {
            // In this form the icon has no text beside it, so its contentDescription is the only
            // label for accessibility.
            Icon(
                TypeFreeIcons.search,
                contentDescription = tr("\u95eeAI", "Ask AI", "\u554fAI"),
                modifier = Modifier.size(12.5.dp),
                tint = fg,
            )
        }
        // Returning here stops the pill Row below from also being drawn.
        return
    }
    // A 14dp corner is half the 28dp height, so the ends are fully round. Clickable comes before
    // padding, so taps on the padding count too.
    Row(
        modifier = Modifier
            .height(28.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(AskAiPillIndigo.copy(alpha = bgAlpha))
            .border(
                width = if (selected) 1.25.dp else 1.dp,
                color = AskAiPillIndigo.copy(alpha = borderAlpha),
                shape = RoundedCornerShape(14.dp),
            )
            .clickable(onClick = onClick)
            .padding(horizontal = if (isEn) 6.5.dp else 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(if (isEn) 2.5.dp else 3.dp),
    ) {
        // English gets tighter padding and spacing (6.5dp and 2.5dp instead of 8dp and 3dp) and a
        // 10.5sp font instead of 11sp.
        Icon(
            TypeFreeIcons.search,
            contentDescription = tr("\u95eeAI", "Ask AI", "\u554fAI"),
            modifier = Modifier.size(11.dp),
            tint = fg,
        )
        // The label is limited to one line, so it never wraps inside the fixed-height pill.
        Text(
            text = tr("\u95eeAI", "Ask AI", "\u554fAI"),
            color = fg,
            fontSize = if (isEn) 10.5.sp else 11.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
        )
    }
}

/*
 * Draws a tappable top-bar button, either a compact circle holding only a star icon or a wider
 * pill with the icon and a bold label. Both forms take their colours from the keyboard palette and
 * the current app language from composition locals, share the 28dp height and hand every tap
 * straight to the caller's onClick.
 */
// The Copilot pill composable, drawn either as a compact circle or as a labelled pill.
@Composable
internal fun TopBarJevCopilotPill(compact: Boolean = false, onClick: () -> Unit) {
    val p = LocalTypeFreeKeyboardPalette.current
    val lang = LocalAppLanguage.current
    // Only the pill form uses isEn, to tighten its padding, spacing and font size; the compact
    // circle looks the same in every language.
    val isEn = lang == AppLang.EN
    // This label doubles as the icon's content description in both forms, so screen readers still
    // announce the button when the compact circle shows no text.
    val copilotLabel = tr("军师", "Copilot", "軍師")
    if (compact) {
        // Clip comes before background and clickable so the fill and the touch ripple stay inside
        // the circle.
        Box(
            modifier = Modifier
                .size(28.dp)
                .clip(CircleShape)
                .background(p.keyCapBg)
                .border(1.dp, p.keyBorder, CircleShape)
                .clickable(onClick = onClick),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                imageVector = TypeFreeIcons.copilotStar,
                contentDescription = copilotLabel,
                modifier = Modifier.size(12.5.dp),
                tint = p.keyTextPrimary
            )
        }
    } else {
        // A 14dp corner radius is half the 28dp height, which makes the ends fully round. Padding
        // comes after clickable, so taps on the padded edge still count.
        Row(
            modifier = Modifier
                .height(28.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(p.keyCapBg)
                .border(1.dp, p.keyBorder, RoundedCornerShape(14.dp))
                .clickable(onClick = onClick)
                .padding(horizontal = if (isEn) 6.5.dp else 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(if (isEn) 2.5.dp else 3.dp)
        ) {
            Icon(
                imageVector = TypeFreeIcons.copilotStar,
                contentDescription = copilotLabel,
                modifier = Modifier.size(11.dp),
                tint = p.keyTextPrimary
            )
            // maxLines = 1 keeps the label on a single line inside the fixed 28dp height.
            Text(
                tr("军师", "Copilot", "軍師"),
                color = p.keyTextPrimary,
                fontSize = if (isEn) 10.5.sp else 11.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1
            )
        }
    }
}

/*
 * Draws a small rounded pill for the keyboard top bar, holding a mic icon and a one-word label.
 * The pill shows an active look (emerald background, white icon and text, a release prompt)
 * whenever either the caller's listening flag or the local press flag is set. Press handling is
 * handed, once per gesture, to holdVoiceGesture. That helper gets a coroutine scope, the host
 * view, the press-flag state and the latest tap, start and stop callbacks. The app language also
 * changes the side padding and the font size.
 */
/**
 * The three callbacks are never called here directly; they reach only the gesture helper, through
 * their rememberUpdatedState aliases.
 */
@Composable
internal fun QwertyTopBarHoldVoiceCapsule(
    listening: Boolean,
    onTap: () -> Unit,
    onStart: () -> Unit,
    onStop: () -> Unit,
) {
    val palette = LocalTypeFreeKeyboardPalette.current
    // The host View is forwarded to the gesture helper; nothing else in this composable uses it.
    val view = LocalView.current
    // This scope is tied to the composable's lifetime, so any coroutine the gesture helper
    // launches with it ends when the pill leaves composition.
    val scope = rememberCoroutineScope()
    // Hoist the latest callbacks so the Unit-keyed gesture coroutine
    // never captures a stale lambda.
    val currentOnTap = rememberUpdatedState(onTap)
    val currentOnStart = rememberUpdatedState(onStart)
    val currentOnStop = rememberUpdatedState(onStop)
    // Tracks the user's own press for immediate visual feedback. The
    // "active" visual is a logical OR of this press and [listening].
    val isHoldingState = remember { mutableStateOf(false) }
    // The delegate is for local reads. The gesture helper is given isHoldingState itself, because
    // a captured Boolean copy would never change.
    var isHolding by isHoldingState
    // Example: listening is false and a finger is down, so active is true. The background turns
    // emerald and the label shows the release prompt before the caller reports listening.
    val active = isHolding || listening
    val bg = if (active) TypeFreeEmerald else palette.primaryMicSolid
    val bodyColor = if (active) Color.White else palette.onPrimaryMic
    Row(
        modifier = Modifier
            .height(28.dp)
            .clip(
                RoundedCornerShape(
                    14.dp,
                ),
            )
            .background(bg)
            // Keyed by Unit so the gesture coroutine is not restarted on
            // recomposition. Callback reads go through the current*
            // aliases inside so we always hit the latest onStart/onStop.
            .pointerInput(
                Unit,
                PointerInputEventHandler {
                    awaitEachGesture {
                        // This runs once per gesture, starting from the first down.
                        // awaitEachGesture starts it again for the next gesture after all pointers
                        // lift.
                        holdVoiceCapsuleGesture(
                            scope = scope,
                            view = view,
                            isHoldingMic = isHoldingState,
                            currentOnStart = currentOnStart,
                            currentOnStop = currentOnStop,
                            currentOnTap = currentOnTap,
                        )
                    }
                },
            )
            .padding(
                horizontal = if (LocalAppLanguage.current == AppLang.EN) {
                    // English gets 7.dp of side padding and other languages get 8.5.dp; the font
                    // size at 114 changes the same way.
                    7.dp
                } else {
                    8.5.dp
                },
            ),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(
            3.dp,
        ),
    ) {
        // The content description names both the tap and the hold action. The tint follows
        // bodyColor, so the icon inverts together with the background.
        Icon(
            imageVector = TypeFreeIcons.mic,
            contentDescription = tr(
                zhCn = "\u8f7b\u70b9\u5207\u8bed\u97f3 / \u6309\u4f4f\u8bf4\u4e0a\u5c4f",
                en = "Tap for Voice / Hold to dictate",
                zhHant = "\u8f15\u9ede\u5207\u8a9e\u97f3 / \u6309\u4f4f\u8aaa\u4e0a\u5c4f",
            ),
            modifier = Modifier.size(11.5.dp),
            tint = bodyColor,
        )
        // The label depends only on active, so it changes at the same moment as the colours.
        val label = if (active) tr(
            zhCn = "\u677e\u624b\u4e0a\u5c4f",
            en = "Release",
            zhHant = "\u653e\u958b\u4e0a\u5c4f",
        ) else tr(zhCn = "\u8bed\u97f3", en = "Voice", zhHant = "\u8a9e\u97f3")
        // With softWrap off and maxLines at 1, this keeps the label on a single line inside the
        // fixed 28.dp height.
        val fontSize = if (LocalAppLanguage.current == AppLang.EN) 10.5.sp else 11.sp
        Text(
            text = label,
            color = bodyColor,
            fontSize = fontSize,
            fontWeight = FontWeight.Bold,
            softWrap = false,
            maxLines = 1,
        )
    }
}

/*
 * Both buttons read the current keyboard palette and draw a 26dp bordered circle around a 13dp
 * icon, so they line up in size. Taps go straight to the caller's onClick, and neither button
 * keeps any state of its own.
 */
// Top-bar clipboard and undo icon buttons, drawn as circular icon buttons;
// the clipboard button can show a small badge.
@Composable
internal fun TopBarClipboardIconButton(
    active: Boolean,
    showBadge: Boolean,
    onClick: () -> Unit,
) {
    val palette = LocalTypeFreeKeyboardPalette.current
    // All three colours flip together on the active flag: active uses the solid mic colours and
    // hides the border by making it transparent.
    val bg = if (active) palette.primaryMicSolid else palette.keyCapBg
    val border = if (active) Color.Transparent else palette.keyBorder
    val fg = if (active) palette.onPrimaryMic else palette.keyTextPrimary
    // The outer box is not clipped, so the badge placed in it can overlap the circle's edge;
    // clipping and the click area belong to the inner box only.
    Box(modifier = Modifier.size(26.dp), contentAlignment = Alignment.Center) {
        Box(
            modifier = Modifier
                .size(26.dp)
                .clip(CircleShape)
                .background(bg)
                .border(1.dp, border, CircleShape)
                .clickable(onClick = onClick),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = TypeFreeIcons.clipboard,
                contentDescription = "剪贴板",
                modifier = Modifier.size(13.dp),
                tint = fg,
            )
        }
        // The badge appears only on the inactive button, so with active true it stays hidden even
        // when showBadge is true.
        if (showBadge && !active) {
            // The offset moves the dot 1dp right and 1dp up from the top-end corner, and
            // requiredSize keeps it at 6dp whatever the parent's constraints.
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .offset(x = 1.dp, y = (-1).dp)
                    .requiredSize(6.dp)
                    .clip(CircleShape)
                    .background(TypeFreeEmerald),
            )
        }
    }
}

@Composable
internal fun TopBarUndoIconButton(onClick: () -> Unit) {
    val palette = LocalTypeFreeKeyboardPalette.current
    // This matches the clipboard button's inactive look, with no active state or badge.
    Box(
        modifier = Modifier
            .size(26.dp)
            .clip(CircleShape)
            .background(palette.keyCapBg)
            .border(1.dp, palette.keyBorder, CircleShape)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = TypeFreeIcons.undo,
            contentDescription = "撤销",
            modifier = Modifier.size(13.dp),
            tint = palette.keyTextPrimary,
        )
    }
}

/*
 * Renders a horizontally scrolling strip of tone-style choices for the keyboard chrome: an
 * automatic option, one pill per configured style, and a button that opens the style rules. Which
 * choice looks selected comes entirely from settings.selectedManualStyleId, and the strip reports
 * taps only through its callbacks. Apart from scroll position it keeps no state. Colors come from
 * the keyboard palette composition local, and labels come from tr and AppStrings in the current
 * app language. A private segment helper draws a rounded, clickable cell whose background and
 * content color follow its selected flag.
 */
/**
 * Fixed-width cell, 33.dp by default, that fills its parent's height; the content lambda receives
 * the color it should draw with.
 */
@Composable
internal fun ModeSegmentItem(
    selected: Boolean,
    width: Dp = 33.dp,
    onClick: () -> Unit,
    content: @Composable (Color) -> Unit
) {
    val palette = LocalTypeFreeKeyboardPalette.current
    // Selected cells pair primary key text with the capsule background; unselected cells use muted
    // text over a transparent background.
    val iconColor = if (selected) palette.keyTextPrimary else palette.keyTextMuted

    Box(
        modifier = Modifier
            .width(width)
            .fillMaxHeight()
            .clip(RoundedCornerShape(13.dp))
            .background(if (selected) palette.capsuleSelectedBg else Color.Transparent)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        content(iconColor)
    }
}

@androidx.compose.runtime.Composable
fun InlineStyleSelectorStrip(
    settings: AppSettings,
    onSelectAutoStyle: () -> Unit,
    onSelectManualStyle: (ToneStyle) -> Unit,
    onOpenStyleRules: () -> Unit
) {
    val palette = LocalTypeFreeKeyboardPalette.current
    val lang = LocalAppLanguage.current
    // The literal "auto" marks automatic mode, so a style whose id is "auto" can never show as
    // selected.
    val isAutoSelected = settings.selectedManualStyleId == "auto"

    // Height is fixed at 28.dp, and horizontalScroll lets a long style list run past the screen
    // width with 6.dp gaps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(28.dp)
            .horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // 1. 自动场景感知
        StyleChoicePill(
            label = tr("自动场景感知", "Auto App-Aware", "自動場景感知"),
            icon = TypeFreeIcons.sparkles,
            selected = isAutoSelected,
            onClick = onSelectAutoStyle
        )

        // 2. 风格列表
        settings.styles.forEach { style ->
            val isSelected = !isAutoSelected && settings.selectedManualStyleId == style.id
            // At most one pill is highlighted: manual pills stay off while auto is active, and if
            // no style id matches the stored id, none is lit.
            StyleChoicePill(
                label = "${style.emoji} ${AppStrings.toneStyleName(style, lang)}",
                selected = isSelected,
                onClick = { onSelectManualStyle(style) }
            )
        }

        // 3. 跳转编辑按钮
        Box(
            modifier = Modifier
                .fillMaxHeight()
                .clip(RoundedCornerShape(14.dp))
                .background(palette.keyCapBg)
                .border(1.dp, palette.keyBorder, RoundedCornerShape(14.dp))
                .clickable(onClick = onOpenStyleRules)
                .padding(horizontal = 10.dp, vertical = 0.dp),
            contentAlignment = Alignment.Center
        ) {
            // This is drawn as a bordered key cap with no selected state, and tapping it only
            // calls onOpenStyleRules.
            Text(
                text = tr("管理风格 ›", "Manage Styles ›", "管理風格 ›"),
                color = palette.keyTextMuted,
                fontSize = 11.sp,
                fontWeight = FontWeight.Medium
            )
        }
    }
}

/*
 * Draws a rounded, clickable pill whose fill, border, colours and text weight switch between a
 * selected and an unselected look taken from the keyboard palette.
 */
/**
 * The pill keeps no state of its own, so the caller must change selected in onClick for the look
 * to change; it fills its parent's height while its width follows the padded content.
 */
@Composable
internal fun StyleChoicePill(
    label: String,
    icon: ImageVector? = null,
    selected: Boolean,
    onClick: () -> Unit
) {
    val palette = LocalTypeFreeKeyboardPalette.current
    // One colour tints both icon and label so they always match.
    val fg = if (selected) palette.onPrimaryMic else palette.keyTextPrimary
    // Clip precedes background and clickable so the fill and press ripple stay rounded; a
    // transparent 1 dp border on selected pills keeps the size equal across states.
    Row(
        modifier = Modifier
            .fillMaxHeight()
            .clip(RoundedCornerShape(14.dp))
            .background(if (selected) palette.primaryMicSolid else palette.keyCapBg)
            .border(1.dp, if (selected) Color.Transparent else palette.keyBorder, RoundedCornerShape(14.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // With no icon the row holds only the label, so no 4 dp gap is added.
        if (icon != null) {
            Icon(icon, null, modifier = Modifier.size(12.dp), tint = fg)
        }
        Text(
            text = label,
            color = fg,
            fontSize = 11.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium
        )
    }
}
