/*
 * Lays out one chip per candidate inside a caller's FlowRow, each chip showing the candidate's
 * display text and an optional code hint, with the first candidate drawn bold in the highlight
 * colour. A tap reports the candidate's index to onSelectCandidate, while a long press, when
 * allowed, opens an action menu for that chip whose pin, unpin and block actions report the
 * candidate's text instead. The class only holds the values and callbacks it was built with, and
 * Content must be called from within a FlowRowScope.
 */
package com.elsalin.ime.ime.candidates

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp

import com.elsalin.ime.ime.flypy.FlypyCandidate
import com.elsalin.ime.ui.theme.TypeFreeKeyboardPalette

class CandidateGridItemContent(
    val candidates: List<FlypyCandidate>,
    val codetableEnhancerActive: Boolean,
    val gridRowHeight: Dp,
    val palette: TypeFreeKeyboardPalette,
    val onSelectCandidate: (Int) -> Unit,
    val pinnedWordsForCurrentCode: Set<String>,
    val onPinCandidate: (String) -> Unit,
    val onUnpinCandidate: (String) -> Unit,
    val onBlockCandidate: (String) -> Unit,
    val gridFontSize: TextUnit,
    val gridHintFontSize: TextUnit,
) {
    @Composable
    fun FlowRowScope.Content() {
        for ((i: Int, candidate: FlypyCandidate) in candidates.withIndex()) {
            // Keyed on both text and index, so the open-menu flag is dropped and starts closed
            // whenever a different candidate lands at this position.
            var gridShowCandidateMenu by remember(candidate.text, i) { mutableStateOf(false) }
            // The action menu is only offered for real words while the code table enhancer is active
            val canOpenMenu = codetableEnhancerActive && candidate.text.isNotBlank() && !candidate.text.startsWith("[")
            Box(
                contentAlignment = Alignment.TopStart
            ) {
                // Passing null for onLongClick leaves long press unhandled when the menu is not
                // allowed, while a tap still selects by index i.
                Row(
                    modifier = Modifier
                        .height(gridRowHeight)
                        .applyCandidateBoxStyle(palette, i == 0)
                        .combinedClickable(
                            onLongClick = if (canOpenMenu) {
                                { gridShowCandidateMenu = true }
                            } else null,
                            onClick = { onSelectCandidate(i) }
                        )
                        .padding(horizontal = 10.dp, vertical = 0.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(3.dp)
                ) {
                    // Text over 22 characters or containing any newline is cut: newlines become a
                    // return arrow, then the first 22 characters are kept plus an ellipsis, so a
                    // 30-character label shows as 23 characters; an empty displayText falls back
                    // to text.
                    val gridDisplay = candidate.displayText.ifEmpty { candidate.text }.let { t ->
                        if (t.length <= 22 && !t.contains('\n')) t else t.replace('\n', '\u21B5').take(22) + "\u2026"
                    }
                    Text(
                        text = gridDisplay, color = if (i == 0) palette.candidateHighlightText else palette.candidateText,
                        fontSize = gridFontSize, fontWeight = if (i == 0) FontWeight.Bold else FontWeight.Medium
                    )
                    if (candidate.codeHint.isNotEmpty()) {
                        Text(text = "〔" + candidate.codeHint + "〕", color = palette.keyTextMuted, fontSize = gridHintFontSize, fontFamily = FontFamily.Monospace)
                    }
                }
                // Placed in the same Box as the chip so the menu anchors at its top start; pinned
                // state is looked up by exact candidate text.
                CandidateActionDropdownMenu(
                    expanded = gridShowCandidateMenu,
                    isPinned = pinnedWordsForCurrentCode.contains(candidate.text),
                    onDismiss = { gridShowCandidateMenu = false },
                    onPin = { onPinCandidate(candidate.text) },
                    onUnpin = { onUnpinCandidate(candidate.text) },
                    onBlock = { onBlockCandidate(candidate.text) }
                )
            }
        }
    }
}
