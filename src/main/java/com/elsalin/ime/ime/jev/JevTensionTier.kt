/*
 * Three tiers, each carrying a Chinese display label string.
 */
package com.elsalin.ime.ime.jev

enum class JevTensionTier(val label: String) {
    SAFE_GREEN("安全顺风"),
    PROBE_AMBER("拉扯试探"),
    DANGER_ROSE("高危防御"),
}
