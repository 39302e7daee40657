/*
 * Draws the voice-pen toggle pill, taking its colours from the keyboard palette composition local
 * and its spacing and text size from the current app language. Both the compact and labelled forms
 * share one rule: the solid mic colour and its matching foreground when active, and the key-cap
 * fill with a key border otherwise.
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
import com.elsalin.ime.ui.components.TypeFreeIcons
import com.elsalin.ime.ui.theme.LocalTypeFreeKeyboardPalette

// It draws a round pill when compact, or a labelled pill otherwise, tinted by the active state.
@Composable
private fun TopBarVoicePenPill(
    label: String,
    active: Boolean,
    compact: Boolean = false,
    onClick: () -> Unit
) {
    val palette = LocalTypeFreeKeyboardPalette.current
    val appLanguage = LocalAppLanguage.current
    // Only the labelled form uses this: English gets 6.5dp padding, a 2.5dp gap and 10.5sp text,
    // while every other language gets 8dp, 3dp and 11sp.
    val isEnglish = appLanguage == AppLang.EN
    if (compact) {
        // Clip comes before background and clickable, so both the fill and the touch ripple stay
        // inside the circle, and the border turns transparent when active so no outline shows
        // around the solid fill.
        Box(
            modifier = Modifier
                .size(28.dp)
                .clip(CircleShape)
                .background(if (active) palette.primaryMicSolid else palette.keyCapBg)
                .border(1.dp, if (active) Color.Transparent else palette.keyBorder, CircleShape)
                .clickable(onClick = onClick),
            contentAlignment = Alignment.Center
        ) {
            // In this form the label is never drawn and serves only as the accessibility
            // description.
            Icon(
                imageVector = TypeFreeIcons.voicePen,
                contentDescription = label,
                modifier = Modifier.size(12.5.dp),
                tint = if (active) palette.onPrimaryMic else palette.keyTextPrimary
            )
        }
    } else {
        // The 28dp height matches the compact circle, and the 14dp radius is half of it, which
        // gives fully round ends; padding comes after clickable, so the padded area also takes
        // taps.
        Row(
            modifier = Modifier
                .height(28.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(if (active) palette.primaryMicSolid else palette.keyCapBg)
                .border(1.dp, if (active) Color.Transparent else palette.keyBorder, RoundedCornerShape(14.dp))
                .clickable(onClick = onClick)
                .padding(horizontal = if (isEnglish) 6.5.dp else 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(if (isEnglish) 2.5.dp else 3.dp)
        ) {
            Icon(
                imageVector = TypeFreeIcons.voicePen,
                contentDescription = label,
                modifier = Modifier.size(11.dp),
                tint = if (active) palette.onPrimaryMic else palette.keyTextPrimary
            )
            // With maxLines 1 the label stays on one line inside the fixed 28dp height, so a long
            // label is cut off instead of wrapping.
            Text(
                text = label,
                color = if (active) palette.onPrimaryMic else palette.keyTextPrimary,
                fontSize = if (isEnglish) 10.5.sp else 11.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1
            )
        }
    }
}
