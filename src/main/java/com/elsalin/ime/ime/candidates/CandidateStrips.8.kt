package com.elsalin.ime.ime.candidates

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elsalin.ime.ime.ImeLogic
import com.elsalin.ime.ime.LocalKeyboardMetrics
import com.elsalin.ime.ime.chrome.TopBarToolPanelButton
import com.elsalin.ime.ui.theme.LocalTypeFreeKeyboardPalette
import com.elsalin.ime.ui.theme.TypeFreeEmerald

// T9 quick punctuation bar: a tool panel button, a scrollable row of symbol chips and a close button.
@Composable
fun T9QuickPunctuationBar(
    toolPanelActive: Boolean,
    selectedSymbol: String,
    onToggleToolPanel: () -> Unit,
    onSelectSymbol: (String) -> Unit,
    onDismiss: () -> Unit
) {
    val palette = LocalTypeFreeKeyboardPalette.current
    val metrics = LocalKeyboardMetrics.current
    // Remembered so the scroll offset survives recomposition, for example when selecting a chip
    // changes selectedSymbol.
    val scrollState = rememberScrollState()
    // Text color of the selected chip, lighter on dark palettes
    val selectedTextColor = Color(if (palette.isDark) 0xFF6EE7B7 else 0xFF047857)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(metrics.topBarHeight),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(5.dp)
    ) {
        TopBarToolPanelButton(
            isActive = toolPanelActive,
            onClick = onToggleToolPanel
        )
        // Takes all width left between the two fixed buttons, so those stay put while the chips
        // scroll sideways when they overflow.
        Row(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight()
                .horizontalScroll(scrollState),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(5.dp)
        ) {
            // Selection is plain string equality, so a selectedSymbol that matches no item
            // highlights nothing, and repeated items would all highlight.
            ImeLogic.t9QuickPunctuationItems.forEach { item ->
                val isSelected = item == selectedSymbol
                Box(
                    modifier = Modifier
                        .height(metrics.candidateChipHeight)
                        .clip(RoundedCornerShape(8.dp))
                        .background(
                            if (isSelected) {
                                // The selected tint is stronger on dark palettes (0.20 against
                                // 0.14) to stay visible on a dark background.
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
                    // includeFontPadding is off and lineHeight is the font size plus 2.5 (16 gives
                    // 18.5sp), so the single line stays centred inside the fixed chip height.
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
        // Kept outside the scrolling row with a fixed 28dp size, so the close button is always
        // reachable however many chips there are.
        Box(
            modifier = Modifier
                .size(28.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(palette.keyCapSecondaryBg)
                .border(1.dp, palette.keyBorder, RoundedCornerShape(8.dp))
                .clickable(onClick = onDismiss),
            contentAlignment = Alignment.Center
        ) {
            // Fixed 14sp rather than a metrics value, so this glyph does not scale with the
            // candidate font size.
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
