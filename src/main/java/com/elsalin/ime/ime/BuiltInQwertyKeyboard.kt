/*
 * Keeps the keyboard's layer, symbol page, shift state and key preview in remembered state and
 * routes each key callback from the parent either straight through or through that state. Layer
 * changes from keys and the top bar go through switchLayer, which flushes composing text and
 * reports the number-layer state; three LaunchedEffects resync layer and shift when the session,
 * the top bar's number-pad choice or auto-capitalisation changes. The main layer hands rendering
 * to CustomGridKeyboardSurface, and the preview bubble is drawn over whichever layer shows, in
 * coordinates of the key-area Box.
 */
package com.elsalin.ime.ime

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elsalin.core.theme.BuiltinLayoutCatalog
import com.elsalin.core.theme.CustomKeyboardLayoutSpec
import com.elsalin.core.theme.CustomLayoutRow
import com.elsalin.core.theme.CustomRowKeyDef
import com.elsalin.core.theme.LayoutKeyRole
import com.elsalin.ime.data.DoublePinyinLayout
import com.elsalin.ime.data.ExpressionTab
import com.elsalin.ime.data.InputScheme
import com.elsalin.ime.data.KeycapBadgeMode
import com.elsalin.ime.data.SpaceLongPressAction
import com.elsalin.ime.i18n.tr
import com.elsalin.ime.ui.theme.LocalTypeFreeKeyboardPalette
import kotlin.math.roundToInt

/**
 * The default QWERTY keyboard. The main layer is the grid renderer over the user's custom layout,
 * or the standard 26-key template when none is set; the 123 key switches to the horizontal symbol
 * layer or the nine-grid number pad (per preference), and both return to the main layer. It owns
 * the shift state (tap, double tap or long press for caps lock, consumed after a letter, set by
 * English auto-capitalisation) and the pressed-key preview bubble.
 */
@Composable
fun BuiltInQwertyKeyboard(
    enterActionInfo: EnterActionInfo,
    isFlypyChineseMode: Boolean,
    activeInputScheme: InputScheme,
    doublePinyinLayout: DoublePinyinLayout,
    flypyComposingCode: String,
    flypyCandidateCount: Int,
    commaPeriodQuickSelect: Boolean,
    onCommitChar: (String) -> Unit,
    onCommitSecondarySymbol: (String) -> Unit,
    onInsertPairedSymbol: (String, String) -> Unit,
    onMoveCursorByStep: (Int) -> Unit,
    onCommaOrPeriodKey: (Boolean) -> Unit,
    onInsertSpace: () -> Unit,
    onToggleFlypyLanguageMode: () -> Unit,
    onClearComposing: () -> Unit,
    onFlushComposing: () -> Unit,
    onBackspace: () -> Unit,
    onUndo: () -> Unit,
    backspaceSwipeUpClearEnabled: Boolean,
    onClearInputBox: () -> Unit,
    onRunEditorShortcut: (EditorShortcutAction) -> Unit,
    onEnterOrNewline: () -> Unit,
    onSwitchToVoice: () -> Unit,
    onSwitchKeyboard: () -> Unit,
    onHideKeyboard: () -> Unit,
    onShowImePicker: () -> Unit,
    showNumberRow: Boolean,
    inputSessionToken: Int,
    keyPopupPreview: Boolean,
    keyGestureProfile: KeyGestureProfile,
    onExecuteKeyGesture: (KeyGestureBinding) -> Unit,
    fiveKeyBottomRow: Boolean,
    onSwipeUpPeriodSlash: () -> Unit,
    keycapBadgeMode: KeycapBadgeMode,
    englishAutoCapActive: Boolean,
    customSchemaDisplayName: String?,
    spaceLongPressAction: SpaceLongPressAction,
    isInPlaceVoiceActive: Boolean,
    onHoldStartInPlaceVoice: () -> Unit,
    onHoldReleaseInPlaceVoice: () -> Unit,
    onOpenExpressionPanel: (ExpressionTab) -> Unit,
    spec: CustomKeyboardLayoutSpec?,
    onOpenClipboard: () -> Unit,
    languageKeyAlignment: LanguageKeyAlignment = LanguageKeyAlignment.LEFT_ALIGNED,
    preferredNineGridNumberPad: Boolean = false,
    autoPopNineGridNumberPad: Boolean = false,
    onSelectPreferredNineGrid: (Boolean) -> Unit = {},
    onNumberLayerStateChange: (Boolean, Boolean) -> Unit = { _, _ -> },
    externalNineGridOverride: Boolean? = null,
) {
    val palette = LocalTypeFreeKeyboardPalette.current
    val density = LocalDensity.current
    // The initial layer comes from the auto-pop setting at first composition; later sessions
    // recompute it in the first effect below.
    var layer by remember { mutableStateOf(NineGridErgonomicsPolicy.resolveInitialQwertyLayer(autoPopNineGridNumberPad)) }
    var symbolSecondPage by remember { mutableStateOf(false) }
    // OFF, ONCE or CAPS_LOCK; passed down to the grid surface, which changes it only through the
    // callbacks given here.
    var shiftState by remember { mutableStateOf(ShiftKeyState.OFF) }
    // Time of the previous shift tap; starting at 0 makes the first tap's interval very large.
    var lastShiftTapMs by remember { mutableLongStateOf(0L) }
    var preview by remember { mutableStateOf<PressedKeyPreview?>(null) }
    // Preview tokens start at 1 because 0 is the no-preview value returned when previews are off
    // or the label is blank.
    var nextPreviewToken by remember { mutableLongStateOf(1L) }
    // Window position of the key area, updated on layout; e.g. a 60 px key at window x 300 with
    // the Box at window x 20 gives a bubble center of 310.
    var rootInWindow by remember { mutableStateOf(Offset.Zero) }

    fun switchLayer(target: QwertyKeyboardLayer) {
        // Switching to the current layer is a no-op: no flush and no callback.
        if (target == layer) return
        onFlushComposing()
        layer = target
        symbolSecondPage = false
        // Arguments are (off main, on nine-grid): SYMBOL_HORIZONTAL → (true, false),
        // NUMBER_NINE_GRID → (true, true), MAIN → (false, false).
        onNumberLayerStateChange(target != QwertyKeyboardLayer.MAIN, target == QwertyKeyboardLayer.NUMBER_NINE_GRID)
    }

    // A new editor session starts on the layer its field asks for, with shift off.
    LaunchedEffect(inputSessionToken) {
        // Assigned directly rather than through switchLayer, so no flush happens and
        // symbolSecondPage keeps its value; the callback below still reports the new state.
        layer = NineGridErgonomicsPolicy.resolveInitialQwertyLayer(autoPopNineGridNumberPad)
        shiftState = ShiftKeyState.OFF
        onNumberLayerStateChange(layer != QwertyKeyboardLayer.MAIN, layer == QwertyKeyboardLayer.NUMBER_NINE_GRID)
    }
    // The top bar's number-pad choice swaps between the two number layers.
    LaunchedEffect(externalNineGridOverride) {
        // Null means no choice; since the effect keys on the value, picking the same option twice
        // in a row triggers nothing.
        val want = externalNineGridOverride ?: return@LaunchedEffect
        // Goes through switchLayer, so composing is flushed and the number-layer callback fires.
        switchLayer(if (want) QwertyKeyboardLayer.NUMBER_NINE_GRID else QwertyKeyboardLayer.SYMBOL_HORIZONTAL)
        onSelectPreferredNineGrid(want)
    }
    // English auto-capitalisation arms a one-shot shift; it never clears caps lock. Chinese mode ends a one-shot shift.
    LaunchedEffect(englishAutoCapActive, isFlypyChineseMode) {
        if (!isFlypyChineseMode) {
            // E.g. English with auto-cap on and shift OFF → ONCE; auto-cap turning off while still
            // ONCE → OFF, so an unused automatic shift does not carry over.
            if (englishAutoCapActive && shiftState == ShiftKeyState.OFF) shiftState = ShiftKeyState.ONCE
            else if (!englishAutoCapActive && shiftState == ShiftKeyState.ONCE) shiftState = ShiftKeyState.OFF
        } else if (shiftState == ShiftKeyState.ONCE) {
            shiftState = ShiftKeyState.OFF
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize(),
    ) {
        // Shown only on the main layer; digits go to onCommitChar directly and leave the shift
        // state untouched.
        if (showNumberRow && layer == QwertyKeyboardLayer.MAIN) {
            Row(modifier = Modifier.fillMaxWidth().height(34.dp).padding(horizontal = 2.dp)) {
                for (digit in "1234567890") {
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight()
                            .padding(horizontal = 2.dp, vertical = 2.dp)
                            .clip(RoundedCornerShape(palette.cornerRadiusDp.dp))
                            .background(palette.keyCapSecondaryBg)
                            .clickable { onCommitChar(digit.toString()) },
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(digit.toString(), color = palette.keyTextPrimary, fontSize = 15.sp)
                    }
                }
            }
        }
        // Takes the height left after the optional number row.
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .onGloballyPositioned { rootInWindow = it.positionInWindow() },
        ) {
            when (layer) {
                // A null spec falls back to the standard 26-key template; the backspace swipe-up
                // action and its badge both follow backspaceSwipeUpClearEnabled, clearing the
                // input box or undoing.
                QwertyKeyboardLayer.MAIN -> CustomGridKeyboardSurface(
                    layoutSpec = spec ?: BuiltinLayoutCatalog.STANDARD_26_TEMPLATE.let { t ->
                        // A double-pinyin layout that types ';' gets it after L on the home row.
                        if (!BuiltInQwertyHelper.shouldShowSemicolonKey(isSymbolLayer = false, isFlypyChineseMode, activeInputScheme, doublePinyinLayout)) t
                        else t.copy(rows = t.rows.mapIndexed { i, row -> if (i == 1) CustomLayoutRow(row.rowWeight, "asdfghjkl;".map { CustomRowKeyDef(LayoutKeyRole.CHAR, text = it.toString()) }) else row })
                    },
                    enterActionInfo = enterActionInfo,
                    isFlypyChineseMode = isFlypyChineseMode,
                    activeInputScheme = activeInputScheme,
                    doublePinyinLayout = doublePinyinLayout,
                    flypyComposingCode = flypyComposingCode,
                    flypyCandidateCount = flypyCandidateCount,
                    commaPeriodQuickSelect = commaPeriodQuickSelect,
                    shiftState = shiftState,
                    onShiftTap = {
                        if (ImeLogic.shouldFiveKeyShiftTapToggleLanguage(
                                fiveKeyBottomRow,
                                isFlypyChineseMode,
                                flypyComposingCode.isNotEmpty(),
                            )
                        ) {
                            // The five-key bottom-row rule is checked first, so when it applies a
                            // tap toggles language even in cases the branches below would handle.
                            onToggleFlypyLanguageMode()
                        } else if (isFlypyChineseMode && flypyComposingCode.isNotEmpty()) {
                            // While composing the shift key clears the code instead.
                            onClearComposing()
                        } else {
                            // Wall-clock milliseconds; the gap from the previous tap is what
                            // nextShiftState receives.
                            val now = System.currentTimeMillis()
                            shiftState = ImeLogic.nextShiftState(shiftState, now - lastShiftTapMs)
                            // Stored after computing, so the next tap measures from this one.
                            lastShiftTapMs = now
                        }
                    },
                    onShiftLongPress = { shiftState = ShiftKeyState.CAPS_LOCK },
                    onConsumeShiftAfterCommit = { shiftState = ImeLogic.consumeShiftAfterCharCommit(shiftState) },
                    onCommitChar = onCommitChar,
                    onCommitSecondarySymbol = onCommitSecondarySymbol,
                    onInsertPairedSymbol = onInsertPairedSymbol,
                    onMoveCursorByStep = onMoveCursorByStep,
                    onCommaOrPeriodKey = onCommaOrPeriodKey,
                    onInsertSpace = onInsertSpace,
                    onToggleFlypyLanguageMode = onToggleFlypyLanguageMode,
                    onClearComposing = onClearComposing,
                    onToggleSymbolLayer = {
                        switchLayer(NineGridErgonomicsPolicy.resolveLayerOnTapBottomLeft123(layer, preferredNineGridNumberPad))
                    },
                    onOpenEmojiPanel = { onOpenExpressionPanel(ExpressionTab.EMOJI) },
                    onBackspace = onBackspace,
                    onSwipeUpBackspaceAction = if (backspaceSwipeUpClearEnabled) onClearInputBox else onUndo,
                    backspaceSwipeBadge = if (backspaceSwipeUpClearEnabled) tr("清空", "Clear", "清空") else tr("撤回", "Undo", "撤回"),
                    onEnterOrNewline = onEnterOrNewline,
                    onSwitchSystemIme = onShowImePicker,
                    onOpenClipboard = onOpenClipboard,
                    onSwitchToVoice = onSwitchToVoice,
                    onUndoAction = onUndo,
                    keyGestureProfile = keyGestureProfile,
                    onExecuteKeyGesture = onExecuteKeyGesture,
                    keycapBadgeMode = keycapBadgeMode,
                    customSchemaDisplayName = customSchemaDisplayName,
                    spaceLongPressAction = spaceLongPressAction,
                    isInPlaceVoiceActive = isInPlaceVoiceActive,
                    onHoldStartInPlaceVoice = onHoldStartInPlaceVoice,
                    onHoldReleaseInPlaceVoice = onHoldReleaseInPlaceVoice,
                    onSwipeUpPeriodSlash = onSwipeUpPeriodSlash,
                    onPressPreviewStart = { label: String, originInWindow: Offset, size: IntSize ->
                        if (!keyPopupPreview || label.isBlank()) {
                            0L
                        } else {
                            // Post-increment gives each press a fresh token, so a late end call
                            // from an earlier key cannot clear a newer bubble.
                            val token = nextPreviewToken++
                            preview = PressedKeyPreview(
                                token = token,
                                label = label,
                                centerXInRootPx = originInWindow.x - rootInWindow.x + size.width / 2f,
                                keyTopInRootPx = originInWindow.y - rootInWindow.y,
                            )
                            token
                        }
                    },
                    onPressPreviewEnd = { token -> if (preview?.token == token) preview = null },
                )
                // The symbol pad's second page is local state, reset by switchLayer on every layer
                // change.
                QwertyKeyboardLayer.SYMBOL_HORIZONTAL -> T9SymbolPad(
                    enterAction = enterActionInfo,
                    secondPage = symbolSecondPage,
                    onToggleLanguage = { switchLayer(QwertyKeyboardLayer.MAIN) },
                    onSymbolClick = onCommitSecondarySymbol,
                    onSpace = onInsertSpace,
                    onBackspace = onBackspace,
                    onAction = onEnterOrNewline,
                    onToggleSymbolPage = { symbolSecondPage = !symbolSecondPage },
                )
                // Choosing horizontal from the nine-grid records that preference as false before
                // switching.
                QwertyKeyboardLayer.NUMBER_NINE_GRID -> SharedNineGridNumberPad(
                    enterActionInfo = enterActionInfo,
                    onCommitDigitOrSymbol = onCommitChar,
                    onInsertSpace = onInsertSpace,
                    onBackspace = onBackspace,
                    onSwipeUpBackspaceUndo = onUndo,
                    onEnterOrNewline = onEnterOrNewline,
                    onReturnToMain = { switchLayer(QwertyKeyboardLayer.MAIN) },
                    onSpaceSlide = onMoveCursorByStep,
                    onHorizontalToggle = {
                        onSelectPreferredNineGrid(false)
                        switchLayer(QwertyKeyboardLayer.SYMBOL_HORIZONTAL)
                    },
                )
            }
            // Preview bubble above the pressed key.
            val shown = preview
            // Declared after the layers, so it draws on top of them in this Box.
            if (shown != null) {
                // These sizes only place the bubble; its drawn size comes from its padding and
                // text.
                val bubbleWidthPx = with(density) { 44.dp.toPx() }
                val bubbleHeightPx = with(density) { 50.dp.toPx() }
                Box(
                    modifier = Modifier
                        .offset {
                            // Centered horizontally on the key with its bottom at the key's top;
                            // only y is clamped at 0. E.g. a key top of 40 px and a 100 px bubble
                            // height gives -60, clamped to 0, so the bubble then overlaps the key.
                            IntOffset(
                                (shown.centerXInRootPx - bubbleWidthPx / 2f).roundToInt(),
                                (shown.keyTopInRootPx - bubbleHeightPx).roundToInt().coerceAtLeast(0),
                            )
                        }
                        .clip(RoundedCornerShape(10.dp))
                        .background(palette.keyPopupBg)
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(shown.label, color = palette.keyTextPrimary, fontSize = 24.sp, fontWeight = FontWeight.Medium)
                }
            }
        }
    }
}
