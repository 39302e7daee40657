/*
 * Renders one price line for the paywall: a bold label built around the caller's multiPrice and,
 * only while the snapshot reports the early-bird price as active, a dimmed struck-through list
 * price beside it. Both parts read the same isEarlyBirdPriceActive flag, so the early-bird wording
 * and the strikethrough appear or vanish together.
 */
package com.elsalin.ime.pro

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.elsalin.ime.i18n.tr

/**
 * The RowScope receiver means this can only be called inside another Row's content, and multiPrice
 * is inserted verbatim, so its currency and formatting come from the caller.
 */
@Composable
private fun RowScope.ProPaywallPriceRow(
    snapshot: ProEntitlementSnapshot,
    multiPrice: String,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            if (snapshot.isEarlyBirdPriceActive) {
                tr(
                    "跨端主力版（3 台设备）· 早鸟 $multiPrice",
                    "All-Platform 3 Devices · Early-Bird $multiPrice",
                    "跨端主力版（3 台裝置）· 早鳥 $multiPrice",
                )
            } else {
                tr(
                    "跨端主力版（3 台设备）· $multiPrice",
                    "All-Platform 3 Devices · $multiPrice",
                    "跨端主力版（3 台裝置）· $multiPrice",
                )
            },
            fontSize = 14.sp,
            fontWeight = FontWeight.ExtraBold,
        )
        // A dollar sign followed by a digit is not a Kotlin string template, so "$69" prints as
        // fixed literal text.
        if (snapshot.isEarlyBirdPriceActive) {
            Text(
                "$69",
                color = Color.White.copy(alpha = 0.78f),
                fontSize = 12.sp,
                textDecoration = TextDecoration.LineThrough,
            )
        }
    }
}
