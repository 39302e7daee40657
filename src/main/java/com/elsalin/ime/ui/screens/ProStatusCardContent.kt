/*
 * Draws a single row with two stacked lines of text on the left and a tinted pill on the right.
 * Both lines are chosen from proSnapshot.tier: PERMANENT_PRO, EARLY_BIRD_BETA, and every other
 * tier falls to the free-tier wording. Each message goes to tr as three localized variants, with
 * numbers from the snapshot filled in. The pill's content depends only on isPermPro, not on the
 * snapshot's tier.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.elsalin.ime.i18n.tr
import com.elsalin.ime.pro.ProAccessTier
import com.elsalin.ime.pro.ProEntitlementSnapshot

/**
 * TypeFree Pro status card content. Use inside an existing [androidx.compose.foundation.layout.ColumnScope]
 * (for example [androidx.compose.material3.Card] content).
 */
@Composable
internal fun ColumnScope.ProStatusCardContent(
    accent: Color,
    proSnapshot: ProEntitlementSnapshot,
    isPermPro: Boolean
) {
    // SpaceBetween together with the column's weight(1f) gives the text column all the width left
    // after the pill is measured. Long text therefore wraps instead of pushing the pill out of the
    // row.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The 10dp end padding keeps the text off the pill, and there is 4dp between the two
        // lines.
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(end = 10.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = when (proSnapshot.tier) {
                    ProAccessTier.PERMANENT_PRO -> tr("✦ TypeFree Pro · 已永久激活", "✦ TypeFree Pro · Lifetime Active", "✦ TypeFree Pro · 已永久啟用")
                    // The days-left count is put in as is; for example, earlyBirdDaysLeft = 5
                    // gives "(5d left)" in the English variant.
                    ProAccessTier.EARLY_BIRD_BETA ->
                        tr(
                            "✦ TypeFree Pro · 早鸟公测畅玩中（剩 ${proSnapshot.earlyBirdDaysLeft} 天）",
                            "✦ TypeFree Pro · Early-Bird Beta (${proSnapshot.earlyBirdDaysLeft}d left)",
                            "✦ TypeFree Pro · 早鳥公測暢玩中（剩 ${proSnapshot.earlyBirdDaysLeft} 天）"
                        )
                    else -> tr("✦ TypeFree Pro 永久版 · 一次买断无订阅", "✦ TypeFree Pro Lifetime · One-Time Unlock", "✦ TypeFree Pro 永久版 · 一次買斷無訂閱")
                },
                color = MaterialTheme.colorScheme.onSurface,
                fontWeight = FontWeight.ExtraBold,
                style = MaterialTheme.typography.titleSmall
            )
            // This is the secondary line, drawn in onSurfaceVariant at labelSmall size. In the
            // fallback branch, freeTriesRemaining is shown over a fixed 30, so 12 gives "12/30
            // complimentary Copilot runs left".
            Text(
                text = when (proSnapshot.tier) {
                    // The seat count comes from maxDevices; for example, 3 gives "3-device
                    // license".
                    ProAccessTier.PERMANENT_PRO ->
                        tr(
                            "已解锁无限次军师、2B/4B 离线大脑与长周期手账（${proSnapshot.maxDevices} 台设备席位）",
                            "Unlimited Copilot, 2B/4B offline SLMs & full Insights unlocked (${proSnapshot.maxDevices}-device license)",
                            "已解鎖無限次軍師、2B/4B 離線大腦與長週期手帳（${proSnapshot.maxDevices} 台裝置席位）"
                        )
                    // Unlike the other two subtitles, this one contains no numbers from the
                    // snapshot.
                    ProAccessTier.EARLY_BIRD_BETA ->
                        tr(
                            "全功能公测体验中 · 点击查看按设备席位早鸟买断或兑换激活码",
                            "Full Pro beta unlocked · Tap to view Early-Bird per-device lifetime pricing",
                            "全功能公測體驗中 · 點擊查看按裝置席位早鳥買斷方案"
                        )
                    else ->
                        tr(
                            "剩余 ${proSnapshot.freeTriesRemaining}/30 次军师体验额度 · 点击解锁或兑换激活码",
                            "${proSnapshot.freeTriesRemaining}/30 complimentary Copilot runs left · Tap to unlock Lifetime",
                            "剩餘 ${proSnapshot.freeTriesRemaining}/30 次軍師體驗額度 · 點擊解鎖"
                        )
                },
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall
            )
        }
        // RoundedCornerShape(50) is a percentage, so both ends are fully rounded. The accent color
        // at 14% alpha makes a light tint behind the label.
        Surface(
            shape = RoundedCornerShape(50),
            color = accent.copy(alpha = 0.14f)
        ) {
            // GeneralSettingsManageLabel returns a composable lambda, and the trailing () calls it
            // here. Without that call the lambda would only be created and nothing would be drawn
            // in the pill.
            GeneralSettingsManageLabel(isPermPro, accent)()
        }
    }
}
