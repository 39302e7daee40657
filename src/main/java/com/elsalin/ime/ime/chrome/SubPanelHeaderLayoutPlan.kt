package com.elsalin.ime.ime.chrome

/**
 * Per-header compaction directives consumed by subpanel Composables.
 */
data class SubPanelHeaderLayoutPlan(
    val compactScanIconOnly: Boolean = false,
    val compactInactiveSwitchIconOnly: Boolean = false,
    val compactRoleIconOnly: Boolean = false,
    val hideTrialBadgeInHeader: Boolean = false,
    val compactBridgeKeyboardIconOnly: Boolean = false,
)
