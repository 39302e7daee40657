package com.elsalin.ime.ime.candidates

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elsalin.core.theme.CandidateBoxStyle
import com.elsalin.ime.ime.HapticTier
import com.elsalin.ime.ime.KeySoundType
import com.elsalin.ime.ime.LocalKeyFeedbackTrigger
import com.elsalin.ime.ime.LocalKeyboardMetrics
import com.elsalin.ime.ui.theme.LocalTypeFreeKeyboardPalette
import com.elsalin.ime.ui.theme.TypeFreeKeyboardPalette
import com.elsalin.ime.ui.theme.typeFreeEmerald

@Suppress("MagicNumber")
@Composable
private fun EmojiSuggestionChip(
    emoji: String,
    onClick: () -> Unit,
) {
    val palette = LocalTypeFreeKeyboardPalette.current
    val metrics = LocalKeyboardMetrics.current
    val feedback = LocalKeyFeedbackTrigger.current
    val hostView = LocalView.current
    val shape = RoundedCornerShape(8.dp)
    // The emoji is drawn slightly larger than candidate text. With candidateFontSizeSp at 16, the
    // glyph is 18.5sp and the line height below is 20.5sp.
    val iconSize = metrics.candidateFontSizeSp + 2.5f
    // The remembered lambda is rebuilt whenever feedback, hostView or onClick changes, so a tap
    // never uses a stale callback. Touch feedback fires before onClick runs.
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
    // The fill and border are a little stronger on dark palettes than on light ones.
    Box(
        modifier =
            Modifier
                .height(metrics.candidateChipHeight)
                .widthIn(min = 36.dp)
                .clip(shape)
                .background(typeFreeEmerald.copy(alpha = if (palette.isDark) 0.13f else 0.08f))
                .border(
                    width = 1.dp,
                    color = typeFreeEmerald.copy(alpha = if (palette.isDark) 0.42f else 0.34f),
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
    val shape = RoundedCornerShape(palette.candidateCornerDp.dp)

    fun Modifier.clipped(): Modifier = clip(shape)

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
        // Clipping comes before the background so the fill follows the rounded corners.
        val withFill = clipped().background(fill)
        // The border modifier is added only when both its width and its colour alpha are above
        // small thresholds. A near-zero width or an almost transparent colour leaves just the
        // clipped fill.
        return if (palette.candidateBorderWidthDp > 0.05f && border.alpha > 0.01f) {
            withFill.border(palette.candidateBorderWidthDp.dp, border, shape)
        } else {
            withFill
        }
    }

    // Every style clips to the palette's corner shape. Only the chip styles add a fill and border,
    // and FIRST_ONLY_CHIP gives them to the first candidate alone.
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
