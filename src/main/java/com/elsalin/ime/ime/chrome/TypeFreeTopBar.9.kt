/*
 * Renders a horizontally scrolling strip of tone-style choices for the keyboard chrome: an
 * automatic option, one pill per configured style, and a button that opens the style rules. Which
 * choice looks selected comes entirely from settings.selectedManualStyleId, and the strip reports
 * taps only through its callbacks. Apart from scroll position it keeps no state. Colors come from
 * the keyboard palette composition local, and labels come from tr and AppStrings in the current
 * app language. A private segment helper draws a rounded, clickable cell whose background and
 * content color follow its selected flag.
 */
package com.elsalin.ime.ime.chrome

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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elsalin.ime.data.AppSettings
import com.elsalin.ime.data.ToneStyle
import com.elsalin.ime.i18n.AppStrings
import com.elsalin.ime.i18n.localAppLanguage
import com.elsalin.ime.i18n.tr
import com.elsalin.ime.ui.components.TypeFreeIcons
import com.elsalin.ime.ui.theme.localTypeFreeKeyboardPalette

/**
 * Fixed-width cell, 33.dp by default, that fills its parent's height; the content lambda receives
 * the color it should draw with.
 */
@Composable
private fun ModeSegmentItem(
    selected: Boolean,
    width: Dp = 33.dp,
    onClick: () -> Unit,
    content: @Composable (Color) -> Unit
) {
    val palette = localTypeFreeKeyboardPalette.current
    // Selected cells pair primary key text with the capsule background; unselected cells use muted
    // text over a transparent background.
    val iconColor = if (selected) palette.keyTextPrimary else palette.keyTextMuted

    Box(
        modifier = Modifier
            .width(width)
            .fillMaxHeight()
            .clip(RoundedCornerShape(13.dp))
            .background(if (selected) palette.capsuleSelectedBg else Color.Transparent)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        content(iconColor)
    }
}

@androidx.compose.runtime.Composable
fun InlineStyleSelectorStrip(
    settings: AppSettings,
    onSelectAutoStyle: () -> Unit,
    onSelectManualStyle: (ToneStyle) -> Unit,
    onOpenStyleRules: () -> Unit
) {
    val palette = localTypeFreeKeyboardPalette.current
    val lang = localAppLanguage.current
    // The literal "auto" marks automatic mode, so a style whose id is "auto" can never show as
    // selected.
    val isAutoSelected = settings.selectedManualStyleId == "auto"

    // Height is fixed at 28.dp, and horizontalScroll lets a long style list run past the screen
    // width with 6.dp gaps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(28.dp)
            .horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // 1. 自动场景感知
        StyleChoicePill(
            label = tr("自动场景感知", "Auto App-Aware", "自動場景感知"),
            icon = TypeFreeIcons.sparkles,
            selected = isAutoSelected,
            onClick = onSelectAutoStyle
        )

        // 2. 风格列表
        settings.styles.forEach { style ->
            val isSelected = !isAutoSelected && settings.selectedManualStyleId == style.id
            // At most one pill is highlighted: manual pills stay off while auto is active, and if
            // no style id matches the stored id, none is lit.
            StyleChoicePill(
                label = "${style.emoji} ${AppStrings.toneStyleName(style, lang)}",
                selected = isSelected,
                onClick = { onSelectManualStyle(style) }
            )
        }

        // 3. 跳转编辑按钮
        Box(
            modifier = Modifier
                .fillMaxHeight()
                .clip(RoundedCornerShape(14.dp))
                .background(palette.keyCapBg)
                .border(1.dp, palette.keyBorder, RoundedCornerShape(14.dp))
                .clickable(onClick = onOpenStyleRules)
                .padding(horizontal = 10.dp, vertical = 0.dp),
            contentAlignment = Alignment.Center
        ) {
            // This is drawn as a bordered key cap with no selected state, and tapping it only
            // calls onOpenStyleRules.
            Text(
                text = tr("管理风格 ›", "Manage Styles ›", "管理風格 ›"),
                color = palette.keyTextMuted,
                fontSize = 11.sp,
                fontWeight = FontWeight.Medium
            )
        }
    }
}
