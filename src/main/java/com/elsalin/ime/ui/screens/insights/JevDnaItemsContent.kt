/*
 * Draws one pill-shaped chip per style-feature entry in the snapshot, for placement inside a
 * caller's FlowRow. Each chip shows the feature's localized title. The chip's tint depends on the
 * entry's isActive flag. Both the fill and the border come from the same accent color at different
 * alphas, so each chip reads as one color family.
 */
package com.elsalin.ime.ui.screens.insights

import com.elsalin.ime.ui.screens.localizedStyleFeatureTitle
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elsalin.ime.data.stats.InsightsSnapshot
import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.i18n.tr

@Composable
internal fun FlowRowScope.JevDnaItemsContent(
    snapshot: InsightsSnapshot,
    palette: PosterPalette,
    lang: AppLang,
) {
    // Only the first five entries in list order are drawn. A list of three yields three chips, and
    // an empty list draws nothing.
    snapshot.jevDnaItems.take(5).forEach { item ->
        val accent = if (item.isActive) palette.accent else palette.amberAccent
        val name = localizedStyleFeatureTitle(item.key, lang)
        // The clip and the border both use CircleShape, so the background and outline follow the
        // same pill edge.
        Box(
            modifier = Modifier
                .clip(CircleShape)
                .background(accent.copy(alpha = 0.16f))
                .border(0.6.dp, accent.copy(alpha = 0.45f), CircleShape)
                .padding(horizontal = 9.dp, vertical = 4.dp),
        ) {
            // Active entries get a check-mark prefix. Inactive ones get a "Learning" suffix,
            // chosen by tr from the three language variants passed to it.
            Text(
                text = if (item.isActive) "✓ $name" else tr("$name · 观察中", "$name · Learning", "$name · 觀察中"),
                fontSize = 11.sp,
                color = palette.textPrimary,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}
