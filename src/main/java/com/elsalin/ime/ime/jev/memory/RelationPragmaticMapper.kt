/*
 * Turns stored relationship tags, learned style counters and axis preference statistics into the
 * memory payload used when building prompts. buildPromptPayload first picks the effective private
 * tag, group tag and note: the session value wins, and an UNSET or blank value falls back to the
 * ephemeral one. It then calls resolveEffectiveStyleRules for up to five rule texts plus a
 * length-compression flag, and resolveDominantAxisHint for an optional preference sentence.
 * toBucketKey and resolveActiveAxisGroup are separate helpers that buildPromptPayload does not
 * call. The object holds no state.
 */
package com.elsalin.ime.ime.jev.memory

import com.elsalin.ime.ime.jev.ChatTopology
import com.elsalin.ime.ime.jev.JevRoleMode

object RelationPragmaticMapper {
    const val GLOBAL_BUCKET_KEY = "GLOBAL"

    /**
     * Only the tag that matches the topology is read, and the other one is ignored. An UNSET tag
     * gives null, so an unset relation maps to no bucket.
     */
    fun toBucketKey(
        topologyKind: TopologyKind,
        privateTag: PrivateRelationTag,
        groupTag: GroupSceneTag,
    ): String? {
        return when (topologyKind) {
            TopologyKind.PRIV -> if (privateTag == PrivateRelationTag.UNSET) null else "PRIV::${privateTag.code}"
            TopologyKind.GRP -> if (groupTag == GroupSceneTag.UNSET) null else "GRP::${groupTag.code}"
        }
    }

    /**
     * A non-blank bottom line locks the axis group whatever the route says. Otherwise the route
     * code decides, and role mode picks between GROUP_BYSTANDER and TKI_GAME only when the route
     * code maps to nothing.
     */
    fun resolveActiveAxisGroup(userBottomLine: String, routeCode: String?, roleMode: JevRoleMode): JevAxisGroup {
        if (userBottomLine.isNotBlank()) return JevAxisGroup.BOTTOM_LINE_LOCKED
        return JevAxisGroup.fromRouteCode(routeCode)
            ?: if (roleMode == JevRoleMode.GROUP_BYSTANDER) JevAxisGroup.GROUP_BYSTANDER else JevAxisGroup.TKI_GAME
    }

    fun resolveDominantAxisHint(
        axisGroup: JevAxisGroup,
        sessionStats: AxisPreferenceStats?,
        bucketStats: AxisPreferenceStats?,
        nowMs: Long,
    ): String? {
        // The 6-sample thresholds are checked on the decayed stats. Session stats win whenever
        // they reach the threshold, and bucket stats are the fallback. If neither reaches it, no
        // hint is returned.
        val effectiveSession = JevPreferenceLearner.applyTemporalDecayToAxis(sessionStats, nowMs)
        val effectiveBucket = JevPreferenceLearner.applyTemporalDecayToAxis(bucketStats, nowMs)
        val best = when {
            effectiveSession != null && effectiveSession.sampleCount >= 6 -> effectiveSession
            effectiveBucket != null && effectiveBucket.sampleCount >= 6 -> effectiveBucket
            else -> null
        } ?: return null

        // maxByOrNull keeps the first index among equal maxima, and that top value must reach
        // 0.55. For example, probs [0.6, 0.3, 0.1] give index 0 and axisLabels[0], while [0.5,
        // 0.3, 0.2] give null. An index past the end of axisLabels also gives null.
        val topIndex = best.probs.indices.maxByOrNull { best.probs[it] } ?: return null
        if (best.probs[topIndex] < 0.55) return null
        val label = axisGroup.axisLabels.getOrNull(topIndex) ?: return null
        return "用户在当前语境下常偏爱「$label」方向，可在保持三策差异化前提下适度贴合语感"
    }

    /**
     * Scopes are checked narrowest first: session, then bucket, then global, and global only for
     * keys with allowGlobalScope. chosen is a linked map, so its order follows
     * StyleFeatureKey.entries, and that order decides which five entries survive take(5).
     */
    fun resolveEffectiveStyleRules(
        session: SessionMemoryRecord?,
        bucketProfile: BucketStyleProfile?,
        globalProfile: BucketStyleProfile?,
        ephemeralPrivateTag: PrivateRelationTag = PrivateRelationTag.UNSET,
    ): Pair<List<String>, Boolean> {
        val chosen = linkedMapOf<StyleFeatureKey, FeatureCounter>()

        StyleFeatureKey.entries.forEach { key ->
            val sessionCounter = session?.featureCounters?.get(key)
            val bucketCounter = bucketProfile?.featureCounters?.get(key)
            val globalCounter = if (key.allowGlobalScope) globalProfile?.featureCounters?.get(key) else null

            // An explicit user override at the narrowest scope wins over learned activity
            val forcedByUser = listOfNotNull(sessionCounter, bucketCounter, globalCounter)
                .firstOrNull { it.userOverride != null }
            // An override of false drops the key entirely, even if a broader scope marks it
            // active. Only true adds the overriding counter.
            if (forcedByUser != null) {
                if (forcedByUser.userOverride == true) {
                    chosen[key] = forcedByUser
                }
                return@forEach
            }

            // With no override, the narrowest scope whose counter isActive supplies the rule.
            val picked = when {
                sessionCounter != null && sessionCounter.isActive -> sessionCounter
                bucketCounter != null && bucketCounter.isActive -> bucketCounter
                globalCounter != null && globalCounter.isActive -> globalCounter
                else -> null
            }
            if (picked != null) {
                chosen[key] = picked
            }
        }

        val effectivePrivateTag = session?.privateTag?.takeUnless { it == PrivateRelationTag.UNSET } ?: ephemeralPrivateTag
        // For SUPERIOR_ELDER, the nin-to-ni rule survives only if the session counter itself is
        // effectiveActive. Bucket or global activity alone is not enough.
        if (effectivePrivateTag == PrivateRelationTag.SUPERIOR_ELDER) {
            val ninExplicit = session?.featureCounters?.get(StyleFeatureKey.HONORIFIC_NIN_TO_NI)?.effectiveActive == true
            if (!ninExplicit) {
                chosen.remove(StyleFeatureKey.HONORIFIC_NIN_TO_NI)
            }
        }

        // The two honorific rules contradict each other; keep only one
        if (chosen.containsKey(StyleFeatureKey.HONORIFIC_NIN_TO_NI) && chosen.containsKey(StyleFeatureKey.HONORIFIC_NI_TO_NIN)) {
            // Nin-to-ni is kept only when the session marks it active and does not mark ni-to-nin
            // active. Every other combination keeps ni-to-nin.
            val sessionNin = session?.featureCounters?.get(StyleFeatureKey.HONORIFIC_NIN_TO_NI)?.effectiveActive == true
            val sessionNi = session?.featureCounters?.get(StyleFeatureKey.HONORIFIC_NI_TO_NIN)?.effectiveActive == true
            if (sessionNin && !sessionNi) {
                chosen.remove(StyleFeatureKey.HONORIFIC_NI_TO_NIN)
            } else {
                chosen.remove(StyleFeatureKey.HONORIFIC_NIN_TO_NI)
            }
        }

        // The compression flag checks every chosen key, including any cut by take(5).
        return chosen.entries
            .take(5)
            .map { JevPreferenceLearner.formatRuleText(it.key, it.value) } to chosen.containsKey(StyleFeatureKey.COMPRESS_LENGTH)
    }

    fun buildPromptPayload(
        topology: ChatTopology,
        anchor: AnchorResolution?,
        session: SessionMemoryRecord?,
        ephemeralPrivateTag: PrivateRelationTag,
        ephemeralGroupTag: GroupSceneTag,
        ephemeralCustomNote: String?,
        bucketProfile: BucketStyleProfile?,
        globalProfile: BucketStyleProfile?,
        nowMs: Long,
    ): JevMemoryPromptPayload {
        val effectivePrivateTag = session?.privateTag?.takeUnless { it == PrivateRelationTag.UNSET } ?: ephemeralPrivateTag
        val effectiveGroupTag = session?.groupTag?.takeUnless { it == GroupSceneTag.UNSET } ?: ephemeralGroupTag
        val effectiveCustomNote = session?.redactedCustomNote?.takeIf { it.isNotBlank() } ?: ephemeralCustomNote?.takeIf { it.isNotBlank() }
        // Group chats use only the group tag and private chats only the private tag. An UNSET tag
        // yields a null label and a null guideline.
        val (tagLabel, guideline) = if (topology.isGroupChat) {
            if (effectiveGroupTag == GroupSceneTag.UNSET) null to null
            else effectiveGroupTag.shortLabel to effectiveGroupTag.guideline
        } else {
            if (effectivePrivateTag == PrivateRelationTag.UNSET) null to null
            else effectivePrivateTag.shortLabel to effectivePrivateTag.guideline
        }

        // Only a Resolved anchor with hasExternalBadge produces the cross-organisation wording
        // hint.
        val externalHint = (anchor as? AnchorResolution.Resolved)?.takeIf { it.hasExternalBadge }?.let {
            "含[外部]协作标识，需注意跨组织说话口径"
        }
        // effectivePrivateTag is passed in so that an ephemeral SUPERIOR_ELDER tag also triggers
        // the honorific filter.
        val rules = resolveEffectiveStyleRules(session, bucketProfile, globalProfile, effectivePrivateTag)
        // Here the axis group comes from role mode alone, not from resolveActiveAxisGroup. Session
        // and bucket stats are both looked up under this group.
        val axisGroup = if (topology.roleMode == JevRoleMode.GROUP_BYSTANDER) JevAxisGroup.GROUP_BYSTANDER else JevAxisGroup.TKI_GAME
        val dominantHint = resolveDominantAxisHint(
            axisGroup = axisGroup,
            sessionStats = session?.axisStats?.get(axisGroup),
            bucketStats = bucketProfile?.axisStats?.get(axisGroup),
            nowMs = nowMs,
        )

        // The arguments are positional, so their order must match the JevMemoryPromptPayload
        // constructor.
        return JevMemoryPromptPayload(
            tagLabel,
            guideline,
            externalHint,
            effectiveCustomNote,
            rules.first,
            dominantHint,
            rules.second,
        )
    }
}
