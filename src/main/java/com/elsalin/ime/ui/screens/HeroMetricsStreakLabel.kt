/*
 * Shows the user's streak as a small, bold, amber label with a fire emoji and the day count.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.elsalin.ime.i18n.tr
import com.elsalin.ime.ui.theme.TypeFreeAmber

/**
 * streakDays is inserted as-is with no bounds check. For example, 3 gives "🔥 3d streak" in the
 * English variant, and 0 or negative values appear literally.
 */
@Composable
internal fun HeroMetricsStreakLabel(streakDays: Int) {
    Text(
        text = tr("🔥 连续 $streakDays 天", "🔥 ${streakDays}d streak", "🔥 連續 $streakDays 天"),
        style = MaterialTheme.typography.labelSmall,
        color = TypeFreeAmber,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp)
    )
}
