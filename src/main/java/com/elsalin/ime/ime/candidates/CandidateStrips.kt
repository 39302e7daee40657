/*
 * Draws the keyboard's top bar in each of its modes with Jetpack Compose: a composing bar with
 * spelling, formula, insert and candidate chips; a prediction bar with symbol, emoji and
 * AI-completion chips; a floating preedit capsule; a candidate strip that pins the first candidate
 * and scrolls the rest; an expanded candidate grid; and a T9 punctuation bar. Most composables
 * take their colours and sizes from LocalTypeFreeKeyboardPalette and LocalKeyboardMetrics, so they
 * need a provider of both above them. Candidate chips share one look through
 * Modifier.applyCandidateBoxStyle, which branches on palette.candidateStyle. CandidateChipItem
 * keeps its own long-press menu state and returns pin, unpin and block actions through callbacks.
 * Taps leave as callbacks carrying either a list index or the chosen string, and the strip and
 * grid call onRequestMoreCandidates near their scroll end so the caller can append another page.
 */
package com.elsalin.ime.ime.candidates

import androidx.compose.foundation.LocalOverscrollFactory
import androidx.compose.foundation.OverscrollFactory
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elsalin.core.theme.CandidateBoxStyle
import com.elsalin.ime.data.CandidateFontScale
import com.elsalin.ime.data.InputScheme
import com.elsalin.ime.ime.HapticTier
import com.elsalin.ime.ime.ImeLogic
import com.elsalin.ime.ime.KeySoundType
import com.elsalin.ime.ime.KeyboardMetrics
import com.elsalin.ime.ime.LocalKeyFeedbackTrigger
import com.elsalin.ime.ime.LocalKeyboardMetrics
import com.elsalin.ime.ime.chrome.TopBarToolPanelButton
import com.elsalin.ime.ime.flypy.FlypyCandidate
import com.elsalin.ime.ui.components.TypeFreeIcons
import com.elsalin.ime.ui.theme.LocalTypeFreeKeyboardPalette
import com.elsalin.ime.ui.theme.TypeFreeEmerald
import com.elsalin.ime.ui.theme.TypeFreeEmeraldDeep
import com.elsalin.ime.ui.theme.TypeFreeEmeraldLight
import com.elsalin.ime.ui.theme.TypeFreeKeyboardPalette
import com.elsalin.ime.ui.theme.TypeFreeRose

/**
 * Composing-mode bar built as one fixed-height row whose parts are each optional. From left to
 * right: a spelling chip when composingText is non-empty, a formula chip when formula has
 * non-blank text, an insert chip when insertText has non-blank text, and a horizontally scrolling
 * candidate row. Candidates are reported by string, not by index, so filtering blank entries below
 * cannot shift which item the caller receives.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun CandidateBar(
    composingText: String,
    candidates: List<String>,
    onSelectCandidate: (String) -> Unit,
    showCandidates: Boolean,
    formula: String? = null,
    onSelectFormula: ((String) -> Unit)? = null,
    insertText: String? = null,
    onInsert: (() -> Unit)? = null,
    onClearInsert: (() -> Unit)? = null,
) {
    // Both values are composition locals, so the bar recomposes when the theme or keyboard size
    // changes without any parameter changing.
    val palette = LocalTypeFreeKeyboardPalette.current
    val metrics = LocalKeyboardMetrics.current

    // Puts TypeFreeOverscrollContainer's current value into LocalOverscrollFactory for everything
    // inside the bar. Its default is null, which turns off the stretch or glow effect on the
    // candidate row's horizontalScroll unless an ancestor provides another factory.
    CompositionLocalProvider(
        LocalOverscrollFactory provides TypeFreeOverscrollContainer.current,
    ) {
        // Remembered at the top of the content block rather than inside the candidate branch, so
        // the scroll position is not discarded when the candidate row leaves and re-enters the
        // composition.
        val horizontalScrollState = rememberScrollState()
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .height(metrics.topBarHeight)
                    .background(palette.keyboardCanvas),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(if (metrics.isMiniKeyboard) 3.dp else 4.dp),
        ) {
            // Spelling chip: a tinted rounded box holding a muted label followed by the composing
            // text in a bold monospace font.
            if (composingText.isNotEmpty()) {
                val composingBg = if (palette.isDark) Color(0xFF183D35) else Color(0xFFF0FDF4)
                Row(
                    modifier =
                        Modifier
                            .height(metrics.candidateChipHeight)
                            .clip(RoundedCornerShape(8.dp))
                            .background(composingBg)
                            .border(1.dp, TypeFreeEmerald.copy(alpha = 0.65f), RoundedCornerShape(8.dp))
                            .padding(horizontal = if (metrics.isMiniKeyboard) 7.dp else 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Tests for any character in the CJK Unified Ideographs range U+4E00..U+9FFF
                    // to choose between the two labels. For example "ni好" matches because of its
                    // last character, while "nihao" does not.
                    val isChinese = composingText.any { it.code in 0x4E00..0x9FFF }
                    // The label is 2sp smaller than the candidate font. With candidateFontSizeSp
                    // at 16 it renders at 14sp.
                    Text(
                        text = if (isChinese) "拼音 " else "拼写 ",
                        color = palette.keyTextMuted,
                        fontSize = (metrics.candidateFontSizeSp - 2f).sp,
                        fontFamily = FontFamily.Monospace,
                        fontWeight = FontWeight.Medium,
                    )
                    Text(
                        text = composingText,
                        color = TypeFreeEmeraldLight,
                        fontSize = metrics.candidateFontSizeSp.sp,
                        fontFamily = FontFamily.Monospace,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }

            // Null, empty and whitespace-only formulas all become "", which hides the chip. The
            // trimmed text, not the display label, is what the click passes on.
            val formulaText = formula?.trim().orEmpty()
            if (formulaText.isNotEmpty()) {
                // Adds "= " only when the text does not already start with "=". For example "1+2"
                // becomes "= 1+2", while "=3" stays as it is.
                val formulaLabel = if (formulaText.startsWith("=")) formulaText else "= $formulaText"
                // The tap calls onSelectFormula with the trimmed formula. When that callback is
                // null the chip is still drawn and clickable, but the tap does nothing.
                Box(
                    modifier = Modifier
                        .height(metrics.candidateChipHeight)
                        .clip(RoundedCornerShape(8.dp))
                        .background(
                            TypeFreeEmerald.copy(alpha = if (palette.isDark) 0.16f else 0.12f),
                            RoundedCornerShape(8.dp),
                        )
                        .border(1.dp, TypeFreeEmerald.copy(alpha = 0.72f), RoundedCornerShape(8.dp))
                        .clickable { onSelectFormula?.invoke(formulaText) }
                        .padding(horizontal = 9.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = formulaLabel,
                        color = if (palette.isDark) TypeFreeEmeraldLight else TypeFreeEmeraldDeep,
                        fontSize = (metrics.candidateFontSizeSp - 1f).sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace,
                    )
                }
            }

            // Same trimming rule as the formula chip: null or blank insertText hides the insert
            // chip entirely.
            val insertLabel = insertText?.trim().orEmpty()
            if (insertLabel.isNotEmpty()) {
                // Text that already starts with "+" or "录入" is shown as given. Anything else gets
                // the "+ 录入: " prefix, so "hello" is displayed as "+ 录入: hello".
                val displayLabel = if (insertLabel.startsWith("+") || insertLabel.startsWith("录入")) {
                    insertLabel
                } else {
                    "+ 录入: $insertLabel"
                }
                // End padding drops to 4dp when the clear button is present, so the 26dp button
                // sits close to the chip's right edge.
                Row(
                    modifier = Modifier
                        .height(metrics.candidateChipHeight)
                        .clip(RoundedCornerShape(8.dp))
                        .background(palette.capsuleSelectedBg, RoundedCornerShape(8.dp))
                        .border(1.dp, TypeFreeEmerald.copy(alpha = 0.72f), RoundedCornerShape(8.dp))
                        .padding(start = 8.dp, end = if (onClearInsert != null) 4.dp else 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // Only the label text carries the insert click, not the whole row, so a tap on
                    // the clear button never also triggers onInsert.
                    Text(
                        text = displayLabel,
                        modifier = Modifier.clickable { onInsert?.invoke() },
                        color = if (palette.isDark) TypeFreeEmeraldLight else TypeFreeEmeraldDeep,
                        fontSize = (metrics.candidateFontSizeSp - 2f).sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // Whether onClearInsert is null decides both whether this button exists and
                    // which end padding the row uses above.
                    if (onClearInsert != null) {
                        Box(
                            modifier = Modifier
                                .size(26.dp)
                                .clip(RoundedCornerShape(6.dp))
                                .background(palette.keyCapSecondaryBg.copy(alpha = 0.72f), RoundedCornerShape(6.dp))
                                .clickable { onClearInsert() },
                            contentAlignment = Alignment.Center,
                        ) {
                            // Fixed 13sp glyph that does not follow the candidate font scale.
                            Text("×", color = palette.keyTextPrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }

            // Blank strings are dropped before display. Because selection is by string, the
            // shortened list needs no index mapping back to candidates.
            val validCandidates = candidates.filter { it.isNotBlank() }
            // All three conditions must hold. Candidates are never shown without composing text,
            // even if showCandidates is true and the list is non-empty.
            if (showCandidates && composingText.isNotEmpty() && validCandidates.isNotEmpty()) {
                Row(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .horizontalScroll(horizontalScrollState),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(if (metrics.isMiniKeyboard) 3.dp else 4.dp),
                ) {
                    // Only position 0 of the filtered list is treated as the first candidate. It
                    // gets the highlight style, colour and bold weight.
                    validCandidates.forEachIndexed { index, candidate ->
                        val isFirst = index == 0
                        // defaultMinSize instead of a fixed height lets a chip grow taller than
                        // candidateChipHeight when its text needs more room, while short text
                        // still reaches the standard height.
                        Box(
                            modifier =
                                Modifier
                                    .applyCandidateBoxStyle(palette, isFirst)
                                    .defaultMinSize(minHeight = metrics.candidateChipHeight)
                                    .clickable { onSelectCandidate(candidate) }
                                    .padding(
                                        horizontal = if (metrics.isMiniKeyboard) 7.dp else 8.dp,
                                        vertical = 4.dp,
                                    ),
                            contentAlignment = Alignment.Center,
                        ) {
                            // Unlike the prediction bar, this Text sets no maxLines, so a long
                            // candidate can wrap inside its chip.
                            Text(
                                text = candidate,
                                color = if (isFirst) palette.candidateHighlightText else palette.candidateText,
                                fontSize = metrics.candidateFontSizeSp.sp,
                                fontWeight = if (isFirst) FontWeight.Bold else FontWeight.Medium,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Bar shown when nothing is being composed. The tool panel button is fixed on the left, the
 * scrollable middle holds formula, insert, symbol, prediction and emoji chips, and the AI
 * completion chip and dismiss button are fixed on the right. Predictions are reported by their
 * index in the predictions list, while symbols, emoji and the completion are reported by string.
 */
@Composable
fun PredictionCandidateBar(
    toolPanelActive: Boolean,
    predictions: List<FlypyCandidate>,
    aiCompletion: String?,
    onToggleToolPanel: () -> Unit,
    onSelectPrediction: (Int) -> Unit,
    onSelectAiCompletion: (String) -> Unit,
    onDismiss: () -> Unit,
    formula: String? = null,
    onSelectFormula: ((String) -> Unit)? = null,
    insertText: String? = null,
    onInsert: (() -> Unit)? = null,
    onClearInsert: (() -> Unit)? = null,
    symbolCandidates: List<String> = emptyList(),
    onSelectSymbol: ((String) -> Unit)? = null,
    emojiCandidates: List<String> = emptyList(),
    onSelectEmoji: ((String) -> Unit)? = null,
) {
    // No overscroll factory is provided here, unlike CandidateBar, so the scroll row uses whatever
    // LocalOverscrollFactory an ancestor supplies.
    val palette = LocalTypeFreeKeyboardPalette.current
    val metrics = LocalKeyboardMetrics.current
    // A new scroll state on each entry into composition, so every time the bar appears its chips
    // start scrolled to the beginning.
    val scrollState = rememberScrollState()
    // Shared text colour for the formula and insert chips, with separate shades for dark and light
    // palettes.
    val textColor = if (palette.isDark) Color(0xFF6EE7B7) else Color(0xFF047857)

    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .height(metrics.topBarHeight),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        // Stays outside the scrolling row, so the tool panel toggle is always visible whatever the
        // scroll position.
        TopBarToolPanelButton(
            active = toolPanelActive,
            onClick = onToggleToolPanel,
        )

        // weight(1f) gives the scrolling row only the width left after the fixed button, the
        // optional AI chip and the dismiss button, so a long chip list scrolls instead of pushing
        // those controls off screen.
        Row(
            modifier =
                Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .horizontalScroll(scrollState),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(5.dp),
        ) {
            // Same rules as the formula chip in CandidateBar: trimmed, hidden when blank, "= "
            // added when missing. Here the label is limited to one line.
            val formulaText = formula?.trim().orEmpty()
            if (formulaText.isNotEmpty()) {
                val formulaLabel = if (formulaText.startsWith("=")) formulaText else "= $formulaText"
                Box(
                    modifier = Modifier
                        .height(metrics.candidateChipHeight)
                        .clip(RoundedCornerShape(8.dp))
                        .background(
                            TypeFreeEmerald.copy(alpha = if (palette.isDark) 0.16f else 0.12f),
                        )
                        .border(1.dp, TypeFreeEmerald.copy(alpha = 0.72f), RoundedCornerShape(8.dp))
                        .clickable { onSelectFormula?.invoke(formulaText) }
                        .padding(horizontal = 9.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = formulaLabel,
                        color = textColor,
                        fontSize = (metrics.candidateFontSizeSp - 1f).sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace,
                        maxLines = 1,
                    )
                }
            }

            // Mirrors the insert chip in CandidateBar, including the prefix rule and the clear
            // button that appears only when onClearInsert is non-null, but limits the label to a
            // single line.
            val insertLabel = insertText?.trim().orEmpty()
            if (insertLabel.isNotEmpty()) {
                val displayLabel = if (insertLabel.startsWith("+") || insertLabel.startsWith("录入")) {
                    insertLabel
                } else {
                    "+ 录入: $insertLabel"
                }
                Row(
                    modifier = Modifier
                        .height(metrics.candidateChipHeight)
                        .clip(RoundedCornerShape(8.dp))
                        .background(palette.capsuleSelectedBg)
                        .border(1.dp, TypeFreeEmerald.copy(alpha = 0.72f), RoundedCornerShape(8.dp))
                        .padding(start = 8.dp, end = if (onClearInsert != null) 4.dp else 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    Text(
                        text = displayLabel,
                        modifier = Modifier.clickable { onInsert?.invoke() },
                        color = textColor,
                        fontSize = (metrics.candidateFontSizeSp - 2f).sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                    )
                    if (onClearInsert != null) {
                        Box(
                            modifier = Modifier
                                .size(26.dp)
                                .clip(RoundedCornerShape(6.dp))
                                .background(palette.keyCapSecondaryBg.copy(alpha = 0.72f))
                                .clickable { onClearInsert() },
                            contentAlignment = Alignment.Center,
                        ) {
                            Text("×", color = palette.keyTextPrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }

            // Symbol chips come first among the scrolling items. Blank entries are skipped, and a
            // tap does nothing when onSelectSymbol is null.
            symbolCandidates.forEach { symbol ->
                if (symbol.isBlank()) return@forEach
                Box(
                    modifier =
                        Modifier
                            .height(metrics.candidateChipHeight)
                            .applyCandidateBoxStyle(palette, isFirst = false)
                            .clickable { onSelectSymbol?.invoke(symbol) }
                            .padding(horizontal = 9.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = symbol,
                        color = palette.candidateText,
                        fontSize = metrics.candidateFontSizeSp.sp,
                        fontWeight = FontWeight.Medium,
                        maxLines = 1,
                    )
                }
            }

            // The first two predictions come before the emoji chips; the rest follow them.
            val emojiInsertIndex = 2.coerceAtMost(predictions.size)
            // 1. Leading (up to 2) ordinary predictions first
            for (index in 0 until emojiInsertIndex) {
                // Safe indexing: the loop bound emojiInsertIndex is never larger than
                // predictions.size, so an empty or one-item list simply runs fewer times.
                val candidate = predictions[index]
                // Long or multi-line predictions are shortened to a single line.
                val text = if (candidate.text.length <= 16 && !candidate.text.contains('\n')) {
                    candidate.text
                } else {
                    // Newlines become "↵" before cutting, and "…" is added whenever a cut or a
                    // newline happened. A 20-character text shows its first 16 characters plus
                    // "…", and the short "a\nb" shows as "a↵b…".
                    candidate.text.replace('\n', '↵').take(16) + "…"
                }
                // Only index 0 gets the highlight style. The click passes the real list index,
                // which matches the caller's predictions list.
                Box(
                    modifier =
                        Modifier
                            .height(metrics.candidateChipHeight)
                            .applyCandidateBoxStyle(palette, isFirst = index == 0)
                            .clickable { onSelectPrediction(index) }
                            .padding(horizontal = 8.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = text,
                        color = if (index == 0) palette.candidateHighlightText else palette.candidateText,
                        fontSize = metrics.candidateFontSizeSp.sp,
                        fontWeight = if (index == 0) FontWeight.Bold else FontWeight.Medium,
                        maxLines = 1,
                    )
                }
            }
            // 2. Emoji chips second
            emojiCandidates.forEach { emoji ->
                if (emoji.isBlank()) return@forEach
                // Emoji chips sit between the first two predictions and the rest. A tap does
                // nothing when onSelectEmoji is null.
                EmojiSuggestionChip(
                    emoji = emoji,
                    onClick = { onSelectEmoji?.invoke(emoji) },
                )
            }
            // 3. Remaining predictions
            for (index in emojiInsertIndex until predictions.size) {
                // Continues counting from emojiInsertIndex, so the index given to
                // onSelectPrediction is still the position in the original predictions list even
                // though emoji chips were drawn in between.
                val candidate = predictions[index]
                // Same 16-character and newline shortening as for the leading predictions.
                val text = if (candidate.text.length <= 16 && !candidate.text.contains('\n')) {
                    candidate.text
                } else {
                    candidate.text.replace('\n', '↵').take(16) + "…"
                }
                Box(
                    modifier =
                        Modifier
                            .height(metrics.candidateChipHeight)
                            .applyCandidateBoxStyle(palette, isFirst = false)
                            .clickable { onSelectPrediction(index) }
                            .padding(horizontal = 8.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // Every item after the leading two uses the plain chip style, colour and
                    // weight.
                    Text(
                        text = text,
                        color = palette.candidateText,
                        fontSize = metrics.candidateFontSizeSp.sp,
                        fontWeight = FontWeight.Medium,
                        maxLines = 1,
                    )
                }
            }
        }

        // Placed outside the scrolling row, so a non-blank completion is always visible next to
        // the dismiss button.
        val completion = aiCompletion?.trim().orEmpty()
        if (completion.isNotEmpty()) {
            // Newlines are replaced before the 12-character check. "abc\ndef" becomes "abc↵def"
            // with no ellipsis because it is only 7 characters, while a 20-character completion
            // shows 12 characters plus "…". The click still passes the full trimmed completion,
            // not this shortened form.
            val compact = completion.replace('\n', '↵').let { text ->
                if (text.length <= 12) text else text.take(12) + "…"
            }
            Box(
                modifier = Modifier
                    .height(metrics.candidateChipHeight)
                    .clip(RoundedCornerShape(8.dp))
                    .background(
                        TypeFreeEmerald.copy(alpha = if (palette.isDark) 0.16f else 0.12f),
                    )
                    .border(1.dp, TypeFreeEmerald.copy(alpha = 0.72f), RoundedCornerShape(8.dp))
                    .clickable { onSelectAiCompletion(completion) }
                    .padding(horizontal = 8.dp),
                contentAlignment = Alignment.Center,
            ) {
                // The "✦ " prefix marks the chip as the AI completion. Its font is 1.5sp smaller
                // than the candidate font.
                Text(
                    text = "✦ $compact",
                    color = if (palette.isDark) Color(0xFF6EE7B7) else Color(0xFF047857),
                    fontSize = (metrics.candidateFontSizeSp - 1.5f).sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                )
            }
        }

        // Fixed 28dp dismiss button at the far right end of the bar.
        Box(
            modifier = Modifier
                .size(28.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(palette.keyCapSecondaryBg)
                .border(1.dp, palette.keyBorder, RoundedCornerShape(8.dp))
                .clickable { onDismiss() },
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = "×",
                color = palette.keyTextMuted,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}



// Floating preedit capsule, plus two small helpers that forward an index
// to a callback inside the candidate bar.

internal fun forwardCandidateIndex(function: (Int) -> Unit, i: Int) {
    // Calls the given function with i unchanged.
    function(i)
}

internal fun forwardPredictionIndex(function: (Int) -> Unit, i: Int) {
    // Calls the given function with i unchanged.
    function(i)
}

/**
 * Small bordered capsule showing the formatted preedit with a caret-like bar after it. It draws
 * nothing when the formatted text is blank. preedit defaults to composingCode, so callers with no
 * separate display text pass only the code.
 */
@Composable
fun FloatingPreeditCapsule(
    composingCode: String,
    preedit: String = composingCode,
    scheme: InputScheme = InputScheme.FLYPY_TABLE,
) {
    val colors = LocalTypeFreeKeyboardPalette.current
    val metrics = LocalKeyboardMetrics.current
    // Keyed on all three inputs, so ImeLogic.formatPreeditDisplay runs again only when one of them
    // changes, with the fixed argument 38.
    val preeditText = remember(composingCode, preedit, scheme) {
        ImeLogic.formatPreeditDisplay(preedit, composingCode, scheme, 38)
    }
    // An early return before any layout, so callers can always place the capsule and let it
    // disappear when there is nothing to show.
    if (preeditText.isBlank()) return
    val shape = RoundedCornerShape(8.dp)
    val textSize = metrics.preeditFontSizeSp
    // shadow comes before clip and uses clip = false, so the 2dp shadow is drawn outside the
    // rounded shape instead of being cut off by it.
    Row(
        modifier = Modifier
            .height(metrics.preeditCapsuleHeight)
            .shadow(elevation = 2.dp, shape = shape, clip = false)
            .clip(shape)
            .background(colors.keyCapBg)
            .border(width = 1.dp, color = colors.keyBorder, shape = shape)
            .padding(horizontal = 9.5.dp),
        horizontalArrangement = Arrangement.spacedBy(3.5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Single line with no wrapping and Clip overflow, so a long preedit is cut at the capsule
        // edge with no ellipsis. Rime schemes use the default font family, and all other schemes
        // use monospace.
        Text(
            text = preeditText,
            maxLines = 1,
            softWrap = false,
            overflow = TextOverflow.Clip,
            style = TextStyle(
                color = colors.keyTextPrimary,
                fontSize = textSize.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = if (scheme.usesRime) FontFamily.Default else FontFamily.Monospace,
                lineHeight = (textSize + 2f).sp,
                platformStyle = PlatformTextStyle(includeFontPadding = false),
            ),
        )
        // Caret-like marker after the preedit text
        Box(
            modifier = Modifier
                .width(1.5.dp)
                .height((metrics.widthScale * 12f).dp)
                .clip(RoundedCornerShape(1.dp))
                .background(TypeFreeEmerald),
        )
    }
}

/**
 * Candidate row shown while composing. It shows either a hint when there are no candidates or the
 * first candidate fixed on the left with the rest in a horizontal scroller. It then adds optional
 * day-shift buttons, an expand button decided by KeyboardMetrics and a clear button. Selection is
 * by index into candidates, and pin, unpin and block actions are reported by candidate text.
 */
@Composable
fun CandidateStrip(
    composingCode: String,
    displayCode: String = composingCode,
    scheme: InputScheme = InputScheme.FLYPY_TABLE,
    candidates: List<FlypyCandidate>,
    hasMoreCandidates: Boolean = false,
    sheetExpanded: Boolean,
    onSelectCandidate: (Int) -> Unit,
    onToggleSheet: () -> Unit,
    onClearCode: () -> Unit,
    onRequestMoreCandidates: () -> Unit = {},
    highlightSelected: Boolean = false,
    selectedTexts: Set<String> = emptySet(),
    onCandidateHold: (String) -> Unit = {},
    onCandidateDrag: (String) -> Unit = {},
    onCandidateAlt: (String) -> Unit = {},
    showDayShift: Boolean = false,
    dayShift: Int = 0,
    onDayShift: ((Int) -> Unit)? = null,
    /** 表情预测候选：显示在前两个候选之后。 */
    emojiSuggestions: List<String> = emptyList(),
    onEmojiSelected: ((String) -> Unit)? = null,
) {
    val palette = LocalTypeFreeKeyboardPalette.current
    val metrics = LocalKeyboardMetrics.current
    val scrollState = rememberScrollState()
    
    // 编码变化时，自动滚回到最开始
    LaunchedEffect(composingCode) {
        // The effect restarts whenever composingCode changes, so each new code shows its candidate
        // list from the front instead of keeping the old scroll offset.
        scrollState.scrollTo(0)
    }
    
    // 滚动接近末尾时请求更多候选
    LaunchedEffect(
        scrollState.value,
        scrollState.maxValue,
        hasMoreCandidates,
    ) {
        // Checked again each time the scroll offset, maxValue or hasMoreCandidates changes. The
        // request fires within 48px of the end: with maxValue 500, an offset of 460 qualifies
        // because 460 ≥ 452. Further scroll steps inside that window call onRequestMoreCandidates
        // again, so the caller must accept repeated requests. A row that fits without scrolling
        // has maxValue 0 and never requests more here.
        if (
            hasMoreCandidates &&
            scrollState.maxValue > 0 &&
            scrollState.value >= scrollState.maxValue - 48
        ) {
            onRequestMoreCandidates()
        }
    }
    // 编码全是反引号（或为空）时显示反查提示
    val allBackticks = composingCode.all { it == '`' }
    // The row always ends with the clear button. The middle part is the hint or the candidates,
    // and the expand and day-shift parts appear only under their own conditions.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(metrics.topBarHeight),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // With no candidates the hint text takes the place of both candidate areas through
        // weight(1f).
        if (candidates.isEmpty()) {
            // True for Rime schemes, which get the message about Enter committing the code. Other
            // schemes get the empty-code message.
            val strayMessage = scheme.usesRime
            // The backtick case is checked first, so an empty composingCode also shows the
            // reverse-lookup hint, in muted colour. The two other messages use the rose colour.
            Text(
                text = when {
                    allBackticks -> "反查：输双拼查形(如 ji`) 或 输双形查音(如 `bo)"
                    strayMessage -> "无匹配候选 · 按回车上屏编码或空格清屏"
                    else -> "空码 · 第五码或空格自动清屏"
                },
                modifier = Modifier.weight(1f),
                style = TextStyle(
                    color = if (allBackticks) palette.keyTextMuted else TypeFreeRose,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium,
                    lineHeight = 15.sp,
                    platformStyle = PlatformTextStyle(includeFontPadding = false),
                ),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        } else {
            // 【核心布局计算 1：第一个候选】
            val firstCandidate = candidates.first()
            // Kept outside the scroller so the top candidate stays visible, with its number and
            // highlight, however far the rest are scrolled. Long press acts only when
            // highlightSelected is true.
            CandidateChipItem(
                index = 0,
                candidate = firstCandidate,
                highlighted = true,
                allowLongPress = highlightSelected,
                isPinned = selectedTexts.contains(firstCandidate.text),
                onClick = { onSelectCandidate(0) },
                onPin = { onCandidateHold(firstCandidate.text) },
                onUnpin = { onCandidateDrag(firstCandidate.text) },
                onBlock = { onCandidateAlt(firstCandidate.text) }
            )

            // 【核心布局计算 2：剩余选项横向滚动展示区】
            // Modifier.weight(1f) 填满剩余横向宽度，其余选词项只允许横向滑动
            Row(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .horizontalScroll(scrollState),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // getOrNull leaves the second slot empty for a one-candidate list instead of
                // throwing.
                candidates.getOrNull(1)?.let { secondCandidate ->
                    CandidateChipItem(
                        index = 1,
                        candidate = secondCandidate,
                        highlighted = false,
                        allowLongPress = highlightSelected,
                        isPinned = selectedTexts.contains(secondCandidate.text),
                        onClick = { onSelectCandidate(1) },
                        onPin = { onCandidateHold(secondCandidate.text) },
                        onUnpin = { onCandidateDrag(secondCandidate.text) },
                        onBlock = { onCandidateAlt(secondCandidate.text) }
                    )
                }
                // 表情预测候选排在前两个候选之后。
                emojiSuggestions.forEach { emoji ->
                    if (emoji.isNotBlank()) {
                        // Emoji chips come after the second candidate, as the parameter comment
                        // says. A tap does nothing when onEmojiSelected is null.
                        EmojiSuggestionChip(emoji) { onEmojiSelected?.invoke(emoji) }
                    }
                }
                // Draws at most 38 chips after the first two, so the strip shows at most 40
                // candidates. actualIndex maps each back to its list position: the first chip in
                // this loop has index 0 and reports 2.
                candidates.drop(2).take(38).forEachIndexed { index, candidate ->
                    val actualIndex = index + 2
                    CandidateChipItem(
                        index = actualIndex,
                        candidate = candidate,
                        highlighted = false,
                        allowLongPress = highlightSelected,
                        isPinned = selectedTexts.contains(candidate.text),
                        onClick = { onSelectCandidate(actualIndex) },
                        onPin = { onCandidateHold(candidate.text) },
                        onUnpin = { onCandidateDrag(candidate.text) },
                        onBlock = { onCandidateAlt(candidate.text) }
                    )
                }
            }
        }

        if (showDayShift) {
            // A non-zero dayShift draws both buttons with the emerald border, signalling that a
            // shift is in effect. At 0 they use the normal key border.
            val shiftBorder = if (dayShift != 0) {
                TypeFreeEmerald.copy(alpha = 0.72f)
            } else {
                palette.keyBorder
            }
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // Each button sends only its delta, -1 or +1, and leaves any running total to the
                // caller. A tap does nothing when onDayShift is null.
                listOf(-1 to "-1天", 1 to "+1天").forEach { (delta, label) ->
                    Box(
                        modifier = Modifier
                            .height(28.dp)
                            .clip(RoundedCornerShape(8.dp))
                            .background(palette.keyCapSecondaryBg)
                            .border(1.dp, shiftBorder, RoundedCornerShape(8.dp))
                            .clickable { onDayShift?.invoke(delta) }
                            .padding(horizontal = 6.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            text = label,
                            maxLines = 1,
                            style = TextStyle(
                                color = palette.keyTextPrimary,
                                fontSize = 11.sp,
                                fontWeight = FontWeight.SemiBold,
                                lineHeight = 13.sp,
                                platformStyle = PlatformTextStyle(includeFontPadding = false),
                            ),
                        )
                    }
                }
            }
        }

        // Read outside the if below, so these composition locals are read in the same way on every
        // composition, whether or not the expand button is shown.
        val trigger = LocalKeyFeedbackTrigger.current
        val view = LocalView.current
        // 【核心布局计算 3：展开箭头按钮】
        // 是否显示由候选数量、是否还有更多候选和候选字号缩放决定
        if (KeyboardMetrics.shouldShowCandidateExpandButton(
                candidateCount = candidates.size,
                hasMoreCandidates = hasMoreCandidates,
                scale = metrics.candidateFontScale,
            )
        ) {
            // Gives candidate-tap haptic and sound feedback before toggling the sheet. The
            // background shows the selected colour while the sheet is expanded.
            Box(
                modifier = Modifier
                    .size(metrics.topBarActionButtonSize)
                    .clip(RoundedCornerShape(8.dp))
                    .background(if (sheetExpanded) palette.capsuleSelectedBg else palette.keyCapSecondaryBg)
                    .border(1.dp, palette.keyBorder, RoundedCornerShape(8.dp))
                    .clickable { 
                        trigger.onTouchFeedback(HapticTier.CANDIDATE_TAP, view, KeySoundType.STANDARD, false)
                        onToggleSheet() 
                    },
                contentAlignment = Alignment.Center
            ) {
                // One downward chevron rotated 180° while expanded, so it points up when there is
                // something to collapse.
                Icon(
                    imageVector = TypeFreeIcons.chevronDown,
                    contentDescription = if (sheetExpanded) "收起候选" else "展开候选",
                    modifier = Modifier
                        .size((16f * metrics.widthScale).dp)
                        .graphicsLayer { rotationZ = if (sheetExpanded) 180f else 0f },
                    tint = palette.keyTextPrimary,
                )
            }
        }

        // 【核心布局计算 4：清空按钮】
        val actionShape = RoundedCornerShape(8.dp)
        // Clear button, always present. It calls onClearCode directly, without the touch feedback
        // used by the expand button.
        Box(
            modifier = Modifier
                .size(metrics.topBarActionButtonSize)
                .clip(actionShape)
                .background(palette.keyCapSecondaryBg)
                .border(1.dp, palette.keyBorder, actionShape)
                .clickable(onClick = onClearCode),
            contentAlignment = Alignment.Center
        ) {
            // The icon is 9dp × 1.5 = 13.5dp, scaled by widthScale. At a widthScale of 1.2 it is
            // 16.2dp.
            Icon(
                imageVector = TypeFreeIcons.close,
                contentDescription = "清空编码",
                modifier = Modifier.size((9.dp * 1.5f) * metrics.widthScale),
                tint = palette.keyTextMuted,
            )
        }
    }
}

/**
 * Emoji suggestion chip used by both PredictionCandidateBar and CandidateStrip. It gives
 * candidate-tap feedback before calling onClick.
 */
@Suppress("MagicNumber")
@Composable
internal fun EmojiSuggestionChip(
    emoji: String,
    onClick: () -> Unit,
) {
    val palette = LocalTypeFreeKeyboardPalette.current
    val metrics = LocalKeyboardMetrics.current
    val feedback = LocalKeyFeedbackTrigger.current
    val hostView = LocalView.current
    val shape = RoundedCornerShape(8.dp)
    // The emoji is drawn 2.5sp larger than candidate text, so a 16sp candidate font gives 18.5sp,
    // with a 2sp larger line height.
    val iconSize = metrics.candidateFontSizeSp + 2.5f
    // Remembered on the feedback trigger, host view and onClick, so the same click lambda is
    // reused across recompositions until one of them changes. It passes true as the last feedback
    // argument, where the strip's expand button passes false.
    val onChipClick = remember(feedback, hostView, onClick) {
        {
            feedback.onTouchFeedback(
                HapticTier.CANDIDATE_TAP,
                hostView,
                KeySoundType.STANDARD,
                true,
            )
            onClick()
        }
    }
    // A 36dp minimum width keeps a single narrow emoji wide enough to tap.
    Box(
        modifier =
            Modifier
                .height(metrics.candidateChipHeight)
                .widthIn(min = 36.dp)
                .clip(shape)
                .background(TypeFreeEmerald.copy(alpha = if (palette.isDark) 0.13f else 0.08f))
                .border(
                    width = 1.dp,
                    color = TypeFreeEmerald.copy(alpha = if (palette.isDark) 0.42f else 0.34f),
                    shape = shape,
                )
                .clickable(onClick = onChipClick)
                .padding(horizontal = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = emoji,
            maxLines = 1,
            style =
                TextStyle(
                    fontSize = iconSize.sp,
                    lineHeight = (metrics.candidateFontSizeSp + 4.5f).sp,
                    platformStyle = PlatformTextStyle(includeFontPadding = false),
                ),
        )
    }
}

/** Palette-driven shape for candidate chips; optional highlight for the first candidate. */
internal fun Modifier.applyCandidateBoxStyle(
    palette: TypeFreeKeyboardPalette,
    isFirst: Boolean,
): Modifier {
    // Corner radius comes from the palette, so every style shares one shape for clipping, fill and
    // border.
    val shape = RoundedCornerShape(palette.candidateCornerDp.dp)

    fun Modifier.clipped(): Modifier = clip(shape)

    // Fill and border colours both depend on isFirst, so the first candidate can differ from the
    // others in both colour and outline.
    fun Modifier.withChipBackground(): Modifier {
        val fill =
            if (isFirst) {
                palette.candidateHighlightBg
            } else {
                palette.candidateChipBg
            }
        val border =
            if (isFirst) {
                palette.candidateHighlightBorder
            } else {
                palette.candidateChipBorder
            }
        val withFill = clipped().background(fill)
        // The border is skipped when its width is 0.05dp or less or its alpha is 0.01 or less, so
        // effectively invisible borders are never drawn.
        return if (palette.candidateBorderWidthDp > 0.05f && border.alpha > 0.01f) {
            withFill.border(palette.candidateBorderWidthDp.dp, border, shape)
        } else {
            withFill
        }
    }

    // An exhaustive when used as an expression, so a new CandidateBoxStyle value cannot compile
    // until it is handled here. BORDERLESS_TEXT and UNDERLINE_ACCENT only clip and get no fill.
    // FIRST_ONLY_CHIP fills only the first candidate, and CHIP_ALL fills every chip.
    return when (palette.candidateStyle) {
        CandidateBoxStyle.BORDERLESS_TEXT,
        CandidateBoxStyle.UNDERLINE_ACCENT,
        -> this.clipped()

        CandidateBoxStyle.FIRST_ONLY_CHIP ->
            if (isFirst) {
                this.withChipBackground()
            } else {
                this.clipped()
            }

        CandidateBoxStyle.CHIP_ALL -> this.withChipBackground()
    }
}

// 单个候选词条：序号、文本、提示码、强调下划线与长按操作菜单
@Composable
internal fun CandidateChipItem(
    index: Int,
    candidate: FlypyCandidate,
    highlighted: Boolean,
    allowLongPress: Boolean = false,
    isPinned: Boolean = false,
    onClick: () -> Unit,
    onPin: () -> Unit = {},
    onUnpin: () -> Unit = {},
    onBlock: () -> Unit = {}
) {
    // Haptics and the view are read here so the click and long-press lambdas below can call
    // onTouchFeedback without further lookups.
    val palette = LocalTypeFreeKeyboardPalette.current
    val metrics = LocalKeyboardMetrics.current
    val haptics = LocalKeyFeedbackTrigger.current
    val view = LocalView.current
    
    // 候选词上下文菜单状态
    var showMenu by remember { mutableStateOf(false) }
    
    // 判断触发长按菜单的有效性
    val canTriggerLongPress = allowLongPress && candidate.text.isNotBlank() && !candidate.text.startsWith("[")
    
    // 动态计算单次显示长度和字号。
    val lengthLimit = when (metrics.candidateFontScale) {
        // Visible character limits shrink as the font scale grows: 16 characters at STANDARD, 12
        // at LARGE and 10 at EXTRA_LARGE. The when has no else, so it must cover every
        // CandidateFontScale value.
        CandidateFontScale.STANDARD -> 16
        CandidateFontScale.LARGE -> 12
        CandidateFontScale.EXTRA_LARGE -> 10
    }
    // Size of the index number. It adds 0.8 per scale level and then multiplies by widthScale:
    // level 1 at widthScale 1.0 gives (10.8 + 0.8) × 1.0 = 11.6.
    val measureFontSize = (10.8f + metrics.candidateFontScale.level * 0.8f) * metrics.widthScale
    // Code-hint size, following the same formula from a base of 10.2.
    val hintFontSize = (10.2f + metrics.candidateFontScale.level * 0.8f) * metrics.widthScale

    // BottomCenter places the optional underline at the bottom centre of the chip. The dropdown
    // menu is also placed in this Box, so it opens relative to the chip.
    Box(
        contentAlignment = Alignment.BottomCenter
    ) {
        // Only the highlighted chip is capped in width, at 210dp × widthScale. The Ellipsis
        // overflow on the candidate text then handles anything that still does not fit.
        Row(
            modifier = Modifier
                .height(metrics.candidateChipHeight)
                .then(
                    if (highlighted) {
                        Modifier.widthIn(
                            max = 210.dp * metrics.widthScale,
                        )
                    } else {
                        Modifier
                    }
                )
                .applyCandidateBoxStyle(palette, isFirst = highlighted)
                .combinedClickable(
                    onLongClick = if (canTriggerLongPress) {
                        {
                            // Confirm-tier haptic with no sound, then the menu opens. The
                            // touch-down flag is false here and true for a normal tap.
                            haptics.onTouchFeedback(
                                tier = HapticTier.GESTURE_CONFIRM,
                                view = view,
                                soundType = KeySoundType.NONE,
                                markAsTouchDown = false
                            )
                            showMenu = true
                        }
                    } else {
                        // A null onLongClick makes a long press act like no long-press action.
                        // This applies when long press is not allowed, the text is blank or the
                        // text starts with "[".
                        null
                    },
                    onClick = {
                        haptics.onTouchFeedback(
                            tier = HapticTier.CANDIDATE_TAP,
                            view = view,
                            soundType = KeySoundType.STANDARD,
                            markAsTouchDown = true
                        )
                        onClick()
                    }
                )
                .padding(horizontal = 9.dp, vertical = 0.dp),
            horizontalArrangement = Arrangement.spacedBy(3.5f.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // 候选序号 (1, 2, 3)
            if (index < 3) {
                // Position numbers appear only on the first three chips and are shown 1-based, so
                // index 0 reads as "1".
                Text(
                    text = (index + 1).toString(),
                    style = TextStyle(
                        color = palette.keyTextMuted,
                        fontSize = measureFontSize.sp,
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = FontFamily.Monospace,
                        lineHeight = (measureFontSize + 2f).sp,
                        platformStyle = PlatformTextStyle(includeFontPadding = false)
                    )
                )
            }

            // 候选词本体 - 超出长度或含换行时截断并加省略号
            val rawDisplayValue = candidate.displayText.ifEmpty { candidate.text }
            // displayText is used unless it is empty, in which case text is used. At the STANDARD
            // limit of 16, a 20-character value shows 16 characters plus "…". Any newline becomes
            // "↵" and gets an ellipsis even when the text is short.
            val measuredDisplayValue = if (rawDisplayValue.length > lengthLimit || rawDisplayValue.contains('\n')) {
                rawDisplayValue.replace('\n', '\u21b5').take(lengthLimit) + "\u2026"
            } else {
                rawDisplayValue
            }
            
            // Highlight colour for the pinned first chip only. The bold or medium weight below
            // follows the same flag.
            val textColor = if (highlighted) palette.candidateHighlightText else palette.candidateText
            
            Text(
                text = measuredDisplayValue,
                style = TextStyle(
                    fontSize = (metrics.candidateFontSizeSp).sp,
                    fontWeight = if (highlighted) FontWeight.Bold else FontWeight.Medium,
                    lineHeight = (metrics.candidateFontSizeSp + 2.5f).sp,
                    platformStyle = PlatformTextStyle(includeFontPadding = false),
                    color = textColor
                ),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )

            // 提示码 〔 ... 〕
            if (candidate.codeHint.isNotEmpty()) {
                // Shown only for a non-empty codeHint, in the smaller hint size and muted
                // monospace.
                Text(
                    text = "\u3014${candidate.codeHint}\u3015",
                style = TextStyle(
                    fontSize = hintFontSize.sp,
                    fontFamily = FontFamily.Monospace,
                    lineHeight = (hintFontSize + 2f).sp,
                    platformStyle = PlatformTextStyle(includeFontPadding = false),
                    color = palette.keyTextMuted
                    ),
                    maxLines = 1
                )
            }
        }

        // With UNDERLINE_ACCENT, applyCandidateBoxStyle draws no fill, so a 24dp bar in the
        // highlight border colour is the only mark on the first candidate.
        if (highlighted && palette.candidateStyle == CandidateBoxStyle.UNDERLINE_ACCENT) {
            Box(
                modifier = Modifier
                    .width(24.dp)
                    .height(2.2f.dp)
                    .clip(RoundedCornerShape(2.dp))
                    .background(palette.candidateHighlightBorder)
            )
        }

        // Always composed. showMenu alone decides whether it is shown, and the menu's dismiss
        // resets showMenu.
        CandidateActionDropdownMenu(
            expanded = showMenu,
            isPinned = isPinned,
            onDismiss = { showMenu = false },
            onPin = onPin,
            onUnpin = onUnpin,
            onBlock = onBlock
        )
    }
}

// ── Dropdown menu for a single candidate item ────────────────────────────────

@Composable
internal fun CandidateActionDropdownMenu(
    expanded: Boolean,
    isPinned: Boolean,
    onDismiss: () -> Unit,
    onPin: () -> Unit,
    onUnpin: () -> Unit,
    onBlock: () -> Unit,
) {
    // Each item closes the menu first and then runs its action, so the menu is already closing
    // when pin, unpin or block runs.
    DropdownMenu(expanded = expanded, onDismissRequest = onDismiss) {
        // Exactly one of pin or unpin is offered, chosen by isPinned. Block is always offered.
        if (isPinned) {
            DropdownMenuItem(
                text = { Text("取消置顶") },
                onClick = { onDismiss(); onUnpin() },
            )
        } else {
            DropdownMenuItem(
                text = { Text("置顶候选") },
                onClick = { onDismiss(); onPin() },
            )
        }
        DropdownMenuItem(
            text = { Text("屏蔽此候选") },
            onClick = { onDismiss(); onBlock() },
        )
    }
}

/** Flypy-specific composing candidate bar. */
@Composable
fun FlypyComposingCandidateBar(
    composingCode: String,
    candidates: List<FlypyCandidate>,
    sheetExpanded: Boolean,
    onSelectCandidate: (Int) -> Unit,
    onToggleSheet: () -> Unit,
    onClearCode: () -> Unit,
) {
    // The composing code is shown both as raw code and as display text.
    CandidateStrip(
        composingCode,
        composingCode,
        InputScheme.FLYPY_TABLE,
        candidates,
        sheetExpanded = sheetExpanded,
        onSelectCandidate = onSelectCandidate,
        onToggleSheet = onToggleSheet,
        onClearCode = onClearCode,
    )
}

/**
 * Chip with a label and a toggle action whose colours come from the fixed KbColors and literal
 * colours, not from the keyboard palette, so it does not follow dark or light themes. The outer
 * 12dp padding comes before clip and background, so it acts as a margin around the visible chip.
 */
@Composable
internal fun ChipItem(label: String, state: ChipItemState, onToggle: () -> Unit) {
    // Background per state: ACTIVE gets an accent tint, PRESSED a faint translucent fill and
    // NORMAL the special-key grey.
    val bg = when (state) {
        ChipItemState.ACTIVE -> KbColors.AccentPrimary.copy(alpha = 0.16f)
        ChipItemState.PRESSED -> Color(0x10FFFFFF)
        ChipItemState.NORMAL -> KbColors.KeySpecialBg.copy(alpha = 0.8f)
    }
    // Only ACTIVE changes the text colour and weight and adds the border. PRESSED and NORMAL
    // differ only in background.
    val textColor = if (state == ChipItemState.ACTIVE) KbColors.AccentPrimary else Color(0xFF282830)
    val fontWeight = if (state == ChipItemState.ACTIVE) FontWeight.Bold else FontWeight.Medium
    Box(
        modifier = Modifier
            .padding(horizontal = 12.dp, vertical = 12.dp)
            .heightIn(min = 48.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(bg, RoundedCornerShape(14.dp))
            .then(
                if (state == ChipItemState.ACTIVE) Modifier.border(1.dp, Color(0x55BF6C3A), RoundedCornerShape(14.dp))
                else Modifier
            )
            .clickable(onClick = onToggle)
            .padding(horizontal = 4.dp, vertical = 4.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            label,
            fontSize = 14.sp,
            fontWeight = fontWeight,
            fontFamily = FontFamily.Default,
            color = textColor,
        )
    }
}

/**
 * The three visual states ChipItem can draw.
 */
internal enum class ChipItemState { NORMAL, PRESSED, ACTIVE }

/**
 * Expanded candidate grid: a vertically scrolling flow of candidate chips above a footer with a
 * back-to-keyboard button and a backspace button. The chip drawing is handled by
 * CandidateGridItemContent. This function handles sizing, paging and the footer. The three
 * selection callbacks are passed on unchanged as the grid's pin, unpin and block actions.
 */
@Composable
fun CandidateGridOverlay(
    candidates: List<FlypyCandidate>,
    hasMoreCandidates: Boolean = false,
    onSelectCandidate: (Int) -> Unit,
    onBackspace: () -> Unit,
    onCollapse: () -> Unit,
    onRequestMoreCandidates: () -> Unit = {},
    showSelected: Boolean = false,
    selectedKeys: Set<String> = emptySet(),
    onSelectPrimary: (String) -> Unit = {},
    onSelectSecondary: (String) -> Unit = {},
    onSelectTertiary: (String) -> Unit = {}
) {
    val palette = LocalTypeFreeKeyboardPalette.current
    val metrics = LocalKeyboardMetrics.current
    val scrollState = rememberScrollState()
    // Grid font size and row height come from KeyboardMetrics per font scale, not from the strip's
    // sizes. The hint size adds 1sp per scale level to an 11sp base.
    val gridFontSize = KeyboardMetrics.expandedGridFontSizeSpForScale(metrics.candidateFontScale).sp
    val gridCellHeight = KeyboardMetrics.expandedGridRowHeightDpForScale(metrics.candidateFontScale).dp
    val gridIndexFontSize = (11f + metrics.candidateFontScale.level * 1f).sp
    // Ask for more candidates once the grid is scrolled near its end (or cannot scroll at all).
    LaunchedEffect(hasMoreCandidates, scrollState.value, scrollState.maxValue) {
        // Unlike the strip, maxValue == 0 also triggers, so a grid that fits without scrolling
        // keeps asking for pages while hasMoreCandidates is true. Otherwise it triggers within
        // 80px of the end: with maxValue 1000, an offset of 930 qualifies.
        if (
            hasMoreCandidates &&
            (scrollState.maxValue == 0 || scrollState.value >= scrollState.maxValue - 80)
        ) {
            onRequestMoreCandidates()
        }
    }
    // The grid area takes weight(1f) and the footer row is a fixed 34dp, so the footer stays
    // pinned at the bottom and only the grid scrolls.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .clip(RoundedCornerShape(10.dp))
            .background(palette.keyboardCanvas)
            .border(1.dp, palette.keyBorder, RoundedCornerShape(10.dp))
            .padding(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(scrollState),
            contentAlignment = Alignment.TopStart
        ) {
            // FlowRow wraps chips onto new lines as width runs out, with 6dp gaps both ways.
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // Builds CandidateGridItemContent from this function's inputs and calls its
                // Content as the receiver inside the FlowRow scope. showSelected becomes
                // codetableEnhancerActive, selectedKeys becomes the pinned set, and the primary,
                // secondary and tertiary callbacks become pin, unpin and block.
                with(
                    CandidateGridItemContent(
                        candidates = candidates,
                        codetableEnhancerActive = showSelected,
                        gridRowHeight = gridCellHeight,
                        palette = palette,
                        onSelectCandidate = onSelectCandidate,
                        pinnedWordsForCurrentCode = selectedKeys,
                        onPinCandidate = onSelectPrimary,
                        onUnpinCandidate = onSelectSecondary,
                        onBlockCandidate = onSelectTertiary,
                        gridFontSize = gridFontSize,
                        gridHintFontSize = gridIndexFontSize,
                    ),
                ) { Content() }
            }
        }
        // The collapse button takes the remaining width, and backspace is fixed at 72dp.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(34.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .clip(RoundedCornerShape(8.dp))
                    .background(palette.keyCapSecondaryBg)
                    .border(1.dp, palette.keyBorder, RoundedCornerShape(8.dp))
                    .clickable(onClick = onCollapse),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "▴ 返回键盘",
                    color = palette.keyTextPrimary,
                    fontSize = 12.5.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
            Box(
                modifier = Modifier
                    .width(72.dp)
                    .fillMaxHeight()
                    .clip(RoundedCornerShape(8.dp))
                    .background(palette.keyCapSecondaryBg)
                    .border(1.dp, palette.keyBorder, RoundedCornerShape(8.dp))
                    .clickable(onClick = onBackspace),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    imageVector = TypeFreeIcons.backspace,
                    contentDescription = "退格",
                    modifier = Modifier.size(18.dp),
                    tint = palette.keyTextPrimary
                )
            }
        }
    }
}

/**
 * Opens the grid with only the four required callbacks. Defaults leave hasMoreCandidates false, so
 * no more pages are requested, and showSelected false.
 */
@Composable
fun FlypyExpandedCandidateGridOverlay(
    candidates: List<FlypyCandidate>,
    onSelectCandidate: (Int) -> Unit,
    onBackspace: () -> Unit,
    onCollapse: () -> Unit
) {
    CandidateGridOverlay(
        candidates = candidates,
        onSelectCandidate = onSelectCandidate,
        onBackspace = onBackspace,
        onCollapse = onCollapse
    )
}

// T9 quick punctuation bar: a tool panel button, a scrollable row of symbol chips and a close button.
@Composable
fun T9QuickPunctuationBar(
    toolPanelActive: Boolean,
    selectedSymbol: String?,
    onToggleToolPanel: () -> Unit,
    onSelectSymbol: (String) -> Unit,
    onDismiss: () -> Unit
) {
    // Palette and metrics drive colours and sizes here, as in the other bars.
    val palette = LocalTypeFreeKeyboardPalette.current
    val metrics = LocalKeyboardMetrics.current
    // A new scroll state on each entry into composition, so the punctuation row starts at its
    // first item whenever the bar appears.
    val scrollState = rememberScrollState()
    // Text color of the selected chip, lighter on dark palettes
    val selectedTextColor = Color(if (palette.isDark) 0xFF6EE7B7 else 0xFF047857)
    // Layout mirrors PredictionCandidateBar: a fixed tool button on the left, a weighted scroll
    // row, and a fixed dismiss button on the right.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(metrics.topBarHeight),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(5.dp)
    ) {
        TopBarToolPanelButton(
            active = toolPanelActive,
            onClick = onToggleToolPanel
        )
        Row(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight()
                .horizontalScroll(scrollState),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(5.dp)
        ) {
            // Items come from ImeLogic.t9QuickPunctuationItems. A chip is selected when it equals
            // selectedSymbol, so null selects none and equal duplicate items would both be
            // highlighted.
            ImeLogic.t9QuickPunctuationItems.forEach { item ->
                val isSelected = item == selectedSymbol
                Box(
                    modifier = Modifier
                        .height(metrics.candidateChipHeight)
                        .clip(RoundedCornerShape(8.dp))
                        .background(
                            if (isSelected) {
                                TypeFreeEmerald.copy(alpha = if (palette.isDark) 0.20f else 0.14f)
                            } else {
                                palette.keyCapBg
                            }
                        )
                        .border(
                            width = 1.dp,
                            color = if (isSelected) TypeFreeEmerald.copy(alpha = 0.75f) else palette.keyBorder,
                            shape = RoundedCornerShape(8.dp)
                        )
                        .clickable { onSelectSymbol(item) }
                        .padding(horizontal = 10.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = item,
                        maxLines = 1,
                        style = TextStyle(
                            color = if (isSelected) selectedTextColor else palette.keyTextPrimary,
                            fontSize = metrics.candidateFontSizeSp.sp,
                            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.SemiBold,
                            lineHeight = (metrics.candidateFontSizeSp + 2.5f).sp,
                            platformStyle = PlatformTextStyle(includeFontPadding = false)
                        )
                    )
                }
            }
        }
        // Fixed 28dp dismiss button outside the scroll row, so it stays reachable however far the
        // symbols are scrolled.
        Box(
            modifier = Modifier
                .size(28.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(palette.keyCapSecondaryBg)
                .border(1.dp, palette.keyBorder, RoundedCornerShape(8.dp))
                .clickable(onClick = onDismiss),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = "×",
                style = TextStyle(
                    color = palette.keyTextMuted,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 15.sp,
                    platformStyle = PlatformTextStyle(includeFontPadding = false)
                )
            )
        }
    }
}

/** Overscroll factory for the candidate rows; null turns the stretch/glow effect off. */
internal val TypeFreeOverscrollContainer = staticCompositionLocalOf<OverscrollFactory?> { null }

/** Fixed chip colours of the legacy [ChipItem]. */
internal object KbColors {
    /**
     * Accent colour used for ChipItem's ACTIVE background tint and text.
     */
    val AccentPrimary: Color = TypeFreeEmerald
    /**
     * Opaque light grey behind a NORMAL ChipItem, applied at 0.8 alpha.
     */
    val KeySpecialBg: Color = Color(0xFFE8EAEE)
}
