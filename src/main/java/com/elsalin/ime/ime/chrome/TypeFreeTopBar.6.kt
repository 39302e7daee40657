/*
 * Draws a tappable top-bar button, either a compact circle holding only a star icon or a wider
 * pill with the icon and a bold label. Both forms take their colours from the keyboard palette and
 * the current app language from composition locals, share the 28dp height and hand every tap
 * straight to the caller's onClick.
 */
package com.elsalin.ime.ime.chrome

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.i18n.LocalAppLanguage
import com.elsalin.ime.i18n.tr
import com.elsalin.ime.ui.components.TypeFreeIcons
import com.elsalin.ime.ui.theme.LocalTypeFreeKeyboardPalette

// The Copilot pill composable, drawn either as a compact circle or as a labelled pill.
@Composable
private fun TopBarJevCopilotPill(compact: Boolean = false, onClick: () -> Unit) {
    val p = LocalTypeFreeKeyboardPalette.current
    val lang = LocalAppLanguage.current
    // Only the pill form uses isEn, to tighten its padding, spacing and font size; the compact
    // circle looks the same in every language.
    val isEn = lang == AppLang.EN
    // This label doubles as the icon's content description in both forms, so screen readers still
    // announce the button when the compact circle shows no text.
    val copilotLabel = tr("军师", "Copilot", "軍師")
    if (compact) {
        // Clip comes before background and clickable so the fill and the touch ripple stay inside
        // the circle.
        Box(
            modifier = Modifier
                .size(28.dp)
                .clip(CircleShape)
                .background(p.keyCapBg)
                .border(1.dp, p.keyBorder, CircleShape)
                .clickable(onClick = onClick),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                imageVector = TypeFreeIcons.copilotStar,
                contentDescription = copilotLabel,
                modifier = Modifier.size(12.5.dp),
                tint = p.keyTextPrimary
            )
        }
    } else {
        // A 14dp corner radius is half the 28dp height, which makes the ends fully round. Padding
        // comes after clickable, so taps on the padded edge still count.
        Row(
            modifier = Modifier
                .height(28.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(p.keyCapBg)
                .border(1.dp, p.keyBorder, RoundedCornerShape(14.dp))
                .clickable(onClick = onClick)
                .padding(horizontal = if (isEn) 6.5.dp else 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(if (isEn) 2.5.dp else 3.dp)
        ) {
            Icon(
                imageVector = TypeFreeIcons.copilotStar,
                contentDescription = copilotLabel,
                modifier = Modifier.size(11.dp),
                tint = p.keyTextPrimary
            )
            // maxLines = 1 keeps the label on a single line inside the fixed 28dp height.
            Text(
                tr("军师", "Copilot", "軍師"),
                color = p.keyTextPrimary,
                fontSize = if (isEn) 10.5.sp else 11.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1
            )
        }
    }
}
