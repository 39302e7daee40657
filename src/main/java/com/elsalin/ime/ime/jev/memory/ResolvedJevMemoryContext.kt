/*
 * Bundles the resolved anchor, the scoped memory records, the built prompt payload and the
 * corrected topology into one result, with autoRelinkedAlias defaulting to false.
 */
package com.elsalin.ime.ime.jev.memory

import com.elsalin.ime.ime.jev.ChatTopology

data class ResolvedJevMemoryContext(
    val anchor: AnchorResolution,
    val session: SessionMemoryRecord?,
    val bucketProfile: BucketStyleProfile?,
    val globalProfile: BucketStyleProfile?,
    val promptPayload: JevMemoryPromptPayload,
    val correctedTopology: ChatTopology,
    val recentReusableSessions: List<SessionMemoryRecord>,
    val autoRelinkedAlias: Boolean = false,
)
