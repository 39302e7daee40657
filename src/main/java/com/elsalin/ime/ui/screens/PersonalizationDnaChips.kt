/*
 * Draws one pill-shaped chip per style DNA item, in list order, inside a flow row that wraps chips
 * onto new lines. Active items get the TypeFreeEmerald accent and a check mark. Inactive items get
 * TypeFreeAmber and their progress count. ReportChipText draws the label.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.elsalin.ime.data.stats.JevStyleDnaItem
import com.elsalin.ime.i18n.tr
import com.elsalin.ime.ui.theme.TypeFreeAmber
import com.elsalin.ime.ui.theme.TypeFreeEmerald

@Composable
fun FlowRowScope.PersonalizationDnaChips(
    topDna: List<JevStyleDnaItem>,
) {
    topDna.forEach { dna ->
        val accent = if (dna.isActive) TypeFreeEmerald else TypeFreeAmber
        val chipText = if (dna.isActive) {
            "✓ ${dna.title}"
        } else {
            // For an inactive item with currentCount 2 and requiredCount 5, the English variant
            // reads "title · Learning 2/5".
            tr(
                "${dna.title} · 观察中 ${dna.currentCount}/${dna.requiredCount}",
                "${dna.title} · Learning ${dna.currentCount}/${dna.requiredCount}",
                "${dna.title} · 觀察中 ${dna.currentCount}/${dna.requiredCount}",
            )
        }
        // The fill uses the accent at 0.12 alpha and the border at 0.36 alpha, so the chip's tint
        // follows its text color.
        Surface(
            shape = RoundedCornerShape(50),
            color = accent.copy(alpha = 0.12f),
            border = BorderStroke(1.dp, accent.copy(alpha = 0.36f)),
        ) {
            ReportChipText(chipText = chipText, accent = accent)
        }
    }
}
