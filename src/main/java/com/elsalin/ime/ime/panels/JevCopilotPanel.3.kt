package com.elsalin.ime.ime.panels

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elsalin.ime.i18n.tr
import com.elsalin.ime.ime.jev.JevStrategyOption
import com.elsalin.ime.ui.theme.LocalTypeFreeKeyboardPalette
import com.elsalin.ime.ui.theme.TypeFreeKeyboardPalette

// Keycap card for one strategy option.
// It draws the option's probability badge, its reply text and a clickable bordered frame.
@Composable
private fun JevStrategyKeycapCard(
    rank: Int,
    option: JevStrategyOption,
    isSelected: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    val palette = LocalTypeFreeKeyboardPalette.current
    val density = LocalDensity.current
    val textMeasurer = rememberTextMeasurer()
    // Rank 0 is the top recommendation, which gets the star, a stronger border and bolder text.
    val isTopRecommendation = rank == 0
    val cardContainerColor = if (isSelected) palette.capsuleSelectedBg else palette.keyCapBg
    val cardBorderColor = if (isSelected) palette.primaryMicSolid else palette.keyBorder
    val cardBorderStroke = if (isSelected) 1.5.dp else 1.dp

    val categoryPillDisplay = when {
        // A probability of zero or less shows only the label, with no percentage and no star, even
        // at rank 0.
        option.probability <= 0 -> option.label
        isTopRecommendation -> "★ ${option.probability}% ${option.label}"
        else -> "${option.probability}% ${option.label}"
    }

    val categoryPillBg = if (isSelected) palette.primaryMicSolid else palette.capsuleTrackBg
    val categoryPillBorderColor = if (isSelected) {
        Color.Transparent
    } else if (isTopRecommendation) {
        palette.keyTextPrimary.copy(alpha = 0.36f)
    } else {
        palette.keyBorder
    }
    val categoryPillBorderStroke = if (isSelected) 0.dp else if (isTopRecommendation) 1.25.dp else 1.dp

    val categoryPillTextColor = if (isSelected) {
        palette.onPrimaryMic
    } else if (isTopRecommendation) {
        palette.keyTextPrimary
    } else {
        palette.keyTextMuted
    }
    val categoryPillTextWeight = if (isTopRecommendation || isSelected) FontWeight.ExtraBold else FontWeight.Bold
    val categoryPillTextStyle = remember(categoryPillTextColor, categoryPillTextWeight) {
        TextStyle(
            color = categoryPillTextColor,
            fontSize = 9.5.sp,
            fontWeight = categoryPillTextWeight,
            lineHeight = 11.5.sp,
            platformStyle = PlatformTextStyle(includeFontPadding = false),
        )
    }
    // Single-line width of the badge text, used to size the inline placeholder.
    val categoryPillTextWidthPx = remember(categoryPillDisplay, categoryPillTextStyle, textMeasurer) {
        // Measured on one line without wrapping, to match the pill's single-line Text.
        textMeasurer.measure(
            text = categoryPillDisplay,
            style = categoryPillTextStyle,
            softWrap = false,
            maxLines = 1,
        ).size.width
    }
    // Adds 11.dp around the measured text. For example, 40px of text at density 2 is 20.dp, so the
    // pill is 31.dp wide and the placeholder 36.dp.
    val categoryPillWidthDp = with(density) { categoryPillTextWidthPx.toDp() } + 11.dp
    val categoryPillHeightDp = 17.5.dp
    // The placeholder is 5.dp wider than the pill, which leaves a gap before the reply text.
    // Placeholder sizes are in sp, so dp values are converted through density to keep the pill's
    // dp size under any font scale.
    val inlinePlaceholderWidthSp = with(density) { (categoryPillWidthDp + 5.dp).toSp() }
    // The placeholder is 1.dp taller than the 17.5.dp pill, so the centered pill is not cropped.
    val inlinePlaceholderHeightSp = with(density) { 18.5.dp.toSp() }
    // The content lambda also reads categoryPillBg, which follows from isSelected and palette,
    // both keys here.
    val inlineMap = remember(
        categoryPillDisplay,
        categoryPillTextStyle,
        categoryPillWidthDp,
        inlinePlaceholderWidthSp,
        inlinePlaceholderHeightSp,
        isSelected,
        categoryPillBorderStroke,
        categoryPillBorderColor,
        palette,
    ) {
        mapOf(
            "jev_strategy_pill" to InlineTextContent(
                placeholder = Placeholder(
                    width = inlinePlaceholderWidthSp,
                    height = inlinePlaceholderHeightSp,
                    placeholderVerticalAlign = PlaceholderVerticalAlign.Center,
                ),
            ) {
                // CenterStart pins the pill to the left edge, so the extra 5.dp falls after it as
                // a gap.
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.CenterStart,
                ) {
                    Box(
                        modifier = Modifier
                            .width(categoryPillWidthDp)
                            .height(categoryPillHeightDp)
                            .clip(RoundedCornerShape(5.dp))
                            .background(categoryPillBg)
                            .border(
                                width = categoryPillBorderStroke,
                                color = categoryPillBorderColor,
                                shape = RoundedCornerShape(5.dp),
                            ),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            text = categoryPillDisplay,
                            softWrap = false,
                            maxLines = 1,
                            style = categoryPillTextStyle,
                        )
                    }
                }
            },
        )
    }

    val victoryMarkerText = tr(
        " ✓已置入",
        " ✓Inserted",
        " ✓已置入",
    )
    val victoryMarkerColor = if (palette.isDark) Color(0xFF6EE7B7) else Color(0xFF047857)
    val encodedAnnotatedReply = remember(
        option.replyText,
        isSelected,
        victoryMarkerColor,
        categoryPillDisplay,
        victoryMarkerText,
    ) {
        buildAnnotatedString {
            // The id must match the key in inlineMap, or the pill is not drawn. The bracketed text
            // is the alternate text for that inline slot.
            appendInlineContent("jev_strategy_pill", "[$categoryPillDisplay] ")
            append(option.replyText)
            // The inserted marker is added only to the selected card, after the reply text.
            if (isSelected) {
                withStyle(
                    SpanStyle(
                        color = victoryMarkerColor,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold,
                    ),
                ) {
                    append(victoryMarkerText)
                }
            }
        }
    }

    // The clip comes before clickable so the press feedback stays inside the rounded corners. The
    // padding comes after clickable so the padded area also takes taps.
    val keyCapModifier = Modifier
        .fillMaxWidth()
        .clip(RoundedCornerShape(9.dp))
        .background(cardContainerColor)
        .border(cardBorderStroke, cardBorderColor, RoundedCornerShape(9.dp))
        .clickable(enabled = enabled, onClick = onClick)
        .padding(horizontal = 8.dp, vertical = 5.5.dp)

    Box(modifier = keyCapModifier, contentAlignment = Alignment.TopStart) {
        Text(
            text = encodedAnnotatedReply,
            modifier = Modifier.fillMaxWidth(),
            maxLines = Int.MAX_VALUE,
            inlineContent = inlineMap,
            style = TextStyle(
                color = palette.keyTextPrimary,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 17.5.sp,
                platformStyle = PlatformTextStyle(includeFontPadding = false),
            ),
        )
    }
}
