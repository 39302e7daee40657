/*
 * Shows the text label for the action that clears unpinned entries, with the current unpinned
 * count in parentheses in each variant.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.elsalin.ime.i18n.tr

internal class ClearUnpinnedLabel(
    private val unpinnedCount: Int,
) {
    @Composable
    operator fun RowScope.invoke() {
        // Each of the three variants passed to tr embeds the same count, so the number reads the
        // same whichever variant is shown.
        Text(
            tr(
                "清空未置顶 ($unpinnedCount)",
                "Clear ($unpinnedCount)",
                "清空未置頂 ($unpinnedCount)",
            ),
        )
    }
}
