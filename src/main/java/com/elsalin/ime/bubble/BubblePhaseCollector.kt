package com.elsalin.ime.bubble

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

/**
 * Runs the orb-to-capsule handoff in opposite orders: Idle collapses before the orb returns, other
 * phases show the capsule before hiding the orb.
 */
internal class BubblePhaseCollector(private val service: TypeFreeBubbleService) : FlowCollector<BubblePhase> {
    override suspend fun emit(phase: BubblePhase) {
        if (phase is BubblePhase.Idle) {
            // Collapse the pill first; the orb only returns 175 ms later.
            service._pillExpanded.value = false
            delay(175)
            // A new phase may have started while the pill was collapsing.
            if (service._phase.value !is BubblePhase.Idle) return
            service._orbHandoffHidden.value = false
            // Wait two frames so the orb is drawn before the capsule surface is hidden.
            service.awaitChoreographerFrame()
            service.awaitChoreographerFrame()
            // Checked again because the phase may have left Idle during the two frames.
            if (service._phase.value is BubblePhase.Idle) {
                service._capsuleSurfaceVisible.value = false
            }
        } else {
            service._capsuleSurfaceVisible.value = true
            // Wait two frames so the capsule surface is drawn before the orb hands off to it.
            service.awaitChoreographerFrame()
            service.awaitChoreographerFrame()
            service._orbHandoffHidden.value = true
            service._pillExpanded.value = true
        }
    }
}
