package com.elsalin.ime.ime.candidates

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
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
import com.elsalin.ime.ime.HapticTier
import com.elsalin.ime.ime.KeySoundType
import com.elsalin.ime.ime.LocalKeyFeedbackTrigger
import com.elsalin.ime.ime.LocalKeyboardMetrics
import com.elsalin.ime.ime.flypy.FlypyCandidate
import com.elsalin.ime.ui.theme.LocalTypeFreeKeyboardPalette

// 单个候选词条：序号、文本、提示码、强调下划线与长按操作菜单
@Composable
private fun CandidateChipItem(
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
        // Larger font levels allow fewer chars, so a chip's width stays roughly the same across
        // scales.
        CandidateFontScale.STANDARD -> 16
        CandidateFontScale.LARGE -> 12
        CandidateFontScale.EXTRA_LARGE -> 10
    }
    // Scales with the font level and the keyboard width. For example, level 2 at widthScale 1.0
    // gives 10.8 + 1.6 = 12.4sp. This size is used only for the index number.
    val measureFontSize = (10.8f + metrics.candidateFontScale.level * 0.8f) * metrics.widthScale
    // Same formula with a 0.6 smaller base, so the code hint stays slightly smaller than the
    // index.
    val hintFontSize = (10.2f + metrics.candidateFontScale.level * 0.8f) * metrics.widthScale

    Box(
        contentAlignment = Alignment.BottomCenter
    ) {
        Row(
            modifier = Modifier
                .height(metrics.candidateChipHeight)
                .then(
                    if (highlighted) {
                        // Only the highlighted chip has a width cap (210dp × widthScale). Other
                        // chips grow with their text, bounded only by lengthLimit.
                        Modifier.widthIn(
                            max = metrics.widthScale * 210f.dp,
                        )
                    } else {
                        Modifier
                    }
                )
                .applyCandidateBoxStyle(palette, isFirst = highlighted)
                .combinedClickable(
                    onLongClick = if (canTriggerLongPress) {
                        {
                            haptics.onTouchFeedback(
                                tier = HapticTier.GESTURE_CONFIRM,
                                view = view,
                                soundType = KeySoundType.NONE,
                                hapticEnabled = false
                            )
                            // The long press is the only place that opens the menu.
                            showMenu = true
                        }
                    } else {
                        // A null handler leaves long press unhandled, so the menu can't open for
                        // blank text or text starting with "[".
                        null
                    },
                    onClick = {
                        haptics.onTouchFeedback(
                            tier = HapticTier.CANDIDATE_TAP,
                            view = view,
                            soundType = KeySoundType.STANDARD,
                            hapticEnabled = true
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
                // Only the first three candidates show an index, numbered from 1.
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
            // Text longer than lengthLimit, or containing a newline, is cut to the limit and gets
            // an ellipsis. With STANDARD (16), a 20-char word shows as its first 16 chars plus
            // "…". A short text with a newline still gets the ellipsis.
            val measuredDisplayValue = if (rawDisplayValue.length > lengthLimit || rawDisplayValue.contains('\n')) {
                // Newlines become ↵ before cutting, so the chip stays on one line and each line
                // break counts as one char toward the limit.
                rawDisplayValue.replace('\n', '\u21b5').take(lengthLimit) + "\u2026"
            } else {
                rawDisplayValue
            }
            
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

        // The accent bar appears only on the highlighted chip in UNDERLINE_ACCENT style. The
        // enclosing Box's BottomCenter alignment places it under the chip's bottom edge.
        if (highlighted && palette.candidateStyle == CandidateBoxStyle.UNDERLINE_ACCENT) {
            Box(
                modifier = Modifier
                    .width(24.dp)
                    .height(2.2f.dp)
                    .clip(RoundedCornerShape(2.dp))
                    .background(palette.candidateHighlightBorder)
            )
        }

        // The menu is always composed; showMenu controls whether it is open, and dismissing resets
        // the flag so the next long press can reopen it.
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
