package com.elsalin.ime.ime.candidates

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elsalin.ime.ime.KeyboardMetrics
import com.elsalin.ime.ime.LocalKeyboardMetrics
import com.elsalin.ime.ime.flypy.FlypyCandidate
import com.elsalin.ime.ui.components.TypeFreeIcons
import com.elsalin.ime.ui.theme.LocalTypeFreeKeyboardPalette

/**
 * Full-height candidate grid that scrolls vertically, with a fixed bottom row for collapsing back
 * to the keyboard and for backspace. Paging happens through hasMoreCandidates and
 * onRequestMoreCandidates.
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
    val gridFontSize = KeyboardMetrics.expandedGridFontSizeSpForScale(metrics.candidateFontScale).sp
    val gridCellHeight = KeyboardMetrics.expandedGridRowHeightDpForScale(metrics.candidateFontScale).dp
    // Index labels scale with the font level, for example level 2 gives 11 + 2 = 13sp.
    val gridIndexFontSize = (11f + metrics.candidateFontScale.level * 1f).sp
    // Ask for more candidates once the grid is scrolled near its end (or cannot scroll at all).
    LaunchedEffect(hasMoreCandidates, scrollState.value, scrollState.maxValue) {
        // The 80 is in pixels, because ScrollState measures in px. When the content fits without
        // scrolling, maxValue is 0, and that case must count as "at the end" or more candidates
        // would never be requested. The request can fire repeatedly while the view stays near the
        // end, so the caller must tolerate duplicate calls.
        if (
            hasMoreCandidates &&
            (scrollState.maxValue == 0 || scrollState.value >= scrollState.maxValue - 80)
        ) {
            onRequestMoreCandidates()
        }
    }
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
        // The weight gives the scroll area a bounded height, which is whatever the 34dp bottom row
        // leaves. Without that bound, verticalScroll would have no maximum to scroll to.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(scrollState),
            contentAlignment = Alignment.TopStart
        ) {
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                CandidateGridOverlayItems(
                    candidates = candidates,
                    showSelected = showSelected,
                    rowHeight = gridCellHeight,
                    palette = palette,
                    onSelectCandidate = onSelectCandidate,
                    selectedKeys = selectedKeys,
                    onSelectPrimary = onSelectPrimary,
                    onSelectSecondary = onSelectSecondary,
                    onSelectTertiary = onSelectTertiary,
                    gridFontSize = gridFontSize,
                    gridIndexFontSize = gridIndexFontSize
                )
            }
        }
        // The collapse button takes the remaining width, while backspace keeps a fixed 72dp.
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
 * Uses the defaults, so hasMoreCandidates is false, no paging request is ever made, and no
 * selection state is shown.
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
