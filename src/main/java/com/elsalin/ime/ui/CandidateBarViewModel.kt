/*
 * Maps coordinator UI snapshots to candidate bar render state and publishes the latest state
 * through a read-only StateFlow. updateFromCoordinator maps, stores and returns the result in one
 * step, and reset restores the idle defaults. The mapping itself is a companion function, so it
 * can be called without changing the flow.
 */
package com.elsalin.ime.ui

import com.elsalin.core.ime.coordinator.CoordinatorUiSnapshot
import com.elsalin.ime.ime.flypy.FlypyCandidate
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class CandidateBarViewModel {
    private val _uiState = MutableStateFlow(CandidateBarRenderState())
    val uiState: StateFlow<CandidateBarRenderState> = _uiState.asStateFlow()

    fun updateFromCoordinator(snapshot: CoordinatorUiSnapshot): CandidateBarRenderState = mapSnapshot(snapshot).also { _uiState.value = it }

    fun reset() {
        _uiState.value = CandidateBarRenderState()
    }

    companion object {
        fun mapSnapshot(snapshot: CoordinatorUiSnapshot): CandidateBarRenderState {
            // Any non-composing snapshot collapses to the default state, which drops the
            // candidates and the badge.
            if (!snapshot.isComposing) return CandidateBarRenderState()

            // An empty badge label counts as no badge; a label "S" with preedit "ab" gives the
            // preedit text "[S] ab".
            val label = snapshot.badge.label.takeIf { it.isNotEmpty() }
            val preedit = if (label != null) "[$label] ${snapshot.preedit}" else snapshot.preedit

            return CandidateBarRenderState(
                isComposing = true,
                modeBadge = label,
                rawCode = snapshot.rawCode,
                preeditText = preedit,
                candidates = snapshot.candidates.map { c ->
                    FlypyCandidate(
                        text = c.commitText.ifEmpty { c.displayText },
                        codeHint = c.codeHint,
                        displayText = c.displayText,
                    )
                },
                isReverseSplit = snapshot.isReverseSplitActive,
                hasMore = snapshot.hasMoreCandidates,
                isOrqDateActive = snapshot.isOrqDateActive,
                orqDateOffsetDays = snapshot.orqDateOffsetDays,
            )
        }
    }
}
