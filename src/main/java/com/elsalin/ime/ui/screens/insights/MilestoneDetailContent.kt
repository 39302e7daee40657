/*
 * Shows a detail card for the selected milestone, or nothing when no milestone is selected. The
 * title, description and status text come from localizedMilestoneTexts, which is given the item,
 * the snapshot and the language. Whether the milestone is unlocked sets both the card border
 * colour and the status text colour, so the two always agree. The card has a header row with the
 * glyph and title on one side and the status on the other, and the description below it.
 */
package com.elsalin.ime.ui.screens.insights

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.elsalin.ime.data.stats.InsightsSnapshot
import com.elsalin.ime.data.stats.MilestoneItem
import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.ui.components.ContinuousRoundedCornerShape

/**
 * The selection is nullable because the card only appears once a milestone has been picked.
 */
internal class MilestoneDetailContent(
    private val selectedMilestone: MilestoneItem?,
    private val snapshot: InsightsSnapshot,
    private val appLang: AppLang,
    private val emerald: Color,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
            // Returning early here composes nothing, so a null selection leaves no empty card
            // behind.
            val item = selectedMilestone ?: return
            // Title, description and status text for the selected milestone.
            val (title, description, status) = localizedMilestoneTexts(item, snapshot, appLang)
            // The same shape is used for both clip and border, so the border outline matches the
            // clipped corners.
            val shape = ContinuousRoundedCornerShape(14.dp)
            // An unlocked milestone gets an emerald border at 45% alpha, and a locked one gets the
            // theme outline colour at 35% alpha.
            val borderColor = if (item.unlocked) {
                emerald.copy(alpha = 0.45f)
            } else {
                MaterialTheme.colorScheme.outline.copy(alpha = 0.35f)
            }
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(shape)
                    .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.55f))
                    .border(width = 0.6.dp, color = borderColor, shape = shape)
                    .padding(horizontal = 12.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // SpaceBetween pushes the status text to the far edge, away from the title.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The glyph and the title are joined with one space, so a glyph and a title
                    // render together as one bold label.
                    Text(
                        text = "${item.glyph} $title",
                        color = MaterialTheme.colorScheme.onSurface,
                        style = MaterialTheme.typography.labelLarge,
                        fontWeight = FontWeight.Bold,
                    )
                    // The status is emerald only when the milestone is unlocked, and otherwise
                    // uses the muted variant colour.
                    Text(
                        text = status,
                        color = if (item.unlocked) emerald else MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
                Text(
                    text = description,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
    }
}
