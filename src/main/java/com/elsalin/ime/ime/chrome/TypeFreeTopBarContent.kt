/*
 * Renders the keyboard's top bar inside a width-aware box, choosing which buttons, pills and
 * one-line notices appear from slot flags, UI state and the available width. While the number
 * layer shows, and neither flypy composition nor the tool panel is active, a fixed three-part bar
 * is drawn and the function returns early. Otherwise TopBarSlotPolicy builds either a QWERTY
 * right-cluster plan or a non-QWERTY plan, never both, and those plans gate what follows. The main
 * bar is one swipeable row. Its weighted left group holds tool buttons plus at most one notice.
 * Its right side holds either plan-driven AI pills with a hold-to-talk capsule, or a fixed
 * segmented mode capsule. Every user action leaves through the callback parameters.
 */
package com.elsalin.ime.ime.chrome

import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elsalin.ime.data.AppSettings
import com.elsalin.ime.data.ClipboardEntry
import com.elsalin.ime.data.ToneStyle
import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.i18n.AppStrings
import com.elsalin.ime.i18n.tr
import com.elsalin.ime.ime.ImeLogic
import com.elsalin.ime.ime.ImeUiState
import com.elsalin.ime.ime.KeyboardMetrics
import com.elsalin.ime.ime.KeyboardTabMode
import com.elsalin.ime.ime.VoicePhase
import com.elsalin.ime.ime.clipboard.ClipboardSmartExtractor
import com.elsalin.ime.ime.clipboard.SmartClipKind
import com.elsalin.ime.theme.ThemeJsonCodec
import com.elsalin.ime.ui.components.TypeFreeIcons
import com.elsalin.ime.ui.theme.TypeFreeKeyboardPalette
import com.elsalin.ime.ui.theme.TypeFreeEmerald

// ---------------------------------------------------------------------------
// 顶栏（BoxWithConstraints 内）槽位决策 + 主内容
// ---------------------------------------------------------------------------

/**
 * 顶栏（BoxWithConstraints 内）：根据 [TopBarLeftSlotState] 槽位 + 可用宽度决策每个槽位的展示形态。
 */
@Composable
internal fun BoxWithConstraintsScope.TypeFreeTopBarContent(
    uiState: ImeUiState,
    metrics: KeyboardMetrics,
    appLang: AppLang,
    palette: TypeFreeKeyboardPalette,
    slots: TopBarLeftSlotState,
    settings: AppSettings,
    quickToast: String?,
    learnedTerm: String?,
    freshClip: ClipboardEntry?,
    activeStyle: ToneStyle,
    isAutoMatched: Boolean,
    isNumberLayerActive: Boolean,
    isNineGridNumberPad: Boolean,
    isInPlaceQwertyVoiceActive: Boolean,
    isClipboardBannerActive: Boolean,
    isInlineAutofillBannerActive: Boolean,
    isQwertyRightCluster: Boolean,
    qwertyTopbarHasPriorityBanner: Boolean,
    qwertyAskAiStage1ShouldShow: Boolean,
    measuredRightpillAskAiDp: Float,
    measuredRightpillJevDp: Float,
    measuredRightpillVoicePenDp: Float,
    measuredRightpillVoiceOnlyDp: Float,
    currentTabState: State<KeyboardTabMode>,
    swipeThresholdPx: Float,
    currentOnSelectTabState: State<(KeyboardTabMode) -> Unit>,
    onSelectTabMode: (KeyboardTabMode) -> Unit,
    onSelectNineGridNumberPad: (Boolean) -> Unit,
    onToggleToolPanel: () -> Unit,
    onToggleClipboard: () -> Unit,
    onToggleStylePicker: () -> Unit,
    onOpenJevCopilot: () -> Unit,
    onOpenHelpMeWrite: () -> Unit,
    onOpenAskAiCard: () -> Unit,
    onPerformUndo: () -> Unit,
    onToggleFlypyLanguageMode: () -> Unit,
    onToggleManualIncognito: () -> Unit,
    onStartVoiceDictation: () -> Unit,
    onStopVoiceDictation: () -> Unit,
    onDismissFreshClipboardBanner: () -> Unit,
    onPasteClipboardText: (String) -> Unit,
    onImportThemeOrLayoutFromClipboard: (String) -> Unit,
    onDismissInlineAutofill: () -> Unit,
) {
    // Number-layer path. It is taken only when the number layer is active, no flypy composition is
    // in progress and the tool panel is closed. Opening the tool panel or starting composition
    // falls through to the regular bar below.
    if (isNumberLayerActive && !uiState.isFlypyComposing && !uiState.isToolPanelOpen) {
            // The width breakpoint applies to this layout only. A 280dp bar counts as compact, so
            // undo is hidden and the segmented capsule gets short labels, while a 320dp bar keeps
            // both.
            val compactTopBarNumberLayer = maxWidth < 300.dp
            // A Box lets the three groups align independently: tools at the start, the pad
            // selector in the exact center, and clipboard plus voice at the end. The center
            // capsule stays centered whatever the side groups measure.
            Box(modifier = Modifier.fillMaxWidth().fillMaxHeight()) {
                Row(
                    modifier = Modifier.align(Alignment.CenterStart),
                    horizontalArrangement = Arrangement.spacedBy(5.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The theme dot stays visible until the settings record that the tool theme
                    // dot was seen.
                    TopBarToolPanelButton(
                        active = uiState.isToolPanelOpen,
                        showBadge = !settings.seenImeToolThemeDot,
                        onClick = onToggleToolPanel,
                    )
                    // 窄屏（maxWidth < 300dp）时隐藏「撤销」，避免左右两组按钮在横向上挤爆。
                    if (slots.showUndoButton && !compactTopBarNumberLayer) TopBarUndoIconButton(onClick = onPerformUndo)
                }
                // The current pad choice comes in as isNineGridNumberPad, and a selection is
                // reported back as a Boolean through onSelectNineGridNumberPad.
                TopBarNumberLayerSegmentedCapsule(
                    ninePad = isNineGridNumberPad,
                    compact = compactTopBarNumberLayer,
                    onModeChange = onSelectNineGridNumberPad,
                    modifier = Modifier.align(Alignment.Center),
                )
                Row(
                    modifier = Modifier.align(Alignment.CenterEnd),
                    horizontalArrangement = Arrangement.spacedBy(5.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // On this path the clipboard button ignores slots.showClipboardButton. Its dot
                    // shows whenever a fresh clip exists.
                    TopBarClipboardIconButton(
                        active = uiState.isClipboardOpen,
                        showBadge = freshClip != null,
                        onClick = onToggleClipboard,
                    )
                    // Hold-to-talk capsule. Its recording look follows VoicePhase.Recording,
                    // focusing it switches to the VOICE tab, and press and release delegate to the
                    // dictation callbacks.
                    QwertyTopBarHoldVoiceCapsule(
                        listening = uiState.voicePhase is VoicePhase.Recording,
                        onTap = { onSelectTabMode(KeyboardTabMode.VOICE) },
                        onStart = onStartVoiceDictation,
                        onStop = onStopVoiceDictation,
                    )
                }
            }
            // Early return. The swipe gesture, slot policy and notices below are never set up
            // while the number-layer bar is showing.
            return
        }
        // The QWERTY plan is built only in right-cluster mode. Its fields below decide, from bar
        // width and measured pill widths, which right pills appear, which go icon-only, whether
        // the clipboard icon stays and whether the left notice area is shown.
        val qwertyBarPlan =
            if (isQwertyRightCluster) {
                // Every pill width is passed as a measured dp value, so the plan reacts to the
                // real rendered label lengths of the current language.
                TopBarSlotPolicy.resolveQwertyBarLayout(
                    availableWidthDp = maxWidth.value,
                    showUndoButton = slots.showUndoButton,
                    showClipboardButton = slots.showClipboardButton,
                    isIncognito = uiState.isIncognitoMode,
                    hasPriorityBanner = qwertyTopbarHasPriorityBanner,
                    isClipboardBannerActive = isClipboardBannerActive || isInlineAutofillBannerActive,
                    wantAskAi = qwertyAskAiStage1ShouldShow,
                    wantJevCopilot = slots.showJevCopilotPill,
                    wantVoicePen = slots.showVoicePenPill,
                    lang = appLang,
                    hasActiveSelection = uiState.rawSelectedText.isNotBlank(),
                    measuredAskAiFullDp = measuredRightpillAskAiDp,
                    measuredJevFullDp = measuredRightpillJevDp,
                    measuredPenFullDp = measuredRightpillVoicePenDp,
                    measuredVoiceFullDp = measuredRightpillVoiceOnlyDp,
                )
            } else {
                // Null marks the non-QWERTY layout. Later code uses this null to fall back to
                // plain slot flags.
                null
            }
        // The plan overrides the slot: in QWERTY mode the plan may hide the clipboard icon even
        // when the slot enables it. Without a plan, the slot flag is used directly.
        val showClipboardButton = qwertyBarPlan?.showClipboardIconButton ?: slots.showClipboardButton
        // QWERTY 右簇布局下由 plan 决定左侧是否显示内联提示条；其余情况始终显示。
        val showLeftInlineBannerForQwertyDiagnostics = if (qwertyBarPlan != null) {
            qwertyBarPlan.showLeftInlineBanner
        } else {
            true
        }
        // The non-QWERTY plan is built only when no QWERTY plan exists, so exactly one of the two
        // is non-null. isTranslateContext is true for every tab except VOICE, which includes
        // QWERTY. Only its icon-only flags for the Jev and voice-pen pills are read below.
        val nonQwertyBarPlan =
            if (!isQwertyRightCluster) {
                TopBarSlotPolicy.resolveNonQwertyBarLayout(
                    availableWidthDp = maxWidth.value,
                    showUndoButton = slots.showUndoButton,
                    showClipboardButton = showClipboardButton,
                    isIncognito = uiState.isIncognitoMode,
                    hasPriorityBanner = qwertyTopbarHasPriorityBanner,
                    showStyleBadge = slots.showStyleBadge,
                    hasVoiceReturnSegment = uiState.tabMode != KeyboardTabMode.VOICE,
                    wantJevCopilot = slots.showJevCopilotPill,
                    wantVoicePen = slots.showVoicePenPill,
                    lang = appLang,
                    measuredJevFullDp = measuredRightpillJevDp,
                    measuredPenFullDp = measuredRightpillVoicePenDp,
                )
            } else {
                null
            }
        // Shared fill modifier for the outer row. The swipe pointer input is appended to it below.
        val clipboardWithHeightModifier =
            Modifier
                .fillMaxWidth()
                .fillMaxHeight()
        // remember keeps one handler across recompositions and rebuilds it only when the threshold
        // or one of the two State holders changes. The handler receives State objects rather than
        // snapshot values, so it can read the current tab and select callback when a gesture
        // happens without being recreated.
        val tabSwipeGestureHandler: PointerInputEventHandler =
            remember(currentTabState, swipeThresholdPx, currentOnSelectTabState) {
                TabSwipeHandler(
                    swipeThresholdPx = swipeThresholdPx,
                    currentTab = currentTabState,
                    currentOnSelectTab = currentOnSelectTabState,
                )
            }
        // SpaceBetween together with the weighted left group pushes the right group to the end.
        // The swipe input covers the whole bar, including the gaps between buttons.
        Row(
            modifier = clipboardWithHeightModifier.pointerInput(Unit, tabSwipeGestureHandler),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the left group all the width left after the spacer and the right
            // group. The notices inside use weight(1f, fill = false), so they shrink and ellipsize
            // in narrow bars but never stretch.
            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                TopBarToolPanelButton(
                    active = uiState.isToolPanelOpen,
                    showBadge = !settings.seenImeToolThemeDot,
                    onClick = onToggleToolPanel,
                )
                // Here undo follows the slot flag alone, unlike the number-layer path, which also
                // hides it when narrow.
                if (slots.showUndoButton) TopBarUndoIconButton(onClick = onPerformUndo)
                // Uses the merged flag from above, so the QWERTY plan can drop this icon.
                if (showClipboardButton) {
                    TopBarClipboardIconButton(
                        active = uiState.isClipboardOpen,
                        showBadge = freshClip != null,
                        onClick = onToggleClipboard,
                    )
                }
                // In QWERTY right-cluster mode these pills move to the right group under plan
                // control, so on the left they appear only for non-QWERTY layouts. If a plan field
                // is missing, the pill defaults to its full, non-compact form.
                if (!isQwertyRightCluster && slots.showJevCopilotPill) {
                    TopBarJevCopilotPill(
                        compact = nonQwertyBarPlan?.compactJevIconOnly ?: false,
                        onClick = onOpenJevCopilot,
                    )
                }
                // Same placement rule as the Jev pill. alwaysShowLabel comes from UI state,
                // separately from the plan's compact flag, and both are passed through to the
                // pill.
                if (!isQwertyRightCluster && slots.showVoicePenPill) {
                    TopBarVoicePenPill(
                        label = slots.voicePenLabel,
                        active = uiState.shouldShowTopBarSpeakToEditPill,
                        compact = nonQwertyBarPlan?.compactVoicePenIconOnly ?: false,
                        onClick = onOpenHelpMeWrite,
                    )
                }
                // The incognito pill shows whenever incognito mode is on, independent of either
                // slot plan. Tapping it calls the manual incognito toggle.
                if (uiState.isIncognitoMode) {
                    // The ink switches between a light-theme and a dark-theme variant by
                    // palette.isDark. The voice, learned-term and clipboard notices below repeat
                    // the same choice.
                    val inkSoft = Color(if (palette.isDark) 0xFF6EE7B7L else 0xFF047857L)
                    Row(
                        modifier =
                            Modifier
                                .height(24.dp)
                                .clip(RoundedCornerShape(12.dp))
                                .background(TypeFreeEmerald.copy(alpha = 0.16f))
                                .border(1.dp, TypeFreeEmerald.copy(alpha = 0.55f), RoundedCornerShape(12.dp))
                                .clickable(onClick = onToggleManualIncognito)
                                .padding(horizontal = 6.dp),
                        horizontalArrangement = Arrangement.spacedBy(3.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(
                            TypeFreeIcons.incognitoMask,
                            tr("无痕模式", "Incognito Mode", "無痕模式"),
                            modifier = Modifier.size(11.dp),
                            tint = inkSoft,
                        )
                        Text(
                            tr("无痕", "Incog", "無痕"),
                            color = inkSoft,
                            fontSize = 10.5.sp,
                            fontWeight = FontWeight.Bold,
                            maxLines = 1,
                        )
                    }
                }
                // 左侧提示条按优先级只显示其一：语音 → 自动填充 → 学词 → 快捷提示 → 剪贴板 → 风格徽章。
                if (showLeftInlineBannerForQwertyDiagnostics && isInPlaceQwertyVoiceActive) {
                    // 形态：emerald 墨色 + 极淡底 + 边框。
                    val voiceToastText =
                        if (uiState.voicePhase is VoicePhase.Processing) {
                            // VoicePhase.Processing selects the transcribing text. Every other
                            // phase, while in-place voice is active, shows the
                            // listening-and-release text.
                            tr(
                                "🎙 正在转写上屏…",
                                "🎙 Transcribing…",
                                "🎙 正在轉寫上屏…",
                            )
                        } else {
                            tr(
                                "🎙 聆听中 · 松手上屏",
                                "🎙 Listening · Release",
                                "🎙 聆聽中 · 放開上屏",
                            )
                        }
                    // weight(1f, fill = false) lets this notice take at most the leftover width.
                    // Long text ellipsizes on one line instead of pushing the right group off the
                    // bar.
                    Box(
                        modifier =
                            Modifier
                                .weight(1f, fill = false)
                                .clip(RoundedCornerShape(12.dp))
                                .background(TypeFreeEmerald.copy(alpha = 0.16f))
                                .border(
                                    width = 1.dp,
                                    color = TypeFreeEmerald.copy(alpha = 0.55f),
                                    shape = RoundedCornerShape(12.dp),
                                ).padding(horizontal = 8.dp, vertical = 3.dp),
                    ) {
                        Text(
                            text = voiceToastText,
                            color = if (palette.isDark) Color(0xFF6EE7B7) else Color(0xFF047857),
                            fontSize = 10.5.sp,
                            fontWeight = FontWeight.Bold,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                    }
                } else if (showLeftInlineBannerForQwertyDiagnostics && isInlineAutofillBannerActive && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // The condition also requires API 30 (R). On older systems an active autofill
                    // flag is skipped, and the chain continues with the learned-term notice.
                    Api30InlineAutofillViewHost.InlineAutofillBannerRow(
                        autofillState = uiState.inlineAutofillState,
                        height = metrics.candidateChipHeight,
                        onDismiss = onDismissInlineAutofill,
                        modifier = Modifier.weight(1f, fill = false),
                    )
                } else if (showLeftInlineBannerForQwertyDiagnostics && !learnedTerm.isNullOrBlank()) {
                    // Any non-blank learned term takes priority over quick toasts and clipboard
                    // notices. A null or blank term falls through to the next branch.
                    Box(
                        modifier =
                            Modifier
                                .weight(1f, fill = false)
                                .clip(RoundedCornerShape(12.dp))
                                .background(TypeFreeEmerald.copy(alpha = 0.15f))
                                .border(1.dp, TypeFreeEmerald.copy(alpha = 0.45f), RoundedCornerShape(12.dp))
                                .padding(horizontal = 8.dp, vertical = 3.dp),
                    ) {
                        // The learned term is interpolated into every language template, so a long
                        // term ellipsizes the whole sentence at the end.
                        Text(
                            text = tr(
                                "✓ 已自动收入词典「${learnedTerm}」",
                                "✓ Added \"${learnedTerm}\" to dictionary",
                                "✓ 已自動收入詞典「${learnedTerm}」",
                            ),
                            color = if (palette.isDark) Color(0xFF6EE7B7) else Color(0xFF047857),
                            fontSize = 11.sp,
                            fontWeight = FontWeight.SemiBold,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                    }
                } else if (showLeftInlineBannerForQwertyDiagnostics && !quickToast.isNullOrBlank()) {
                    // The quick toast uses palette capsule and border colors instead of the
                    // emerald tint the voice, learned-term and clipboard notices use.
                    Box(
                        modifier =
                            Modifier
                                .weight(1f, fill = false)
                                .clip(RoundedCornerShape(12.dp))
                                .background(palette.capsuleSelectedBg)
                                .border(
                                    width = 1.dp,
                                    color = palette.keyBorder,
                                    shape = RoundedCornerShape(12.dp),
                                )
                                .padding(horizontal = 8.dp, vertical = 3.dp),
                    ) {
                        // quickToast is smart-cast to non-null here, because isNullOrBlank
                        // returned false in the branch condition.
                        Text(
                            text = quickToast,
                            color = palette.keyTextPrimary,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.SemiBold,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                    }
                } else if (showLeftInlineBannerForQwertyDiagnostics && isClipboardBannerActive) {
                    // This branch relies on freshClip being non-null whenever
                    // isClipboardBannerActive is true. A null clip here would throw from the !!
                    // assertion.
                    val clip = freshClip!!
                    val rawText = clip.text
                    // 相同 clip.text 跨重组只解析一次。
                    val decoded =
                        remember(rawText) {
                            // Tries to decode the clip as a theme or keyboard-layout package. A
                            // non-null result sends the banner down the import form.
                            ThemeJsonCodec.decodeAnyFromClipboardOrScan(clip.text)
                        }
                    val otpExtraction =
                        remember(rawText, decoded) {
                            // Smart extraction runs only when the clip is not a theme or layout
                            // package, so config text never becomes a code chip. Both keys make it
                            // recompute when either the text or the decode result changes.
                            if (decoded != null) null else ClipboardSmartExtractor.extractPrimary(clip.text)
                        }
                    // 剪切板识别时保留墨色 emerald，避免与既有胶囊色系漂移。
                    val bannerInk = Color(if (palette.isDark) 0xFF6EE7B7L else 0xFF047857L)
                    // The fill and the border alpha are shared by the OTP and preview forms. The
                    // import form uses its own stronger fill.
                    val bannerFill = TypeFreeEmerald.copy(alpha = 0.15f)
                    val bannerAccentBorder = TypeFreeEmerald.copy(alpha = 0.65f)
                    val bannerShape = RoundedCornerShape(13.dp)
                    // Three mutually exclusive forms follow. An import capsule shows when decoding
                    // succeeded. A split code chip shows when extraction found a value different
                    // from the whole text. Otherwise a full-text paste preview shows.
                    if (decoded != null) {
                        // 配置包（主题 / 自定义键盘布局）：单一胶囊，点击即导入，不做 OTP / smartExtract。
                        val healBanner: String =
                            when (decoded) {
                                is ThemeJsonCodec.DecodedThemeOrLayout.DecodedTheme -> {
                                    // The English UI shows nameEn, the Chinese variants show name,
                                    // and tr picks the matching language template around it.
                                    val nm = (if (appLang == AppLang.EN) decoded.spec.nameEn else decoded.spec.name)
                                    tr(
                                        "🎨 皮肤「$nm」· 一键试戴",
                                        "🎨 Try \"$nm\"",
                                        "🎨 皮膚「$nm」· 一鍵試戴",
                                    )
                                }
                                is ThemeJsonCodec.DecodedThemeOrLayout.DecodedLayout -> {
                                    // Same name selection as the theme case, applied to layouts.
                                    val nm = (if (appLang == AppLang.EN) decoded.spec.nameEn else decoded.spec.name)
                                    tr(
                                        "⌨️ 配列「$nm」· 一键启用",
                                        "⌨️ Apply \"$nm\"",
                                        "⌨️ 配列「$nm」· 一鍵啟用",
                                    )
                                }
                            }
                        // The outer row holds the import capsule and the dismiss button. The
                        // weighted capsule shrinks first, while the close button keeps its fixed
                        // size.
                        Row(
                            modifier = Modifier.weight(1f, fill = false),
                            horizontalArrangement = Arrangement.spacedBy(4.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Tapping hands the raw clip text, not the decoded object, to the
                            // import callback.
                            Row(
                                modifier =
                                    Modifier
                                        .weight(1f, fill = false)
                                        .height(26.dp)
                                        .clip(bannerShape)
                                        .background(TypeFreeEmerald.copy(alpha = 0.2f))
                                        .border(1.dp, bannerAccentBorder, bannerShape)
                                        .clickable(onClick = { onImportThemeOrLayoutFromClipboard(clip.text) })
                                        .padding(horizontal = 8.dp),
                                horizontalArrangement = Arrangement.spacedBy(4.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Text(
                                    text = healBanner,
                                    color = bannerInk,
                                    fontSize = 10.5.sp,
                                    fontWeight = FontWeight.Bold,
                                    overflow = TextOverflow.Ellipsis,
                                    maxLines = 1,
                                )
                            }
                            // requiredSize holds the close target at 22dp even when the parent
                            // offers less room, so dismissal stays reachable when the capsule is
                            // squeezed.
                            Box(
                                modifier =
                                    Modifier
                                        .requiredSize(22.dp)
                                        .clip(CircleShape)
                                        .background(palette.keyCapBg)
                                        .border(1.dp, palette.keyBorder, CircleShape)
                                        .clickable(onClick = onDismissFreshClipboardBanner),
                                contentAlignment = Alignment.Center,
                            ) {
                                Icon(
                                    TypeFreeIcons.close,
                                    contentDescription = "关闭主题导入提示",
                                    modifier = Modifier.size(10.dp),
                                    tint = palette.keyTextMuted,
                                )
                            }
                        }
                    } else if (otpExtraction != null && otpExtraction.extractedValue != clip.text.trim()) {
                        // 左段：提取出的验证码 / 取件码，点击直接上屏。
                        val otpLabelIcon: ImageVector =
                            when (otpExtraction.kind) {
                                // The icon follows the extraction kind. OTP codes and pickup codes
                                // get their own icons, and any other kind falls back to the
                                // clipboard icon.
                                SmartClipKind.OTP_CODE -> TypeFreeIcons.hashCode
                                SmartClipKind.PICKUP_CODE -> TypeFreeIcons.packageBox
                                else -> TypeFreeIcons.clipboard
                            }
                        // This form is reached only when the extracted value differs from the
                        // trimmed clip. For example, "Your code is 482913" yielding "482913" gives
                        // this two-chip form. A clip of " 482913 " trims to the same value and
                        // falls to the plain preview, where a separate chip would only repeat it.
                        Row(
                            modifier = Modifier.weight(1f, fill = false),
                            horizontalArrangement = Arrangement.spacedBy(4.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The left chip pastes only the extracted value. Its weight lets a
                            // long value ellipsize before the full-text chip and the close button
                            // lose room.
                            Row(
                                modifier =
                                    Modifier
                                        .weight(1f, fill = false)
                                        .height(26.dp)
                                        .clip(bannerShape)
                                        .background(bannerFill)
                                        .border(1.dp, TypeFreeEmerald.copy(alpha = 0.48f), bannerShape)
                                        .clickable(onClick = { onPasteClipboardText(otpExtraction.extractedValue) })
                                        .padding(horizontal = 8.dp),
                                horizontalArrangement = Arrangement.spacedBy(4.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Icon(
                                    otpLabelIcon,
                                    contentDescription = null,
                                    modifier = Modifier.size(11.dp),
                                    tint = bannerInk,
                                )
                                Text(
                                    text = otpExtraction.extractedValue,
                                    color = bannerInk,
                                    fontSize = 10.5.sp,
                                    fontWeight = FontWeight.Bold,
                                    overflow = TextOverflow.Ellipsis,
                                    maxLines = 1,
                                )
                            }
                            // 右段：粘贴全文胶囊，高度固定 26.dp。
                            Row(
                                modifier =
                                    Modifier
                                        .height(26.dp)
                                        .clip(bannerShape)
                                        .background(palette.keyCapBg)
                                        .border(1.dp, palette.keyBorder, bannerShape)
                                        .clickable(onClick = { onPasteClipboardText(clip.text) })
                                        .padding(horizontal = 6.dp),
                                horizontalArrangement = Arrangement.spacedBy(2.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // The full-text chip has no weight, so it keeps its natural width
                                // and the extracted-value chip shrinks instead.
                                Icon(
                                    TypeFreeIcons.clipboard,
                                    contentDescription = null,
                                    modifier = Modifier.size(10.5.dp),
                                    tint = palette.keyTextPrimary,
                                )
                                Text(
                                    text = tr("全文", "Full", "全文"),
                                    color = palette.keyTextPrimary,
                                    fontSize = 10.5.sp,
                                    fontWeight = FontWeight.SemiBold,
                                    maxLines = 1,
                                )
                            }
                            // Dismissing here, as in the other clipboard forms, calls the same
                            // onDismissFreshClipboardBanner callback.
                            Box(
                                modifier =
                                    Modifier
                                        .requiredSize(22.dp)
                                        .clip(CircleShape)
                                        .background(palette.keyCapBg)
                                        .border(1.dp, palette.keyBorder, CircleShape)
                                        .clickable(onClick = onDismissFreshClipboardBanner),
                                contentAlignment = Alignment.Center,
                            ) {
                                Icon(
                                    TypeFreeIcons.close,
                                    contentDescription = "关闭粘贴提示",
                                    modifier = Modifier.size(10.dp),
                                    tint = palette.keyTextMuted,
                                )
                            }
                        }
                    } else {
                        // 剪贴板全文较长，顶栏只显示单行预览。
                        val previewText =
                            ClipboardSmartExtractor.formatSingleLinePreview(clip.text, 10)
                        // The preview comes from formatSingleLinePreview applied to the whole clip
                        // with an argument of 10. Tapping still pastes the complete clip.text, not
                        // the preview.
                        Row(
                            modifier = Modifier.weight(1f, fill = false),
                            horizontalArrangement = Arrangement.spacedBy(4.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Row(
                                modifier =
                                    Modifier
                                        .weight(1f, fill = false)
                                        .height(26.dp)
                                        .clip(bannerShape)
                                        .background(bannerFill)
                                        .border(1.dp, TypeFreeEmerald.copy(alpha = 0.48f), bannerShape)
                                        .clickable(onClick = { onPasteClipboardText(clip.text) })
                                        .padding(horizontal = 8.dp),
                                horizontalArrangement = Arrangement.spacedBy(4.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Icon(
                                    TypeFreeIcons.clipboard,
                                    contentDescription = null,
                                    modifier = Modifier.size(11.dp),
                                    tint = bannerInk,
                                )
                                // The preview is wrapped in corner brackets for the Chinese
                                // templates and in quotes for English, written as escaped code
                                // points.
                                Text(
                                    text = tr(
                                        "粘贴\u300C${previewText}\u300D",
                                        "Paste \"${previewText}\"",
                                        "貼上\u300C${previewText}\u300D",
                                    ),
                                    color = bannerInk,
                                    fontSize = 10.5.sp,
                                    fontWeight = FontWeight.Bold,
                                    overflow = TextOverflow.Ellipsis,
                                    maxLines = 1,
                                )
                            }
                            Box(
                                modifier =
                                    Modifier
                                        .requiredSize(22.dp)
                                        .clip(CircleShape)
                                        .background(palette.keyCapBg)
                                        .border(1.dp, palette.keyBorder, CircleShape)
                                        .clickable(onClick = onDismissFreshClipboardBanner),
                                contentAlignment = Alignment.Center,
                            ) {
                                Icon(
                                    TypeFreeIcons.close,
                                    contentDescription = "关闭粘贴提示",
                                    modifier = Modifier.size(10.dp),
                                    tint = palette.keyTextMuted,
                                )
                            }
                        }
                    }
                } else if (slots.showStyleBadge) {
                    // A copy replaces only the name with the current language's tone-style name
                    // before the badge is built, so activeStyle itself stays unchanged.
                    val localizedStyle = activeStyle.copy(name = AppStrings.toneStyleName(activeStyle, appLang))
                    // This badge is last in the chain and has no left-notice guard. When the
                    // QWERTY plan hides the notice area, the badge can still appear if
                    // slots.showStyleBadge is set.
                    val styleLabel =
                        ImeLogic.buildCompactStyleBadgeText(
                            activeStyle = localizedStyle,
                            isAutoMatched = isAutoMatched,
                        )
                    // The background switches to the selected capsule color while the style picker
                    // is expanded, and the arrow below flips too, so the badge acts as the
                    // picker's toggle.
                    Row(
                        modifier =
                            Modifier
                                .weight(1f, fill = false)
                                .height(26.dp)
                                .clip(RoundedCornerShape(13.dp))
                                .background(
                                    color = if (uiState.isStylePickerExpanded) palette.capsuleSelectedBg else palette.keyCapBg,
                                )
                                .border(
                                    width = 1.dp,
                                    color = palette.keyBorder,
                                    shape = RoundedCornerShape(13.dp),
                                ).clickable(onClick = onToggleStylePicker)
                                .padding(horizontal = 6.dp),
                        horizontalArrangement = Arrangement.spacedBy(2.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Only the label has weight, so truncation shortens the style name while
                        // the arrow always stays visible.
                        Text(
                            text = styleLabel,
                            modifier = Modifier.weight(1f, fill = false),
                            color = palette.keyTextMuted,
                            fontSize = 10.5.sp,
                            fontWeight = FontWeight.Medium,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                        Text(
                            text = if (uiState.isStylePickerExpanded) "▴" else "▾",
                            color = palette.keyTextMuted,
                            fontSize = 10.5.sp,
                            fontWeight = FontWeight.Medium,
                            maxLines = 1,
                        )
                    }
                }
            }
            // The fixed 4dp gap keeps the left group from touching the right side when the
            // weighted left group fills up.
            Spacer(modifier = Modifier.width(4.dp))
            // Checking qwertyBarPlan for null also smart-casts it for the plan fields below. The
            // plan is built exactly when isQwertyRightCluster is true, so this branch matches that
            // flag.
            if (isQwertyRightCluster && qwertyBarPlan != null) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Each right pill appears only when the plan allows it. The ask-AI pill also
                    // adapts to whether the raw selected text is non-blank.
                    if (qwertyBarPlan.showRightAskAi) {
                        TopBarAskAiPill(
                            selected = uiState.rawSelectedText.isNotBlank(),
                            compact = qwertyBarPlan.compactAskAiIconOnly,
                            onClick = onOpenAskAiCard,
                        )
                    }
                    if (qwertyBarPlan.showRightJevCopilot) {
                        TopBarJevCopilotPill(
                            compact = qwertyBarPlan.compactJevIconOnly,
                            onClick = onOpenJevCopilot,
                        )
                    }
                    if (qwertyBarPlan.showRightVoicePen) {
                        TopBarVoicePenPill(
                            label = slots.voicePenLabel,
                            active = uiState.shouldShowTopBarSpeakToEditPill,
                            compact = qwertyBarPlan.compactVoicePenIconOnly,
                            onClick = onOpenHelpMeWrite,
                        )
                    }
                    // The hold-to-talk capsule always comes last in the right cluster and is not
                    // gated by the plan.
                    QwertyTopBarHoldVoiceCapsule(
                        listening = uiState.voicePhase is VoicePhase.Recording,
                        onTap = { onSelectTabMode(KeyboardTabMode.VOICE) },
                        onStart = onStartVoiceDictation,
                        onStop = onStopVoiceDictation,
                    )
                }
            } else {
                // Non-QWERTY right side: a 30dp-high segmented capsule with fixed segment widths,
                // so its width does not depend on the labels. With the voice segment it is
                // 30+52+34 plus 2×2dp spacing and 2×2dp padding, which is 124dp. In the VOICE tab
                // it is 52+34+2+4, which is 92dp.
                Row(
                    modifier =
                        Modifier
                            .height(30.dp)
                            .clip(RoundedCornerShape(15.dp))
                            .background(palette.capsuleTrackBg)
                            .border(1.dp, palette.keyBorder, RoundedCornerShape(15.dp))
                            .padding(2.dp),
                    horizontalArrangement = Arrangement.spacedBy(2.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The voice segment is offered only outside VOICE mode. It is never drawn
                    // selected and only switches to VOICE.
                    if (uiState.tabMode != KeyboardTabMode.VOICE) {
                        ModeSegmentItem(
                            selected = false,
                            width = 30.dp,
                            onClick = { onSelectTabMode(KeyboardTabMode.VOICE) },
                        ) {
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(2.dp),
                            ) {
                                Icon(
                                    TypeFreeIcons.mic,
                                    contentDescription = tr("语音口述或改写", "Voice Dictation or Rewrite", "語音口述或改寫"),
                                    modifier = Modifier.size(11.dp),
                                )
                            }
                        }
                    }
                    // The QWERTY badge shows the active scheme's short label in Chinese mode and
                    // the fixed "EN" otherwise.
                    val qwertyLang = if (uiState.isFlypyChineseMode) {
                        AppStrings.inputSchemeShortBadge(uiState.activeInputScheme, appLang)
                    } else {
                        "EN"
                    }
                    // The toggle condition in onClick equals the selected condition exactly, so
                    // the language toggle only fires when this segment is drawn highlighted. With
                    // the tool panel open, a tap reselects QWERTY instead.
                    ModeSegmentItem(
                        // QWERTY 段仅在 QWERTY 态且工具面板未展开时高亮。
                        selected = uiState.tabMode == KeyboardTabMode.QWERTY && !uiState.isToolPanelOpen,
                        width = 52.dp,
                        onClick = {
                            // 已在 QWERTY 态时再按 QWERTY 段则切换输入语言模式。
                            if (uiState.tabMode == KeyboardTabMode.QWERTY && !uiState.isToolPanelOpen) {
                                onToggleFlypyLanguageMode.invoke()
                            } else {
                                onSelectTabMode.invoke(KeyboardTabMode.QWERTY)
                            }
                        },
                    ) {
                        // QwertyModeLabel receives the computed badge together with the language
                        // and the full UI state.
                        QwertyModeLabel(appLang, uiState, qwertyLang)
                    }
                    // The translate segment never toggles. A tap always selects TRANSLATE, even
                    // when it is already selected.
                    ModeSegmentItem(
                        // 翻译段仅在 TRANSLATE 态且工具面板未展开时高亮。
                        selected = uiState.tabMode == KeyboardTabMode.TRANSLATE && !uiState.isToolPanelOpen,
                        width = 34.dp,
                        onClick = {
                            onSelectTabMode.invoke(KeyboardTabMode.TRANSLATE)
                        },
                    ) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(2.dp),
                        ) {
                            // The pen icon's content description names AI reply revision in the
                            // current language, for accessibility services.
                            Icon(
                                TypeFreeIcons.pen,
                                contentDescription = tr("AI 改写回复", "AI Reply Revision", "AI 改寫回復"),
                                modifier = Modifier.size(11.dp),
                            )
                        }
                    }
                }
            }
        }
}

/** Label of the QWERTY segment: the active scheme's short badge, or "EN" outside Chinese mode. */
@Composable
internal fun QwertyModeLabel(appLang: AppLang, uiState: ImeUiState, badge: String) {
    Text(
        text = badge,
        fontSize = if (appLang == AppLang.EN) 10.5.sp else 11.sp,
        fontWeight = if (uiState.tabMode == KeyboardTabMode.QWERTY) FontWeight.Bold else FontWeight.Medium,
        maxLines = 1,
    )
}
