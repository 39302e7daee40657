/*
 * Builds a nine-key (T9) input keyboard in Compose. BuiltInT9Keyboard switches among the main pad,
 * a shared nine-grid number pad and a symbol pad, and draws one key-preview popup and a particle
 * overlay above them. BuiltInT9KeyboardHost turns every callback into an ImeUiAction sent through
 * a single onAction. Each key composable keeps its press and gesture flags in MutableState holders
 * and passes them, with rememberUpdatedState callback holders, to a pointer handler, so a running
 * gesture reads the latest callbacks without being rebuilt. Each preview popup carries a numbered
 * token and is cleared only by that same token.
 */
package com.elsalin.ime.ime

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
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
import com.elsalin.ime.i18n.tr
import com.elsalin.ime.ui.components.TypeFreeIcons
import com.elsalin.ime.ui.theme.KeyboardParticleOverlay
import com.elsalin.ime.ui.theme.LocalThemeVisualEffectBus
import com.elsalin.ime.ui.theme.LocalTypeFreeKeyboardPalette
import com.elsalin.ime.ui.theme.SpacebarMascotContent
import com.elsalin.ime.ui.theme.TypeFreeEmerald
import kotlin.math.roundToInt
import kotlinx.coroutines.coroutineScope

// T9 layout tables and their spacing values.
internal val T9_GRID_ROWS = listOf(
    listOf(
        T9KeySpec("1", "分词", true),
        T9KeySpec("2", "ABC"), T9KeySpec("3", "DEF"),
    ),
    listOf(
        T9KeySpec("4", "GHI"), T9KeySpec("5", "JKL"), T9KeySpec("6", "MNO"),
    ),
    listOf(
        T9KeySpec("7", "PQRS"), T9KeySpec("8", "TUV"), T9KeySpec("9", "WXYZ"),
    ),
)

/**
 * Each entry pairs the text a key shows with an optional second string. In the second string a '|'
 * sits between a left half and a right half, which matches the paired-insert callback that takes
 * left and right strings; entries with null have no pair.
 */
val T9_IDLE_PUNCTUATIONS: List<Pair<String, String?>> = listOf(
    "，" to null,
    "。" to null,
    "@" to null,
    "？" to null,
    "！" to null,
    "、" to null,
    "：" to null,
    "；" to null,
    "……" to null,
    "“”" to "“|”",
    "（）" to "（|）",
    "—" to null,
)

/**
 * Chinese-style symbol page: three rows of seven symbols each. T9SymbolPad gives every symbol an
 * equal share of its row and puts a fixed action row below, so each row takes a quarter of the pad
 * height.
 */
internal val T9_SYMBOL_PAGE_1 = listOf(
    listOf("，", "。", "？", "！", "、", "：", "；"),
    listOf("“", "”", "（", "）", "《", "》", "【"),
    listOf("】", "……", "——", "~", "@", "#", "\u00a5"),
)

/**
 * ASCII symbol page with the same three-by-seven shape as page 1. The secondPage flag picks
 * between the two, so the tables must keep the same number of rows for the pad height to stay the
 * same.
 */
internal val T9_SYMBOL_PAGE_2 = listOf(
    listOf(",", ".", "?", "!", "/", ":", ";"),
    listOf("\"", "'", "(", ")", "[", "]", "{"),
    listOf("}", "+", "-", "*", "=", "%", "$"),
)

internal val T9_KEY_CORNER = 7.5.dp
internal val T9_KEY_RIM = 1.25.dp
/**
 * Gap around every keycap. The digit, space, backspace and symbol/emoji keys apply it after
 * pointerInput, so the gap still takes touches. T9ActionKey applies it before combinedClickable,
 * so there the gap does not react.
 */
internal val T9_CELL_PAD = 1.8.dp

/**
 * Holds which layer is shown and resets it when resetKey or autoPopNineGridNumberPad changes. It
 * reports number-pad state through onNumberLayerStateChanged and routes the key callbacks of each
 * layer to the caller's lambdas. Before any layer switch from the main pad it flushes composing
 * text if hasComposing is true. Preview popups for digit keys are tracked here so that only one
 * shows at a time.
 */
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
    onTapT9Key1: () -> Unit = {},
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
    // The starting layer follows autoPopNineGridNumberPad. The reset effect below writes the same
    // rule, so a new session lands on the same layer a first composition does.
    var activeLayer by remember { mutableStateOf(if (autoPopNineGridNumberPad) T9KeyboardLayer.NUMBER else T9KeyboardLayer.MAIN) }
    // false: 默认展示常用符号，每次进入符号层都先回到这里。
    var moreSymbols by remember { mutableStateOf(false) }
    // True only when the symbol layer was opened from the number pad's horizontal toggle. It makes
    // that symbol layer count as the nine-grid number pad in the report effect, and it lets the
    // external override act while the symbol layer is shown.
    var numberHorizontalSymbols by remember { mutableStateOf(false) }
    // The callback is read through an updated-state holder, so the report effect calls the
    // caller's newest lambda without restarting when only the lambda changes.
    val currentOnNumberLayerStateChanged by rememberUpdatedState(onNumberLayerStateChanged)
    // Window position of the whole keyboard, refreshed on every layout pass and passed to
    // T9MainPad together with the preview callbacks.
    var popupAnchor by remember { mutableStateOf(Offset.Zero) }
    // Measured size of the root box. It clamps the popup horizontally and stays zero until the
    // first layout, and the popup is skipped while it is zero.
    var rootSize by remember { mutableStateOf(IntSize.Zero) }
    // A counter that only increases. Each preview request takes the next value, so two gestures
    // never share a token within one composition lifetime.
    var previewTokenCounter by remember { mutableLongStateOf(0L) }
    var activePopup by remember { mutableStateOf<T9PopupPreview?>(null) }

    // Runs on the first composition and again whenever the input session token or the auto-pop
    // flag changes. It returns to the starting layer, first symbol page and non-horizontal mode,
    // and drops any open preview.
    LaunchedEffect(resetKey, autoPopNineGridNumberPad) {
        activeLayer = if (autoPopNineGridNumberPad) T9KeyboardLayer.NUMBER else T9KeyboardLayer.MAIN
        moreSymbols = false
        numberHorizontalSymbols = false
        activePopup = null
    }
    // Acts only when the override is non-null and the user is already on the number pad or on the
    // horizontal symbol view. true forces the number pad and false forces the horizontal symbol
    // view on page 1. It is keyed on the override value alone, so sending the same value twice
    // does not run it again.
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

    // Reports two flags: (nine-grid number pad shown, number layer itself shown). Example: symbol
    // layer opened from the number pad gives (true, false); number layer gives (true, true);
    // symbol layer opened from the main pad gives (false, false).
    LaunchedEffect(activeLayer, numberHorizontalSymbols) {
        val isOnNineGridNumberPad = activeLayer == T9KeyboardLayer.NUMBER ||
            (activeLayer == T9KeyboardLayer.SYMBOL && numberHorizontalSymbols)
        currentOnNumberLayerStateChanged(
            isOnNineGridNumberPad,
            activeLayer == T9KeyboardLayer.NUMBER,
        )
    }

    // Always advances the counter and returns the new token, even when previews are off or the
    // label is blank. A later clear with that token then simply finds no match. It is rebuilt when
    // previewEnabled changes, so the check uses the current setting.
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

    // Clears the popup only if it still belongs to the given token. Example: key A opens token 5,
    // then key B opens token 6; A's late clear(5) leaves B's popup showing, and only clear(6)
    // removes it.
    val clearPopupByToken = remember {
        { token: Long ->
            if (activePopup?.token == token) {
                activePopup = null
            }
        }
    }

    // onGloballyPositioned feeds popupAnchor and rootSize, which the main pad and the popup
    // placement below both read.
    Box(
        modifier = modifier
            .fillMaxSize()
            .onGloballyPositioned {
                popupAnchor = it.positionInWindow()
                rootSize = it.size
            },
        contentAlignment = Alignment.TopStart,
    ) {
        when (activeLayer) {
            // T9MainPad gets createPreviewToken as onDigitGesture and clearPopupByToken as
            // onDigitPress. For punctuation taps, T9PairedSymbolCommit is built from the pair
            // string, both commit callbacks and the symbol, and is invoked at once.
            T9KeyboardLayer.MAIN -> T9MainPad(
                info = enterActionInfo,
                popupAnchor = popupAnchor,
                selecting = hasComposing,
                pendingText = composingCode,
                syllables = t9Syllables,
                onDigitGesture = createPreviewToken,
                onDigitPress = clearPopupByToken,
                onDigitInput = onCommitChar,
                onPunctuationTap = { symbol, pair -> T9PairedSymbolCommit(pair, onInsertPairedSymbol, onCommitSecondarySymbol, symbol)() },
                onDelimiterTap = onTapT9Key1,
                digitColor = palette.keyTextPrimary,
                onSyllableTap = { digit -> onCommitSecondarySymbol(digit) },
                onSyllableSelect = onSelectT9Syllable,
                onSpaceFlick = onMoveCursorByStep,
                onSpaceTap = onInsertSpace,
                onToggleLanguage = onToggleLanguageMode,
                onRetype = onClearComposing,
                onNumberKey = {
                    if (hasComposing) onFlushComposingBeforeLayerSwitch()
                    numberHorizontalSymbols = false
                    activeLayer = T9KeyboardLayer.NUMBER
                },
                onSymbolTap = {
                    if (hasComposing) onFlushComposingBeforeLayerSwitch()
                    if (onOpenTab != null) {
                        // Composing text has already been flushed at this point. With a
                        // host-supplied onOpenTab the symbol key opens the expression panel's
                        // SYMBOL tab. Without one it falls back to page 1 of the local symbol
                        // layer in non-horizontal mode.
                        onOpenTab(ExpressionTab.SYMBOL)
                    } else {
                        moreSymbols = false
                        numberHorizontalSymbols = false
                        activeLayer = T9KeyboardLayer.SYMBOL
                    }
                },
                onEmojiTap = {
                    if (hasComposing) onFlushComposingBeforeLayerSwitch()
                    if (onOpenTab != null) {
                        // The emoji key opens the EMOJI tab when onOpenTab exists. Otherwise it
                        // falls back to the same local symbol layer as the symbol key, because
                        // this composable has no emoji layer of its own.
                        onOpenTab(ExpressionTab.EMOJI)
                    } else {
                        moreSymbols = false
                        numberHorizontalSymbols = false
                        activeLayer = T9KeyboardLayer.SYMBOL
                    }
                },
                onBackspaceTap = onBackspace,
                onBackspaceLongPress = onSwipeUpBackspaceUndo,
                onEnterTap = onEnterOrNewline,
                onEnterLongPress = onSwitchToVoice,
                spaceLongPressAction = spaceLongPressAction,
                spaceEnabled = spaceLongPressActive,
                onSpaceLongPress = onSpaceLongPress,
                onSpaceSwipe = onSpaceSwipe,
                languageKeyAlignment = languageKeyAlignment,
            )

            // Digits and symbols from the number pad go through onCommitSecondarySymbol, not
            // onCommitChar. Returning to main clears the horizontal flag. The horizontal toggle
            // opens symbol page 1 with the flag set, which keeps the nine-grid state reported as
            // true.
            T9KeyboardLayer.NUMBER -> SharedNineGridNumberPad(
                enterActionInfo = enterActionInfo,
                onCommitDigitOrSymbol = onCommitSecondarySymbol,
                onInsertSpace = onInsertSpace,
                onBackspace = onBackspace,
                onSwipeUpBackspaceUndo = onSwipeUpBackspaceUndo,
                onEnterOrNewline = onEnterOrNewline,
                onReturnToMain = {
                    numberHorizontalSymbols = false
                    activeLayer = T9KeyboardLayer.MAIN
                },
                onSpaceSlide = onMoveCursorByStep,
                onHorizontalToggle = {
                    moreSymbols = false
                    numberHorizontalSymbols = true
                    activeLayer = T9KeyboardLayer.SYMBOL
                },
            )

            // The pad's onToggleLanguage is wired here to leave the symbol layer for MAIN and
            // clear the horizontal flag. The language mode itself is not toggled, and moreSymbols
            // keeps its page until something else resets it.
            T9KeyboardLayer.SYMBOL -> T9SymbolPad(
                enterAction = enterActionInfo,
                secondPage = moreSymbols,
                onToggleSymbolPage = { moreSymbols = !moreSymbols },
                onSymbolClick = { onCommitSecondarySymbol(it) },
                onSpace = onInsertSpace,
                onBackspace = onBackspace,
                onAction = onEnterOrNewline,
                onToggleLanguage = {
                    numberHorizontalSymbols = false
                    activeLayer = T9KeyboardLayer.MAIN
                },
            )
        }

        // The popup is drawn only once the root has a measured width. Its position comes from the
        // key's centre and top values recorded in the preview, measured in the root's pixel space.
        activePopup?.let { preview ->
            if (rootSize.width > 0) {
                val density = LocalDensity.current
                val popupWidthPx = with(density) { 46.dp.toPx() }
                val popupHeightPx = with(density) { 48.dp.toPx() }
                val gapPx = with(density) { 10.dp.toPx() }
                // Centres the 46dp popup on the key and keeps a 4px margin from both edges.
                // Example at density 3: the popup is 138px wide; a key centred at x=30 gives -39,
                // which clamps to 4. With a 1080px root the upper limit is 938. The coerceAtLeast
                // stops the range from inverting when the root is narrower than the popup.
                val x = (preview.centerXInRootPx - popupWidthPx / 2f)
                    .coerceIn(4f, (rootSize.width - popupWidthPx - 4f).coerceAtLeast(4f))
                // Places the popup above the key with a 10dp gap and never higher than 2px below
                // the root top. Example at density 3: keyTop 300 gives 300 - 144 - 30 = 126.
                val y = (preview.keyTopInRootPx - popupHeightPx - gapPx).coerceAtLeast(2f)

                // The zIndex lifts the popup above the pad's keys. The shadow is drawn before
                // clip, so it is not cut off by the rounded clip.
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

        // Declared last in the Box, so particles draw above the pad and the popup. They are fed by
        // the same effect bus that the keys use.
        KeyboardParticleOverlay(
            effect = palette.particleEffect,
            color = palette.particleColor,
            max = palette.maxParticles,
            bus = bus,
        )
    }
}

/**
 * Draws the current symbol page as three equal rows and adds an action row below it. Every symbol
 * tap passes its own string to onSymbolClick.
 */
@Composable
internal fun T9SymbolPad(
    enterAction: EnterActionInfo,
    secondPage: Boolean,
    onToggleLanguage: () -> Unit,
    onSymbolClick: (String) -> Unit,
    onSpace: () -> Unit,
    onBackspace: () -> Unit,
    onAction: () -> Unit,
    onToggleSymbolPage: () -> Unit,
) {
    val palette = LocalTypeFreeKeyboardPalette.current
    // secondPage chooses between the two fixed tables. The caller's moreSymbols flag drives it and
    // is reset to false each time the layer is entered.
    val symbols = if (secondPage) T9_SYMBOL_PAGE_2 else T9_SYMBOL_PAGE_1
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Each row and each symbol in it gets weight 1, so the symbols fill the width evenly
        // whatever their text length.
        symbols.forEach { row ->
            Row(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                row.forEach { symbol ->
                    T9ActionKey(
                        label = symbol,
                        background = palette.keyCapBg,
                        contentColor = palette.keyTextPrimary,
                        fontSizeSp = 16,
                        modifier = Modifier.weight(1f).fillMaxHeight(),
                        onClick = { onSymbolClick(symbol) },
                    )
                }
            }
        }
        // The action row uses weights 1.1, 1.15, 1.45, 1 and 1.15 (5.85 in total). Space therefore
        // takes about 1.45/5.85, roughly 25% of the width, and backspace about 17%.
        Row(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // In BuiltInT9Keyboard this tap leaves the symbol layer for the main pad.
            T9ActionKey(
                label = "返回",
                background = palette.keyCapSecondaryBg,
                contentColor = palette.keyTextPrimary,
                modifier = Modifier.weight(1.1f).fillMaxHeight(),
                onClick = onToggleLanguage,
            )
            // The label names the page a tap flips to.
            T9ActionKey(
                label = if (secondPage) "中文符" else "英文符",
                background = palette.keyCapSecondaryBg,
                contentColor = palette.keyTextPrimary,
                modifier = Modifier.weight(1.15f).fillMaxHeight(),
                onClick = onToggleSymbolPage,
            )
            // Space inserts via onSpace only. The cursor-slide and voice gestures of T9SpaceKey
            // are not used on this page.
            T9ActionKey(
                label = "空格",
                background = palette.keyCapBg,
                contentColor = palette.keyTextPrimary,
                modifier = Modifier.weight(1.45f).fillMaxHeight(),
                onClick = onSpace,
            )
            // An empty undo callback is passed, so whatever upward-swipe handling the backspace
            // gestures do triggers nothing here; only plain backspace reaches the caller.
            T9BackspaceKey(
                modifier = Modifier.weight(1f).fillMaxHeight(),
                onBackspace = onBackspace,
                onUndo = {},
            )
            // Because the background is primaryMicSolid, T9ActionKey keeps this colour when
            // pressed and draws no border. The label comes from the editor's enter action.
            T9ActionKey(
                label = enterAction.label,
                background = palette.primaryMicSolid,
                contentColor = palette.onPrimaryMic,
                modifier = Modifier.weight(1.15f).fillMaxHeight(),
                fontWeight = FontWeight.Bold,
                onClick = onAction,
            )
        }
    }
}


/**
 * Draws one digit/letter key and hands all touch handling to T9DigitCharPointerHandler. Press,
 * swipe-armed, window position and size flags live in MutableState holders that both the handler
 * and the drawing read. onSwipe returns a Long token for the preview, and onPositionChanged
 * receives a token back.
 */
@Composable
internal fun T9DigitCharKey(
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
    // 18dp upward drag threshold handed to the handler as swipeUpThresholdPx. At density 2.75 this
    // is 49.5px.
    val t9SwipeThresholdPx = with(density) { 18.dp.toPx() }
    // rememberUpdatedState returns the same State object on every recomposition and only updates
    // its value. These holders can therefore be keys of the remember below without forcing a new
    // handler when a callback lambda changes.
    val onTapState = rememberUpdatedState(onTap)
    val onLongPressState = rememberUpdatedState(onLongPress)
    val onSwipeState = rememberUpdatedState(onSwipe)
    val onPosChangedState = rememberUpdatedState(onPositionChanged)
    val dockState = rememberUpdatedState(keyboardOffsetInWindow)
    // Each flag is kept both as a MutableState object, which is given to the handler, and as a
    // delegated var used for drawing. Writes from either side show up in both.
    val keyPressedState = remember { mutableStateOf(false) }
    var keyPressed by keyPressedState
    val swipeArmedState = remember { mutableStateOf(false) }
    var swipeArmed by swipeArmedState
    val posLocalState = remember { mutableStateOf(Offset.Zero) }
    var posLocal by posLocalState
    val sizeLocalState = remember { mutableStateOf(IntSize.Zero) }
    var sizeLocal by sizeLocalState
    // The delimiter key shows "分词" while composing and a fixed punctuation label otherwise. Every
    // other key shows its letter group from the spec.
    val primaryZhCommaChar = if (spec.isDelimiterKey) {
        if (isComposing) {
            "分词"
        } else {
            "\uFF0C@"
        }
    } else {
        spec.letters
    }
    // The delimiter label is drawn smaller (15.8 vs 18.5, both times keyFontScale) and without
    // letter spacing, because its text differs from the Latin letter groups.
    val primaryPinyinTotemScale = if (spec.isDelimiterKey) 15.8f else 18.5f
    val primaryLetterSpacing = if (spec.isDelimiterKey) 0.sp else 0.6.sp

    // The handler is rebuilt only when feedback, view, bus, palette, spec or the threshold
    // changes. The State holders among the keys keep their identity across recompositions.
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
        // Parameter names differ between the two sides: onSwipe is passed as latestShowPreview,
        // onPositionChanged as latestHidePreview and onLongPress as latestOnSecondary. A
        // maintainer tracing a callback must follow this mapping, not the names.
        T9DigitCharPointerHandler(
            keyFeedback = keyFeedbackTrigger,
            hostView = view,
            effectBus = bus,
            palette = palette,
            spec = spec,
            swipeUpThresholdPx = t9SwipeThresholdPx,
            pressed = keyPressedState,
            swipeUpArmed = swipeArmedState,
            keyOriginInWindow = posLocalState,
            latestRootOrigin = dockState,
            keySizePx = sizeLocalState,
            latestShowPreview = onSwipeState,
            latestHidePreview = onPosChangedState,
            latestOnSecondary = onLongPressState,
            latestOnTap = onTapState,
        )
    }

    // Position and size are recorded before pointerInput, so the handler can turn touch positions
    // into window coordinates. Padding comes after pointerInput, so the touch target covers the
    // whole cell including the gap.
    Box(
        modifier
            .onGloballyPositioned {
                posLocal = it.positionInWindow()
                sizeLocal = it.size
            }
            .pointerInput(spec.digit, inputHandlerBridge)
            .padding(T9_CELL_PAD),
    ) {
        // The main label takes the accent colour only on the delimiter key while composing, which
        // marks it as the syllable-split key.
        val bottomVolSolid = if (spec.isDelimiterKey && isComposing) palette.primaryMicSolid else palette.keyTextPrimary
        Box(
            Modifier
                .fillMaxSize()
                .graphicsLayer {
                    // Shrinks the key to 96.5% while pressed. Doing it in graphicsLayer leaves
                    // layout and touch bounds unchanged.
                    val scale = if (keyPressed) 1f - 0.035f else 1f
                    scaleX = scale
                    scaleY = scale
                },
        ) {
            ThemedKeycapSurface(
                pressed = keyPressed,
                backgroundColor = if (keyPressed) palette.keyCapPressedBg else palette.keyCapBg,
                borderColor = palette.keyBorder.copy(alpha = 0.7f),
                shadowColor = palette.keyShadow,
            ) {
                // The small digit badge turns accent-coloured and bold while a swipe is armed,
                // which shows that release will take the swipe action instead of the tap.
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


/**
 * Plain read/write helpers over the state holders, so code outside this composable reads and
 * writes the same flags the key draws from.
 */
internal fun readT9DigitCharPressed(state: androidx.compose.runtime.MutableState<Boolean>): Boolean = state.value

internal fun writeT9DigitCharPressed(
    state: androidx.compose.runtime.MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

internal fun readT9DigitCharFlag(state: androidx.compose.runtime.MutableState<Boolean>): Boolean = state.value

internal fun writeT9DigitCharFlag(
    state: androidx.compose.runtime.MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

/**
 * Offsets and sizes cross this boundary as the packed Long that Compose stores them in.
 */
internal fun readT9DigitCharOffset(state: androidx.compose.runtime.MutableState<Offset>): Long {
    return state.value.packedValue
}

internal fun writeT9DigitCharOffset(
    state: androidx.compose.runtime.MutableState<Offset>,
    value: Long,
) {
    // Rebuilds the Offset from the packed form that readT9DigitCharOffset returns.
    state.value = Offset(value)
}

internal fun readT9DigitCharSize(state: androidx.compose.runtime.MutableState<IntSize>): Long {
    return state.value.packedValue
}

internal fun writeT9DigitCharSize(
    state: androidx.compose.runtime.MutableState<IntSize>,
    value: Long,
) {
    // Unpacks width from the high 32 bits and height from the low 32 bits, the layout
    // IntSize.packedValue uses. Example: width 200 and height 150 pack to (200 shl 32) or 150; shr
    // 32 gives 200 and the mask gives 150.
    state.value = IntSize((value shr 32).toInt(), (value and 0xFFFFFFFFL).toInt())
}

/** 读取空格键按下状态。 */
internal fun readT9SpacePressed(state: androidx.compose.runtime.MutableState<Boolean>): Boolean {
    return state.value
}

/** 读取空格键滑动状态。 */
internal fun readT9SpaceSliding(state: androidx.compose.runtime.MutableState<Boolean>): Boolean {
    return state.value
}

/** 读取空格长按语音状态。 */
internal fun readT9SpaceVoiceActive(state: androidx.compose.runtime.MutableState<Boolean>): Boolean {
    return state.value
}

/**
 * 绘制空格键。
 */
@Composable
internal fun T9SpaceKey(
    label: String,
    isComposing: Boolean,
    action: SpaceLongPressAction = SpaceLongPressAction.VOICE_HOLD,
    /** 是否允许显示长按语音状态。 */
    voiceEnabled: Boolean = false,
    onTap: (() -> Unit)?,
    onCursor: (Int) -> Unit,
    onLongPress: (() -> Unit)? = null,
    onRelease: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // All gesture logic sits in T9SpaceKeyPointerHandler. This composable only chooses the label,
    // colours and weight from the pressed, cursor-slide and voice-hold flags that the handler
    // writes.
    val palette = LocalTypeFreeKeyboardPalette.current
    val bus = LocalThemeVisualEffectBus.current
    val metrics = LocalKeyboardMetrics.current
    val haptic = LocalView.current
    val triggerKeyFeedback = LocalKeyFeedbackTrigger.current
    val density = LocalDensity.current
    // The 10dp value is passed as slideActivatePx and the 11dp value as stepPx. Despite their
    // local names, they set when sliding starts and the size of each cursor step.
    val tapSlopPressPx = with(density) { 10.dp.toPx() }
    val tapSlopReleasePx = with(density) { 11.dp.toPx() }
    // A null onTap becomes a no-op, so the handler always has something to call on a plain tap.
    val currentOnTap = rememberUpdatedState(onTap ?: {})
    val currentOnCursor = rememberUpdatedState(onCursor)
    val currentIsComposing = rememberUpdatedState(isComposing)
    val currentAction = rememberUpdatedState(action)
    val currentOnLongPress = rememberUpdatedState(onLongPress)
    val currentOnRelease = rememberUpdatedState(onRelease)

    // The handler writes these three flags and the drawing below reads them back through the read
    // helpers.
    val pressed = remember { mutableStateOf(false) }
    val isCursorMode = remember { mutableStateOf(false) }
    val isVoiceActive = remember { mutableStateOf(false) }

    val pointerHandler = remember(
        triggerKeyFeedback,
        haptic,
        currentIsComposing,
        currentAction,
        currentOnLongPress,
        tapSlopPressPx,
        tapSlopReleasePx,
        currentOnCursor,
        currentOnRelease,
        bus,
        currentOnTap,
    ) {
        T9SpaceKeyPointerHandler(
            keyFeedback = triggerKeyFeedback,
            view = haptic,
            slideActivatePx = tapSlopPressPx,
            stepPx = tapSlopReleasePx,
            effectBus = bus,
            pressed = pressed,
            isCursorSliding = isCursorMode,
            isVoiceHolding = isVoiceActive,
            latestComposing = currentIsComposing,
            latestSpaceAction = currentAction,
            latestOnHoldStartVoice = currentOnLongPress,
            latestMove = currentOnCursor,
            latestOnHoldReleaseVoice = currentOnRelease,
            latestTap = currentOnTap,
        )
    }

    // The pointer input wraps the whole cell before padding, so a touch in the gap between keys
    // still reaches the space key.
    Box(
        modifier = modifier
            .pointerInput(Unit, pointerHandler)
            .padding(T9_CELL_PAD),
    ) {
        // 语音状态只在允许语音时显示
        val voiceActive = readT9SpaceVoiceActive(isVoiceActive) && voiceEnabled
        // Priority order: voice hold, then pressed, then a theme space-bar colour if one is set,
        // then the normal keycap colour. Voice hold therefore hides the pressed tint.
        val bg = when {
            voiceActive -> TypeFreeEmerald.copy(alpha = if (palette.isDark) 0.22f else 0.14f)
            readT9SpacePressed(pressed) -> palette.keyCapPressedBg
            palette.spaceBarBg != androidx.compose.ui.graphics.Color.Unspecified -> palette.spaceBarBg
            else -> palette.keyCapBg
        }
        val border = when {
            voiceActive -> TypeFreeEmerald.copy(alpha = 0.68f)
            else -> palette.keyBorder.copy(alpha = 0.7f)
        }
        // The voice prompt wins over the slide hint, and both replace the caller's label only for
        // as long as their flag is set.
        val shownLabel = when {
            voiceActive -> tr("🎙 松手上屏", "🎙 Release", "🎙 放開上屏")
            readT9SpaceSliding(isCursorMode) -> tr("‹ 滑动 ›", "‹ Slide ›", "‹ 滑動 ›")
            else -> label
        }
        // A fixed colour pair is chosen for voice hold depending on the dark theme. Otherwise
        // composing or sliding uses the accent, and then the theme space-bar text colour if set,
        // else the muted key text colour.
        val labelColor = when {
            voiceActive -> if (palette.isDark) {
                Color(0xFF6EE7B7)
            } else {
                Color(0xFF047857)
            }
            isComposing || readT9SpaceSliding(isCursorMode) -> palette.primaryMicSolid
            palette.spaceBarText != androidx.compose.ui.graphics.Color.Unspecified -> palette.spaceBarText
            else -> palette.keyTextMuted
        }
        ThemedKeycapSurface(
            pressed = readT9SpacePressed(pressed),
            backgroundColor = bg,
            borderColor = border,
            shadowColor = palette.keyShadow,
        ) {
            // Text shrinks from 13.5 to 12 (times keyFontScale) while the voice prompt shows. The
            // keystroke counter from the effect bus is also passed to the mascot content.
            SpacebarMascotContent(
                label = shownLabel,
                color = labelColor,
                fontSize = ((if (voiceActive) 12f else 13.5f) * metrics.keyFontScale).sp,
                fontWeight = if (voiceActive || isComposing) FontWeight.SemiBold else FontWeight.Medium,
                bold = voiceActive || readT9SpaceSliding(isCursorMode),
                palette = palette,
                keystrokeCounter = bus.keystrokeCounter,
                modifier = Modifier.align(Alignment.Center),
            )
        }
    }
}

// This part of the T9 keyboard file holds the padding constant and the
// backspace key composable with its press handling.


@Composable
internal fun T9BackspaceKey(
    onBackspace: () -> Unit,
    onUndo: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Draws the backspace keycap. t9BackspaceKeyGestures runs the gesture; it gets the press
    // holder and updated callback holders so it sees fresh callbacks across recompositions.
    val palette = LocalTypeFreeKeyboardPalette.current
    val density = LocalDensity.current
    val trigger = LocalKeyFeedbackTrigger.current
    val view = LocalView.current
    // Upward drag distance that turns a backspace press into an undo.
    val swipeUpThresholdPx = with(density) { 18.dp.toPx() }
    val currentOnBackspace = rememberUpdatedState(onBackspace)
    val currentOnUndo = rememberUpdatedState(onUndo)
    val pressedState = remember { mutableStateOf(false) }
    var pressed by pressedState

    // Rebuilt only when feedback, view or threshold changes. The callback holders keep their
    // identity. coroutineScope makes the gesture function's child coroutines finish or cancel
    // together with the pointer scope.
    val handleGesture = remember(trigger, view, swipeUpThresholdPx, currentOnBackspace, currentOnUndo) {
        PointerInputEventHandler {
            val pointerScope = this
            coroutineScope {
                t9BackspaceKeyGestures(
                    pointerInputScope = pointerScope,
                    keyFeedback = trigger,
                    hostView = view,
                    swipeUpPx = swipeUpThresholdPx,
                    pressed = pressedState,
                    latestBackspace = currentOnBackspace,
                    latestUndo = currentOnUndo,
                )
            }
        }
    }

    // Padding sits after pointerInput, so the whole cell including the gap responds to backspace.
    Box(
        modifier = modifier
            .pointerInput(Unit, handleGesture)
            .padding(T9_CELL_PAD),
        contentAlignment = Alignment.TopStart,
    ) {
        ThemedKeycapSurface(
            pressed = pressed,
            backgroundColor = if (pressed) palette.keyCapPressedBg else palette.keyCapSecondaryBg,
            borderColor = palette.keyBorder.copy(alpha = 0.7f),
            shadowColor = palette.keyShadow,
        ) {
            // "删除" is the icon's content description for accessibility, not visible text.
            Icon(TypeFreeIcons.backspace, "删除", Modifier.size(19.dp).align(Alignment.Center), palette.keyTextPrimary)
        }
    }
}


// Keycap with an optional top badge: a tap runs onTap, a swipe up opens the emoji panel.
@Composable
internal fun T9SymbolEmojiKey(
    label: String,
    topBadge: String,
    background: Color,
    contentColor: Color,
    onTap: () -> Unit,
    onOpenEmoji: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Handles its own gestures inline instead of through a handler class. The press flag is plain
    // state read by the keycap below.
    val palette = LocalTypeFreeKeyboardPalette.current
    val visuals = LocalThemeVisualEffectBus.current
    val metrics = LocalKeyboardMetrics.current
    val density = LocalDensity.current
    val trigger = LocalKeyFeedbackTrigger.current
    val view = LocalView.current
    // 18dp upward drag, the same threshold as the digit and backspace keys. At density 2.75 this
    // is 49.5px.
    val gestureSwipePx = with(density) { 18.dp.toPx() }
    val latestOnTap by rememberUpdatedState(onTap)
    val latestOnOpenEmoji by rememberUpdatedState(onOpenEmoji)
    var pressed by remember { mutableStateOf(false) }
    Box(
        modifier = modifier
            .pointerInput(Unit) {
                coroutineScope {
                    awaitEachGesture {
                        // requireUnconsumed = false accepts the down even if another handler
                        // already consumed it, so the key always starts a press.
                        val down = awaitFirstDown(requireUnconsumed = false)
                        var swipedUp = false
                        pressed = true
                        // Function-key feedback fires on touch down, before it is known whether
                        // this becomes a tap or a swipe.
                        trigger.onTouchFeedback(HapticTier.FUNCTION_KEY, view, KeySoundType.STANDARD, true)
                        while (true) {
                            val event = awaitPointerEvent()
                            // The loop ends when the first finger lifts or its change is no longer
                            // in the event, and either exit goes on to the release code below.
                            val change = event.changes.firstOrNull { it.id == down.id } ?: break
                            if (!change.pressed) break
                            val drag = change.position - down.position
                            // Fires at most once per gesture. Negative y means upward. Example
                            // with a 49.5px threshold: a drag from y 120 to 65 is -55, which
                            // passes, so the emoji panel opens while the finger is still down.
                            if (!swipedUp && drag.y < -gestureSwipePx) {
                                // Swiping up past the threshold opens the emoji panel instead of tapping.
                                swipedUp = true
                                pressed = false
                                change.consume()
                                trigger.onTouchFeedback(HapticTier.GESTURE_CONFIRM, view, KeySoundType.NONE, false)
                                latestOnOpenEmoji()
                            }
                        }
                        // A gesture that ended without a swipe counts as a tap. Only the tap path
                        // sends the key-released feedback, because the swipe path already sent its
                        // confirm feedback.
                        pressed = false
                        if (!swipedUp) {
                            latestOnTap()
                            trigger.onKeyReleased()
                        }
                    }
                }
            }
            .padding(T9_CELL_PAD),
        contentAlignment = Alignment.TopStart,
    ) {
        ThemedKeycapSurface(
            pressed = pressed,
            backgroundColor = if (pressed) palette.keyCapPressedBg else background,
            borderColor = palette.keyBorder.copy(alpha = 0.7f),
            shadowColor = palette.keyShadow,
        ) {
            // The badge is drawn only for a non-empty string. The main label then moves 3.5dp down
            // so the two do not overlap.
            if (topBadge.isNotEmpty()) {
                Text(
                    text = topBadge,
                    color = palette.keyTextMuted.copy(alpha = 0.8f),
                    fontSize = (9f * metrics.widthScale).sp,
                    fontWeight = FontWeight.Medium,
                    fontFamily = palette.fontFamily,
                    lineHeight = (10.5f * metrics.widthScale).sp,
                    maxLines = 1,
                    style = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false)),
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .padding(top = 2.5.dp),
                )
            }
            Text(
                text = label,
                color = contentColor,
                fontSize = (14.2f * metrics.keyFontScale).sp,
                fontWeight = FontWeight.Medium,
                fontFamily = palette.fontFamily,
                maxLines = 1,
                style = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false)),
                modifier = Modifier
                    .align(Alignment.Center)
                    .offset(y = if (topBadge.isNotEmpty()) 3.5.dp else 0.dp),
            )
        }
    }
}


/**
 * T9 action key: draws a keycap, tracks its press state and sends key feedback on presses.
 */
@Composable
internal fun T9ActionKey(
    label: String,
    background: Color,
    contentColor: Color,
    fontSizeSp: Number = 14.2f,
    fontWeight: FontWeight = FontWeight.Medium,
    consumeUpAck: Boolean = true,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    onLongClick: (() -> Unit)? = null,
) {
    // Press visuals come from the interaction source, not from pointer code, so any clickable
    // press (tap or long press) shows as pressed.
    val palette = LocalTypeFreeKeyboardPalette.current
    val metrics = LocalKeyboardMetrics.current
    val feedbackTrigger = LocalKeyFeedbackTrigger.current
    val view = LocalView.current
    // The consumeUpAck flag reaches the feedback collector through a holder, so changing it does
    // not restart the collection.
    val latestConsumeUpAck = rememberUpdatedState(consumeUpAck)
    val interactionSource = remember { MutableInteractionSource() }
    val isKeyPressed by interactionSource.collectIsPressedAsState()

    // Collection starts once for this interaction source and runs while the key is in composition.
    // T9ActionKeyFeedbackCollector turns press interactions into key feedback.
    LaunchedEffect(interactionSource) {
        interactionSource.interactions.collect(T9ActionKeyFeedbackCollector(feedbackTrigger, view, latestConsumeUpAck))
    }

    // 按键化为"几何分割"：每格留垫圈作缝隙，按键胶囊在垫圈内堆叠。
    Box(
        modifier = modifier
            .padding(T9_CELL_PAD)
            .combinedClickable(interactionSource = interactionSource, indication = null, onLongClick = onLongClick, onClick = onClick),
        contentAlignment = Alignment.TopStart
    ) {
        // Keys painted with primaryMicSolid keep that colour when pressed and draw a transparent
        // border. All other keys switch to the pressed keycap colour and keep the themed border.
        ThemedKeycapSurface(
            pressed = isKeyPressed,
            backgroundColor = if (isKeyPressed && background != palette.primaryMicSolid) palette.keyCapPressedBg else background,
            borderColor = if (background == palette.primaryMicSolid) Color.Transparent else palette.keyBorder.copy(alpha = 0.7f),
            shadowColor = palette.keyShadow,
        ) {
            Text(
                text = label,
                color = contentColor,
                fontSize = (fontSizeSp.toFloat() * metrics.keyFontScale).sp,
                fontWeight = fontWeight,
                fontFamily = palette.fontFamily,
                maxLines = 1,
                style = androidx.compose.ui.text.TextStyle(
                    platformStyle = androidx.compose.ui.text.PlatformTextStyle(includeFontPadding = false)
                ),
                modifier = Modifier.align(Alignment.Center)
            )
        }
    }
}

// Host composable that turns T9 keyboard callbacks into ImeUiAction values.
@Composable
fun BuiltInT9KeyboardHost(
    uiState: ImeUiState,
    enabled: Boolean,
    onAction: (ImeUiAction) -> Unit,
    clearInput: Boolean = false,
    action: SpaceLongPressAction = SpaceLongPressAction.VOICE_HOLD,
    modifier: Modifier = Modifier,
    languageKeyAlignment: LanguageKeyAlignment = LanguageKeyAlignment.LEFT_ALIGNED,
    onNumberLayerStateChange: (isNineGridNumberPad: Boolean, isNumberLayer: Boolean) -> Unit = { _, _ -> },
    autoPopNineGridNumberPad: Boolean = false,
    externalNineGridOverride: Boolean? = null,
) {
    // voiceRecording is true only while the tab mode is QWERTY and the voice phase is Recording,
    // so a recording started from any other tab never shows as recording on this keyboard.
    // enabled turns the pressed-key preview on or off.
    BuiltInT9Keyboard(
        enterActionInfo = uiState.enterActionInfo,
        hasComposing = uiState.isFlypyComposing,
        composingCode = uiState.flypyComposingCode,
        t9Syllables = uiState.t9Syllables,
        onCommitChar = { onAction(ImeUiAction.CommitQwertyChar(it)) },
        onCommitSecondarySymbol = { onAction(ImeUiAction.CommitSecondarySymbol(it)) },
        onInsertPairedSymbol = { l, r -> onAction(ImeUiAction.InsertPairedSymbol(l, r)) },
        onSelectT9Syllable = { onAction(ImeUiAction.SelectT9Syllable(it)) },
        onMoveCursorByStep = { onAction(ImeUiAction.MoveCursorByChars(it)) },
        onInsertSpace = { onAction(ImeUiAction.InsertSpace) },
        onToggleLanguageMode = { onAction(ImeUiAction.ToggleFlypyLanguageMode) },
        onClearComposing = { onAction(ImeUiAction.ClearFlypyComposing) },
        onFlushComposingBeforeLayerSwitch = { onAction(ImeUiAction.FlushFlypyComposing) },
        onBackspace = { onAction(ImeUiAction.Backspace) },
        onSwipeUpBackspaceUndo = { clearOrUndo(onAction, clearInput) },
        onEnterOrNewline = { onAction(ImeUiAction.EnterOrNewline) },
        onSwitchToVoice = { onAction(ImeUiAction.SelectTab(KeyboardTabMode.VOICE)) },
        onTapT9Key1 = { onAction(ImeUiAction.TapT9Key1Punctuation) },
        spaceLongPressAction = action,
        spaceLongPressActive = uiState.tabMode == KeyboardTabMode.QWERTY &&
            uiState.voicePhase is VoicePhase.Recording,
        onSpaceLongPress = { onAction(ImeUiAction.HoldStartInPlaceVoice) },
        onSpaceSwipe = { onAction(ImeUiAction.HoldReleaseInPlaceVoice) },
        onOpenTab = { onAction(ImeUiAction.OpenExpressionPanel(it)) },
        resetKey = uiState.inputSessionToken,
        previewEnabled = enabled,
        modifier = modifier,
        languageKeyAlignment = languageKeyAlignment,
        onNumberLayerStateChanged = onNumberLayerStateChange,
        autoPopNineGridNumberPad = autoPopNineGridNumberPad,
        externalNineGridOverride = externalNineGridOverride,
    )
}

/**
 * Used as the swipe-up-on-backspace action for the main and number pads. clearInput true sends
 * ClearInputBox; false sends TriggerUndo.
 */
internal fun clearOrUndo(
    onAction: (ImeUiAction) -> Unit,
    clearInput: Boolean,
) {
    onAction(if (clearInput) ImeUiAction.ClearInputBox else ImeUiAction.TriggerUndo)
}
