/*
 * Draws the ask-AI control for the keyboard's top bar, either as a 28dp round icon-only button or
 * as a 28dp rounded pill with an icon and a text label. Both forms are tinted with the one indigo
 * accent and use the same fill and border strengths. Those strengths depend on the selected flag
 * and the palette's dark mode. Taps are passed straight to onClick, and no state is kept here.
 */
package com.elsalin.ime.ime.chrome

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.i18n.LocalAppLanguage
import com.elsalin.ime.i18n.tr
import com.elsalin.ime.ui.components.TypeFreeIcons
import com.elsalin.ime.ui.theme.LocalTypeFreeKeyboardPalette

/** Indigo accent of the ask-AI pill. */
private val AskAiPillIndigo = Color(0xFF6366F1)

/**
 * Selected strengthens the fill and thickens the border, and compact chooses the circle form over
 * the pill.
 */
@Composable
fun TopBarAskAiPill(
    selected: Boolean = false,
    compact: Boolean = false,
    onClick: () -> Unit,
) {
    val kp = LocalTypeFreeKeyboardPalette.current
    val lang = LocalAppLanguage.current
    val isEn = lang == AppLang.EN
    // The foreground is a lighter indigo on dark palettes and a deeper one on light palettes, so
    // the icon and text stand apart from the translucent fill.
    val fg = if (kp.isDark) Color(0xFFA5B4FC) else Color(0xFF4F46E5)
    // Selected is checked before dark mode, so a selected button on a dark palette gets 0.22
    // rather than 0.14.
    val bgAlpha = when {
        selected -> 0.22f
        kp.isDark -> 0.14f
        else -> 0.10f
    }
    // The border alpha follows the same order: 0.65 when selected, 0.38 on dark, and 0.35
    // otherwise.
    val borderAlpha = when {
        selected -> 0.65f
        kp.isDark -> 0.38f
        else -> 0.35f
    }
    // Compact form: a round icon-only button
    if (compact) {
        Box(
            modifier = Modifier
                .size(28.dp)
                .clip(CircleShape)
                .background(AskAiPillIndigo.copy(alpha = bgAlpha))
                .border(
                    width = if (selected) 1.25.dp else 1.dp,
                    color = AskAiPillIndigo.copy(alpha = borderAlpha),
                    shape = CircleShape,
                )
                .clickable(onClick = onClick),
            contentAlignment = Alignment.Center,
        ) {
            // In this form the icon has no text beside it, so its contentDescription is the only
            // label for accessibility.
            Icon(
                TypeFreeIcons.search,
                contentDescription = tr("\u95eeAI", "Ask AI", "\u554fAI"),
                modifier = Modifier.size(12.5.dp),
                tint = fg,
            )
        }
        // Returning here stops the pill Row below from also being drawn.
        return
    }
    // A 14dp corner is half the 28dp height, so the ends are fully round. Clickable comes before
    // padding, so taps on the padding count too.
    Row(
        modifier = Modifier
            .height(28.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(AskAiPillIndigo.copy(alpha = bgAlpha))
            .border(
                width = if (selected) 1.25.dp else 1.dp,
                color = AskAiPillIndigo.copy(alpha = borderAlpha),
                shape = RoundedCornerShape(14.dp),
            )
            .clickable(onClick = onClick)
            .padding(horizontal = if (isEn) 6.5.dp else 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(if (isEn) 2.5.dp else 3.dp),
    ) {
        // English gets tighter padding and spacing (6.5dp and 2.5dp instead of 8dp and 3dp) and a
        // 10.5sp font instead of 11sp.
        Icon(
            TypeFreeIcons.search,
            contentDescription = tr("\u95eeAI", "Ask AI", "\u554fAI"),
            modifier = Modifier.size(11.dp),
            tint = fg,
        )
        // The label is limited to one line, so it never wraps inside the fixed-height pill.
        Text(
            text = tr("\u95eeAI", "Ask AI", "\u554fAI"),
            color = fg,
            fontSize = if (isEn) 10.5.sp else 11.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
        )
    }
}
