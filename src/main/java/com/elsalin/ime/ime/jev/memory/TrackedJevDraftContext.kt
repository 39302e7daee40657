/*
 * Immutable snapshot of one tracked draft: its resolved anchor, chat topology, temporary relation
 * tags, slot position, draft and starting prefix text, active style features, target field and
 * start time.
 */
package com.elsalin.ime.ime.jev.memory

import com.elsalin.ime.ime.jev.ChatTopology

data class TrackedJevDraftContext(
  val anchor: AnchorResolution,
  val topology: ChatTopology,
  val ephemeralPrivateTag: PrivateRelationTag,
  val ephemeralGroupTag: GroupSceneTag,
  val axisGroup: JevAxisGroup,
  val rawSlotIndex: Int,
  val wasTopPinnedSlot: Boolean,
  val draftText: String,
  val initialInputPrefix: String,
  val activeStyleFeatures: Set<StyleFeatureKey>,
  val includeMaskedHint: Boolean,
  val targetPackage: String,
  val fieldId: Int,
  val startedAtMs: Long,
)
