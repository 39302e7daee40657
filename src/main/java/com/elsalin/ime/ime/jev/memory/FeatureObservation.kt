/*
 * Immutable pairing of a style feature key with its target and secondary values.
 */
package com.elsalin.ime.ime.jev.memory

data class FeatureObservation(
    val key: StyleFeatureKey,
    val targetValue: Double,
    val secondaryValue: Double = 0.0,
    val isReverseEscape: Boolean = false,
)
