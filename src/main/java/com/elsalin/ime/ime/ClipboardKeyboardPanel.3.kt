package com.elsalin.ime.ime

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elsalin.ime.data.ClipboardEntry
import com.elsalin.ime.ime.clipboard.ClipboardBigBangTokenizer
import com.elsalin.ime.ui.theme.LocalTypeFreeKeyboardPalette
import com.elsalin.ime.ui.theme.typeFreeEmerald

// Chip panel for clipboard tokens: selectable word chips,
// select-all, strip-punctuation, clear and paste actions.
@Composable
private fun ClipboardBigBangSubPanel(
    entry: ClipboardEntry,
    onPaste: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    val palette = LocalTypeFreeKeyboardPalette.current
    // Tokens are keyed on the text, but the selection below is keyed on entry.id. The selection
    // resets to the entity default only when the id changes.
    val tokens = remember(entry.text) { ClipboardBigBangTokenizer.tokenize(entry.text) }
    // Default: select all entity tokens.
    val selected = remember(entry.id) {
        mutableStateOf<Set<Int>>(
            tokens.filter { it.isEntity }.map { it.index }.toSet(),
        )
    }
    // Recomputed whenever the selection set is replaced. The click handlers always assign a new
    // set rather than mutating one, so both this key and the state observer see every change.
    val joined = remember(tokens, selected.value) {
        ClipboardBigBangTokenizer.joinSelectedTokens(tokens, selected.value)
    }
    // Paste is gated on the joined text rather than on the set size, so a selection whose joined
    // result is blank keeps the paste button disabled.
    val hasSelection = joined.isNotBlank()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .clip(RoundedCornerShape(12.dp))
            .background(palette.keyCapBg)
            .border(1.dp, palette.keyBorder, RoundedCornerShape(12.dp))
            .padding(horizontal = 10.dp, vertical = 7.dp),
        verticalArrangement = Arrangement.SpaceBetween,
    ) {
        // Chips container with scroll
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(rememberScrollState()),
        ) {
            // Chips wrap across lines, and the weighted, scrollable parent keeps long clips from
            // pushing the action bar out of view.
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalArrangement = Arrangement.spacedBy(5.dp),
            ) {
                tokens.forEach { token ->
                    val isSelected = selected.value.contains(token.index)
                    // Branch order sets precedence: selected wins over entity, which wins over
                    // punctuation. A token that is both entity and punctuation is styled as an
                    // entity.
                    val bg = when {
                        isSelected -> typeFreeEmerald
                        token.isEntity -> typeFreeEmerald.copy(alpha = 0.12f)
                        token.isPunctuation -> palette.keyboardCanvas.copy(alpha = 0.6f)
                        else -> palette.cardElevatedBg
                    }
                    // Punctuation has no border of its own and falls through to the default key
                    // border.
                    val border = when {
                        isSelected -> typeFreeEmerald
                        token.isEntity -> typeFreeEmerald.copy(alpha = 0.45f)
                        else -> palette.keyBorder
                    }
                    val fg = when {
                        isSelected -> Color.White
                        // Both literals are full ARGB values passed as Long; the entity text shade
                        // switches with palette.isDark.
                        token.isEntity -> Color(if (palette.isDark) 0xFF6EE7B7 else 0xFF047857L)
                        token.isPunctuation -> palette.keyTextMuted
                        else -> palette.keyTextPrimary
                    }
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(8.dp))
                            .background(bg)
                            .border(1.dp, border, RoundedCornerShape(8.dp))
                            .clickable {
                                // isSelected was read at composition time. The toggle acts on the
                                // state the chip was last drawn with.
                                selected.value = if (isSelected) {
                                    selected.value - token.index
                                } else {
                                    selected.value + token.index
                                }
                            }
                            .padding(horizontal = 8.dp, vertical = 4.dp),
                    ) {
                        // Entity tokens stay semi-bold even when unselected, so they remain
                        // distinguishable from plain words.
                        Text(
                            text = token.text,
                            color = fg,
                            fontSize = 11.5.sp,
                            fontWeight = if (isSelected || token.isEntity) FontWeight.SemiBold else FontWeight.Normal,
                        )
                    }
                }
            }
        }

        Spacer(Modifier.height(5.dp))

        // Bottom action bar
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Select all
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .background(palette.cardElevatedBg)
                        .border(1.dp, palette.keyBorder, RoundedCornerShape(8.dp))
                        .clickable {
                            // Selects every token index, including punctuation.
                            selected.value = tokens.map { it.index }.toSet()
                        }
                        .padding(horizontal = 7.dp, vertical = 4.dp),
                ) {
                    Text("全选", color = palette.keyTextPrimary, fontSize = 10.5.sp, fontWeight = FontWeight.Medium)
                }
                // Strip punctuation
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .background(palette.cardElevatedBg)
                        .border(1.dp, palette.keyBorder, RoundedCornerShape(8.dp))
                        .clickable {
                            // This replaces the whole selection with every non-punctuation token.
                            // It does not just drop punctuation from the current choice, so
                            // previously unselected words become selected too.
                            selected.value = tokens.filter { !it.isPunctuation }.map { it.index }.toSet()
                        }
                        .padding(horizontal = 7.dp, vertical = 4.dp),
                ) {
                    Text("去标点", color = palette.keyTextPrimary, fontSize = 10.5.sp, fontWeight = FontWeight.Medium)
                }
                // Clear
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .background(palette.cardElevatedBg)
                        .border(1.dp, palette.keyBorder, RoundedCornerShape(8.dp))
                        .clickable { selected.value = emptySet() }
                        .padding(horizontal = 7.dp, vertical = 4.dp),
                ) {
                    Text("清空", color = palette.keyTextMuted, fontSize = 10.5.sp, fontWeight = FontWeight.Medium)
                }
            }

            // Paste button (main action)
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(10.dp))
                        .background(if (hasSelection) typeFreeEmerald else palette.cardElevatedBg)
                        .clickable(enabled = hasSelection) { onPaste(joined) }
                        .padding(horizontal = 10.dp, vertical = 5.dp),
                ) {
                    Text(
                        text = if (hasSelection) "✓ 粘贴已选 (${selected.value.size})" else "请点选词块",
                        color = if (hasSelection) Color.White else palette.keyTextMuted,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                    )
                }
            }
        }
    }
}
