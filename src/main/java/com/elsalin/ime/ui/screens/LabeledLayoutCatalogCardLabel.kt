/*
 * Draws the small bold label on a layout catalog card, choosing both its localized text and its
 * color from whether the free tier has the layout locked.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elsalin.ime.i18n.tr

/** Enable label on catalog cards — Pro phrasing when locked for the free tier. */
@Composable
internal fun LabeledLayoutCatalogCardLabel(isLockedForFreeTier: Boolean) {
    // The locked state swaps the whole string for each language rather than adding a prefix, so
    // English shows just Pro while both Chinese variants keep the enable word after it.
    val lbl =
        if (isLockedForFreeTier) {
            tr(zhCn = "Pro启用", en = "Pro", zhHant = "Pro啟用")
        } else {
            tr(zhCn = "启用", en = "Enable", zhHant = "啟用")
        }
    Text(
        lbl,
        modifier = Modifier.padding(horizontal = 9.dp, vertical = 4.dp),
        color =
            if (isLockedForFreeTier) {
                // Locked text uses fixed white whatever the theme, while unlocked text follows the
                // color scheme's on-secondary-container color.
                Color.White
            } else {
                MaterialTheme.colorScheme.onSecondaryContainer
            },
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
    )
}
