package com.elsalin.ime.ime

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import com.elsalin.ime.data.ExpressionTab
import com.elsalin.ime.data.SpaceLongPressAction
import com.elsalin.ime.ui.theme.KeyboardParticleOverlay
import com.elsalin.ime.ui.theme.LocalThemeVisualEffectBus
import com.elsalin.ime.ui.theme.LocalTypeFreeKeyboardPalette
import kotlin.math.roundToInt

@Composable
fun BuiltInT9Keyboard(
    enterActionInfo: EnterActionInfo,
    hasComposing: Boolean,
    composingCode: String,
    t9Syllables: List<String>,
    onCommitChar: (String) -> Unit,
    onCommitSecondarySymbol: (String) -> Unit,
    onInsertPairedSymbol: (String, String) -> Unit,
    onSelectT9Syllable: (String) -> Unit,
    onMoveCursorByStep: (Int) -> Unit,
    onInsertSpace: () -> Unit,
    onToggleLanguageMode: () -> Unit,
    onClearComposing: () -> Unit,
    onFlushComposingBeforeLayerSwitch: () -> Unit,
    onBackspace: () -> Unit,
    onSwipeUpBackspaceUndo: () -> Unit,
    onEnterOrNewline: () -> Unit,
    onSwitchToVoice: () -> Unit,
    onCommaLongPress: () -> Unit = { onCommitSecondarySymbol("，") },
    spaceLongPressAction: SpaceLongPressAction = SpaceLongPressAction.VOICE_HOLD,
    spaceLongPressActive: Boolean = false,
    onSpaceLongPress: () -> Unit = {},
    onSpaceSwipe: () -> Unit = {},
    onOpenTab: ((ExpressionTab) -> Unit)? = null,
    resetKey: Int = 0,
    previewEnabled: Boolean = true,
    modifier: Modifier = Modifier,
    languageKeyAlignment: LanguageKeyAlignment = LanguageKeyAlignment.LEFT_ALIGNED,
    onNumberLayerStateChanged: (Boolean, Boolean) -> Unit = { _, _ -> },
    autoPopNineGridNumberPad: Boolean = false,
    externalNineGridOverride: Boolean? = null,
) {
    val palette = LocalTypeFreeKeyboardPalette.current
    val bus = LocalThemeVisualEffectBus.current
    // When autoPopNineGridNumberPad is set, the pad starts on the number layer.
    var activeLayer by remember { mutableStateOf(if (autoPopNineGridNumberPad) T9KeyboardLayer.NUMBER else T9KeyboardLayer.MAIN) }
    // false: 默认展示常用符号，每次进入符号层都先回到这里。
    var moreSymbols by remember { mutableStateOf(false) }
    // true when the symbol layer was opened from the number pad. It is cleared on every other path
    // into a layer.
    var numberHorizontalSymbols by remember { mutableStateOf(false) }
    // The effect above calls the newest callback without restarting when the caller passes a new
    // lambda.
    val currentOnNumberLayerStateChanged by rememberUpdatedState(onNumberLayerStateChanged)
    var popupAnchor by remember { mutableStateOf(Offset.Zero) }
    var rootSize by remember { mutableStateOf(IntSize.Zero) }
    var previewTokenCounter by remember { mutableLongStateOf(0L) }
    var activePopup by remember { mutableStateOf<T9PopupPreview?>(null) }

    // Also runs on first composition. Each reset returns to the starting layer, collapses the
    // symbol views and drops any preview.
    LaunchedEffect(resetKey, autoPopNineGridNumberPad) {
        activeLayer = if (autoPopNineGridNumberPad) T9KeyboardLayer.NUMBER else T9KeyboardLayer.MAIN
        moreSymbols = false
        numberHorizontalSymbols = false
        activePopup = null
    }
    // Acts only while the number pad or its horizontal symbol view is showing. From MAIN or the
    // plain symbol layer, an override does nothing. true selects the number pad; false selects the
    // symbol layer in number-pad mode.
    LaunchedEffect(externalNineGridOverride) {
        if (externalNineGridOverride != null &&
            (activeLayer == T9KeyboardLayer.NUMBER || numberHorizontalSymbols)
        ) {
            if (externalNineGridOverride) {
                numberHorizontalSymbols = false
                activeLayer = T9KeyboardLayer.NUMBER
            } else {
                moreSymbols = false
                numberHorizontalSymbols = true
                activeLayer = T9KeyboardLayer.SYMBOL
            }
        }
    }

    // Reports whether the user is on the number pad or its symbol view, then whether the NUMBER
    // layer itself is showing.
    LaunchedEffect(activeLayer, numberHorizontalSymbols) {
        val isOnNineGridNumberPad = activeLayer == T9KeyboardLayer.NUMBER ||
            (activeLayer == T9KeyboardLayer.SYMBOL && numberHorizontalSymbols)
        currentOnNumberLayerStateChanged(
            isOnNineGridNumberPad,
            activeLayer == T9KeyboardLayer.NUMBER,
        )
    }

    // The counter advances on every press, even when previews are off or the label is blank, so
    // each press gets its own token. The lambda is rebuilt when previewEnabled changes because it
    // captures that value.
    val createPreviewToken = remember(previewEnabled) {
        { label: String, keyCenterX: Float, keyTop: Float ->
            previewTokenCounter += 1L
            val token = previewTokenCounter
            if (previewEnabled && label.isNotBlank()) {
                activePopup = T9PopupPreview(token, label, keyCenterX, keyTop)
            }
            token
        }
    }

    // Clears only if the token still matches, so a late release of an earlier key cannot hide the
    // preview of a key pressed after it.
    val clearPopupByToken = remember {
        { token: Long ->
            if (activePopup?.token == token) {
                activePopup = null
            }
        }
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .onGloballyPositioned {
                // Preview coordinates are placed through offset inside this Box, so they are
                // relative to its origin. The window position is handed to the main pad as
                // popupAnchor.
                popupAnchor = it.positionInWindow()
                rootSize = it.size
            },
        contentAlignment = Alignment.TopStart,
    ) {
        when (activeLayer) {
            T9KeyboardLayer.MAIN -> T9MainPad(
                enterActionInfo = enterActionInfo,
                hasComposing = hasComposing,
                composingCode = composingCode,
                t9Syllables = t9Syllables,
                popupAnchor = popupAnchor,
                previewTokenProvider = createPreviewToken,
                previewTokenFinisher = clearPopupByToken,
                onCommitChar = onCommitChar,
                onCommitSecondary = onCommitSecondarySymbol,
                onCommitPairedSymbol = onInsertPairedSymbol,
                onSelectT9Syllable = onSelectT9Syllable,
                onMoveCursorByStep = onMoveCursorByStep,
                onInsertSpace = onInsertSpace,
                onToggleLanguageMode = onToggleLanguageMode,
                onClearComposing = onClearComposing,
                onOpenNumberLayer = {
                    if (hasComposing) onFlushComposingBeforeLayerSwitch()
                    numberHorizontalSymbols = false
                    activeLayer = T9KeyboardLayer.NUMBER
                },
                onOpenSymbolLayer = {
                    if (hasComposing) onFlushComposingBeforeLayerSwitch()
                    if (onOpenTab != null) {
                        onOpenTab(ExpressionTab.SYMBOL)
                    } else {
                        moreSymbols = false
                        numberHorizontalSymbols = false
                        activeLayer = T9KeyboardLayer.SYMBOL
                    }
                },
                onOpenEmoji = {
                    if (hasComposing) onFlushComposingBeforeLayerSwitch()
                    if (onOpenTab != null) {
                        onOpenTab(ExpressionTab.EMOJI)
                    } else {
                        moreSymbols = false
                        numberHorizontalSymbols = false
                        activeLayer = T9KeyboardLayer.SYMBOL
                    }
                },
                onBackspace = onBackspace,
                onSwipeUpBackspaceUndo = onSwipeUpBackspaceUndo,
                onEnterOrNewline = onEnterOrNewline,
                onSwitchToVoice = onSwitchToVoice,
                onCommaLongPress = onCommaLongPress,
                spaceLongPressAction = spaceLongPressAction,
                spaceLongPressActive = spaceLongPressActive,
                onSpaceLongPress = onSpaceLongPress,
                onSpaceSwipe = onSpaceSwipe,
                languageKeyAlignment = languageKeyAlignment,
            )

            T9KeyboardLayer.NUMBER -> SharedNineGridNumberPad(
                enterActionInfo = enterActionInfo,
                onCommitChar = onCommitSecondarySymbol,
                onInsertSpace = onInsertSpace,
                onBackspace = onBackspace,
                onSwipeUpBackspaceUndo = onSwipeUpBackspaceUndo,
                onEnterOrNewline = onEnterOrNewline,
                onBackToMain = {
                    numberHorizontalSymbols = false
                    activeLayer = T9KeyboardLayer.MAIN
                },
                onMoveCursorByStep = onMoveCursorByStep,
                onOpenSymbols = {
                    moreSymbols = false
                    numberHorizontalSymbols = true
                    activeLayer = T9KeyboardLayer.SYMBOL
                },
            )

            T9KeyboardLayer.SYMBOL -> T9SymbolPad(
                enterActionInfo = enterActionInfo,
                moreSymbols = moreSymbols,
                onToggleMoreSymbols = { moreSymbols = !moreSymbols },
                onSymbolCommit = { onCommitSecondarySymbol(it) },
                onInsertSpace = onInsertSpace,
                onBackspace = onBackspace,
                onEnterOrNewline = onEnterOrNewline,
                onBackToMain = {
                    numberHorizontalSymbols = false
                    activeLayer = T9KeyboardLayer.MAIN
                },
            )
        }

        activePopup?.let { preview ->
            if (rootSize.width > 0) {
                val density = LocalDensity.current
                // These must match the .size(46.dp, 48.dp) below, or the clamping would be off.
                val popupWidthPx = with(density) { 46.dp.toPx() }
                val popupHeightPx = with(density) { 48.dp.toPx() }
                val gapPx = with(density) { 10.dp.toPx() }
                // Clamped to a 4px margin on both sides. The upper bound is held at 4 or more
                // because coerceIn throws when max < min, which a root narrower than the popup
                // would cause. Example: at density 2.75 the popup is 126.5px wide, and a key
                // centred at 20px gives -43.25, clamped to 4.
                val x = (preview.centerXInRootPx - popupWidthPx / 2f)
                    .coerceIn(4f, (rootSize.width - popupWidthPx - 4f).coerceAtLeast(4f))
                // Sits 10dp above the key top. For a top-row key it is clamped to 2px rather than
                // drawn above the root.
                val y = (preview.keyTopInRootPx - popupHeightPx - gapPx).coerceAtLeast(2f)

                Box(
                    modifier = Modifier
                        .offset { IntOffset(x.roundToInt(), y.roundToInt()) }
                        .size(46.dp, 48.dp)
                        .zIndex(20f)
                        .shadow(6.dp, RoundedCornerShape(10.dp))
                        .clip(RoundedCornerShape(10.dp))
                        .background(palette.keyPopupBg)
                        .border(1.dp, palette.keyBorder, RoundedCornerShape(10.dp)),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = preview.label,
                        color = palette.keyTextPrimary,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        style = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false)),
                    )
                }
            }
        }

        KeyboardParticleOverlay(
            effect = palette.particleEffect,
            color = palette.particleColor,
            max = palette.maxParticles,
            bus = bus,
        )
    }
}
