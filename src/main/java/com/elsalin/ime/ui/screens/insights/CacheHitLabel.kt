/*
 * Shows the cache hit percentage from a TokenUsageSnapshot as a bold small label in the given
 * emerald color. The same percentage goes into all three localized strings passed to tr.
 */
package com.elsalin.ime.ui.screens.insights

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.elsalin.ime.data.stats.TokenUsageSnapshot
import com.elsalin.ime.i18n.tr

/** Single-line badge with the cache hit percentage of the token usage card. */
@Composable
internal fun CacheHitLabel(snapshot: TokenUsageSnapshot, emerald: Color) {
    // With softWrap off and maxLines 1, the badge stays on one line, so a long translation is
    // clipped instead of making the badge taller.
    Text(
        text = tr(
            "缓存命中 ${snapshot.cacheHitPercent}%",
            "Cache Hit ${snapshot.cacheHitPercent}%",
            "快取命中 ${snapshot.cacheHitPercent}%",
        ),
        modifier = Modifier.padding(horizontal = 9.dp, vertical = 4.dp),
        color = emerald,
        fontWeight = FontWeight.Bold,
        softWrap = false,
        maxLines = 1,
        style = MaterialTheme.typography.labelSmall,
    )
}
