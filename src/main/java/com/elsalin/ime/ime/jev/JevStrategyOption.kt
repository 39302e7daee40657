/*
 * Immutable value describing one candidate reply option with its ranking metadata.
 */
package com.elsalin.ime.ime.jev

data class JevStrategyOption(
    val label: String,
    val replyText: String,
    val probability: Int = 0,
    val rawSlotIndex: Int = 0,
    val isTopRecommended: Boolean = false,
)
