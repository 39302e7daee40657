/*
 * Holds one copilot response, meaning a level, labels, strategy options and usage metadata, and
 * maps its level onto a three-band tension tier.
 */
package com.elsalin.ime.ime.jev

import com.elsalin.core.offline.ExecutionSource
import com.elsalin.ime.data.stats.TokenUsage

data class JevCopilotResult(
    val level: Int,
    val tag: String,
    val subtext: String,
    val options: List<JevStrategyOption>,
    val usedVision: Boolean = false,
    val redactionCount: Int = 0,
    val routeCode: String = "",
    val tokenUsage: TokenUsage? = null,
    val modelName: String = "",
    val executionSource: ExecutionSource = ExecutionSource.CLOUD,
) {
    val clampedLevel: Int
        get() = level.coerceIn(1, 9)

    /**
     * Level 5 stays 5 and falls in 4..6, giving PROBE_AMBER. Level 12 clamps to 9, giving
     * DANGER_ROSE. Level 0 clamps to 1, giving SAFE_GREEN.
     */
    val tensionTier: JevTensionTier
        get() = when (clampedLevel) {
            in 1..3 -> JevTensionTier.SAFE_GREEN
            in 4..6 -> JevTensionTier.PROBE_AMBER
            else -> JevTensionTier.DANGER_ROSE
        }
}
