package com.elsalin.ime.ime

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elsalin.core.theme.CustomKeyboardLayoutSpec
import com.elsalin.core.theme.LayoutKeyRole
import com.elsalin.ime.data.DoublePinyinLayout
import com.elsalin.ime.data.InputScheme
import com.elsalin.ime.data.KeycapBadgeMode
import com.elsalin.ime.data.SpaceLongPressAction
import com.elsalin.ime.ui.theme.LocalThemeVisualEffectBus
import com.elsalin.ime.ui.theme.LocalTypeFreeKeyboardPalette
import kotlinx.coroutines.flow.collectLatest
import kotlin.math.roundToInt

// Draws the custom grid keyboard surface: every normalized key box is placed by its fractional
// position inside the available constraints and rendered according to its role.
@Composable
fun CustomGridKeyboardSurface(
    layoutSpec: CustomKeyboardLayoutSpec,
    enterActionInfo: EnterActionInfo,
    isFlypyChineseMode: Boolean,
    activeInputScheme: InputScheme,
    doublePinyinLayout: DoublePinyinLayout,
    flypyComposingCode: String,
    flypyCandidateCount: Int,
    commaPeriodQuickSelect: Boolean,
    shiftState: ShiftKeyState,
    onShiftTap: () -> Unit,
    onShiftLongPress: () -> Unit,
    onConsumeShiftAfterCommit: () -> Unit,
    onCommitChar: (String) -> Unit,
    onCommitSecondarySymbol: (String) -> Unit,
    onInsertPairedSymbol: (String, String) -> Unit,
    onMoveCursorByStep: (Int) -> Unit,
    onCommaOrPeriodKey: (isComma: Boolean) -> Unit,
    onInsertSpace: () -> Unit,
    onToggleFlypyLanguageMode: () -> Unit,
    onClearComposing: () -> Unit,
    onToggleSymbolLayer: () -> Unit,
    onOpenEmojiPanel: () -> Unit,
    onBackspace: () -> Unit,
    onSwipeUpBackspaceAction: () -> Unit,
    backspaceSwipeBadge: String,
    onEnterOrNewline: () -> Unit,
    onSwitchSystemIme: () -> Unit,
    onOpenClipboard: () -> Unit = {},
    onSwitchToVoice: () -> Unit = {},
    onUndoAction: () -> Unit = {},
    keyGestureProfile: KeyGestureProfile,
    onExecuteKeyGesture: (KeyGestureBinding) -> Unit,
    keycapBadgeMode: KeycapBadgeMode,
    customSchemaDisplayName: String?,
    spaceLongPressAction: SpaceLongPressAction,
    isInPlaceVoiceActive: Boolean,
    onHoldStartInPlaceVoice: () -> Unit,
    onHoldReleaseInPlaceVoice: () -> Unit,
    onSwipeUpPeriodSlash: (() -> Unit)?,
    onPressPreviewStart: (String, Offset, IntSize) -> Long,
    onPressPreviewEnd: (Long) -> Unit,
    modifier: Modifier = Modifier
) {
    val palette = LocalTypeFreeKeyboardPalette.current
    val metrics = LocalKeyboardMetrics.current
    val themeVisual = LocalThemeVisualEffectBus.current
    val feedback = LocalKeyFeedbackTrigger.current
    val view = LocalView.current
    val density = LocalDensity.current
    // Compiled once per layoutSpec instance. A spec that is mutated in place instead of replaced
    // keeps the old boxes.
    val boxes = remember(layoutSpec) { layoutSpec.compileNormalizedBoxes() }
    // The row count is read from the spec, not counted from the boxes. At five or more rows, the
    // letter size and vertical padding below are reduced.
    val rowCount = remember(layoutSpec) { layoutSpec.effectiveRowCount() }
    // Any shift state other than OFF counts as upper case for committing letters.
    val isUpperCase = shiftState != ShiftKeyState.OFF
    // Chinese mode shows uppercase keycaps even with shift off. Commits follow isUpperCase only,
    // so the label can read "A" while "a" is committed.
    val uppercaseKeycaps = isFlypyChineseMode || isUpperCase
    val isFlypyComposing = isFlypyChineseMode && flypyComposingCode.isNotEmpty()
    // Example with uppercase keycaps, keyFontScale 1.0 and five rows: 18 × 1.0 × 0.90 = 16.2 sp.
    // With four rows and lowercase keycaps it is 19.8 sp.
    val letterScale = if (rowCount >= 5) 0.90f else 1.0f
    val baseLetterFont = (if (uppercaseKeycaps) 18f else 19.8f) * metrics.keyFontScale * letterScale
    val letterFontWeight =
        if (uppercaseKeycaps) {
            FontWeight.Medium
        } else {
            FontWeight.Normal
        }
    val cellHorizontalPadding = 2.dp
    // Five-row layouts get tighter vertical padding so each key keeps more of its shorter cell.
    val cellVerticalPadding = if (rowCount >= 5) 2.2.dp else 3.dp

    // Records the surface origin in window coordinates each time it is laid out.
    var rootBoundsInWindowPx by remember { mutableStateOf(Offset.Zero) }
    BoxWithConstraints(
        modifier =
            modifier
                .fillMaxSize()
                .onGloballyPositioned { rootBoundsInWindowPx = it.positionInWindow() },
    ) {
        // Box fractions are scaled against the pixel constraints of this container.
        val boxWidth = constraints.maxWidth.toFloat().coerceAtLeast(1f)
        val boxHeight = constraints.maxHeight.toFloat().coerceAtLeast(1f)
        // Cells are emitted in list order inside one Box. Where boxes overlap, later cells draw on
        // top and take touches first.
        for (cell in boxes) {
            // The center is in this container's pixel space, not window space. Example: x = 0.1, w
            // = 0.2, width 1000 px gives 100 + 100 = 200 px.
            val cellCenterX = cell.x * boxWidth + cell.w * boxWidth * 0.5f
            val cellCenterY = cell.y * boxHeight + cell.h * boxHeight * 0.5f
            // The offset is rounded to whole pixels while the size below comes from the unrounded
            // float. Adjacent edges can therefore differ by up to half a pixel.
            val leftPx = (cell.x * boxWidth).roundToInt()
            val topPx = (cell.y * boxHeight).roundToInt()
            val widthDp = with(density) { (cell.w * boxWidth).toDp() }
            val heightDp = with(density) { (cell.h * boxHeight).toDp() }
            val cellModifier =
                Modifier
                    .offset { IntOffset(leftPx, topPx) }
                    .size(width = widthDp, height = heightDp)
            // This when covers every LayoutKeyRole. A new role needs its own branch here.
            when (cell.role) {
                LayoutKeyRole.CHAR -> {
                    // An empty text falls back to the label as the committed string.
                    val commitChar = cell.text.ifEmpty { cell.label }
                    val first = commitChar.firstOrNull()
                    // True only for a single character whose lowercase form is in a–z. "A" and "a"
                    // qualify; "ab", "é" and digits do not.
                    val isLatinLowercaseChar =
                        first?.lowercaseChar()?.let { lower -> lower in 'a'..'z' && commitChar.length == 1 } ==
                            true
                    val primaryLabel =
                        when {
                            // An explicit label always wins, so labelled keys never change case
                            // with shift or language mode.
                            cell.label.isNotEmpty() -> cell.label
                            isLatinLowercaseChar && uppercaseKeycaps -> commitChar.uppercase()
                            isLatinLowercaseChar -> commitChar.lowercase()
                            else -> commitChar
                        }
                    val finalCommit =
                        if (isLatinLowercaseChar && isUpperCase) {
                            commitChar.uppercase()
                        } else {
                            commitChar
                        }
                    // The gesture profile is consulted only for single Latin letters. Here `first`
                    // is non-null because the flag implies a one-character string.
                    val swipeUpGesture = if (isLatinLowercaseChar) keyGestureProfile.resolveSwipeUp(first) else null
                    val longPressGesture = if (isLatinLowercaseChar) keyGestureProfile.resolveLongPress(first) else null
                    val swipeHintFromJson = cell.swipeUpText
                    val longPressHintFromJson = cell.longPressText
                    // A hint from the layout takes priority over the gesture profile. A gesture
                    // whose compact badge is empty shows no badge.
                    val swipeBadge =
                        swipeHintFromJson ?: swipeUpGesture?.compactKeycapBadge()?.takeIf { it.isNotEmpty() }
                    val longPressBadge =
                        longPressHintFromJson ?: longPressGesture?.compactKeycapBadge()?.takeIf { it.isNotEmpty() }
                    // Only the center badge depends on the mode. Both corner badges are passed
                    // whatever mode is selected.
                    val badgeFromMode =
                        when (keycapBadgeMode) {
                            KeycapBadgeMode.SWIPE_UP -> swipeBadge
                            KeycapBadgeMode.LONG_PRESS -> longPressBadge
                            KeycapBadgeMode.NONE -> null
                        }
                    // Multi-character labels use a fixed 14 sp, ignoring keyFontScale and the
                    // row-count scale.
                    val fontSize = if (primaryLabel.length > 1) 14.sp else baseLetterFont.sp
                    // Keyed on the cell center, so the lambda is rebuilt when the container size
                    // changes and particles keep starting at the key's current position.
                    val triggerCharKey =
                        remember(themeVisual, cellCenterX, cellCenterY, palette) {
                            {
                                themeVisual.onKeyPressAt(
                                    cellCenterX,
                                    cellCenterY,
                                    palette.particleEffect,
                                    palette.maxParticles,
                                )
                            }
                        }
                    // Shift is consumed only after a letter commit. Symbols and multi-character
                    // keys leave the shift state as it was.
                    val commitAction =
                        remember(onCommitChar, finalCommit, isLatinLowercaseChar, onConsumeShiftAfterCommit) {
                            {
                                onCommitChar(finalCommit)
                                if (isLatinLowercaseChar) {
                                    onConsumeShiftAfterCommit()
                                }
                            }
                        }
                    // A layout-provided swipe text beats the gesture profile. Null means the cell
                    // gets no swipe-up handler.
                    val swipeUp =
                        when {
                            swipeHintFromJson != null ->
                                remember(onCommitSecondarySymbol, swipeHintFromJson) {
                                    {
                                        onCommitSecondarySymbol(swipeHintFromJson)
                                        // The trailing Unit fixes the lambda's return type to Unit
                                        // whatever the callback returns.
                                        Unit
                                    }
                                }
                            swipeUpGesture != null ->
                                remember(onExecuteKeyGesture, swipeUpGesture) {
                                    {
                                        onExecuteKeyGesture(swipeUpGesture)
                                        Unit
                                    }
                                }
                            else -> null
                        }
                    // Same precedence as swipe-up: the layout's long-press text first, then the
                    // gesture profile, otherwise no handler.
                    val longPress =
                        when {
                            longPressHintFromJson != null ->
                                remember(onCommitSecondarySymbol, longPressHintFromJson) {
                                    {
                                        onCommitSecondarySymbol(longPressHintFromJson)
                                        Unit
                                    }
                                }
                            longPressGesture != null ->
                                remember(onExecuteKeyGesture, longPressGesture) {
                                    {
                                        onExecuteKeyGesture(longPressGesture)
                                        Unit
                                    }
                                }
                            else -> null
                        }
                    GridInteractiveCharCell(
                        primaryLabel = primaryLabel,
                        centerBadge = badgeFromMode,
                        cornerNorthEastBadge = swipeBadge,
                        cornerNorthWestBadge = longPressBadge,
                        primaryLabelFontSize = fontSize,
                        primaryLabelFontWeight = letterFontWeight,
                        accentStyle = cell.isAccent,
                        horizontalPadding = cellHorizontalPadding,
                        verticalPadding = cellVerticalPadding,
                        onTriggerKeyCapParticles = triggerCharKey,
                        onKeyPreviewStart = onPressPreviewStart,
                        onKeyPreviewStop = onPressPreviewEnd,
                        onCommit = commitAction,
                        onSwipeUp = swipeUp,
                        onLongPress = longPress,
                        modifier = cellModifier,
                    )
                }
                LayoutKeyRole.COMMA_SMART -> {
                    val n = flypyCandidateCount
                    // The "2" quick-select badge appears only while composing, with quick select
                    // enabled and at least two candidates.
                    val commitKeyFlypyBottomMid =
                        n >= 2 && commaPeriodQuickSelect && isFlypyComposing
                    // The semicolon shortcut exists only in Chinese mode when nothing is being
                    // composed.
                    val showSemicolonShortcut = isFlypyChineseMode && !isFlypyComposing
                    // Chinese mode shows the full-width comma; other modes show the ASCII comma.
                    val commaLabel = if (isFlypyChineseMode) "，" else ","
                    // The quick-select badge takes precedence over the semicolon badge. Both
                    // conditions cannot hold at once, because one requires composing and the other
                    // requires not composing.
                    val cornerBadge =
                        when {
                            commitKeyFlypyBottomMid -> "2"
                            showSemicolonShortcut -> ";"
                            else -> null
                        }
                    val commaTrigger =
                        remember(themeVisual, cellCenterX, cellCenterY, palette) {
                            {
                                themeVisual.onKeyPressAt(
                                    cellCenterX,
                                    cellCenterY,
                                    palette.particleEffect,
                                    palette.maxParticles,
                                )
                            }
                        }
                    // The tap always reports isComma = true. Labels and badges do not change which
                    // callback runs.
                    val commaSelect =
                        remember(onCommaOrPeriodKey) {
                            {
                                onCommaOrPeriodKey(true)
                                Unit
                            }
                        }
                    // Swipe-up and long-press both commit ";" and exist only while the semicolon
                    // shortcut is shown. The corner badges still read ";" when these handlers are
                    // null.
                    val commaSwipeUp =
                        if (showSemicolonShortcut) {
                            remember(onCommitChar) {
                                {
                                    onCommitChar(";")
                                    Unit
                                }
                            }
                        } else {
                            null
                        }
                    val commaLongPress =
                        if (showSemicolonShortcut) {
                            remember(onCommitChar) {
                                {
                                    onCommitChar(";")
                                    Unit
                                }
                            }
                        } else {
                            null
                        }
                    GridInteractiveCharCell(
                        primaryLabel = commaLabel,
                        centerBadge = cornerBadge,
                        cornerNorthEastBadge = ";",
                        cornerNorthWestBadge = ";",
                        emphasizeCenterBadge = commitKeyFlypyBottomMid,
                        primaryLabelFontSize = 17.sp,
                        primaryLabelFontWeight = FontWeight.Medium,
                        smartPrimaryPunctuation = true,
                        horizontalPadding = cellHorizontalPadding,
                        verticalPadding = cellVerticalPadding,
                        onTriggerKeyCapParticles = commaTrigger,
                        onKeyPreviewStart = null,
                        onKeyPreviewStop = null,
                        onCommit = commaSelect,
                        onSwipeUp = commaSwipeUp,
                        onLongPress = commaLongPress,
                        modifier = cellModifier,
                    )
                }
                LayoutKeyRole.PERIOD_SMART -> {
                    val n = flypyCandidateCount
                    // Mirrors the comma rule, but the "3" badge needs at least three candidates.
                    val commitKeyFlypyFar =
                        isFlypyComposing && commaPeriodQuickSelect && n >= 3
                    val periodLabel = if (isFlypyChineseMode) "。" else "."
                    val cornerBadge =
                        when {
                            commitKeyFlypyFar -> "3"
                            // When not composing in Chinese mode, the center badge advertises the
                            // "/" swipe.
                            !isFlypyComposing && isFlypyChineseMode -> "/"
                            else -> null
                        }
                    val periodTrigger =
                        remember(themeVisual, cellCenterX, cellCenterY, palette) {
                            {
                                themeVisual.onKeyPressAt(
                                    cellCenterX,
                                    cellCenterY,
                                    palette.particleEffect,
                                    palette.maxParticles,
                                )
                            }
                        }
                    val periodSelect =
                        remember(onCommaOrPeriodKey) {
                            {
                                onCommaOrPeriodKey(false)
                                Unit
                            }
                        }
                    // Swipe-up works whenever nothing is being composed, in both language modes,
                    // not only in Chinese mode.
                    val periodSwipeUp =
                        if (!isFlypyComposing) {
                            remember(onSwipeUpPeriodSlash, onCommitChar) {
                                {
                                    // A supplied onSwipeUpPeriodSlash replaces the plain "/"
                                    // commit entirely.
                                    if (onSwipeUpPeriodSlash != null) {
                                        onSwipeUpPeriodSlash()
                                    } else {
                                        onCommitChar("/")
                                    }
                                }
                            }
                        } else {
                            null
                        }
                    // Long-press commits the half-width "." only in Chinese mode while not
                    // composing. In other modes the tap already produces ".".
                    val periodLongPress =
                        if (!isFlypyComposing && isFlypyChineseMode) {
                            remember(onCommitSecondarySymbol) {
                                {
                                    onCommitSecondarySymbol(".")
                                    Unit
                                }
                            }
                        } else {
                            null
                        }
                    GridInteractiveCharCell(
                        primaryLabel = periodLabel,
                        centerBadge = cornerBadge,
                        cornerNorthEastBadge = "/",
                        cornerNorthWestBadge = ".",
                        emphasizeCenterBadge = commitKeyFlypyFar,
                        primaryLabelFontSize = 17.sp,
                        primaryLabelFontWeight = FontWeight.Medium,
                        smartPrimaryPunctuation = true,
                        horizontalPadding = cellHorizontalPadding,
                        verticalPadding = cellVerticalPadding,
                        onTriggerKeyCapParticles = periodTrigger,
                        onKeyPreviewStart = null,
                        onKeyPreviewStop = null,
                        onCommit = periodSelect,
                        onSwipeUp = periodSwipeUp,
                        onLongPress = periodLongPress,
                        modifier = cellModifier,
                    )
                }
                LayoutKeyRole.SHIFT_OR_CLEAR -> {
                    // Shift and clear share one cell. The composing flag is passed so the cell
                    // itself decides which behaviour applies.
                    val shiftTrigger =
                        remember(themeVisual, cellCenterX, cellCenterY, palette) {
                            {
                                themeVisual.onKeyPressAt(
                                    cellCenterX,
                                    cellCenterY,
                                    palette.particleEffect,
                                    palette.maxParticles,
                                )
                            }
                        }
                    SharedShiftOrClearCell(
                        shiftState = shiftState,
                        isFlypyComposing = isFlypyComposing,
                        horizontalPadding = cellHorizontalPadding,
                        verticalPadding = cellVerticalPadding,
                        onTriggerKeyCapParticles = shiftTrigger,
                        onShiftTap = onShiftTap,
                        onShiftLongPress = onShiftLongPress,
                        modifier = cellModifier,
                    )
                }
                LayoutKeyRole.BACKSPACE -> {
                    val backspaceTrigger =
                        remember(themeVisual, cellCenterX, cellCenterY, palette) {
                            {
                                themeVisual.onKeyPressAt(
                                    cellCenterX,
                                    cellCenterY,
                                    palette.particleEffect,
                                    palette.maxParticles,
                                )
                            }
                        }
                    SharedRepeatingBackspaceCell(
                        backspaceSwipeBadge = backspaceSwipeBadge,
                        horizontalPadding = cellHorizontalPadding,
                        verticalPadding = cellVerticalPadding,
                        onTriggerKeyCapParticles = backspaceTrigger,
                        onBackspace = onBackspace,
                        onSwipeUpAction = onSwipeUpBackspaceAction,
                        modifier = cellModifier,
                    )
                }
                LayoutKeyRole.SPACE_SMART -> {
                    val spaceTrigger =
                        remember(themeVisual, cellCenterX, cellCenterY, palette) {
                            {
                                themeVisual.onKeyPressAt(
                                    cellCenterX,
                                    cellCenterY,
                                    palette.particleEffect,
                                    palette.maxParticles,
                                )
                            }
                        }
                    // The space cell receives both the cursor-step and language-toggle callbacks.
                    // Which gesture maps to which callback is decided inside the cell.
                    SharedSmartSpaceCell(
                        isFlypyChineseMode = isFlypyChineseMode,
                        activeInputScheme = activeInputScheme,
                        doublePinyinLayout = doublePinyinLayout,
                        customSchemaDisplayName = customSchemaDisplayName,
                        isFlypyComposing = isFlypyComposing,
                        spaceLongPressAction = spaceLongPressAction,
                        isInPlaceVoiceActive = isInPlaceVoiceActive,
                        horizontalPadding = cellHorizontalPadding,
                        verticalPadding = cellVerticalPadding,
                        onTriggerKeyCapParticles = spaceTrigger,
                        onSpaceChar = onInsertSpace,
                        onMoveCursorByStep = onMoveCursorByStep,
                        onToggleFlypyLanguageMode = onToggleFlypyLanguageMode,
                        onStartInPlaceVoice = onHoldStartInPlaceVoice,
                        onReleaseInPlaceVoice = onHoldReleaseInPlaceVoice,
                        modifier = cellModifier,
                    )
                }
                LayoutKeyRole.ENTER_SMART -> {
                    // Enter owns its interaction source so particles and key-down feedback fire on
                    // the press itself rather than on click, which only fires on release.
                    val hasPaired = remember { MutableInteractionSource() }
                    val hasPressed = hasPaired.collectIsPressedAsState()
                    // Keyed on the remembered source, so the collector starts once for the life of
                    // this cell and is not restarted on recomposition.
                    LaunchedEffect(hasPaired) {
                        // collectLatest cancels any handling still running for an earlier
                        // interaction when a new one arrives.
                        hasPaired.interactions.collectLatest { interaction ->
                            if (interaction is PressInteraction.Press) {
                                themeVisual.onKeyPressAt(
                                    cellCenterX,
                                    cellCenterY,
                                    palette.particleEffect,
                                    palette.maxParticles,
                                )
                                feedback.onKeyDown(view)
                            }
                        }
                    }
                    // The key is highlighted when the layout marks it as accent, or when an editor
                    // action is available and nothing is being composed.
                    val routeHighlight = cell.isAccent || (!isFlypyComposing && enterActionInfo.performEditorActionId != null)
                    val enterBg =
                        when {
                            // The highlighted colour dims to 84 % alpha while pressed instead of
                            // switching to the normal pressed colour.
                            routeHighlight && hasPressed.value -> palette.primaryMicSolid.copy(alpha = 0.84f)
                            routeHighlight -> palette.primaryMicSolid
                            hasPressed.value -> palette.keyCapPressedBg
                            else -> palette.keyCapSecondaryBg
                        }
                    val enterFg = if (routeHighlight) palette.onPrimaryMic else palette.keyCapSecondaryText
                    // indication is null because ThemedKeycapSurface draws the pressed state from
                    // hasPressed. A default ripple would be drawn on top of it.
                    Box(
                        modifier =
                            cellModifier
                                .clickable(
                                    interactionSource = hasPaired,
                                    indication = null,
                                    onClick = onEnterOrNewline,
                                ).padding(horizontal = cellHorizontalPadding, vertical = cellVerticalPadding),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        ThemedKeycapSurface(
                            pressed = hasPressed.value,
                            isFunctionKey = true,
                            containerColor = enterBg,
                            borderColor =
                                if (routeHighlight) {
                                    // The highlighted fill has no border. Unhighlighted keys get
                                    // the theme border at 65 % alpha.
                                    Color.Transparent
                                } else {
                                    palette.keyBorder.copy(alpha = 0.65f)
                                },
                            shadowColor = palette.keyShadow,
                        ) {
                            BasicText(
                                text = if (isFlypyComposing) "↵" else enterActionInfo.label,
                                style =
                                    TextStyle(
                                        color = enterFg,
                                        fontSize = 15.sp,
                                        fontWeight = FontWeight.Medium,
                                    ),
                            )
                        }
                    }
                }
                LayoutKeyRole.LAYER_SYMBOL_EMOJI -> {
                    val modeSymbolTrigger =
                        remember(themeVisual, cellCenterX, cellCenterY, palette) {
                            {
                                themeVisual.onKeyPressAt(
                                    cellCenterX,
                                    cellCenterY,
                                    palette.particleEffect,
                                    palette.maxParticles,
                                )
                            }
                        }
                    // A blank label falls back to "123". The secondary action opens the emoji
                    // panel.
                    GridSimpleFunctionCell(
                        bottomLabel = cell.label.ifBlank { "123" },
                        cornerNorthEastBadge = "↑☺",
                        useAccentStyle = cell.isAccent,
                        horizontalPadding = cellHorizontalPadding,
                        verticalPadding = cellVerticalPadding,
                        onTriggerKeyCapParticles = modeSymbolTrigger,
                        onPrimaryTap = onToggleSymbolLayer,
                        onSecondaryAction = onOpenEmojiPanel,
                        modifier = cellModifier,
                    )
                }
                LayoutKeyRole.LANGUAGE_TOGGLE -> {
                    val langTrigger =
                        remember(themeVisual, cellCenterX, cellCenterY, palette) {
                            {
                                themeVisual.onKeyPressAt(
                                    cellCenterX,
                                    cellCenterY,
                                    palette.particleEffect,
                                    palette.maxParticles,
                                )
                            }
                        }
                    GridSimpleFunctionCell(
                        bottomLabel = if (isFlypyChineseMode) "中" else "EN",
                        cornerNorthEastBadge = if (isFlypyChineseMode) "英" else "中",
                        useAccentStyle = cell.isAccent,
                        horizontalPadding = cellHorizontalPadding,
                        verticalPadding = cellVerticalPadding,
                        onTriggerKeyCapParticles = langTrigger,
                        onPrimaryTap = onToggleFlypyLanguageMode,
                        onSecondaryAction = onSwitchSystemIme,
                        modifier = cellModifier,
                    )
                }
                LayoutKeyRole.TAB -> {
                    val tabTrigger =
                        remember(themeVisual, cellCenterX, cellCenterY, palette) {
                            {
                                themeVisual.onKeyPressAt(
                                    cellCenterX,
                                    cellCenterY,
                                    palette.particleEffect,
                                    palette.maxParticles,
                                )
                            }
                        }
                    val tabTap =
                        remember(onCommitSecondarySymbol) {
                            {
                                // Tab is sent through the secondary-symbol path rather than
                                // onCommitChar, so the letter-commit shift handling is not
                                // involved.
                                onCommitSecondarySymbol("\t")
                                Unit
                            }
                        }
                    GridSimpleFunctionCell(
                        bottomLabel = cell.label.ifBlank { "Tab" },
                        useAccentStyle = cell.isAccent,
                        horizontalPadding = cellHorizontalPadding,
                        verticalPadding = cellVerticalPadding,
                        onTriggerKeyCapParticles = tabTrigger,
                        onPrimaryTap = tabTap,
                        modifier = cellModifier,
                    )
                }
                LayoutKeyRole.ESCAPE -> {
                    val escTrigger =
                        remember(themeVisual, cellCenterX, cellCenterY, palette) {
                            {
                                themeVisual.onKeyPressAt(
                                    cellCenterX,
                                    cellCenterY,
                                    palette.particleEffect,
                                    palette.maxParticles,
                                )
                            }
                        }
                    val escTap =
                        remember(isFlypyComposing, onClearComposing) {
                            {
                                if (isFlypyComposing) {
                                    onClearComposing()
                                }
                            }
                        }
                    GridSimpleFunctionCell(
                        bottomLabel = cell.label.ifBlank { "Esc" },
                        useAccentStyle = cell.isAccent,
                        horizontalPadding = cellHorizontalPadding,
                        verticalPadding = cellVerticalPadding,
                        onTriggerKeyCapParticles = escTrigger,
                        onPrimaryTap = escTap,
                        modifier = cellModifier,
                    )
                }
                LayoutKeyRole.ARROW_LEFT -> {
                    val leftTrigger =
                        remember(themeVisual, cellCenterX, cellCenterY, palette) {
                            {
                                themeVisual.onKeyPressAt(
                                    cellCenterX,
                                    cellCenterY,
                                    palette.particleEffect,
                                    palette.maxParticles,
                                )
                            }
                        }
                    // Left and right move the cursor one step in either direction.
                    val leftTap =
                        remember(onMoveCursorByStep) {
                            {
                                onMoveCursorByStep(-1)
                                Unit
                            }
                        }
                    GridSimpleFunctionCell(
                        bottomLabel = cell.label.ifBlank { "←" },
                        horizontalPadding = cellHorizontalPadding,
                        verticalPadding = cellVerticalPadding,
                        onTriggerKeyCapParticles = leftTrigger,
                        onPrimaryTap = leftTap,
                        modifier = cellModifier,
                    )
                }
                LayoutKeyRole.ARROW_RIGHT -> {
                    val rightTrigger =
                        remember(themeVisual, cellCenterX, cellCenterY, palette) {
                            {
                                themeVisual.onKeyPressAt(
                                    cellCenterX,
                                    cellCenterY,
                                    palette.particleEffect,
                                    palette.maxParticles,
                                )
                            }
                        }
                    val rightTap =
                        remember(onMoveCursorByStep) {
                            {
                                onMoveCursorByStep(1)
                                Unit
                            }
                        }
                    GridSimpleFunctionCell(
                        bottomLabel = cell.label.ifBlank { "→" },
                        horizontalPadding = cellHorizontalPadding,
                        verticalPadding = cellVerticalPadding,
                        onTriggerKeyCapParticles = rightTrigger,
                        onPrimaryTap = rightTap,
                        modifier = cellModifier,
                    )
                }
                LayoutKeyRole.ARROW_UP -> {
                    val upTrigger =
                        remember(themeVisual, cellCenterX, cellCenterY, palette) {
                            {
                                themeVisual.onKeyPressAt(
                                    cellCenterX,
                                    cellCenterY,
                                    palette.particleEffect,
                                    palette.maxParticles,
                                )
                            }
                        }
                    // Up moves 15 steps backward rather than by a text line, so the landing point
                    // depends on content, not on line layout.
                    val upTap =
                        remember(onMoveCursorByStep) {
                            {
                                onMoveCursorByStep(-15)
                                Unit
                            }
                        }
                    GridSimpleFunctionCell(
                        bottomLabel = cell.label.ifBlank { "↑" },
                        horizontalPadding = cellHorizontalPadding,
                        verticalPadding = cellVerticalPadding,
                        onTriggerKeyCapParticles = upTrigger,
                        onPrimaryTap = upTap,
                        modifier = cellModifier,
                    )
                }
                LayoutKeyRole.ARROW_DOWN -> {
                    val downTrigger =
                        remember(themeVisual, cellCenterX, cellCenterY, palette) {
                            {
                                themeVisual.onKeyPressAt(
                                    cellCenterX,
                                    cellCenterY,
                                    palette.particleEffect,
                                    palette.maxParticles,
                                )
                            }
                        }
                    // Down moves 15 steps forward, mirroring the up key.
                    val downTap =
                        remember(onMoveCursorByStep) {
                            {
                                onMoveCursorByStep(15)
                                Unit
                            }
                        }
                    GridSimpleFunctionCell(
                        bottomLabel = cell.label.ifBlank { "↓" },
                        horizontalPadding = cellHorizontalPadding,
                        verticalPadding = cellVerticalPadding,
                        onTriggerKeyCapParticles = downTrigger,
                        onPrimaryTap = downTap,
                        modifier = cellModifier,
                    )
                }
                LayoutKeyRole.CLIPBOARD_OPEN -> {
                    val clipTrigger =
                        remember(themeVisual, cellCenterX, cellCenterY, palette) {
                            {
                                themeVisual.onKeyPressAt(
                                    cellCenterX,
                                    cellCenterY,
                                    palette.particleEffect,
                                    palette.maxParticles,
                                )
                            }
                        }
                    GridSimpleFunctionCell(
                        bottomLabel = cell.label.ifBlank { "剪贴" },
                        horizontalPadding = cellHorizontalPadding,
                        verticalPadding = cellVerticalPadding,
                        onTriggerKeyCapParticles = clipTrigger,
                        onPrimaryTap = onOpenClipboard,
                        modifier = cellModifier,
                    )
                }
                LayoutKeyRole.VOICE_PANEL_OPEN -> {
                    val voiceTrigger =
                        remember(themeVisual, cellCenterX, cellCenterY, palette) {
                            {
                                themeVisual.onKeyPressAt(
                                    cellCenterX,
                                    cellCenterY,
                                    palette.particleEffect,
                                    palette.maxParticles,
                                )
                            }
                        }
                    // The voice key is always accent-styled, whatever cell.isAccent says.
                    GridSimpleFunctionCell(
                        bottomLabel = cell.label.ifBlank { "🎙" },
                        useAccentStyle = true,
                        horizontalPadding = cellHorizontalPadding,
                        verticalPadding = cellVerticalPadding,
                        onTriggerKeyCapParticles = voiceTrigger,
                        onPrimaryTap = onSwitchToVoice,
                        modifier = cellModifier,
                    )
                }
                LayoutKeyRole.UNDO_ACTION -> {
                    val undoTrigger =
                        remember(themeVisual, cellCenterX, cellCenterY, palette) {
                            {
                                themeVisual.onKeyPressAt(
                                    cellCenterX,
                                    cellCenterY,
                                    palette.particleEffect,
                                    palette.maxParticles,
                                )
                            }
                        }
                    GridSimpleFunctionCell(
                        bottomLabel = cell.label.ifBlank { "撤回" },
                        horizontalPadding = cellHorizontalPadding,
                        verticalPadding = cellVerticalPadding,
                        onTriggerKeyCapParticles = undoTrigger,
                        onPrimaryTap = onUndoAction,
                        modifier = cellModifier,
                    )
                }
                // A spacer draws nothing, but its box still occupies its share of the grid.
                LayoutKeyRole.SPACER -> Unit
            }
        }
    }
}
