/*
 * Picks a short caption from the snapshot's access tier and renders it as 11sp bold emerald text
 * with its own padding.
 */
package com.elsalin.ime.pro

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp
import com.elsalin.ime.i18n.tr
import com.elsalin.ime.ui.theme.TypeFreeEmerald

private class ProPaywallTierLabel(private val snapshot: ProEntitlementSnapshot) {
    @Composable
    operator fun invoke() {
        // Only PERMANENT_PRO and EARLY_BIRD_BETA get tier-specific captions. Every other tier
        // falls through to the one-time-unlock, no-subscription line.
        val tierLabel = when (snapshot.tier) {
            ProAccessTier.PERMANENT_PRO -> tr("已永久解锁", "Unlocked Forever", "已永久解鎖")
            // earlyBirdDaysLeft is inserted unchanged. For example, 5 produces "Early-Bird Beta ·
            // 5d left" in English.
            ProAccessTier.EARLY_BIRD_BETA -> tr(
                "早鸟畅玩剩 ${snapshot.earlyBirdDaysLeft} 天",
                "Early-Bird Beta · ${snapshot.earlyBirdDaysLeft}d left",
                "早鳥暢玩剩 ${snapshot.earlyBirdDaysLeft} 天",
            )
            else -> tr("一次买断 · 无订阅", "One-Time Unlock · No Subscription", "一次買斷 · 無訂閱")
        }
        // The padding is 9dp horizontally and 3dp vertically.
        Text(
            tierLabel,
            modifier = Modifier.padding(horizontal = 9.dp, vertical = 3.dp),
            color = TypeFreeEmerald,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}
