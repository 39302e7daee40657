package com.elsalin.ime.ime.candidates

import androidx.compose.foundation.LocalOverscrollFactory
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elsalin.ime.ime.LocalKeyboardMetrics
import com.elsalin.ime.ime.chrome.TopBarToolPanelButton
import com.elsalin.ime.ime.flypy.FlypyCandidate
import com.elsalin.ime.ui.theme.LocalTypeFreeKeyboardPalette
import com.elsalin.ime.ui.theme.TypeFreeEmerald
import com.elsalin.ime.ui.theme.TypeFreeEmeraldDeep
import com.elsalin.ime.ui.theme.TypeFreeEmeraldLight
import com.elsalin.ime.ui.theme.TypeFreeKeyboardPalette

/**
 * Bar above the keys, laid out as optional chips left to right: composing text, formula, pending
 * insert, then the scrollable candidate row. Each chip is omitted when its input is null, blank or
 * empty.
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
    val palette = LocalTypeFreeKeyboardPalette.current
    val metrics = LocalKeyboardMetrics.current

    // The horizontal scroll below picks up its overscroll from the factory in
    // TypeFreeOverscrollContainer instead of the default one.
    CompositionLocalProvider(
        LocalOverscrollFactory provides TypeFreeOverscrollContainer.current,
    ) {
        // Remembered outside the candidate `if`, so the scroll position is kept while the
        // candidate row leaves and re-enters composition.
        val horizontalScrollState = rememberScrollState()
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .height(metrics.topBarHeight)
                    .background(palette.candidateBg),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(if (metrics.isMiniKeyboard) 3.dp else 4.dp),
        ) {
            if (composingText.isNotEmpty()) {
                // The composing chip uses its own fixed dark and light backgrounds, not a palette
                // colour.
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
                    // Counts only U+4E00..U+9FFF, so a single such char switches the label.
                    // Ideographs outside that range, including any stored as surrogate pairs, are
                    // not counted.
                    val isChinese = composingText.any { it.code in 0x4E00..0x9FFF }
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

            // Null or blank formula hides the chip. The trimmed text is what onSelectFormula
            // receives. The label only gains "= " when missing: "1+2" shows "= 1+2", and "=1+2"
            // shows as-is.
            val formulaText = formula?.trim().orEmpty()
            if (formulaText.isNotEmpty()) {
                val formulaLabel = if (formulaText.startsWith("=")) formulaText else "= $formulaText"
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

            val insertLabel = insertText?.trim().orEmpty()
            if (insertLabel.isNotEmpty()) {
                // A label already starting with "+" or "录入" is shown as-is. Anything else gets a
                // prefix: "hello" becomes "+ 录入: hello". onInsert takes no argument, so the
                // callback must know the pending text itself.
                val displayLabel = if (insertLabel.startsWith("+") || insertLabel.startsWith("录入")) {
                    insertLabel
                } else {
                    "+ 录入: $insertLabel"
                }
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
                    // Only the label is clickable, not the whole chip, so a tap on the × button
                    // never also triggers onInsert.
                    Text(
                        text = displayLabel,
                        modifier = Modifier.clickable { onInsert?.invoke() },
                        color = if (palette.isDark) TypeFreeEmeraldLight else TypeFreeEmeraldDeep,
                        fontSize = (metrics.candidateFontSizeSp - 2f).sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // The clear button exists only when a callback is given, so the chip cannot
                    // offer an action that does nothing.
                    if (onClearInsert != null) {
                        Box(
                            modifier = Modifier
                                .size(26.dp)
                                .clip(RoundedCornerShape(6.dp))
                                .background(palette.keyCapSecondaryBg.copy(alpha = 0.72f), RoundedCornerShape(6.dp))
                                .clickable { onClearInsert() },
                            contentAlignment = Alignment.Center,
                        ) {
                            Text("×", color = palette.keyTextPrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }

            // Blank entries are dropped before indexing. The highlight therefore goes to the first
            // non-blank candidate, and onSelectCandidate only ever receives non-blank strings.
            val validCandidates = candidates.filter { it.isNotBlank() }
            // Candidates are hidden whenever composingText is empty, even if showCandidates is
            // true.
            if (showCandidates && composingText.isNotEmpty() && validCandidates.isNotEmpty()) {
                Row(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .horizontalScroll(horizontalScrollState),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(if (metrics.isMiniKeyboard) 3.dp else 4.dp),
                ) {
                    validCandidates.forEachIndexed { index, candidate ->
                        val isFirst = index == 0
                        // defaultMinSize rather than height lets a tall glyph grow the chip
                        // instead of being cut off.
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
 * Bar shown in place of composing candidates. The tool button sits first. Then comes a scrolling
 * middle with formula, insert, symbols, the first two predictions, emoji, and the remaining
 * predictions. The AI completion chip and dismiss button stay fixed at the end.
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
    val palette = LocalTypeFreeKeyboardPalette.current
    val metrics = LocalKeyboardMetrics.current
    val scrollState = rememberScrollState()
    // Shared by the formula and insert chips. The AI chip uses the same two colours inline.
    val textColor = if (palette.isDark) Color(0xFF6EE7B7) else Color(0xFF047857)

    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .height(metrics.topBarHeight),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        TopBarToolPanelButton(
            expanded = toolPanelActive,
            onClick = onToggleToolPanel,
        )

        // weight(1f) gives the scrolling chips only the space left after the fixed items. The tool
        // button, AI chip and dismiss button stay on screen however many chips there are.
        Row(
            modifier =
                Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .horizontalScroll(scrollState),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(5.dp),
        ) {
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

            // Blank symbols are skipped. When onSelectSymbol is null the chip still shows, but
            // tapping it does nothing.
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
                // The index passed to onSelectPrediction is the position in predictions, not the
                // chip's position on screen. So the emoji chips placed between the second and
                // third predictions never shift which prediction a tap selects.
                val candidate = predictions[index]
                // Long or multi-line predictions are shortened to a single line.
                val text = if (candidate.text.length <= 16 && !candidate.text.contains('\n')) {
                    candidate.text
                } else {
                    // Newlines become ↵ before truncating, so the chip stays on one line. This
                    // branch always appends "…", even to a short text that only had a newline:
                    // "ab\ncd" shows as "ab↵cd…". A 20-char prediction shows its first 16 chars
                    // plus "…", 17 in all.
                    candidate.text.replace('\n', '↵').take(16) + "…"
                }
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
                EmojiSuggestionChip(
                    text = emoji,
                    onClick = { onSelectEmoji?.invoke(emoji) },
                )
            }
            // 3. Remaining predictions
            for (index in emojiInsertIndex until predictions.size) {
                val candidate = predictions[index]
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

        val completion = aiCompletion?.trim().orEmpty()
        if (completion.isNotEmpty()) {
            // Same single-line treatment as predictions but capped at 12 chars: a 20-char
            // completion shows 12 chars plus "…". Unlike predictions, a short text with a newline
            // gets no "…". The tap hands onSelectAiCompletion the full trimmed completion, not
            // this shortened label.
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
                Text(
                    text = "✦ $compact",
                    color = if (palette.isDark) Color(0xFF6EE7B7) else Color(0xFF047857),
                    fontSize = (metrics.candidateFontSizeSp - 1.5f).sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                )
            }
        }

        // The dismiss button is always shown, even when every list is empty and no other chip is
        // present.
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

/**
 * Single emoji suggestion chip shown in the candidate bar.
 *
 * In light mode, uses a subtle warm-yellow tint background with a yellow-orange border.
 */
@Composable
private fun EmojiSuggestionChip(
    text: String,
    onClick: () -> Unit,
) {
    val palette = LocalTypeFreeKeyboardPalette.current
    val metrics = LocalKeyboardMetrics.current
    val isLight = !palette.isDark
    val bg = if (isLight) {
        Color(0xFFFFF4CE).copy(alpha = 0.82f)
    } else {
        Color(0xFF2A3D28)
    }
    val border = if (isLight) {
        Color(0xFFEBCB7A).copy(alpha = 0.82f)
    } else {
        Color(0xFF4A6B44)
    }
    val textColor = if (isLight) Color(0xFF6E5500) else Color(0xFFCFE0C0)

    val shape = RoundedCornerShape(10.dp)
    // The emoji text has no maxLines, unlike the prediction chips. A multi-character suggestion
    // may wrap within the fixed chip height.
    Box(
        modifier = Modifier
            .height(metrics.candidateChipHeight)
            .clip(shape)
            .background(bg, shape)
            .border(1.dp, border.copy(alpha = 0.72f), shape)
            .clickable(onClick = onClick)
            .padding(horizontal = 6.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            color = textColor,
            fontSize = metrics.candidateFontSizeSp.sp,
            fontWeight = FontWeight.Normal,
        )
    }
}

/**
 * Shared chip shape, background and border; the first candidate uses the highlight colours.
 */
internal fun Modifier.applyCandidateBoxStyle(
    palette: TypeFreeKeyboardPalette,
    isFirst: Boolean,
): Modifier {
    // Clip is applied before background and border so both follow the 8.dp corners. Callers apply
    // this before clickable and padding, which keeps the ripple inside the shape and the padding
    // inside the border.
    val base = this
    return when {
        isFirst -> base
            .clip(RoundedCornerShape(8.dp))
            .background(palette.candidateHighlightBg, RoundedCornerShape(8.dp))
            .border(1.dp, palette.candidateHighlightBorder, RoundedCornerShape(8.dp))
        else -> base
            .clip(RoundedCornerShape(8.dp))
            .background(palette.candidateChipBg, RoundedCornerShape(8.dp))
            .border(1.dp, palette.candidateChipBorder, RoundedCornerShape(8.dp))
    }
}
