package com.elsalin.ime.localai

import com.elsalin.core.offline.RamTier

/** Runtime RAM check result for local AI model loading. */
data class RuntimeLoadCheckResult(
    val allowed: Boolean,
    val ramTier: RamTier,
    val availRamMb: Long,
    val requiredRamMb: Long,
    val reason: String = "",
)
