/*
 * Shows a small localized item-count label, bold when the item is selected; it is used by calling
 * an instance like a composable, as ItemCountLabel(n, sel)().
 */
package com.elsalin.ime.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.elsalin.ime.i18n.tr

internal class ItemCountLabel(
    private val count: Int,
    private val selected: Boolean,
) {
    @Composable
    operator fun invoke() {
        // A count of exactly 3 gets the default marker appended, while any other count, such as 5,
        // shows only the plain count.
        val prefix = if (count == 3) {
            tr("$count 条 · 默认", "$count · Default", "$count 條 · 預設")
        } else {
            tr("$count 条", "$count items", "$count 條")
        }
        Text(
            prefix,
            fontSize = 12.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
        )
    }
}
