/*
 * Renders a keyboard from a layout spec whose keys are boxes given as fractions of the surface.
 * CustomGridKeyboardSurface turns each box into a pixel offset and size, then branches on the
 * key's role to pick a cell composable and wire the host's callbacks into it. Character and
 * punctuation keys go through GridInteractiveCharCell, which runs its own pointer loop to tell a
 * tap from an upward swipe, a hold or a sideways drag. That loop also drives a press preview
 * through start and end callbacks that exchange a Long token. Function keys use
 * GridSimpleFunctionCell or SharedShiftOrClearCell, which rely on combinedClickable and watch
 * their interaction source to fire the particle effect and key feedback on press. Every cell
 * places its click or pointer handler before its padding, so the touch area spans the whole box
 * while the drawn keycap is inset.
 */
package com.elsalin.ime.ime

import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.awaitFirstDown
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
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import com.elsalin.core.theme.CustomKeyboardLayoutSpec
import com.elsalin.core.theme.LayoutKeyRole
import com.elsalin.ime.data.DoublePinyinLayout
import com.elsalin.ime.data.InputScheme
import com.elsalin.ime.data.KeycapBadgeMode
import com.elsalin.ime.data.SpaceLongPressAction
import com.elsalin.ime.i18n.tr
import com.elsalin.ime.ui.components.TypeFreeIcons
import com.elsalin.ime.ui.theme.LocalThemeVisualEffectBus
import com.elsalin.ime.ui.theme.LocalTypeFreeKeyboardPalette
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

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
    // Composition locals are read on each recomposition. metrics supplies the font scale and
    // themeVisual the particle effect. feedback and view are used directly only by the Enter
    // branch, because it handles its own press reactions inline.
    val palette = LocalTypeFreeKeyboardPalette.current
    val metrics = LocalKeyboardMetrics.current
    val themeVisual = LocalThemeVisualEffectBus.current
    val feedback = LocalKeyFeedbackTrigger.current
    val view = LocalView.current
    val density = LocalDensity.current
    // The boxes and the row count are recomputed only when layoutSpec compares unequal to the
    // previous value. An equal spec keeps the cached result.
    val boxes = remember(layoutSpec) { layoutSpec.compileNormalizedBoxes() }
    val rowCount = remember(layoutSpec) { layoutSpec.effectiveRowCount() }
    // Any shift state other than OFF, including a one-shot shift, makes committed letters upper
    // case. Keycaps are also drawn in capitals whenever Chinese mode is on, even with shift OFF.
    val isUpperCase = shiftState != ShiftKeyState.OFF
    val uppercaseKeycaps = isFlypyChineseMode || isUpperCase
    // Composing means Chinese mode with a non-empty code. Several keys below change on this flag:
    // Esc clears, Shift shows its clear form, Enter shows ↵, and comma and period can carry
    // candidate badges.
    val isFlypyComposing = isFlypyChineseMode && flypyComposingCode.isNotEmpty()
    // Layouts with five or more rows shrink letters by 10% and vertical padding from 3dp to 2.2dp.
    // Example: capitals with keyFontScale 1.0 in five rows give 18 × 1.0 × 0.90 = 16.2sp.
    // Lowercase in four rows gives 19.8sp.
    val letterScale = if (rowCount >= 5) 0.90f else 1.0f
    val baseLetterFont = (if (uppercaseKeycaps) 18f else 19.8f) * metrics.keyFontScale * letterScale
    val letterFontWeight =
        if (uppercaseKeycaps) {
            FontWeight.Medium
        } else {
            FontWeight.Normal
        }
    // This padding is the visible gap between keycaps. Each cell applies it after its click or
    // pointer handler, so the gap still accepts touches.
    val cellHorizontalPadding = 2.dp
    val cellVerticalPadding = if (rowCount >= 5) 2.2.dp else 3.dp

    var rootBoundsInWindowPx by remember { mutableStateOf(Offset.Zero) }
    BoxWithConstraints(
        modifier =
            modifier
                .fillMaxSize()
                .onGloballyPositioned { rootBoundsInWindowPx = it.positionInWindow() },
    ) {
        // Box fractions are scaled against the pixel constraints of this container.
        val boxWidth = constraints.maxWidth.toFloat().coerceAtLeast(1f)
        // The 1px floor keeps both scale factors positive even when the container is measured with
        // no space.
        val boxHeight = constraints.maxHeight.toFloat().coerceAtLeast(1f)
        // Boxes are emitted in list order. State remembered inside the loop body is tied to the
        // iteration's position and role branch, not to a key.
        for (cell in boxes) {
            // Centers feed the particle effect. Example: x 0.1 and w 0.1 on a 1080px-wide surface
            // give left 108px, width 108px and center x 0.1×1080 + 0.1×1080×0.5 = 162px.
            val cellCenterX = cell.x * boxWidth + cell.w * boxWidth * 0.5f
            val cellCenterY = cell.y * boxHeight + cell.h * boxHeight * 0.5f
            // Position is rounded to whole pixels for IntOffset. Size is converted to Dp from the
            // unrounded pixel span through the current density.
            val leftPx = (cell.x * boxWidth).roundToInt()
            val topPx = (cell.y * boxHeight).roundToInt()
            val widthDp = with(density) { (cell.w * boxWidth).toDp() }
            val heightDp = with(density) { (cell.h * boxHeight).toDp() }
            // All cells are stacked in the same BoxWithConstraints and positioned only by these
            // offsets. The lambda form of offset applies the shift at placement time without
            // affecting measurement.
            val cellModifier =
                Modifier
                    .offset { IntOffset(leftPx, topPx) }
                    .size(width = widthDp, height = heightDp)
            // Each role branch builds its own press trigger keyed on the cell center, the effect
            // bus and the palette. A resize or a palette change therefore yields a fresh particle
            // callback for that key.
            when (cell.role) {
                LayoutKeyRole.CHAR -> {
                    // The commit text comes from cell.text and falls back to the label when text
                    // is empty.
                    val commitChar = cell.text.ifEmpty { cell.label }
                    val first = commitChar.firstOrNull()
                    // A key counts as a Latin letter only when its commit text is one character
                    // whose lowercase form is in a–z. Both "q" and "Q" qualify, while "é", digits
                    // and multi-character text do not. Only such keys get case handling and
                    // gesture-profile lookups.
                    val isLatinLowercaseChar =
                        first?.lowercaseChar()?.let { lower -> lower in 'a'..'z' && commitChar.length == 1 } ==
                            true
                    // An explicit label always wins for display. Example: text "a", empty label,
                    // Chinese mode on and shift OFF. The keycap shows "A" because uppercaseKeycaps
                    // is true, but finalCommit stays "a" because isUpperCase is false.
                    val primaryLabel =
                        when {
                            cell.label.isNotEmpty() -> cell.label
                            isLatinLowercaseChar && uppercaseKeycaps -> commitChar.uppercase()
                            isLatinLowercaseChar -> commitChar.lowercase()
                            else -> commitChar
                        }
                    // Only the shift state decides the committed case. A non-letter commit string
                    // passes through unchanged whatever the shift state.
                    val finalCommit =
                        if (isLatinLowercaseChar && isUpperCase) {
                            commitChar.uppercase()
                        } else {
                            commitChar
                        }
                    // Gesture-profile bindings are looked up only for Latin letters. Other keys
                    // can get secondary actions only from the layout's own swipeUpText and
                    // longPressText.
                    val swipeUpGesture = if (isLatinLowercaseChar) keyGestureProfile.resolveSwipeUp(first) else null
                    val longPressGesture = if (isLatinLowercaseChar) keyGestureProfile.resolveLongPress(first) else null
                    val swipeHintFromJson = cell.swipeUpText
                    val longPressHintFromJson = cell.longPressText
                    // Layout-provided hint text takes precedence over the gesture binding's badge.
                    // A binding whose compact badge is empty yields no badge at all.
                    val swipeBadge =
                        swipeHintFromJson ?: swipeUpGesture?.compactKeycapBadge()?.takeIf { it.isNotEmpty() }
                    val longPressBadge =
                        longPressHintFromJson ?: longPressGesture?.compactKeycapBadge()?.takeIf { it.isNotEmpty() }
                    // keycapBadgeMode picks which gesture family supplies the corner badge. The
                    // badge text of both families is still passed on separately as the preview
                    // label for its gesture.
                    val badgeFromMode =
                        when (keycapBadgeMode) {
                            KeycapBadgeMode.SWIPE_UP -> swipeBadge
                            KeycapBadgeMode.LONG_PRESS -> longPressBadge
                            KeycapBadgeMode.NONE -> null
                        }
                    // Multi-character labels use a fixed 14sp whatever the row count or font
                    // scale, so only single glyphs follow baseLetterFont.
                    val fontSize = if (primaryLabel.length > 1) 14.sp else baseLetterFont.sp
                    // This trigger is passed as onFirstTouch and is also a key of the cell's
                    // pointer handler. A new center therefore restarts that handler as well as
                    // moving the burst origin.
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
                    // After a Latin letter is committed, the host is told to consume a one-shot
                    // shift. Non-letter keys leave the shift state alone.
                    val commitAction =
                        remember(onCommitChar, finalCommit, isLatinLowercaseChar, onConsumeShiftAfterCommit) {
                            {
                                onCommitChar(finalCommit)
                                if (isLatinLowercaseChar) {
                                    onConsumeShiftAfterCommit()
                                }
                            }
                        }
                    // Swipe-up follows the same precedence as the badge. A layout hint commits the
                    // hint text as a secondary symbol, otherwise a bound gesture runs, otherwise
                    // the cell receives a no-op.
                    val swipeUp =
                        when {
                            swipeHintFromJson != null ->
                                remember(onCommitSecondarySymbol, swipeHintFromJson) {
                                    {
                                        onCommitSecondarySymbol(swipeHintFromJson)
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
                    // Long press mirrors the swipe-up precedence: the layout's longPressText
                    // first, then the profile's long-press binding.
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
                    // showHint is always true for letter cells, so a badge appears whenever the
                    // selected mode produced a non-empty one. The host's preview callback receives
                    // an empty string in place of a null label.
                    GridInteractiveCharCell(
                        label = primaryLabel,
                        previewLabel = badgeFromMode,
                        showHint = true,
                        swipeLabel = swipeBadge.orEmpty(),
                        previewLongPressLabel = longPressBadge.orEmpty(),
                        letterFontSizeSp = fontSize,
                        letterFontWeight = letterFontWeight,
                        horizontalPadding = cellHorizontalPadding,
                        verticalPadding = cellVerticalPadding,
                        onFirstTouch = triggerCharKey,
                        onCharPreviewStart = { l, o, s -> onPressPreviewStart(l.orEmpty(), o, s) },
                        onCharPreviewEnd = onPressPreviewEnd,
                        onClick = commitAction,
                        onSwipeUp = swipeUp ?: {},
                        onLongPress = longPress ?: {},
                        modifier = cellModifier,
                    )
                }
                // Comma doubles as a candidate picker. With quick select on, a code being composed
                // and at least two candidates, its badge reads "2". A tap always goes to
                // onCommaOrPeriodKey(true), which decides the outcome.
                LayoutKeyRole.COMMA_SMART -> {
                    val n = flypyCandidateCount
                    val commitKeyFlypyBottomMid =
                        n >= 2 && commaPeriodQuickSelect && isFlypyComposing
                    // In Chinese mode with nothing composed, swipe-up and long press both commit
                    // ";". In every other state they are no-ops.
                    val showSemicolonShortcut = isFlypyChineseMode && !isFlypyComposing
                    // Chinese mode shows the full-width comma glyph and other modes the ASCII
                    // comma. The committed character is left to onCommaOrPeriodKey.
                    val commaLabel = if (isFlypyChineseMode) "，" else ","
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
                    val commaSelect =
                        remember(onCommaOrPeriodKey) {
                            {
                                onCommaOrPeriodKey(true)
                                Unit
                            }
                        }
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
                    // Comma and period pass a preview start that returns token 0 and an empty
                    // preview end, so they never show a press preview. showHint gates whether the
                    // corner badge is drawn.
                    GridInteractiveCharCell(
                        label = commaLabel,
                        previewLabel = cornerBadge,
                        swipeLabel = ";",
                        previewLongPressLabel = ";",
                        showHint = commitKeyFlypyBottomMid,
                        letterFontSizeSp = 17.sp,
                        letterFontWeight = FontWeight.Medium,
                        horizontalPadding = cellHorizontalPadding,
                        verticalPadding = cellVerticalPadding,
                        onFirstTouch = commaTrigger,
                        onCharPreviewStart = { l, o, s -> 0L },
                        onCharPreviewEnd = {},
                        onClick = commaSelect,
                        onSwipeUp = commaSwipeUp ?: {},
                        onLongPress = commaLongPress ?: {},
                        modifier = cellModifier,
                    )
                }
                // Period applies the same scheme one candidate further: badge "3" needs at least
                // three candidates. Example: with two candidates while composing and quick select
                // on, comma shows "2" and period shows no candidate badge.
                LayoutKeyRole.PERIOD_SMART -> {
                    val n = flypyCandidateCount
                    val commitKeyFlypyFar =
                        isFlypyComposing && commaPeriodQuickSelect && n >= 3
                    val periodLabel = if (isFlypyChineseMode) "。" else "."
                    val cornerBadge =
                        when {
                            commitKeyFlypyFar -> "3"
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
                    // Period swipe-up works whenever nothing is being composed, English mode
                    // included. The host's slash handler is preferred, and committing "/" directly
                    // is the fallback when it is null.
                    val periodSwipeUp =
                        if (!isFlypyComposing) {
                            remember(onSwipeUpPeriodSlash, onCommitChar) {
                                {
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
                    // Long press, by contrast, applies only in Chinese mode with nothing composed.
                    // It commits an ASCII "." through the secondary-symbol path.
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
                        label = periodLabel,
                        previewLabel = cornerBadge,
                        swipeLabel = "/",
                        previewLongPressLabel = ".",
                        showHint = commitKeyFlypyFar,
                        letterFontSizeSp = 17.sp,
                        letterFontWeight = FontWeight.Medium,
                        horizontalPadding = cellHorizontalPadding,
                        verticalPadding = cellVerticalPadding,
                        onFirstTouch = periodTrigger,
                        onCharPreviewStart = { l, o, s -> 0L },
                        onCharPreviewEnd = {},
                        onClick = periodSelect,
                        onSwipeUp = periodSwipeUp ?: {},
                        onLongPress = periodLongPress ?: {},
                        modifier = cellModifier,
                    )
                }
                // The shared cell switches to its clear form while composing. Tap and long press
                // are still routed to the shift callbacks in both forms.
                LayoutKeyRole.SHIFT_OR_CLEAR -> {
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
                        isClearCodeMode = isFlypyComposing,
                        horizontalPadding = cellHorizontalPadding,
                        verticalPadding = cellVerticalPadding,
                        onPressAt = shiftTrigger,
                        onClick = onShiftTap,
                        onLongClick = onShiftLongPress,
                        modifier = cellModifier,
                    )
                }
                // Backspace behaviour is delegated to SharedRepeatingBackspaceCell. This branch
                // supplies only the host's badge text, the backspace and swipe-up callbacks, and
                // the press trigger.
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
                        swipeUpBadge = backspaceSwipeBadge,
                        horizontalPadding = cellHorizontalPadding,
                        verticalPadding = cellVerticalPadding,
                        onPressAt = backspaceTrigger,
                        onBackspace = onBackspace,
                        onSwipeUp = onSwipeUpBackspaceAction,
                        modifier = cellModifier,
                    )
                }
                // The space key receives the composing flag as enabled. Its scheme label is
                // requested only in Chinese mode. Horizontal slides are forwarded to
                // onMoveCursorByStep. The language-toggle and voice-hold callbacks are both passed
                // along with spaceLongPressAction and the current voice state.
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
                    SharedSmartSpaceCell(
                        showSchemeLabel = isFlypyChineseMode,
                        scheme = activeInputScheme,
                        doublePinyinLayout = doublePinyinLayout,
                        schemeName = customSchemaDisplayName,
                        enabled = isFlypyComposing,
                        longPressAction = spaceLongPressAction,
                        isVoiceActive = isInPlaceVoiceActive,
                        horizontalPadding = cellHorizontalPadding,
                        verticalPadding = cellVerticalPadding,
                        onPressAt = spaceTrigger,
                        onTap = onInsertSpace,
                        onSlideDx = onMoveCursorByStep,
                        onLanguageLongPress = onToggleFlypyLanguageMode,
                        onBeginVoiceHold = onHoldStartInPlaceVoice,
                        onEndVoiceHold = onHoldReleaseInPlaceVoice,
                        modifier = cellModifier,
                    )
                }
                // Enter builds its press handling inline. It remembers its own interaction source,
                // derives the pressed state from it, and answers each Press with the particle
                // burst and return-key feedback.
                LayoutKeyRole.ENTER_SMART -> {
                    val hasPaired = remember { MutableInteractionSource() }
                    val hasPressed = hasPaired.collectIsPressedAsState()
                    // The effect runs while this source stays in composition and reacts only to
                    // Press interactions. Releases and cancels are ignored.
                    LaunchedEffect(hasPaired) {
                        hasPaired.interactions.collectLatest { interaction ->
                            if (interaction is PressInteraction.Press) {
                                themeVisual.onKeyPressAt(
                                    cellCenterX,
                                    cellCenterY,
                                    palette.particleEffect,
                                    palette.maxParticles,
                                )
                                feedback.onTouchFeedback(HapticTier.FUNCTION_KEY, view, KeySoundType.RETURN, true)
                            }
                        }
                    }
                    // The key is highlighted when the layout marks it as accent, or when nothing
                    // is composed and the editor supplied an action id. Highlighting switches to
                    // the mic colors and drops the border.
                    val routeHighlight = cell.isAccent || (!isFlypyComposing && enterActionInfo.performEditorActionId != null)
                    val enterBg =
                        when {
                            // A pressed highlighted key keeps the accent color at 84% alpha rather
                            // than switching to the generic pressed background.
                            routeHighlight && hasPressed.value -> palette.primaryMicSolid.copy(alpha = 0.84f)
                            routeHighlight -> palette.primaryMicSolid
                            hasPressed.value -> palette.keyCapPressedBg
                            else -> palette.keyCapSecondaryBg
                        }
                    val enterFg = if (routeHighlight) palette.onPrimaryMic else palette.keyCapSecondaryText
                    // clickable sits before padding, so the gap around the keycap also triggers
                    // Enter. indication is null because pressed visuals come from
                    // ThemedKeycapSurface and the background chosen above.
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
                            backgroundColor = enterBg,
                            borderColor = if (routeHighlight) {


                                    Color.Transparent
                                } else {
                                    palette.keyBorder.copy(alpha = 0.65f)
                                },
                            shadowColor = palette.keyShadow,
                        ) {
                            // While composing, the label is always ↵. Otherwise the editor
                            // action's label is shown.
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
                // A tap toggles the symbol layer and a long press opens the emoji panel. A blank
                // label falls back to "123".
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
                    GridSimpleFunctionCell(
                        label = cell.label.ifBlank { "123" },
                        topBadge = "↑☺",
                        isPrimary = cell.isAccent,
                        horizontalPadding = cellHorizontalPadding,
                        verticalPadding = cellVerticalPadding,
                        onPressAt = modeSymbolTrigger,
                        onClick = onToggleSymbolLayer,
                        onLongClick = onOpenEmojiPanel,
                        modifier = cellModifier,
                    )
                }
                // The label shows the current language and the small badge shows the one a tap
                // switches to. A long press calls onSwitchSystemIme instead.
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
                        label = if (isFlypyChineseMode) "中" else "EN",
                        topBadge = if (isFlypyChineseMode) "英" else "中",
                        isPrimary = cell.isAccent,
                        horizontalPadding = cellHorizontalPadding,
                        verticalPadding = cellVerticalPadding,
                        onPressAt = langTrigger,
                        onClick = onToggleFlypyLanguageMode,
                        onLongClick = onSwitchSystemIme,
                        modifier = cellModifier,
                    )
                }
                // Tab commits a tab character through the secondary-symbol path, not through
                // onCommitChar.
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
                                onCommitSecondarySymbol("\t")
                                Unit
                            }
                        }
                    GridSimpleFunctionCell(
                        label = cell.label.ifBlank { "Tab" },
                        isPrimary = cell.isAccent,
                        horizontalPadding = cellHorizontalPadding,
                        verticalPadding = cellVerticalPadding,
                        onPressAt = tabTrigger,
                        onClick = tabTap,
                        modifier = cellModifier,
                    )
                }
                // Esc does nothing unless a code is being composed. The lambda is recreated when
                // that flag flips, so it always tests the current value.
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
                        label = cell.label.ifBlank { "Esc" },
                        isPrimary = cell.isAccent,
                        horizontalPadding = cellHorizontalPadding,
                        verticalPadding = cellVerticalPadding,
                        onPressAt = escTrigger,
                        onClick = escTap,
                        modifier = cellModifier,
                    )
                }
                // The left and right keys move the cursor by one step each through the shared step
                // callback.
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
                    val leftTap =
                        remember(onMoveCursorByStep) {
                            {
                                onMoveCursorByStep(-1)
                                Unit
                            }
                        }
                    GridSimpleFunctionCell(
                        label = cell.label.ifBlank { "←" },
                        horizontalPadding = cellHorizontalPadding,
                        verticalPadding = cellVerticalPadding,
                        onPressAt = leftTrigger,
                        onClick = leftTap,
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
                        label = cell.label.ifBlank { "→" },
                        horizontalPadding = cellHorizontalPadding,
                        verticalPadding = cellVerticalPadding,
                        onPressAt = rightTrigger,
                        onClick = rightTap,
                        modifier = cellModifier,
                    )
                }
                // The up and down keys send -15 and 15 to the same cursor-step callback, rather
                // than calling a separate vertical-move action.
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
                    val upTap =
                        remember(onMoveCursorByStep) {
                            {
                                onMoveCursorByStep(-15)
                                Unit
                            }
                        }
                    GridSimpleFunctionCell(
                        label = cell.label.ifBlank { "↑" },
                        horizontalPadding = cellHorizontalPadding,
                        verticalPadding = cellVerticalPadding,
                        onPressAt = upTrigger,
                        onClick = upTap,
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
                    val downTap =
                        remember(onMoveCursorByStep) {
                            {
                                onMoveCursorByStep(15)
                                Unit
                            }
                        }
                    GridSimpleFunctionCell(
                        label = cell.label.ifBlank { "↓" },
                        horizontalPadding = cellHorizontalPadding,
                        verticalPadding = cellVerticalPadding,
                        onPressAt = downTrigger,
                        onClick = downTap,
                        modifier = cellModifier,
                    )
                }
                // The clipboard, voice-panel and undo keys use default no-op callbacks when the
                // host omits them. The voice key is always drawn in the primary colors.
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
                        label = cell.label.ifBlank { "剪贴" },
                        horizontalPadding = cellHorizontalPadding,
                        verticalPadding = cellVerticalPadding,
                        onPressAt = clipTrigger,
                        onClick = onOpenClipboard,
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
                    GridSimpleFunctionCell(
                        label = cell.label.ifBlank { "🎙" },
                        isPrimary = true,
                        horizontalPadding = cellHorizontalPadding,
                        verticalPadding = cellVerticalPadding,
                        onPressAt = voiceTrigger,
                        onClick = onSwitchToVoice,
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
                        label = cell.label.ifBlank { "撤回" },
                        horizontalPadding = cellHorizontalPadding,
                        verticalPadding = cellVerticalPadding,
                        onPressAt = undoTrigger,
                        onClick = onUndoAction,
                        modifier = cellModifier,
                    )
                }
                // SPACER renders nothing, leaving its box as an empty gap.
                LayoutKeyRole.SPACER -> Unit
            }
        }
    }
}

/**
 * Draws a function key with an optional top-right badge. combinedClickable handles the tap, and
 * also a long press when onLongClick is non-null. A collector on the same interaction source fires
 * onPressAt and key feedback on each press. Passing null for onLongClick leaves the key with no
 * long-press action.
 */
@Composable
internal fun GridSimpleFunctionCell(
    label: String,
    topBadge: String? = null,
    isPrimary: Boolean = false,
    horizontalPadding: Dp,
    verticalPadding: Dp,
    onPressAt: () -> Unit,
    onClick: () -> Unit,
    onLongClick: (() -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    val p = LocalTypeFreeKeyboardPalette.current
    val feedbackTrigger = LocalKeyFeedbackTrigger.current
    val hapticView = LocalView.current
    // combinedClickable, the pressed-state flow and the feedback collector share this one source,
    // so all three see the same press events.
    val interactionSource = remember {
        androidx.compose.foundation.interaction.MutableInteractionSource()
    }
    val isPressed by interactionSource.collectIsPressedAsState()

    // Reacts to press interactions with the press callback and key feedback.
    LaunchedEffect(interactionSource) {
        // KeyPressFeedbackCollector receives every interaction the clickable emits for as long as
        // the source stays in composition.
        interactionSource.interactions.collect(
            KeyPressFeedbackCollector(
                onPressAt = onPressAt,
                keyFeedback = feedbackTrigger,
                hostView = hapticView
            )
        )
    }

    // Primary keys keep their accent color at 85% alpha when pressed. Other keys switch between
    // the pressed and secondary backgrounds.
    val simpleBg = if (isPrimary && isPressed) {
        p.primaryMicSolid.copy(alpha = 0.85f)
    } else if (isPrimary) {
        p.primaryMicSolid
    } else if (isPressed) {
        p.keyCapPressedBg
    } else {
        p.keyCapSecondaryBg
    }
    val simpleFg = if (isPrimary) p.onPrimaryMic else p.keyCapSecondaryText
    // Primary keys drop the border entirely and rely on their solid accent fill.
    val simpleBorder = if (isPrimary) {
        Color.Transparent
    } else {
        p.keyBorder.copy(alpha = 0.65f)
    }
    Box(
        modifier = modifier
            .combinedClickable(
                interactionSource = interactionSource,
                indication = null,
                onLongClick = onLongClick,
                onClick = onClick
            )
            .padding(horizontal = horizontalPadding, vertical = verticalPadding)
    ) {
        ThemedKeycapSurface(
            pressed = isPressed,
            backgroundColor = simpleBg,
            borderColor = simpleBorder,
            shadowColor = p.keyShadow,
        ) {
            // The badge is drawn only for a non-empty string. It is anchored top-end at 8.5sp and
            // 68% of the label color.
            if (!topBadge.isNullOrEmpty()) {
                Text(
                    text = topBadge,
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(top = 1.5.dp, end = 3.dp),
                    color = simpleFg.copy(alpha = 0.68f),
                    fontSize = 8.5.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = p.fontFamily,
                    maxLines = 1
                )
            }
            // Labels are single-line and clipped rather than ellipsized, so a long label is cut
            // off at the keycap edge.
            Text(
                text = label,
                modifier = Modifier.align(Alignment.Center),
                color = simpleFg,
                fontSize = 12.2.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = p.fontFamily,
                maxLines = 1,
                overflow = TextOverflow.Clip,
            )
        }
    }
}

/**
 * Draws one interactive character cell.
 * It reads the palette, metrics, density, feedback trigger and host view,
 * keeps the press state, and routes touch input to the callbacks.
 */
@Composable
internal fun GridInteractiveCharCell(
    label: String,
    previewLabel: String?,
    swipeLabel: String,
    previewLongPressLabel: String,
    showHint: Boolean = false,
    letterFontSizeSp: TextUnit,
    letterFontWeight: FontWeight,
    isMicKey: Boolean = false,
    isUtilityKey: Boolean = false,
    horizontalPadding: Dp,
    verticalPadding: Dp,
    onFirstTouch: () -> Unit,
    onCharPreviewStart: (String?, Offset, IntSize) -> Long,
    onCharPreviewEnd: (Long) -> Unit,
    onClick: () -> Unit,
    onSwipeUp: () -> Unit,
    onLongPress: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val palette = LocalTypeFreeKeyboardPalette.current
    val metrics = LocalKeyboardMetrics.current
    val gridHaptic = LocalKeyFeedbackTrigger.current
    val view = LocalView.current
    val density = LocalDensity.current
    // The thresholds are converted from dp through the current density. Upward travel above 18dp
    // commits swipe-up, while travel above 28dp on either axis counts as a drag that cancels the
    // long press. Because 18 < 28, a straight upward swipe commits before it becomes a drag.
    val swipeUpPx = with(density) { 18.dp.toPx() }
    val touchSlopPx = with(density) { 28.dp.toPx() }
    // The pointer handler is remembered without these values as keys. Label, callbacks and preview
    // labels are therefore read through updated-state delegates, so a running gesture sees the
    // latest values without restarting.
    val label by rememberUpdatedState(label)
    val onClick by rememberUpdatedState(onClick)
    val onSwipeUp by rememberUpdatedState(onSwipeUp)
    val onLongPress by rememberUpdatedState(onLongPress)
    val currentOnCharPreviewStart by rememberUpdatedState(onCharPreviewStart)
    val currentOnCharPreviewEnd by rememberUpdatedState(onCharPreviewEnd)
    val previewSwipeLabel by rememberUpdatedState(swipeLabel)
    val previewLongPressLabel by rememberUpdatedState(previewLongPressLabel)
    // previewPress drives the pressed visuals. boundsInWindow and sizePx are filled by
    // onGloballyPositioned and handed to every preview start.
    val previewPress = remember { mutableStateOf(false) }
    val boundsInWindow = remember { mutableStateOf(Offset.Zero) }
    val sizePx = remember { mutableStateOf(IntSize.Zero) }
    // A tap commits the label, an upward swipe the swipe action, a hold the long-press action.
    val inputHandler = remember(gridHaptic, view, swipeUpPx, touchSlopPx, onFirstTouch) {
        // The handler is rebuilt, and pointerInput restarted, when the feedback trigger, view,
        // thresholds or onFirstTouch change.
        PointerInputEventHandler {
            coroutineScope {
                awaitPointerEventScope {
                    while (true) {
                        // Each pass of this loop handles one gesture from first down to release.
                        // Only the down's pointer id is followed, so additional fingers are
                        // ignored.
                        val down = awaitFirstDown()
                        // The particle effect, haptic and sound feedback, and the preview all
                        // start at touch-down, before the gesture is classified.
                        onFirstTouch()
                        gridHaptic.onTouchFeedback(HapticTier.ALPHA_KEY, view, KeySoundType.STANDARD, true)
                        previewPress.value = true
                        // The token returned by a preview start must be passed back to the end
                        // callback. It is replaced whenever the preview switches to the swipe or
                        // long-press label, so the latest token is the one ended.
                        var previewToken = currentOnCharPreviewStart(
                            label,
                            boundsInWindow.value,
                            sizePx.value,
                        )
                        var committedLongPress = false
                        var committedSwipeUp = false
                        var dragTriggered = false
                        var accumulatedDrag = Offset.Zero
                        // The long-press timer runs as a child coroutine of coroutineScope. After
                        // the platform long-press timeout it fires only if no drag and no swipe
                        // happened. It then swaps the preview to the long-press label and calls
                        // onLongPress immediately, while the finger is still down.
                        val longPressJob = launch {
                            delay(viewConfiguration.longPressTimeoutMillis)
                            if (!dragTriggered && !committedSwipeUp) {
                                committedLongPress = true
                                currentOnCharPreviewEnd(previewToken)
                                previewToken = currentOnCharPreviewStart(
                                    previewLongPressLabel,
                                    boundsInWindow.value,
                                    sizePx.value,
                                )
                                onLongPress()
                            }
                        }
                        try {
                            // The down and every later change are consumed, so enclosing gesture
                            // detectors treat them as handled.
                            down.consume()
                            while (true) {
                                val event = awaitPointerEvent()
                                // The loop ends when the tracked pointer lifts or is missing from
                                // an event. Both exits reach the same resolution below.
                                val change = event.changes.firstOrNull { it.id == down.id }
                                    ?: break
                                if (!change.pressed) {
                                    change.consume()
                                    break
                                }
                                // Movement accumulates from the first down, so small moves add up.
                                // Example: three sideways moves of 10dp total 30dp > 28dp, which
                                // marks a drag and cancels the pending long press.
                                accumulatedDrag += change.positionChange()
                                if (!dragTriggered &&
                                    (abs(accumulatedDrag.y) > touchSlopPx || abs(accumulatedDrag.x) > touchSlopPx)
                                ) {
                                    dragTriggered = true
                                    longPressJob.cancel()
                                }
                                // Upward travel is negative y. Example: moving up 20dp gives
                                // -accumulatedDrag.y = 20dp > 18dp, which commits swipe-up once
                                // and swaps the preview to the swipe label. A long press that
                                // already fired blocks this.
                                if (!committedLongPress && !committedSwipeUp && -accumulatedDrag.y > swipeUpPx) {
                                    committedSwipeUp = true
                                    longPressJob.cancel()
                                    currentOnCharPreviewEnd(previewToken)
                                    previewToken = currentOnCharPreviewStart(
                                        previewSwipeLabel,
                                        boundsInWindow.value,
                                        sizePx.value,
                                    )
                                }
                                change.consume()
                            }
                        } finally {
                            // finally also runs when the pointer coroutine is cancelled. The
                            // long-press job is stopped and the preview is ended with the latest
                            // token on every exit path.
                            longPressJob.cancel()
                            previewPress.value = false
                            currentOnCharPreviewEnd(previewToken)
                        }
                        when {
                            // On release, a fired long press has already consumed the gesture, and
                            // a committed swipe runs onSwipeUp now. A gesture that never passed
                            // the drag slop counts as a tap. A drag without a swipe, such as 30dp
                            // sideways, does nothing.
                            committedLongPress -> Unit
                            committedSwipeUp -> onSwipeUp()
                            !dragTriggered -> onClick()
                        }
                    }
                }
            }
        }
    }
    // The row index comes from matching the displayed label against three letter rows, with ";" in
    // the middle row. It is passed to the palette's accent lookup, and any other label gets -1.
    val lowercaseLabel = label.lowercase()
    val row = when {
        lowercaseLabel.length == 1 && lowercaseLabel[0] in "qwertyuiop" -> 0
        lowercaseLabel.length == 1 && lowercaseLabel[0] in "asdfghjkl;" -> 1
        lowercaseLabel.length == 1 && lowercaseLabel[0] in "zxcvbnm" -> 2
        else -> -1
    }
    // A non-null accent pair supplies the container color (first) and the text color (second). Mic
    // and utility keys skip the lookup and use fixed palette colors.
    val keyAccent = if (isMicKey || isUtilityKey) null else palette.resolveKeyAccent(
        lowercaseLabel,
        row,
    )
    val containerColor = when {
        isMicKey -> palette.primaryMicSolid
        isUtilityKey -> palette.keyCapSecondaryBg
        else -> keyAccent?.first ?: palette.keyCapBg
    }
    // The pressed color ignores the accent: every key except a mic key uses the common pressed
    // background.
    val pressedColor = if (isMicKey) {
        palette.primaryMicSolid.copy(alpha = 0.85f)
    } else {
        palette.keyCapPressedBg
    }
    val textColor = when {
        isMicKey -> palette.onPrimaryMic
        isUtilityKey -> palette.keyCapSecondaryText
        else -> keyAccent?.second ?: palette.keyTextPrimary
    }
    // pointerInput precedes padding, so the whole box, gaps included, accepts touches.
    // onGloballyPositioned follows padding, so the preview bounds and size describe the inset
    // keycap.
    Box(
        modifier = modifier
            .pointerInput(Unit, inputHandler)
            .padding(horizontal = horizontalPadding, vertical = verticalPadding)
            .onGloballyPositioned { coordinates ->
                boundsInWindow.value = coordinates.positionInWindow()
                sizePx.value = coordinates.size
            },
    ) {
        // Pressed visuals follow previewPress, which is set at touch-down and cleared in the
        // finally block, rather than an interaction source. Border alpha is 0.58 on dark palettes
        // and 0.50 otherwise.
        ThemedKeycapSurface(
            pressed = previewPress.value,
            backgroundColor = if (previewPress.value) pressedColor else containerColor,
            borderColor = palette.keyBorder.copy(alpha = if (palette.isDark) 0.58f else 0.50f),
            shadowColor = palette.keyShadow,
        ) {
            Box(modifier = Modifier.fillMaxSize()) {
                BasicText(
                    text = label,
                    modifier = Modifier.align(Alignment.Center),
                    style = TextStyle(
                        color = textColor,
                        fontSize = letterFontSizeSp,
                        fontWeight = letterFontWeight,
                    ),
                )
                // The corner hint appears only when the caller asks for it and the hint text is
                // non-empty.
                if (showHint && !previewLabel.isNullOrEmpty()) {
                    BasicText(
                        text = previewLabel,
                        modifier = Modifier.align(Alignment.TopEnd),
                        style = TextStyle(color = textColor),
                    )
                }
            }
        }
    }
}

// Key that shows either the shift state icon or, in clear-code mode, a "Clear" label.
@Composable
internal fun SharedShiftOrClearCell(
    shiftState: ShiftKeyState,
    isClearCodeMode: Boolean,
    horizontalPadding: Dp,
    verticalPadding: Dp,
    onPressAt: () -> Unit,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val palette = LocalTypeFreeKeyboardPalette.current
    val triggerFeedback = LocalKeyFeedbackTrigger.current
    val hosterView = LocalView.current
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    // Each Press calls onPressAt and sends function-key feedback, passing isClearCodeMode as the
    // last argument.
    LaunchedEffect(interactionSource) {
        interactionSource.interactions.collect { interaction ->
            if (interaction is PressInteraction.Press) {
                onPressAt()
                triggerFeedback.onTouchFeedback(HapticTier.FUNCTION_KEY, hosterView, KeySoundType.STANDARD, isClearCodeMode)
            }
        }
    }
    // Order matters here. Clear mode overrides the shift colors. Caps lock and one-shot shift have
    // fixed backgrounds that ignore the press, and only OFF shows the pressed background.
    val background = when {
        isClearCodeMode -> if (isPressed) palette.keyCapPressedBg else palette.keyCapSecondaryBg
        shiftState == ShiftKeyState.CAPS_LOCK -> palette.primaryMicSolid
        shiftState == ShiftKeyState.ONCE -> palette.keyCapBg
        isPressed -> palette.keyCapPressedBg
        else -> palette.keyCapSecondaryBg
    }
    val iconContentColor = when {
        isClearCodeMode -> palette.keyCapSecondaryText
        shiftState == ShiftKeyState.CAPS_LOCK -> palette.onPrimaryMic
        shiftState == ShiftKeyState.ONCE -> palette.keyTextPrimary
        else -> palette.keyCapSecondaryText
    }
    // combinedClickable before padding makes the full box tappable. Tap and long press go straight
    // to the caller's callbacks in both the shift and clear forms.
    Box(
        modifier = modifier
            .combinedClickable(
                interactionSource = interactionSource,
                indication = null,
                onLongClick = onLongClick,
                onClick = onClick
            )
            .padding(horizontal = horizontalPadding, vertical = verticalPadding)
    ) {
        ThemedKeycapSurface(
            pressed = isPressed,
            backgroundColor = background,
            borderColor = palette.keyBorder.copy(alpha = 0.65f),
            shadowColor = palette.keyShadow,
        ) {
            // In clear mode a localized text label replaces the icon. Otherwise the icon is chosen
            // over the three shift states.
            if (isClearCodeMode) {
                Text(
                    text = tr("清码", "Clear", "清碼"),
                    modifier = Modifier.align(Alignment.Center),
                    color = iconContentColor,
                    fontSize = 11.2.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = palette.fontFamily
                )
            } else {
                Icon(
                    imageVector = when (shiftState) {
                        ShiftKeyState.OFF -> TypeFreeIcons.shiftOff
                        ShiftKeyState.ONCE -> TypeFreeIcons.shiftOnce
                        ShiftKeyState.CAPS_LOCK -> TypeFreeIcons.shiftCapsLock
                    },
                    contentDescription = "Shift",
                    modifier = Modifier
                        .align(Alignment.Center)
                        .size(18.dp),
                    tint = iconContentColor
                )
            }
        }
    }
}
