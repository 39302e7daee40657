/*
 * Draws one legend entry per intent share in the snapshot, each a small coloured dot followed by a
 * localized label and a percentage. The entries are emitted into the caller's flow row, so
 * wrapping and spacing between entries come from that row. The dot colours come from the same
 * mode-based lookup that IntentShareColor uses.
 */
package com.elsalin.ime.ui.screens.insights

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.elsalin.ime.data.stats.InsightsSnapshot
import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.i18n.AppStrings

/**
 * The snapshot, language and both colours are fixed at construction, so a change to any of them
 * needs a new instance to show up.
 */
internal class IntentShareRowsContent(
    private val snapshot: InsightsSnapshot,
    private val appLang: AppLang,
    private val emerald: Color,
    private val helpWriteColor: Color,
) {
    @Composable
    operator fun invoke(flowRowScope: FlowRowScope) {
            // Entries follow the order of intentShares, and an empty list emits nothing.
            snapshot.intentShares.forEach { share ->
                Row(
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The 7 dp dot is clipped to a circle before the background is applied, so
                    // only the circle is filled.
                    Box(
                        modifier = Modifier
                            .size(7.dp)
                            .clip(CircleShape)
                            .background(scenesAndIntentsCardIntentColor(emerald, helpWriteColor, share.mode)),
                    )
                    // The percent is printed as stored with a literal % appended, so a share with
                    // percent 42 reads as its label followed by "42%".
                    Text(
                        text = "${AppStrings.voiceIntentLabel(share.mode, appLang)} ${share.percent}%",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
    }
}
