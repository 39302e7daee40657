/*
 * Immutable result of resolveSnapshot that the UI and the lock checks read. Every derived flag
 * comes down to the tier, the build type and the remaining free tries. OSS_UNRESTRICTED,
 * PERMANENT_PRO and EARLY_BIRD_BETA all count as full access, so only FREE_TIER depends on the try
 * count. Open-source builds get no badge at all.
 */
package com.elsalin.ime.pro

import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.i18n.AppStrings

data class ProEntitlementSnapshot(
    val tier: ProAccessTier,
    val channel: ChannelFlavor,
    val isCommercialBuild: Boolean,
    val earlyBirdDaysLeft: Int = 0,
    val freeTriesRemaining: Int = 0,
    val licenseChannelTag: String = "",
    val maxDevices: Int = 1,
    /** 是否仍享有早鸟价。 */
    val isEarlyBirdPriceActive: Boolean = true,
) {
    /**
     * FREE_TIER is the only tier left out, and it is the only state in which the try count and the
     * feature locks take effect.
     */
    val hasFullProAccess: Boolean get() = tier == ProAccessTier.OSS_UNRESTRICTED ||
        tier == ProAccessTier.PERMANENT_PRO ||
        tier == ProAccessTier.EARLY_BIRD_BETA

    /** 是否可进入 Jev Copilot 面板（免费档次数用尽时需拦截）。 */
    val canUseJevCopilot: Boolean get() = hasFullProAccess || freeTriesRemaining > 0

    /** 商用包、无完整 Pro 且免费试用次数已用尽。 */
    val isJevTrialExhaustedInFreeTier: Boolean get() =
        isCommercialBuild && !hasFullProAccess && freeTriesRemaining <= 0

    /** Chinese-only label; prefer [localizedTopBadgeLabel] for localized UI. */
    val topBadgeLabel: String?
        get() = when {
            // Open-source builds return null first, so OSS_UNRESTRICTED never reaches a later
            // branch, and FREE_TIER falls through to the else label.
            !isCommercialBuild -> null
            tier == ProAccessTier.PERMANENT_PRO -> "Pro"
            tier == ProAccessTier.EARLY_BIRD_BETA -> "早鸟·${earlyBirdDaysLeft}天"
            else -> "Pro 解锁"
        }

    fun localizedTopBadgeLabel(lang: AppLang): String? = when {
        !isCommercialBuild -> null
        tier == ProAccessTier.PERMANENT_PRO -> "Pro"
        tier == ProAccessTier.EARLY_BIRD_BETA ->
            AppStrings.pick(
                lang,
                zhCn = "早鸟·${earlyBirdDaysLeft}天",
                en = "Beta · ${earlyBirdDaysLeft}d",
                zhTw = "早鳥·${earlyBirdDaysLeft}天",
            )
        else -> AppStrings.pick(lang, zhCn = "Pro 解锁", en = "Get Pro", zhTw = "Pro 解鎖")
    }
}
