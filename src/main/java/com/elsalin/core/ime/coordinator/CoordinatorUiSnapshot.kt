package com.elsalin.core.ime.coordinator

/** 协调器产出的统一 UI 合约。 */
data class CoordinatorUiSnapshot(
    val isComposing: Boolean = false,
    val rawCode: String = "",
    val preedit: String = "",
    val badge: CoordinatorModeBadge = CoordinatorModeBadge.NONE,
    val candidates: List<EnhancedCandidate> = emptyList(),
    val isReverseSplitActive: Boolean = false,
    val hasMoreCandidates: Boolean = false,
    val isOrqDateActive: Boolean = false,
    val orqDateOffsetDays: Int = 0,
)
