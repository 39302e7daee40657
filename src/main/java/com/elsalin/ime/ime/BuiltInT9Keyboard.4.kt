package com.elsalin.ime.ime

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elsalin.ime.ui.theme.LocalThemeVisualEffectBus
import com.elsalin.ime.ui.theme.LocalTypeFreeKeyboardPalette

private val T9_CELL_PAD = 1.8.dp

@Composable
private fun T9DigitCharKey(
    spec: T9KeySpec,
    isComposing: Boolean,
    keyboardOffsetInWindow: Offset,
    onSwipe: (digit: String, vxPx: Float, vyPx: Float) -> Long,
    onPositionChanged: (key: Long) -> Unit,
    onTap: () -> Unit,
    onLongPress: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val palette = LocalTypeFreeKeyboardPalette.current
    val bus = LocalThemeVisualEffectBus.current
    val metrics = LocalKeyboardMetrics.current
    val density = LocalDensity.current
    val keyFeedbackTrigger = LocalKeyFeedbackTrigger.current
    val view = LocalView.current
    val t9SwipeThresholdPx = with(density) { 18.dp.toPx() }
    // The pointer handler is remembered, so callbacks and the dock offset go through State
    // holders. It then reads the latest values without being rebuilt, and the holders stay the
    // same objects across recompositions.
    val onTapState = rememberUpdatedState(onTap)
    val onLongPressState = rememberUpdatedState(onLongPress)
    val onSwipeState = rememberUpdatedState(onSwipe)
    val onPosChangedState = rememberUpdatedState(onPositionChanged)
    val dockState = rememberUpdatedState(keyboardOffsetInWindow)
    var keyPressed by remember { mutableStateOf(false) }
    var swipeArmed by remember { mutableStateOf(false) }
    var posLocal by remember { mutableStateOf(Offset.Zero) }
    var sizeLocal by remember { mutableStateOf(IntSize.Zero) }
    // While composing, the delimiter key reads "分词", matching the accent colour chosen below.
    // Otherwise it shows its comma and @ label.
    val primaryZhCommaChar = if (spec.isDelimiterKey) {
        if (isComposing) {
            "分词"
        } else {
            "\uFF0C@"
        }
    } else {
        spec.letters
    }
    // Delimiter labels use a smaller size with no letter spacing. At keyFontScale 1 that is 15.8sp
    // against 18.5sp for letter keys.
    val primaryPinyinTotemScale = if (spec.isDelimiterKey) 15.8f else 18.5f
    val primaryLetterSpacing = if (spec.isDelimiterKey) 0.sp else 0.6.sp

    val inputHandlerBridge = remember(
        keyFeedbackTrigger,
        view,
        bus,
        palette,
        spec,
        t9SwipeThresholdPx,
        dockState,
        onSwipeState,
        onPosChangedState,
        onLongPressState,
        onTapState,
    ) {
        T9DigitCharKeyPointerHandler(
            keyFeedbackTrigger = keyFeedbackTrigger,
            view = view,
            bus = bus,
            palette = palette,
            spec = spec,
            t9SwipeThresholdPx = t9SwipeThresholdPx,
            kbOffsetInWindowState = dockState,
            keyRectRef = { posLocal to sizeLocal },
            setKeyPressed = { keyPressed = it },
            setSwipeArmed = { swipeArmed = it },
            onSwipeState = onSwipeState,
            onPosChangedState = onPosChangedState,
            onLongPressState = onLongPressState,
            onTapState = onTapState,
        )
    }

    Box(
        modifier
            .onGloballyPositioned {
                // Geometry is kept in window coordinates, the same space as
                // keyboardOffsetInWindow.
                posLocal = it.positionInWindow()
                sizeLocal = it.size
            }
            .pointerInput(spec.digit) { inputHandlerBridge.HandlePointer() }
            .padding(T9_CELL_PAD),
    ) {
        // The accent colour marks the delimiter as the split key while composing.
        val bottomVolSolid = if (spec.isDelimiterKey && isComposing) palette.primaryMicSolid else palette.keyTextPrimary
        Box(
            Modifier
                .fillMaxSize()
                .graphicsLayer {
                    // A pressed key shrinks to 96.5% inside graphicsLayer, so pressing never
                    // triggers relayout.
                    val scale = if (keyPressed) 1f - 0.035f else 1f
                    scaleX = scale
                    scaleY = scale
                },
        ) {
            ThemedKeycapSurface(
                pressed = keyPressed,
                controlFn = false,
                roundCorners = true,
                restingFill =
                    if (keyPressed) palette.keyCapPressedBg else palette.keyCapBg,
                restingBorder = palette.keyBorder.copy(alpha = 0.7f),
                shadowHint = palette.keyShadow,
            ) {
                Text(
                    text = spec.digit,
                    modifier =
                        Modifier
                            .align(Alignment.TopCenter)
                            .padding(top = 2.5.dp),
                    color =
                        if (swipeArmed) palette.primaryMicSolid else palette
                            .keyTextMuted
                            .copy(alpha = palette.badgeAlpha),
                    fontSize = (metrics.keyFontScale * 11.2f).sp,
                    fontWeight = if (swipeArmed) FontWeight.Bold else FontWeight.Medium,
                    fontFamily = palette.fontFamily,
                    maxLines = 1,
                    style = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false)),
                )
                Text(
                    text = primaryZhCommaChar,
                    modifier =
                        Modifier
                            .align(Alignment.Center)
                            .padding(top = 6.5.dp),
                    color = bottomVolSolid,
                    fontSize = (primaryPinyinTotemScale * metrics.keyFontScale).sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = palette.fontFamily,
                    letterSpacing = primaryLetterSpacing,
                    maxLines = 1,
                    style = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false)),
                )
            }
        }
    }
}
