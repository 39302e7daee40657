/*
 * Splits ASR tiers into two groups: compact-fast and large-accurate.
 */
package com.elsalin.core.offline

enum class AsrTierGroup {
    COMPACT_FAST,
    LARGE_ACCURATE,
}
