/*
 * Draws a numeric keypad with three columns. On the left is a scrollable column of symbol keys
 * above a key that returns to the main keyboard. In the middle are the digit rows plus a bottom
 * row of ".", "0" and space. On the right are backspace, a toggle or "@" key, and a tall enter
 * key. Every key reports its result through the callbacks the caller passes in, so the pad holds
 * no text state of its own. Plain keys share NineGridTactileKey. The space and backspace keys read
 * raw pointer events so they can tell a tap from a slide or an upward swipe.
 * shouldAutoPopNineGridNumberPad separately decides from an editor's input type whether the pad
 * should open by itself.
 */
package com.elsalin.ime.ime

import android.text.InputType
import android.view.View
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elsalin.ime.i18n.tr
import com.elsalin.ime.ui.components.TypeFreeIcons
import com.elsalin.ime.ui.theme.LocalTypeFreeKeyboardPalette
import kotlinx.coroutines.coroutineScope
import kotlin.math.abs

/**
 * Padding applied inside every cell, after the touch modifier. Two neighbouring keys are therefore
 * separated by twice this, about 3.6dp, and that gap still belongs to each key's touch area.
 */
private val NINE_GRID_CELL_PAD = 1.8.dp

/**
 * Corner radius shared by the clip and the border of the left symbol column, so both follow the
 * same rounded outline.
 */
private val NINE_GRID_KEY_CORNER = 7.5.dp

/**
 * Returns true only for number, phone and datetime editor classes, and only after the password and
 * disabled checks have passed. For example, TYPE_CLASS_NUMBER combined with
 * TYPE_NUMBER_FLAG_DECIMAL masks to the number class and returns true, while any text-class field
 * falls through to false.
 */
fun shouldAutoPopNineGridNumberPad(
    inputType: Int,
    autoPopEnabled: Boolean = true,
): Boolean {
    // TYPE_NULL is the zero input type. A disabled setting or a zero type returns false before any
    // bits are inspected.
    if (!autoPopEnabled || inputType == InputType.TYPE_NULL) return false
    // The shared password check in ImeLogic runs first, so any editor it treats as a password
    // never auto-opens the pad, whatever its class.
    if (ImeLogic.isPasswordEditorInputType(inputType)) return false
    // The class and variation are separate bit fields of the same int. The masks isolate each
    // field so flag bits such as signed or decimal do not affect the comparisons below.
    val typeClass = inputType and InputType.TYPE_MASK_CLASS
    val variation = inputType and InputType.TYPE_MASK_VARIATION
    // Number-class fields whose variation bits equal one of the three password variation constants
    // are rejected here as well.
    if (
        typeClass == InputType.TYPE_CLASS_NUMBER &&
        (variation == InputType.TYPE_TEXT_VARIATION_PASSWORD ||
            variation == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD ||
            variation == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)
    ) {
        return false
    }
    // Every class not listed here, including text, yields false.
    return typeClass == InputType.TYPE_CLASS_NUMBER ||
        typeClass == InputType.TYPE_CLASS_PHONE ||
        typeClass == InputType.TYPE_CLASS_DATETIME
}

/**
 * Stateless layout. Every key forwards to a callback, and optional callbacks change what is shown:
 * a null onHorizontalToggle puts an "@" key in its slot, and a null onSpaceSlide turns the space
 * key into a plain tap key.
 */
@Composable
fun SharedNineGridNumberPad(
    enterActionInfo: EnterActionInfo,
    onCommitDigitOrSymbol: (String) -> Unit,
    onInsertSpace: () -> Unit,
    onBackspace: () -> Unit,
    onSwipeUpBackspaceUndo: () -> Unit,
    onEnterOrNewline: () -> Unit,
    onReturnToMain: () -> Unit,
    onSpaceSlide: ((Int) -> Unit)? = null,
    onHorizontalToggle: (() -> Unit)? = null,
    swipeUpBadge: String? = null,
    modifier: Modifier = Modifier,
) {
    val palette = LocalTypeFreeKeyboardPalette.current
    val metrics = LocalKeyboardMetrics.current
    val trigger = LocalKeyFeedbackTrigger.current
    val hostView = LocalView.current
    // Although it is named as a width, this value sets the height of each symbol row. With
    // widthScale 1.2 a row is 42dp tall and its text is 18.6sp.
    val sideSymbolWidth = (35f * metrics.widthScale).dp
    val sideSymbolFontSize = (15.5f * metrics.widthScale).sp

    Row(modifier = modifier.fillMaxSize()) {
        // The column weights 0.92, 3.15 and 0.95 sum to 5.02, so the digit column takes about 63%
        // of the width and each side column about 18–19%.
        Column(modifier = Modifier.weight(0.92f).fillMaxHeight()) {
            Box(
                modifier = Modifier
                    .weight(3f)
                    .fillMaxWidth()
                    .padding(NINE_GRID_CELL_PAD)
                    .clip(RoundedCornerShape(NINE_GRID_KEY_CORNER))
                    .background(palette.keyCapSecondaryBg)
                    .border(
                        width = 0.8.dp,
                        color = palette.keyBorder,
                        shape = RoundedCornerShape(NINE_GRID_KEY_CORNER),
                    ),
            ) {
                // The symbol list comes from NineGridErgonomicsPolicy. Each row commits its own
                // string through onCommitDigitOrSymbol.
                val syms = NineGridErgonomicsPolicy.NINE_GRID_SIDE_SYMBOLS
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // LazyColumn keys must be unique. Including the index keeps them distinct even
                    // if the same symbol appears twice in the list.
                    itemsIndexed(
                        items = syms,
                        key = { index, sym -> "ng_sym_${index}_$sym" },
                    ) { _, sym ->
                        Box(
                            modifier = Modifier
                                .height(sideSymbolWidth)
                                .fillMaxWidth()
                                .clickable(
                                    interactionSource = remember { MutableInteractionSource() },
                                    indication = null,
                                ) {
                                    // Symbol rows give feedback on the click itself rather than on
                                    // press. They never call onKeyReleased, unlike keys built with
                                    // NineGridTactileKey.
                                    trigger.onTouchFeedback(
                                        tier = HapticTier.ALPHA_KEY,
                                        view = hostView,
                                        soundType = KeySoundType.STANDARD,
                                    )
                                    onCommitDigitOrSymbol(sym)
                                },
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                text = sym,
                                color = palette.keyTextPrimary,
                                fontSize = sideSymbolFontSize,
                                fontWeight = FontWeight.Medium,
                                fontFamily = palette.fontFamily,
                                overflow = TextOverflow.Ellipsis,
                                softWrap = false,
                                maxLines = 1,
                                style = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false)),
                            )
                        }
                    }
                }
            }
            // tr picks one of the three labels. consumeKeyAck is false, so releasing this key does
            // not call onKeyReleased on the feedback trigger.
            NineGridTactileKey(
                label = tr("返回", "ABC", "返回"),
                bgColor = palette.keyCapSecondaryBg,
                pressedBgColor = palette.keyCapPressedBg,
                textColor = palette.keyTextPrimary,
                fontSize = 14.2f,
                fontWeight = FontWeight.SemiBold,
                elevated = true,
                hapticTier = HapticTier.FUNCTION_KEY,
                keySoundType = KeySoundType.STANDARD,
                consumeKeyAck = false,
                onClick = onReturnToMain,
                modifier = Modifier.weight(1f).fillMaxWidth(),
            )
        }
        Column(modifier = Modifier.weight(3.15f).fillMaxHeight()) {
            // Each digit row and the bottom row below it all have weight 1. With N policy rows,
            // each row gets 1/(N+1) of the column height, and the keys in a row share its width
            // equally.
            NineGridErgonomicsPolicy.NINE_GRID_DIGIT_ROWS.forEach { row ->
                Row(modifier = Modifier.weight(1f).fillMaxWidth()) {
                    row.forEach { label ->
                        NineGridTactileKey(
                            label = label,
                            bgColor = palette.keyCapBg,
                            pressedBgColor = palette.keyCapPressedBg,
                            textColor = palette.keyTextPrimary,
                            fontSize = 21f,
                            fontWeight = FontWeight.Medium,
                            elevated = false,
                            foregroundIsPrimaryMic = true,
                            hapticTier = HapticTier.ALPHA_KEY,
                            keySoundType = KeySoundType.STANDARD,
                            consumeKeyAck = true,
                            onClick = { onCommitDigitOrSymbol(label) },
                            modifier = Modifier.weight(1f).fillMaxHeight(),
                        )
                    }
                }
            }
            // Bottom row: decimal point, zero and space, each taking a third of the digit column
            // width.
            Row(modifier = Modifier.weight(1f).fillMaxWidth()) {
                NineGridTactileKey(
                    label = ".",
                    bgColor = palette.keyCapBg,
                    pressedBgColor = palette.keyCapPressedBg,
                    textColor = palette.keyTextPrimary,
                    fontSize = 21f,
                    fontWeight = FontWeight.SemiBold,
                    elevated = false,
                    hapticTier = HapticTier.ALPHA_KEY,
                    keySoundType = KeySoundType.STANDARD,
                    consumeKeyAck = true,
                    onClick = { onCommitDigitOrSymbol(".") },
                    modifier = Modifier.weight(1f).fillMaxHeight(),
                )
                NineGridTactileKey(
                    label = "0",
                    bgColor = palette.keyCapBg,
                    pressedBgColor = palette.keyCapPressedBg,
                    textColor = palette.keyTextPrimary,
                    fontSize = 21f,
                    fontWeight = FontWeight.Medium,
                    elevated = false,
                    foregroundIsPrimaryMic = true,
                    hapticTier = HapticTier.ALPHA_KEY,
                    keySoundType = KeySoundType.STANDARD,
                    consumeKeyAck = true,
                    onClick = { onCommitDigitOrSymbol("0") },
                    modifier = Modifier.weight(1f).fillMaxHeight(),
                )
                // The space key handles its own gestures, so onSpaceSlide arrives there unchanged,
                // including when it is null.
                NineGridSpaceKey(
                    onClick = onInsertSpace,
                    onSlide = onSpaceSlide,
                    modifier = Modifier.weight(1f).fillMaxHeight(),
                )
            }
        }
        Column(modifier = Modifier.weight(0.95f).fillMaxHeight()) {
            NineGridBackspaceKey(
                onBackspace = onBackspace,
                onSwipeUpUndo = onSwipeUpBackspaceUndo,
                swipeUpBadge = swipeUpBadge,
                modifier = Modifier.weight(1f).fillMaxWidth(),
            )
            // When a horizontal toggle callback is given, it takes the middle slot of the right
            // column; otherwise that slot commits "@".
            if (onHorizontalToggle != null) {
                NineGridTactileKey(
                    label = tr("横排", "123#", "橫排"),
                    bgColor = palette.keyCapSecondaryBg,
                    pressedBgColor = palette.keyCapPressedBg,
                    textColor = palette.keyTextPrimary,
                    fontSize = 13.8f,
                    fontWeight = FontWeight.SemiBold,
                    elevated = true,
                    hapticTier = HapticTier.FUNCTION_KEY,
                    keySoundType = KeySoundType.STANDARD,
                    consumeKeyAck = false,
                    onClick = onHorizontalToggle,
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                )
            } else {
                NineGridTactileKey(
                    label = "@",
                    bgColor = palette.keyCapSecondaryBg,
                    pressedBgColor = palette.keyCapPressedBg,
                    textColor = palette.keyTextPrimary,
                    fontSize = 16f,
                    fontWeight = FontWeight.Medium,
                    elevated = true,
                    hapticTier = HapticTier.ALPHA_KEY,
                    keySoundType = KeySoundType.STANDARD,
                    consumeKeyAck = true,
                    onClick = { onCommitDigitOrSymbol("@") },
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                )
            }
            // Weight 2 against the two weight-1 keys above gives the enter key half the right
            // column's height. Labels of four or more characters drop to 12.5 from 14.2: "Search"
            // (6) gets 12.5, "Go" (2) gets 14.2.
            NineGridTactileKey(
                label = enterActionInfo.label,
                bgColor = palette.primaryMicSolid,
                pressedBgColor = palette.primaryMicSolid.copy(alpha = 0.86f),
                textColor = palette.onPrimaryMic,
                fontSize = if (enterActionInfo.label.length >= 4) 12.5f else 14.2f,
                fontWeight = FontWeight.Bold,
                elevated = true,
                hapticTier = HapticTier.FUNCTION_KEY,
                keySoundType = KeySoundType.RETURN,
                consumeKeyAck = true,
                onClick = onEnterOrNewline,
                modifier = Modifier.weight(2f).fillMaxWidth(),
                borderColor = Color.Transparent,
            )
        }
    }
}

/**
 * Tap key whose feedback is driven by its interaction stream. A Press triggers touch feedback with
 * the given tier and sound. A Release or Cancel calls onKeyReleased only when consumeKeyAck is
 * set. The click itself goes straight to onClick through clickable.
 */
@Composable
private fun NineGridTactileKey(
    label: String,
    bgColor: Color,
    pressedBgColor: Color,
    textColor: Color,
    fontSize: Float,
    fontWeight: FontWeight = FontWeight.Medium,
    elevated: Boolean = true,
    foregroundIsPrimaryMic: Boolean = false,
    borderColor: Color? = null,
    hapticTier: HapticTier = HapticTier.FUNCTION_KEY,
    keySoundType: KeySoundType = KeySoundType.STANDARD,
    consumeKeyAck: Boolean = true,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val palette = LocalTypeFreeKeyboardPalette.current
    val metrics = LocalKeyboardMetrics.current
    val trigger = LocalKeyFeedbackTrigger.current
    val hostView = LocalView.current
    // The collector below is launched once per interaction source. Reading consumeKeyAck through
    // this State lets it see the latest value without restarting the effect.
    val latestConsumeKeyAck = rememberUpdatedState(consumeKeyAck)
    val interactionSource = remember { MutableInteractionSource() }
    val pressed =
        interactionSource.collectIsPressedAsState()
    // With no explicit border, keys use the palette border at 70% alpha. Passing
    // Color.Transparent, as the enter key does, hides the border while still overriding this
    // default.
    val effectiveBorder = borderColor ?: palette.keyBorder.copy(alpha = 0.7f)

    // Keyed on the remembered interaction source, so this effect runs for the key's whole lifetime
    // and is not relaunched on recomposition.
    LaunchedEffect(interactionSource) {
        interactionSource.interactions.collect { interaction ->
            when (interaction) {
                is PressInteraction.Press -> {
                    trigger.onTouchFeedback(
                        tier = hapticTier,
                        view = hostView,
                        soundType = keySoundType,
                    )
                }
                is PressInteraction.Release,
                is PressInteraction.Cancel,
                -> {
                    if (latestConsumeKeyAck.value) {
                        trigger.onKeyReleased()
                    }
                }
                else -> Unit
            }
        }
    }

    // clickable comes before padding, so presses in the padding gap still reach this key and
    // appear as Press and Release on the same source.
    Box(
        modifier = modifier
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick,
            )
            .padding(NINE_GRID_CELL_PAD),
    ) {
        // pressed follows the same interaction source, so the colour swap and the feedback in the
        // collector react to the same presses.
        val surfaceColor = if (pressed.value) pressedBgColor else bgColor
        ThemedKeycapSurface(
            pressed = pressed.value,
            backgroundColor = surfaceColor,
            borderColor = effectiveBorder,
            shadowColor = palette.keyShadow,
        ) {
            // Base sizes are multiplied by the metric scale. For example, 21f with keyFontScale
            // 1.1 gives 23.1sp.
            val boostedFontSize = (fontSize * metrics.keyFontScale).sp
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(
                    text = label,
                    color = textColor,
                    fontSize = boostedFontSize,
                    fontWeight = fontWeight,
                    fontFamily = palette.fontFamily,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                    maxLines = 1,
                    style = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false)),
                )
            }
        }
    }
}

/**
 * Space key with two modes. A tap inserts a space. When onSlide is present, a mostly horizontal
 * drag switches to sliding, reports signed whole steps, and suppresses the space on release.
 */
@Composable
private fun NineGridSpaceKey(
    onClick: () -> Unit,
    onSlide: ((Int) -> Unit)?,
    modifier: Modifier = Modifier,
) {
    val palette = LocalTypeFreeKeyboardPalette.current
    val metrics = LocalKeyboardMetrics.current
    val density = LocalDensity.current
    val trigger = LocalKeyFeedbackTrigger.current
    val hostView = LocalView.current
    // These are converted to pixels at the current density. At density 3.0, sliding starts past
    // 30px horizontally, vertical drift must stay under 33px, and each step is 84px.
    val slideStartPx = with(density) { 10.dp.toPx() }
    val slideVerticalTolerancePx = with(density) { 11.dp.toPx() }
    val slideStepPx = with(density) { 28.dp.toPx() }
    // Callbacks are read through State holders so the remembered handler keeps working with the
    // latest lambdas without being rebuilt.
    val latestOnSlide = rememberUpdatedState(onSlide)
    val latestOnClick = rememberUpdatedState(onClick)
    val pressed = remember { mutableStateOf(false) }
    val sliding = remember { mutableStateOf(false) }
    // The handler is rebuilt only when the trigger, view, pixel thresholds or State holders
    // change, for example after a density change.
    val pointerInputHandler =
        remember(trigger, hostView, slideStartPx, slideVerticalTolerancePx, slideStepPx, latestOnSlide, latestOnClick) {
            PointerInputEventHandler {
                awaitEachGesture {
                    // requireUnconsumed = false lets the gesture start even if another handler
                    // already consumed the down event. Consuming it here stops others from
                    // treating it as their own.
                    val down = awaitFirstDown(requireUnconsumed = false)
                    down.consume()
                    pressed.value = true
                    trigger.onTouchFeedback(
                        tier = HapticTier.FUNCTION_KEY,
                        view = hostView,
                        soundType = KeySoundType.STANDARD,
                    )
                    // A mostly horizontal drag past the start threshold turns the key into a slider;
                    // each further step reports a signed step count instead of inserting a space.
                    var anchorX = down.position.x
                    // The finally block clears pressed and sliding both on a normal end and when
                    // the gesture coroutine is cancelled, so the key cannot stay highlighted.
                    try {
                        while (true) {
                            val event = awaitPointerEvent()
                            // If the tracked pointer is missing from an event, the loop ends
                            // without a click or a slide callback.
                            val change = event.changes.firstOrNull { it.id == down.id } ?: break
                            // On lift, a space is inserted only if the gesture never entered
                            // sliding. Any slide, even one with zero reported steps, cancels the
                            // tap.
                            if (!change.pressed) {
                                change.consume()
                                if (!sliding.value) {
                                    latestOnClick.value()
                                }
                                break
                            }
                            // With no slide callback, movement is ignored entirely and any release
                            // counts as a tap, however far the finger moved.
                            val slide = latestOnSlide.value
                            if (slide != null) {
                                val dx = change.position.x - anchorX
                                if (!sliding.value) {
                                    val dy = change.position.y - down.position.y
                                    // dx is measured from the anchor, which is still the down
                                    // position at this point. dy is always measured from the
                                    // original down. Example at density 3: 40px right and 12px
                                    // down starts a slide, while 40px right and 35px down does
                                    // not.
                                    if (abs(dx) > slideStartPx && abs(dy) < slideVerticalTolerancePx) {
                                        sliding.value = true
                                        // Resetting the anchor here means the first reported step
                                        // needs a full step width beyond the point where sliding
                                        // began.
                                        anchorX = change.position.x
                                    }
                                } else {
                                    // toInt truncates toward zero. With 84px steps, dx = 200
                                    // reports 2 and advances the anchor by 168, carrying the 32px
                                    // remainder. dx = -90 reports -1, and dx = 80 reports nothing
                                    // yet.
                                    val steps = (dx / slideStepPx).toInt()
                                    if (steps != 0) {
                                        anchorX += steps * slideStepPx
                                        slide(steps)
                                    }
                                }
                            }
                            // Each move is consumed so parent scroll or gesture handlers do not
                            // also act on the drag.
                            change.consume()
                        }
                    } finally {
                        pressed.value = false
                        sliding.value = false
                    }
                }
            }
        }
    Box(
        modifier = modifier
            .pointerInput(Unit, pointerInputHandler)
            .padding(NINE_GRID_CELL_PAD),
    ) {
        // The label and the text colour and size below all switch while sliding, showing the user
        // that the key is now a cursor slider.
        val spaceLabel = if (sliding.value) {
            tr("‹ 滑动 ›", "‹ Slide ›", "‹ 滑動 ›")
        } else {
            tr("空格", "Space", "空白")
        }
        // Color.Unspecified in the palette means no dedicated space bar colour, so the secondary
        // key colour is used.
        val spaceBg = if (palette.spaceBarBg != Color.Unspecified) palette.spaceBarBg else palette.keyCapSecondaryBg
        val spaceFg = when {
            sliding.value -> palette.primaryMicSolid
            palette.spaceBarText != Color.Unspecified -> palette.spaceBarText
            else -> palette.keyTextPrimary
        }
        ThemedKeycapSurface(
            pressed = pressed.value,
            backgroundColor = if (pressed.value) palette.keyCapPressedBg else spaceBg,
            borderColor = palette.keyBorder.copy(alpha = 0.7f),
            shadowColor = palette.keyShadow,
        ) {
            Text(
                text = spaceLabel,
                modifier = Modifier.align(Alignment.Center),
                color = spaceFg,
                fontSize = if (sliding.value) {
                    (12.2f * metrics.keyFontScale).sp
                } else {
                    (14.2f * metrics.keyFontScale).sp
                },
                fontWeight = if (sliding.value) FontWeight.SemiBold else FontWeight.Medium,
                fontFamily = palette.fontFamily,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false)),
            )
        }
    }
}

/**
 * Backspace key that decides its action on release. It deletes normally, or calls the undo
 * callback if the pointer rose more than 18dp above its down position at any point during the
 * gesture.
 */
@Composable
private fun NineGridBackspaceKey(
    onBackspace: () -> Unit,
    onSwipeUpUndo: () -> Unit,
    swipeUpBadge: String? = null,
    modifier: Modifier = Modifier,
) {
    val palette = LocalTypeFreeKeyboardPalette.current
    val density = LocalDensity.current
    val trigger = LocalKeyFeedbackTrigger.current
    val hostView = LocalView.current
    // At density 2.75 this is 49.5px of upward travel.
    val swipeUpThresholdPx = with(density) { 18.dp.toPx() }
    val latestOnBackspace = rememberUpdatedState(onBackspace)
    val latestOnSwipeUpUndo = rememberUpdatedState(onSwipeUpUndo)
    val pressed = remember { mutableStateOf(false) }
    val pointerInputHandler =
        remember(trigger, hostView, swipeUpThresholdPx, latestOnBackspace, latestOnSwipeUpUndo) {
            PointerInputEventHandler {
                coroutineScope {
                    awaitEachGesture {
                        val down = awaitFirstDown(requireUnconsumed = false)
                        down.consume()
                        pressed.value = true
                        trigger.onTouchFeedback(
                            tier = HapticTier.FUNCTION_KEY,
                            view = hostView,
                            soundType = KeySoundType.STANDARD,
                        )
                        // Releasing after dragging up past the threshold undoes instead of deleting.
                        var swipedUp = false
                        try {
                            while (true) {
                                val event = awaitPointerEvent()
                                // If the tracked pointer is missing from an event, the loop ends
                                // and neither delete nor undo fires.
                                val change = event.changes.firstOrNull { it.id == down.id } ?: break
                                if (!change.pressed) {
                                    change.consume()
                                    if (swipedUp) {
                                        latestOnSwipeUpUndo.value()
                                    } else {
                                        latestOnBackspace.value()
                                    }
                                    break
                                }
                                // Screen y grows downward, so a positive difference means the
                                // pointer moved up. The flag is never cleared, so dragging back
                                // down after crossing the threshold still undoes.
                                if (down.position.y - change.position.y > swipeUpThresholdPx) {
                                    swipedUp = true
                                }
                                change.consume()
                            }
                        } finally {
                            pressed.value = false
                        }
                    }
                }
            }
        }
    Box(
        modifier = modifier
            .pointerInput(Unit, pointerInputHandler)
            .padding(NINE_GRID_CELL_PAD),
    ) {
        val backspaceBg = if (pressed.value) palette.keyCapPressedBg else palette.keyCapSecondaryBg
        ThemedKeycapSurface(
            pressed = pressed.value,
            backgroundColor = backspaceBg,
            borderColor = palette.keyBorder.copy(alpha = 0.7f),
            shadowColor = palette.keyShadow,
        ) {
            // The badge is drawn only for a non-null, non-empty string, small and muted in the
            // top-end corner, with the icon staying centred.
            if (!swipeUpBadge.isNullOrEmpty()) {
                Text(
                    text = swipeUpBadge,
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(start = 0.dp, top = 2.dp, end = 3.5.dp, bottom = 0.dp),
                    color = palette.keyTextMuted.copy(alpha = 0.58f),
                    fontSize = 8.sp,
                    fontWeight = FontWeight.Medium,
                    fontFamily = palette.fontFamily,
                    maxLines = 1,
                    style = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false)),
                )
            }
            // The icon's accessibility description is a fixed string, not routed through tr like
            // the visible labels.
            Icon(
                imageVector = TypeFreeIcons.backspace,
                contentDescription = "删除",
                modifier = Modifier.align(Alignment.Center).size(19.dp),
                tint = palette.keyTextPrimary,
            )
        }
    }
}
