/*
 * Renders inside a row an amber, bold offer to try the current feature once for free, quoting the
 * snapshot's remaining complimentary tries.
 */
package com.elsalin.ime.pro

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.elsalin.ime.i18n.tr
import com.elsalin.ime.ui.theme.TypeFreeAmber

private class ProPaywallTrialNote(private val snapshot: ProEntitlementSnapshot) {
    @Composable
    operator fun RowScope.invoke() {
        // The 30 is fixed in all three strings. For example, a freeTriesRemaining of 12 reads
        // "12/30", and the count is shown as is.
        Text(
            tr(
                "先免费体验本次功能（剩余 ${snapshot.freeTriesRemaining}/30 次赠送额度）",
                "Try Free Once (${snapshot.freeTriesRemaining}/30 complimentary tries left)",
                "先免費體驗本次功能（剩餘 ${snapshot.freeTriesRemaining}/30 次贈送額度）",
            ),
            color = TypeFreeAmber,
            fontWeight = FontWeight.Bold,
        )
    }
}
