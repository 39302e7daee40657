/*
 * Holds a three-way preference distribution with its sample count and update time; sanitized
 * returns a repaired copy.
 */
package com.elsalin.ime.ime.jev.memory

data class AxisPreferenceStats(
    val probs: List<Double> = DEFAULT_UNIFORM_PROBS,
    val sampleCount: Int = 0,
    val updatedAtMs: Long = 0L,
) {
    fun sanitized(): AxisPreferenceStats {
        // Wrong size or any negative, NaN or infinite entry resets to uniform.
        if (probs.size != 3 || probs.any { !it.isFinite() || it < 0.0 }) {
            return AxisPreferenceStats(
                probs = DEFAULT_UNIFORM_PROBS,
                sampleCount = sampleCount.coerceAtLeast(0),
                updatedAtMs = updatedAtMs,
            )
        }
        val total = probs.sum()
        // An all-zero list sums to 0 and also resets.
        if (!total.isFinite() || total <= 1e-12) {
            return AxisPreferenceStats(
                probs = DEFAULT_UNIFORM_PROBS,
                sampleCount = sampleCount.coerceAtLeast(0),
                updatedAtMs = updatedAtMs,
            )
        }
        // For [2, 1, 1], the total is 4, giving [0.5, 0.25, 0.25].
        val normalized = probs.map { (it / total).coerceIn(0.0, 1.0) }
        return copy(probs = normalized, sampleCount = sampleCount.coerceAtLeast(0))
    }

    companion object {
        val DEFAULT_UNIFORM_PROBS: List<Double> = listOf(1.0 / 3.0, 1.0 / 3.0, 1.0 / 3.0)
    }
}
