/*
 * Immutable per-feature state holding two double values, an opportunity count and activation
 * flags.
 */
package com.elsalin.ime.ime.jev.memory

data class FeatureCounter(
    val emaValue: Double = 0.0,
    val secondaryEma: Double = 0.0,
    val opportunityCount: Int = 0,
    val isActive: Boolean = false,
    val userOverride: Boolean? = null,
    val updatedAtMs: Long = 0L,
) {
    /**
     * Any non-null userOverride takes precedence over the isActive flag.
     */
    val effectiveActive: Boolean get() = userOverride ?: isActive
}
