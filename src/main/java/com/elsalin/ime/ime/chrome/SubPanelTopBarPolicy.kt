/*
 * Chooses which subpanel header elements shrink to icons or are hidden so that the header fits a
 * given width in dp, and returns the choices as a SubPanelHeaderLayoutPlan. Each resolver first
 * takes element widths from measured values, falling back to per-language estimates where a
 * measurement is null. It then adds up the row width and applies compactions one at a time in a
 * fixed order. Each step is taken only if the row still overflows after the earlier steps. If the
 * row still overflows after the last step, the plan is returned as it stands.
 */
package com.elsalin.ime.ime.chrome

import com.elsalin.ime.i18n.AppLang

/**
 * Decides which subpanel header elements collapse to compact forms so the header fits
 * the available width (in dp). Call sites may pass measured slot widths; any that are
 * missing fall back to per-locale estimates.
 */
object SubPanelTopBarPolicy {

    /**
     * These gaps are counted between pills and before the end cluster holding the bridge keyboard
     * element.
     */
    private const val PILL_GAP_DP = 4f
    private const val MIN_CLUSTER_GAP_DP = 10f
    /**
     * Compact scan and compact bridge have fixed widths with no measured override.
     */
    private const val COMPACT_SCAN_ICON_DP = 24f
    private const val COMPACT_BRIDGE_FIXED_DP = 86f

    fun resolveJevHeaderLayout(
        availableWidthDp: Float,
        jevEnabled: Boolean = true,
        isScanning: Boolean = false,
        canCompactRole: Boolean = true,
        hasTrialPill: Boolean = false,
        lang: AppLang = AppLang.ZH_CN,
        measuredSwitchFullDp: Float? = null,
        measuredSwitchCompactDp: Float? = null,
        measuredStatusPillDp: Float? = null,
        measuredRoleFullDp: Float? = null,
        measuredRoleCompactDp: Float? = null,
        measuredScanFullDp: Float? = null,
        measuredTrialPillDp: Float? = null,
        measuredBridgeFullDp: Float? = null,
    ): SubPanelHeaderLayoutPlan {
        // Only English gets its own estimates; every other language uses the second set of values.
        val en = lang == AppLang.EN
        val switchFull = measuredSwitchFullDp ?: when {
            !jevEnabled -> 56f
            en -> 116f
            else -> 96f
        }
        val switchCompact = measuredSwitchCompactDp ?: when {
            !jevEnabled -> switchFull
            en -> 82f
            else -> 68f
        }
        val statusPill = measuredStatusPillDp ?: if (en) 46f else 42f
        val roleFull = measuredRoleFullDp ?: 46f
        val roleCompact = measuredRoleCompactDp ?: 26f
        val scanFull = measuredScanFullDp ?: if (en) 48f else 46f
        // Without a trial pill its width is zero, so the trial and hideTrial terms add nothing.
        val trialPill = if (hasTrialPill) {
            measuredTrialPillDp ?: if (en) 48f else 46f
        } else {
            0f
        }
        val bridgeFull = measuredBridgeFullDp ?: if (en) 98f else 106f

        // The width of the row under a given set of compaction flags. A flag has no effect when
        // its guard blocks it: while scanning the scan keeps its full width, and with JEV off the
        // full switch width is used.
        fun totalRequired(
            inactiveSwitch: Boolean,
            compactRole: Boolean,
            compactScan: Boolean,
            hideTrial: Boolean,
            compactBridge: Boolean,
        ): Float =
            (if (inactiveSwitch && jevEnabled) switchCompact else switchFull) +
                PILL_GAP_DP +
                statusPill +
                PILL_GAP_DP +
                (if (compactRole && canCompactRole) roleCompact else roleFull) +
                PILL_GAP_DP +
                (if (compactScan && !isScanning) COMPACT_SCAN_ICON_DP else scanFull) +
                (if (!hideTrial && hasTrialPill) trialPill + PILL_GAP_DP else 0f) +
                MIN_CLUSTER_GAP_DP +
                (if (compactBridge) COMPACT_BRIDGE_FIXED_DP else bridgeFull)

        // Example with Chinese defaults, JEV on, no trial and not scanning: the sum is
        // 96+4+42+4+46+4+46+10+106 = 358. At 340 dp only the scan is compacted, giving 358-46+24 =
        // 336.
        var compactScan = false
        var compactInactiveSwitch = false
        var hideTrial = false
        var compactRole = false
        var compactBridge = false

        // Greedily compact elements in order until the header fits.
        if (totalRequired(compactInactiveSwitch, compactRole, compactScan, hideTrial, compactBridge) > availableWidthDp) {
            // Each later check includes the compactions already applied, so the order here sets
            // the priority.
            if (!isScanning) compactScan = true
        }
        if (totalRequired(compactInactiveSwitch, compactRole, compactScan, hideTrial, compactBridge) > availableWidthDp) {
            if (jevEnabled) compactInactiveSwitch = true
        }
        if (totalRequired(compactInactiveSwitch, compactRole, compactScan, hideTrial, compactBridge) > availableWidthDp) {
            if (hasTrialPill) hideTrial = true
        }
        if (totalRequired(compactInactiveSwitch, compactRole, compactScan, hideTrial, compactBridge) > availableWidthDp) {
            if (canCompactRole) compactRole = true
        }
        if (totalRequired(compactInactiveSwitch, compactRole, compactScan, hideTrial, compactBridge) > availableWidthDp) {
            // The last step, taken whenever the row still overflows.
            compactBridge = true
        }

        return SubPanelHeaderLayoutPlan(
            compactScanIconOnly = compactScan,
            compactInactiveSwitchIconOnly = compactInactiveSwitch,
            compactRoleIconOnly = compactRole,
            hideTrialBadgeInHeader = hideTrial,
            compactBridgeKeyboardIconOnly = compactBridge,
        )
    }

    /**
     * Works like resolveJevHeaderLayout with a shorter row of switch, optional badge and bridge,
     * so only two flags can be set.
     */
    fun resolveHelpWriteHeaderLayout(
        availableWidthDp: Float,
        jevEnabled: Boolean,
        hasSecondaryBadge: Boolean,
        lang: AppLang = AppLang.ZH_CN,
        measuredSwitchFullDp: Float? = null,
        measuredSwitchCompactDp: Float? = null,
        measuredBadgeDp: Float? = null,
        measuredBridgeFullDp: Float? = null,
    ): SubPanelHeaderLayoutPlan {
        val en = lang == AppLang.EN
        val switchFull = measuredSwitchFullDp ?: when {
            !jevEnabled -> 56f
            en -> 116f
            else -> 96f
        }
        val switchCompact = measuredSwitchCompactDp ?: when {
            !jevEnabled -> switchFull
            en -> 76f
            else -> 66f
        }
        // In needed, the badge adds its own width plus a fixed 5 dp gap.
        val secondaryBadge = if (hasSecondaryBadge) {
            measuredBadgeDp ?: if (en) 104f else 96f
        } else {
            0f
        }
        val bridgeFull = measuredBridgeFullDp ?: if (en) 98f else 106f
        // Example in English with JEV on and a badge: 116+104+5+10+98 = 333. At 300 dp the switch
        // is compacted to 76, giving 293, so the bridge stays full.
        fun needed(inactiveSwitch: Boolean, bridgeCompact: Boolean): Float =
            (if (inactiveSwitch && jevEnabled) switchCompact else switchFull) +
                (if (hasSecondaryBadge) secondaryBadge + 5f else 0f) +
                MIN_CLUSTER_GAP_DP +
                (if (bridgeCompact) COMPACT_BRIDGE_FIXED_DP else bridgeFull)
        var compactInactiveSwitch = false
        var compactBridge = false
        // With JEV off this step sets nothing, and compact and full switch widths are equal
        // anyway.
        if (needed(compactInactiveSwitch, compactBridge) > availableWidthDp) {
            if (jevEnabled) {
                compactInactiveSwitch = true
            }
        }
        if (needed(compactInactiveSwitch, compactBridge) > availableWidthDp) {
            compactBridge = true
        }
        return SubPanelHeaderLayoutPlan(
            compactInactiveSwitchIconOnly = compactInactiveSwitch,
            compactBridgeKeyboardIconOnly = compactBridge,
        )
    }
}
