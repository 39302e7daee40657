/*
 * Holds one style feature's display state: title, active and manual-override flags, count
 * progress, percentage and explanation.
 */
package com.elsalin.ime.data.stats

import com.elsalin.ime.ime.jev.memory.StyleFeatureKey

data class JevStyleDnaItem(
    val key: StyleFeatureKey,
    val title: String,
    val isActive: Boolean,
    val isManualOverride: Boolean,
    val currentCount: Int,
    val requiredCount: Int,
    val emaPercent: Int,
    val explanation: String,
)
