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
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elsalin.ime.data.InputScheme
import com.elsalin.ime.ime.HapticTier
import com.elsalin.ime.ime.KeySoundType
import com.elsalin.ime.ime.KeyboardMetrics
import com.elsalin.ime.ime.LocalKeyFeedbackTrigger
import com.elsalin.ime.ime.LocalKeyboardMetrics
import com.elsalin.ime.ime.flypy.FlypyCandidate
import com.elsalin.ime.ui.components.TypeFreeIcons
import com.elsalin.ime.ui.theme.LocalTypeFreeKeyboardPalette
import com.elsalin.ime.ui.theme.TypeFreeEmerald
import com.elsalin.ime.ui.theme.TypeFreeRose

/**
 * Top candidate bar. It shows either a hint (when there are no candidates) or the candidate chips,
 * then the optional day-shift buttons, the expand toggle and the clear button, all in one row.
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
        // Keyed on composingCode rather than candidates, so loading more candidates for the same
        // code does not jump the strip back to the start.
        scrollState.scrollTo(0)
    }
    
    // 滚动接近末尾时请求更多候选
    LaunchedEffect(
        scrollState.value,
        scrollState.maxValue,
        hasMoreCandidates,
    ) {
        // Requests more once the scroll is within 48 px of the end. For example, with maxValue
        // 1000 a value of 952 or more triggers it. Without the maxValue > 0 check, content that
        // does not scroll would meet the condition on every run, since value >= -48 is always
        // true.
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
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(metrics.topBarHeight),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // With no candidates, only this hint replaces the chips. The day-shift, expand and clear
        // controls still render.
        if (candidates.isEmpty()) {
            val strayMessage = scheme.usesRime
            Text(
                text = when {
                    // The backtick hint is checked before the Rime message, so empty code shows
                    // the lookup hint under every scheme.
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
            // The first candidate sits outside the scrolling Row, so it stays visible while the
            // rest of the strip scrolls.
            CandidateChipItem(
                index = 0,
                candidate = firstCandidate,
                primary = true,
                highlightSelected = highlightSelected,
                selected = selectedTexts.contains(firstCandidate.text),
                onSelect = { onSelectCandidate(0) },
                onHold = { onCandidateHold(firstCandidate.text) },
                onDrag = { onCandidateDrag(firstCandidate.text) },
                onAlt = { onCandidateAlt(firstCandidate.text) }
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
                // A list with a single candidate has no second one, so nothing is drawn here.
                candidates.getOrNull(1)?.let { secondCandidate ->
                    CandidateChipItem(
                        index = 1,
                        candidate = secondCandidate,
                        primary = false,
                        highlightSelected = highlightSelected,
                        selected = selectedTexts.contains(secondCandidate.text),
                        onSelect = { onSelectCandidate(1) },
                        onHold = { onCandidateHold(secondCandidate.text) },
                        onDrag = { onCandidateDrag(secondCandidate.text) },
                        onAlt = { onCandidateAlt(secondCandidate.text) }
                    )
                }
                // 表情预测候选排在前两个候选之后。
                emojiSuggestions.forEach { emoji ->
                    if (emoji.isNotBlank()) {
                        // Emoji chips carry no candidate index and are not counted in actualIndex.
                        // With a null onEmojiSelected, tapping one does nothing.
                        EmojiSuggestionChip(emoji) { onEmojiSelected?.invoke(emoji) }
                    }
                }
                // Only candidates 2 to 39 are drawn here, so the strip never shows more than 40
                // chips. Adding 2 back to the local index keeps every onSelectCandidate index
                // pointing into the full candidates list.
                candidates.drop(2).take(38).forEachIndexed { index, candidate ->
                    val actualIndex = index + 2
                    CandidateChipItem(
                        index = actualIndex,
                        candidate = candidate,
                        primary = false,
                        highlightSelected = highlightSelected,
                        selected = selectedTexts.contains(candidate.text),
                        onSelect = { onSelectCandidate(actualIndex) },
                        onHold = { onCandidateHold(candidate.text) },
                        onDrag = { onCandidateDrag(candidate.text) },
                        onAlt = { onCandidateAlt(candidate.text) }
                    )
                }
            }
        }

        if (showDayShift) {
            // A non-zero shift gives the border the emerald tint, so an active offset is visible
            // without reading a value.
            val shiftBorder = if (dayShift != 0) {
                TypeFreeEmerald.copy(alpha = 0.72f)
            } else {
                palette.keyBorder
            }
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // Each tap passes only -1 or +1. With a null onDayShift, the buttons still draw
                // but taps are ignored.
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

        // Composition locals must be read in composable scope. The clickable lambda below is not
        // composable, so the values are captured here.
        val trigger = LocalKeyFeedbackTrigger.current
        val view = LocalView.current
        // 【核心布局计算 3：展开箭头按钮】
        // 是否显示由候选数量、是否还有更多候选和候选字号缩放决定
        if (KeyboardMetrics.shouldShowCandidateExpandButton(
                candidateCount = candidates.size,
                hasMoreCandidates = hasMoreCandidates,
                candidateFontScale = metrics.candidateFontScale,
            )
        ) {
            Box(
                modifier = Modifier
                    .size(metrics.topBarActionButtonSize)
                    .clip(RoundedCornerShape(8.dp))
                    .background(if (sheetExpanded) palette.capsuleSelectedBg else palette.keyCapSecondaryBg)
                    .border(1.dp, palette.keyBorder, RoundedCornerShape(8.dp))
                    .clickable { 
                        // Feedback fires before the sheet toggles, on every tap in either
                        // direction.
                        trigger.onTouchFeedback(HapticTier.CANDIDATE_TAP, view, KeySoundType.STANDARD, false)
                        onToggleSheet() 
                    },
                contentAlignment = Alignment.Center
            ) {
                // Rotated 180° when expanded, so the same chevron points up to collapse. Its size
                // scales with width; for example, widthScale 1.25 gives 20 dp.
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
        Box(
            modifier = Modifier
                .size(metrics.topBarActionButtonSize)
                .clip(actionShape)
                .background(palette.keyCapSecondaryBg)
                .border(1.dp, palette.keyBorder, actionShape)
                .clickable(onClick = onClearCode),
            contentAlignment = Alignment.Center
        ) {
            // 9 dp × 1.5 = 13.5 dp before scaling; for example, widthScale 1.2 gives 16.2 dp.
            Icon(
                imageVector = TypeFreeIcons.close,
                contentDescription = "清空编码",
                modifier = Modifier.size((9.dp * 1.5f) * metrics.widthScale),
                tint = palette.keyTextMuted,
            )
        }
    }
}
