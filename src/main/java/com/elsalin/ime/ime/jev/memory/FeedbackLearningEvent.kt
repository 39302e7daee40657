package com.elsalin.ime.ime.jev.memory

import com.elsalin.ime.ime.jev.ChatTopology

/**
 * A feedback event to learn from.
 */
data class FeedbackLearningEvent(
    val anchor: AnchorResolution,
    val topology: ChatTopology,
    val ephemeralPrivateTag: PrivateRelationTag,
    val ephemeralGroupTag: GroupSceneTag,
    val adoptedAxisGroup: JevAxisGroup?,
    val adoptedRawIndex: Int?,
    val wasTopPinnedSlot: Boolean,
    val featureObservations: List<FeatureObservation>,
    val includeMaskedHint: Boolean,
    val isZeroEditDirectSend: Boolean,
)
