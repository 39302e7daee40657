/*
 * Groups per-axis preference stats and style feature counters under one bucket key, with an update
 * time.
 */
package com.elsalin.ime.ime.jev.memory

data class BucketStyleProfile(
    val bucketKey: String,
    val axisStats: Map<JevAxisGroup, AxisPreferenceStats> = emptyMap(),
    val featureCounters: Map<StyleFeatureKey, FeatureCounter> = emptyMap(),
    val updatedAtMs: Long = 0L,
)
