package com.elsalin.ime.ime.jev.memory

import com.elsalin.ime.bubble.ChatScreenContextExtractor
import com.elsalin.ime.ime.jev.ChatTopology
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * JEV long-term memory repository.
 *
 * Reads are served from in-memory `ConcurrentHashMap`s, filled once from
 * `loadAllSnapshot()`; mutations are queued to a single-thread executor
 * for write-behind persistence.
 *
 * Session lookup order:
 *  1. `anchorHash`.
 *  2. `fallbackUnscopedHash`.
 *  3. `secondaryGroupFallbackHash`, only when the target session is confirmed as a group chat.
 */
class JevMemoryRepository(
    private val backend: JevMemoryBackend,
    private val saltProvider: AnchorSaltProvider,
    private val clock: JevClock = JevSystemClock,
    private val writeExecutor: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "JevMemoryWriteQueue").apply { isDaemon = true }
    },
) {

    // TTLs slide: maintenance measures them from lastActiveAtMs, which every resolve touch, save
    // and feedback moves forward.
    companion object {
        /** Sliding TTL for sessions without relation label. 90 days in ms. */
        const val UNLABELLED_TTL_MS = 90L * 24 * 60 * 60 * 1000
        /** Sliding TTL for sessions WITH user-labelled relation. 365 days in ms. */
        const val LABELLED_TTL_MS = 365L * 24 * 60 * 60 * 1000
        /** Cap on the total number of sessions kept by maintenance. */
        const val MAX_SESSIONS = 500
        /** Cap of pinned sessions; beyond this, the least recently active pinned ones are dropped. */
        const val MAX_PINNED_SESSIONS = 200
        /** Runs maintenance at most once per this interval. 6h in ms. */
        const val MAINTENANCE_INTERVAL_MS = 6L * 60 * 60 * 1000
        /** Runs maintenance whenever the session count exceeds this. */
        const val MAINTENANCE_TRIGGER_COUNT = 520

        /** Throttle for refreshing [SessionMemoryRecord.lastActiveAtMs] on each resolve (ms). */
        private const val TOUCH_RENEW_THROTTLE_MS = 60_000L
    }

    @Volatile
    private var hydrated = false
    private val hydrateLock = Any()
    private val sessionsMap = ConcurrentHashMap<String, SessionMemoryRecord>()
    private val aliasesMap = ConcurrentHashMap<String, AnchorAliasRecord>()
    private val bucketsMap = ConcurrentHashMap<String, BucketStyleProfile>()
    // Starts at 0 so the first maintenance call passes the time gate.
    @Volatile private var lastMaintenanceMs: Long = 0L

    // ------------------------------------------------------------------
    // Startup / hydration
    // ------------------------------------------------------------------

    /**
     * Kick off an async warm-up so the first lookup already has data to work with.
     * Safe to call repeatedly; only the first call actually loads DB state.
     */
    fun warmUpAsync() {
        // Hydration runs on the write queue, so writes queued after this call execute after the
        // load has filled the maps.
        writeExecutor.execute { ensureHydrated() }
    }

    fun ensureHydrated() {
        // Double-checked locking: the volatile flag keeps the common path lock-free, and the
        // second check stops two racing callers from loading twice.
        if (hydrated) return
        synchronized(hydrateLock) {
            if (hydrated) return
            // A failed load leaves hydration unmarked, so the next call retries the load.
            val snapshot = try {
                backend.loadAllSnapshot()
            } catch (_: Throwable) {
                return
            }
            // The maps are cleared before filling so the snapshot fully replaces them. Entries put
            // in before hydration would otherwise mix with loaded rows.
            sessionsMap.clear()
            aliasesMap.clear()
            bucketsMap.clear()
            snapshot.sessions.forEach { sessionsMap[it.sessionUid] = it }
            snapshot.aliases.forEach { aliasesMap[it.anchorHash] = it }
            snapshot.buckets.forEach { bucketsMap[it.bucketKey] = it }
            hydrated = true
        }
    }

    // ------------------------------------------------------------------
    // Gate 1 · resolve
    // ------------------------------------------------------------------

    /**
     * Build [ResolvedJevMemoryContext] for the current chat.
     *
     * Memory lookup is skipped when [anchor] is not resolved or is ambiguous.
     */
    fun resolveContext(
        anchor: AnchorResolution,
        topology: ChatTopology,
        /** Masked bubble lines used for content-based alias matching. */
        recentFormattedMessages: List<String> = emptyList(),
        /** Single-shot tags used when the session has none stored. */
        ephemeralPrivateTag: PrivateRelationTag = PrivateRelationTag.UNSET,
        ephemeralGroupTag: GroupSceneTag = GroupSceneTag.UNSET,
        ephemeralCustomNote: String? = null,
    ): ResolvedJevMemoryContext {
        ensureHydrated()
        val nowMs = clock.nowMs()

        var usedContentAlias = false
        val sessionRaw: SessionMemoryRecord? = if (anchor is AnchorResolution.Resolved && !anchor.isAmbiguousGeneric) {
            var alias: AnchorAliasRecord? = aliasesMap[anchor.anchorHash]
            var sid = alias?.sessionUid
            val unscoped = anchor.fallbackUnscopedHash
            if (sid == null && unscoped != null) {
                alias = aliasesMap[unscoped]
                sid = alias?.sessionUid
            }
            // Weak fallback: only accepted when the target session is confirmed as a group.
            val secondaryHash = anchor.secondaryGroupFallbackHash
            // The group-only hash is tried last. An alias found here is discarded unless its
            // session exists and has confirmedIsGroup, leaving sid null so the content-alias path
            // can still run.
            if (sid == null && secondaryHash != null) {
                alias = aliasesMap[secondaryHash]
                sid = alias?.sessionUid
                val mem = sid?.let { sessionsMap[it] }
                if (mem == null || !mem.confirmedIsGroup) {
                    alias = null
                    sid = null
                }
            }
            // If an alias points at a session that is no longer in the map, the result is null and
            // the content-alias path is not tried.
            val resolved = if (sid != null) {
                val base = sessionsMap[sid]
                // Refresh last-active at most once per throttle window.
                if (base != null && nowMs - base.lastActiveAtMs >= TOUCH_RENEW_THROTTLE_MS) {
                    val touched = base.copy(lastActiveAtMs = nowMs)
                    sessionsMap[sid] = touched
                    enqueueWrite { backend.upsertSession(touched) }
                    touched
                } else {
                    base
                }
            } else if (recentFormattedMessages.isNotEmpty()) {
                // Content alias: alias row missing but bubbles match a prior session.
                val contentSid = bubbleContinuityTracker.findMatchingSessionUid(
                    anchor.canonicalApp,
                    anchor.topologyKind,
                    recentFormattedMessages,
                )
                // The content match is only trusted when the session still exists. The repaired
                // alias is stored under the primary anchorHash, so the next resolve hits it
                // directly. The touch here is not throttled.
                if (contentSid != null && sessionsMap.containsKey(contentSid)) {
                    val repaired = AnchorAliasRecord(anchor.anchorHash, contentSid, nowMs)
                    aliasesMap[anchor.anchorHash] = repaired
                    enqueueWrite { backend.upsertAlias(repaired) }
                    val touched = sessionsMap[contentSid]?.copy(
                        lastActiveAtMs = nowMs,
                    )
                    if (touched != null) {
                        sessionsMap[contentSid] = touched
                        enqueueWrite { backend.upsertSession(touched) }
                    }
                    usedContentAlias = true
                    touched
                } else {
                    null
                }
            } else {
                null
            }
            // Only record bubbles when a real session row backs them.
            if (resolved != null && recentFormattedMessages.isNotEmpty()) {
                bubbleContinuityTracker.recordSessionBubbles(
                    sessionUid = resolved.sessionUid,
                    canonicalApp = resolved.canonicalApp,
                    topologyKind = resolved.topologyKind,
                    formattedMessages = recentFormattedMessages,
                )
            }
            resolved
        } else {
            null
        }

        // If we remember the session as group, mirror that into effective topology for prompts.
        val effectiveTopology = if (sessionRaw?.confirmedIsGroup == true && !topology.isGroupChat) {
            topology.copy(
                isGroupChat = true,
                roleMode = ChatScreenContextExtractor.resolveRoleMode(
                    true,
                    topology.distinctOtherSenders.size,
                    topology.recentSelfTurns,
                    topology.hasExplicitMentionMe,
                ),
            )
        } else {
            topology
        }

        val resolvedTopologyKind = if (effectiveTopology.isGroupChat) TopologyKind.GRP else TopologyKind.PRIV

        // Effective tags for bucket lookup: prefer stored values, then ephemeral single-shot hints.
        val storedPrivateTag = sessionRaw?.privateTag?.takeIf { it != PrivateRelationTag.UNSET }
            ?: ephemeralPrivateTag
        val storedGroupTag = sessionRaw?.groupTag?.takeIf { it != GroupSceneTag.UNSET }
            ?: ephemeralGroupTag
        val compositeKey = RelationPragmaticMapper.toBucketKey(
            topologyKind = resolvedTopologyKind,
            privateTag = storedPrivateTag,
            groupTag = storedGroupTag,
        )
        // toBucketKey may return null, in which case no composite bucket is looked up.
        val compositeBucket = compositeKey?.let { bucketsMap[it] }
        val globalBucket = bucketsMap["GLOBAL"]

        val promptPayload = RelationPragmaticMapper.buildPromptPayload(
            topology = effectiveTopology,
            anchor = anchor,
            session = sessionRaw,
            ephemeralPrivateTag = ephemeralPrivateTag,
            ephemeralGroupTag = ephemeralGroupTag,
            ephemeralCustomNote = ephemeralCustomNote,
            bucketProfile = compositeBucket,
            globalProfile = globalBucket,
            nowMs = nowMs,
        )

        // Up to 3 labelled sessions of the same app and topology kind, offered as binding suggestions.
        val fallbackRaw = if (sessionRaw == null && anchor is AnchorResolution.Resolved && !anchor.isAmbiguousGeneric) {
            sessionsMap.values
                .asSequence()
                .filter { entry ->
                    entry.canonicalApp == anchor.canonicalApp &&
                        entry.topologyKind == anchor.topologyKind &&
                        // Skip sessions with zero user-set content in both relation tags and
                        // the custom note — nothing to surface.
                        !(entry.privateTag == PrivateRelationTag.UNSET &&
                            entry.groupTag == GroupSceneTag.UNSET &&
                            entry.redactedCustomNote.isNullOrBlank())
                }
                .sortedByDescending { it.lastActiveAtMs }
                .take(3)
                .toList()
        } else emptyList()

        return ResolvedJevMemoryContext(
            anchor = anchor,
            session = sessionRaw,
            bucketProfile = compositeBucket,
            globalProfile = globalBucket,
            promptPayload = promptPayload,
            correctedTopology = effectiveTopology,
            recentReusableSessions = fallbackRaw,
            autoRelinkedAlias = usedContentAlias,
        )
    }

    // ------------------------------------------------------------------
    // Cross-screen bubble continuity (app-local)
    // ------------------------------------------------------------------

    /** In-memory cache of recent bubbles per session (not persisted). */
    val bubbleContinuityTracker: RecentBubbleContinuityTracker =
        RecentBubbleContinuityTracker(12)

    /** Record the latest visible masked lines under [sessionUid] in the continuity tracker. */
    fun recordBubblesForActiveSession(
        sessionUid: String?,
        canonicalApp: String,
        topologyKind: TopologyKind,
        formattedMessages: List<String>,
    ) {
        if (sessionUid.isNullOrBlank()) return
        if (formattedMessages.isEmpty()) return
        bubbleContinuityTracker.recordSessionBubbles(
            sessionUid = sessionUid,
            canonicalApp = canonicalApp,
            topologyKind = topologyKind,
            formattedMessages = formattedMessages,
        )
    }

    // ------------------------------------------------------------------
    // Explicit save
    // ------------------------------------------------------------------

    /**
     * Upsert (or create) a session under [anchor] and merge user-supplied labels.
     */
    fun saveExplicitRelation(
        anchor: AnchorResolution,
        topology: ChatTopology,
        privateTag: PrivateRelationTag,
        groupTag: GroupSceneTag,
        redactedCustomNote: String?,
        /** When false, no masked title hint is stored. */
        includeMaskedHint: Boolean = true,
    ): SessionMemoryRecord? {
        ensureHydrated()
        if (anchor !is AnchorResolution.Resolved || anchor.isAmbiguousGeneric) {
            // Refuse to memorize without a real anchor.
            return null
        }
        val nowMs = clock.nowMs()
        // Resolve existing session under primary/fallback alias, if any.
        val existingUid = findUidForAnchor(anchor)
        val existing = existingUid?.let { sessionsMap[it] }
        // New uid: "s_" plus the first 12 hex chars of a random UUID.
        val sessionUid = existing?.sessionUid ?: ("s_" + UUID.randomUUID().toString().replace("-", "").take(12))

        // Trimmed; a blank note becomes null. Because the copy below sets this value
        // unconditionally, saving without a note clears any stored note.
        val sanitizedNote = redactedCustomNote?.trim()?.takeIf { it.isNotEmpty() }
        // A non-empty note pins the session; an already pinned session stays pinned.
        val effectiveIsGroup = topology.isGroupChat ||
            anchor.topologyKind == TopologyKind.GRP ||
            groupTag != GroupSceneTag.UNSET
        // When hints are disabled, no hint is stored; otherwise the anchor's hint wins over the stored one.
        val effectiveMaskedHint = when {
            !includeMaskedHint -> null
            else -> anchor.maskedTitleHint ?: existing?.maskedTitleHint
        }
        val effectivePinned = existing?.isPinned == true || sanitizedNote != null
        // For an existing session, topologyKind and createdAtMs are kept; only a new record takes
        // them from this call.
        val base = existing ?: SessionMemoryRecord(
            sessionUid = sessionUid,
            canonicalApp = anchor.canonicalApp,
            topologyKind = if (effectiveIsGroup) TopologyKind.GRP else TopologyKind.PRIV,
            createdAtMs = nowMs,
            lastActiveAtMs = nowMs,
        )

        // Only the tag matching the chat kind is taken from the caller; the other keeps its stored value.
        val effectivePrivTag = if (effectiveIsGroup) PrivateRelationTag.UNSET else privateTag
        val effectiveGrpTag = if (effectiveIsGroup) groupTag else GroupSceneTag.UNSET

        // For a group chat, privateTag keeps its stored value and groupTag comes from the caller;
        // for a private chat it is the reverse.
        val updated = base.copy(
            // Once confirmed as group, the session stays group.
            confirmedIsGroup = existing?.confirmedIsGroup == true || effectiveIsGroup,
            privateTag = if (effectiveIsGroup) (existing?.privateTag ?: PrivateRelationTag.UNSET) else effectivePrivTag,
            groupTag = if (effectiveIsGroup) effectiveGrpTag else (existing?.groupTag ?: GroupSceneTag.UNSET),
            redactedCustomNote = sanitizedNote,
            maskedTitleHint = effectiveMaskedHint,
            isPinned = effectivePinned,
            lastActiveAtMs = nowMs,
        )
        sessionsMap[sessionUid] = updated

        val aliasRecord = AnchorAliasRecord(
            anchorHash = anchor.anchorHash,
            sessionUid = sessionUid,
            boundAtMs = nowMs,
        )
        // The alias is written under the primary hash even when the session was found through a
        // fallback hash. The next lookup then no longer needs the fallback.
        aliasesMap[anchor.anchorHash] = aliasRecord

        // Session and alias go in one task, so the session row is stored before the alias that
        // points to it.
        enqueueWrite {
            backend.upsertSession(updated)
            backend.upsertAlias(aliasRecord)
        }
        maybeRunMaintenance()
        return updated
    }

    /**
     * Bind the anchor's hash to an EXISTING session picked by the user, so future
     * resolves of this anchor hit that session.
     */
    fun rebindAnchorToExistingSession(
        anchor: AnchorResolution,
        targetSessionUid: String,
    ): SessionMemoryRecord? {
        ensureHydrated()
        if (anchor !is AnchorResolution.Resolved || anchor.isAmbiguousGeneric) return null
        // Returns null when the picked session does not exist. Only this anchor's alias is
        // replaced; other aliases of the previous session stay.
        val target = sessionsMap[targetSessionUid] ?: return null
        val nowMs = clock.nowMs()
        val aliasRecord = AnchorAliasRecord(
            anchorHash = anchor.anchorHash,
            sessionUid = targetSessionUid,
            boundAtMs = nowMs,
        )
        aliasesMap[anchor.anchorHash] = aliasRecord
        val touched = target.copy(lastActiveAtMs = nowMs)
        sessionsMap[targetSessionUid] = touched
        enqueueWrite {
            backend.upsertAlias(aliasRecord)
            backend.upsertSession(touched)
        }
        return touched
    }

    // ------------------------------------------------------------------
    // Feedback loop
    // ------------------------------------------------------------------

    /**
     * Apply the user's pick event back into relevant memory slots:
     *  - Session's [SessionMemoryRecord.axisStats] and feature counters
     *  - The composite bucket and the global bucket
     *
     * If no session exists under [anchor], a new one is created so the user's
     * very first preference still accumulates.
     */
    fun recordFeedbackLearning(
        anchor: AnchorResolution,
        topology: ChatTopology,
        /** The user's ephemeral tag for THIS chat (used when session record is fresh). */
        ephemeralPrivateTag: PrivateRelationTag,
        ephemeralGroupTag: GroupSceneTag,
        adoptedAxisGroup: JevAxisGroup?,
        adoptedRawIndex: Int?,
        wasTopPinnedSlot: Boolean,
        /** Feature observations from the current request. */
        featureObservations: List<FeatureObservation>,
        /** When false, auto-created sessions never store the masked title hint. */
        includeMaskedHint: Boolean = true,
    ) {
        ensureHydrated()
        val nowMs = clock.nowMs()
        // Without a usable anchor, only buckets learn. The bucket kind comes from the live
        // topology alone.
        if (anchor !is AnchorResolution.Resolved || anchor.isAmbiguousGeneric) {
            // Fall back to pure-bucket-only update when anchor can't be resolved.
            // (No session to attach the axis stats to.)
            val kind = if (topology.isGroupChat) TopologyKind.GRP else TopologyKind.PRIV
            val bucketKey = RelationPragmaticMapper.toBucketKey(kind, ephemeralPrivateTag, ephemeralGroupTag)
            if (bucketKey != null) {
                updateBucketInternal(bucketKey, adoptedAxisGroup, adoptedRawIndex, wasTopPinnedSlot, featureObservations, nowMs)
            }
            // Global still accumulates.
            val globalFeatureObs = featureObservations.filter { it.key.allowGlobalScope }
            // GLOBAL is also written for an axis pick whose index is outside 0..2. The axis stats
            // then stay unchanged and only lastUpdatedAtMs moves.
            if (globalFeatureObs.isNotEmpty() || (adoptedAxisGroup != null && adoptedRawIndex != null)) {
                updateBucketInternal("GLOBAL", adoptedAxisGroup, adoptedRawIndex,
                    wasTopPinnedSlot, globalFeatureObs, nowMs)
            }
            maybeRunMaintenance()
            return
        }

        val existingUid = findUidForAnchor(anchor)
        // If the alias points at a missing session, a new record is created under that same uid
        // and the alias is left as is.
        val sessionUid = existingUid ?: ("s_" + UUID.randomUUID().toString().replace("-", "").take(12))
        val existing = sessionsMap[sessionUid]

        // Update axis stats on the session record.
        val effectiveIsGroup = (existing?.confirmedIsGroup == true) || topology.isGroupChat ||
            anchor.topologyKind == TopologyKind.GRP

        // Starts from the stored stats; with no session, an empty map.
        var newAxisStats = existing?.axisStats.orEmpty()
        // Only indices 0..2 are learned, matching the three probs merged in mergeBucketsWeighted.
        if (adoptedAxisGroup != null && adoptedRawIndex != null && adoptedRawIndex in 0..2) {
            val merged = JevPreferenceLearner.updateAxisStats(
                current = newAxisStats[adoptedAxisGroup],
                adoptedIndex = adoptedRawIndex,
                wasTopPinnedSlot = wasTopPinnedSlot,
                nowMs = nowMs,
            )
            newAxisStats = newAxisStats.toMutableMap().apply { put(adoptedAxisGroup, merged) }
        }

        val newFeatureCounters = if (featureObservations.isNotEmpty()) {
            JevPreferenceLearner.updateFeatureCounters(
                current = existing?.featureCounters.orEmpty(),
                observations = featureObservations,
                nowMs = nowMs,
            )
        } else {
            existing?.featureCounters.orEmpty()
        }

        // A new session stores the ephemeral tags of this request, so later lookups treat them as
        // stored labels.
        val feedbackBase = existing ?: SessionMemoryRecord(
            sessionUid = sessionUid,
            canonicalApp = anchor.canonicalApp,
            topologyKind = if (effectiveIsGroup) TopologyKind.GRP else TopologyKind.PRIV,
            privateTag = ephemeralPrivateTag,
            groupTag = ephemeralGroupTag,
            maskedTitleHint = if (includeMaskedHint) anchor.maskedTitleHint else null,
            createdAtMs = nowMs,
            lastActiveAtMs = nowMs,
        )
        val updatedSession = feedbackBase.copy(
            confirmedIsGroup = effectiveIsGroup,
            axisStats = newAxisStats,
            featureCounters = newFeatureCounters,
            interactionCount = (existing?.interactionCount ?: 0) + 1,
            lastActiveAtMs = nowMs,
        )
        sessionsMap[sessionUid] = updatedSession

        var aliasToWrite: AnchorAliasRecord? = null
        // An alias is only written for a new session. A session found through a fallback hash gets
        // no primary alias here, unlike saveExplicitRelation.
        if (existingUid == null) {
            aliasToWrite = AnchorAliasRecord(
                anchorHash = anchor.anchorHash,
                sessionUid = sessionUid,
                boundAtMs = nowMs,
            )
            aliasesMap[anchor.anchorHash] = aliasToWrite
        }

        enqueueWrite {
            backend.upsertSession(updatedSession)
            aliasToWrite?.let { backend.upsertAlias(it) }
        }

        // Bucket layer — composite + global.
        val kindForBucket = when {
            // Group if either the live topology or the stored record says so.
            topology.isGroupChat || updatedSession.confirmedIsGroup -> TopologyKind.GRP
            else -> TopologyKind.PRIV
        }
        val compositeKey = RelationPragmaticMapper.toBucketKey(
            topologyKind = kindForBucket,
            privateTag = updatedSession.privateTag.takeIf { it != PrivateRelationTag.UNSET } ?: ephemeralPrivateTag,
            groupTag = updatedSession.groupTag.takeIf { it != GroupSceneTag.UNSET } ?: ephemeralGroupTag,
        )
        if (compositeKey != null) {
            updateBucketInternal(compositeKey, adoptedAxisGroup, adoptedRawIndex, wasTopPinnedSlot, featureObservations, nowMs)
        }
        // Global bucket accumulates only observations with `allowGlobalScope=true`; axis feedback
        // always flows.
        val globalObs = featureObservations.filter { it.key.allowGlobalScope }
        if (globalObs.isNotEmpty() || (adoptedAxisGroup != null && adoptedRawIndex != null)) {
            updateBucketInternal("GLOBAL", adoptedAxisGroup, adoptedRawIndex,
                wasTopPinnedSlot, globalObs, nowMs)
        }

        maybeRunMaintenance()
    }

    private fun updateBucketInternal(
        bucketKey: String,
        adoptedAxisGroup: JevAxisGroup?,
        adoptedRawIndex: Int?,
        wasTopPinnedSlot: Boolean,
        observations: List<FeatureObservation>,
        nowMs: Long,
    ) {
        // A missing bucket is created with defaults on first feedback.
        val existing = bucketsMap[bucketKey] ?: BucketStyleProfile(bucketKey = bucketKey)
        var newAxisStats = existing.axisStats
        if (adoptedAxisGroup != null && adoptedRawIndex != null && adoptedRawIndex in 0..2) {
            val merged = JevPreferenceLearner.updateAxisStats(
                current = newAxisStats[adoptedAxisGroup],
                adoptedIndex = adoptedRawIndex,
                wasTopPinnedSlot = wasTopPinnedSlot,
                nowMs = nowMs,
            )
            newAxisStats = newAxisStats.toMutableMap().apply { put(adoptedAxisGroup, merged) }
        }
        val newFeatureCounters = if (observations.isNotEmpty()) {
            JevPreferenceLearner.updateFeatureCounters(
                current = existing.featureCounters,
                observations = observations,
                nowMs = nowMs,
            )
        } else {
            existing.featureCounters
        }
        val updated = existing.copy(
            axisStats = newAxisStats,
            featureCounters = newFeatureCounters,
            updatedAtMs = nowMs,
        )
        bucketsMap[bucketKey] = updated
        enqueueWrite { backend.upsertBucket(updated) }
    }

    // Same order as resolveContext (primary, unscoped, group-only secondary), but this is read
    // only: nothing is touched and no content match is tried.
    private fun findUidForAnchor(resolved: AnchorResolution.Resolved): String? {
        aliasesMap[resolved.anchorHash]?.let { return it.sessionUid }
        resolved.fallbackUnscopedHash?.let { fb ->
            aliasesMap[fb]?.let { return it.sessionUid }
        }
        // Weak fallback (groupOnly) — only when the target session is confirmedIsGroup.
        val secondary = resolved.secondaryGroupFallbackHash
        if (secondary != null) {
            val alias = aliasesMap[secondary]
            val sid = alias?.sessionUid
            val session = sid?.let { sessionsMap[it] }
            if (session?.confirmedIsGroup == true) return sid
        }
        return null
    }

    // ------------------------------------------------------------------
    // Effective style features
    // ------------------------------------------------------------------

    /**
     * Returns the set of [StyleFeatureKey]s that are effectively active in the session,
     * the composite bucket, or (for keys allowing global scope) the global bucket.
     */
    fun getActiveStyleFeaturesForSession(
        anchor: AnchorResolution,
        topology: ChatTopology,
        ephemeralPrivateTag: PrivateRelationTag = PrivateRelationTag.UNSET,
        ephemeralGroupTag: GroupSceneTag = GroupSceneTag.UNSET,
    ): Set<StyleFeatureKey> {
        ensureHydrated()
        val session = if (anchor is AnchorResolution.Resolved && !anchor.isAmbiguousGeneric) {
            findUidForAnchor(anchor)?.let { sessionsMap[it] }
        } else null
        // Reuse the same topology-effective logic as resolveContext().
        val effectiveIsGroup = (session?.confirmedIsGroup == true) || topology.isGroupChat
        val kind = if (effectiveIsGroup) TopologyKind.GRP else TopologyKind.PRIV
        val composite = RelationPragmaticMapper.toBucketKey(
            topologyKind = kind,
            privateTag = session?.privateTag?.takeIf { it != PrivateRelationTag.UNSET } ?: ephemeralPrivateTag,
            groupTag = session?.groupTag?.takeIf { it != GroupSceneTag.UNSET } ?: ephemeralGroupTag,
        )
        val compositeBucket = composite?.let { bucketsMap[it] }
        val globalBucket = bucketsMap["GLOBAL"]
        val out = mutableSetOf<StyleFeatureKey>()
        // A key is active if any layer says so. The global bucket counts only for keys that allow
        // global scope.
        StyleFeatureKey.entries.forEach { key ->
            val fromSession = session?.featureCounters?.get(key)?.let { it.effectiveActive } ?: false
            val fromComposite = compositeBucket?.featureCounters?.get(key)?.effectiveActive ?: false
            val fromGlobal = key.allowGlobalScope && (globalBucket?.featureCounters?.get(key)?.effectiveActive ?: false)
            if (fromSession || fromComposite || fromGlobal) out += key
        }
        return out
    }

    // ------------------------------------------------------------------
    // Settings surface
    // ------------------------------------------------------------------

    fun listAllSessionsSorted(): List<SessionMemoryRecord> {
        ensureHydrated()
        return sessionsMap.values.sortedWith(
            compareByDescending<SessionMemoryRecord> { it.isPinned }
                .thenByDescending { it.lastActiveAtMs },
        )
    }

    fun listAllBuckets(): List<BucketStyleProfile> {
        ensureHydrated()
        return bucketsMap.values.sortedBy { it.bucketKey }
    }

    fun getBucket(bucketKey: String): BucketStyleProfile? {
        ensureHydrated()
        return bucketsMap[bucketKey]
    }

    fun updateSessionFromSettings(
        sessionUid: String,
        privateTag: PrivateRelationTag? = null,
        groupTag: GroupSceneTag? = null,
        redactedNote: String? = null,
        isPinned: Boolean? = null,
    ) {
        ensureHydrated()
        val cur = sessionsMap[sessionUid] ?: return
        val nowMs = clock.nowMs()
        // Null arguments keep the current value, except redactedNote: null or blank clears the
        // note. A note set here does not pin the session.
        val updated = cur.copy(
            privateTag = privateTag ?: cur.privateTag,
            groupTag = groupTag ?: cur.groupTag,
            redactedCustomNote = redactedNote?.trim()?.takeIf { it.isNotEmpty() },
            isPinned = isPinned ?: cur.isPinned,
            lastActiveAtMs = nowMs,
        )
        sessionsMap[sessionUid] = updated
        enqueueWrite { backend.upsertSession(updated) }
    }

    fun deleteSession(sessionUid: String) {
        ensureHydrated()
        // Aliases pointing at the session are removed too, so no later lookup resolves to a
        // deleted uid.
        sessionsMap.remove(sessionUid)
        val it = aliasesMap.entries.iterator()
        while (it.hasNext()) {
            if (it.next().value.sessionUid == sessionUid) it.remove()
        }
        bubbleContinuityTracker.removeSession(sessionUid)
        enqueueWrite { backend.deleteSessionCascade(sessionUid) }
    }

    /** Set or clear (null) the user override for the given feature in a bucket. */
    fun setBucketFeatureOverride(
        bucketKey: String,
        key: StyleFeatureKey,
        overrideValue: Boolean?,
    ) {
        ensureHydrated()
        val nowMs = clock.nowMs()
        // An override creates the bucket and the counter if missing, so it can be set before any
        // learning.
        val existing = bucketsMap[bucketKey] ?: BucketStyleProfile(bucketKey = bucketKey)
        val counterCur = existing.featureCounters[key] ?: FeatureCounter()
        val newCounter = counterCur.copy(userOverride = overrideValue, updatedAtMs = nowMs)
        val newMap = existing.featureCounters.toMutableMap().apply { put(key, newCounter) }
        val updated = existing.copy(featureCounters = newMap, updatedAtMs = nowMs)
        bucketsMap[bucketKey] = updated
        enqueueWrite { backend.upsertBucket(updated) }
    }

    /** Drop the learned counter for one feature inside a bucket. */
    fun resetBucketFeature(bucketKey: String, key: StyleFeatureKey) {
        ensureHydrated()
        // Unlike setting an override, a missing bucket is a no-op here.
        val existing = bucketsMap[bucketKey] ?: return
        val newMap = existing.featureCounters.toMutableMap().apply { remove(key) }
        val updated = existing.copy(featureCounters = newMap, updatedAtMs = clock.nowMs())
        bucketsMap[bucketKey] = updated
        enqueueWrite { backend.upsertBucket(updated) }
    }

    /** Purge everything and rotate the device salt. */
    fun wipeAllMemoryAndRotateSalt() {
        ensureHydrated()
        sessionsMap.clear()
        aliasesMap.clear()
        bucketsMap.clear()
        bubbleContinuityTracker.clear()
        // The in-memory maps and the continuity tracker are cleared before the salt rotates, and
        // the backend wipe is queued last.
        saltProvider.rotateDeviceSalt()
        enqueueWrite { backend.wipeAll() }
    }

    // ------------------------------------------------------------------
    // Maintenance (TTL / LRU)
    // ------------------------------------------------------------------

    fun maybeRunMaintenance(force: Boolean = false) {
        // The keep set is only meaningful once the stored state has been loaded.
        if (!hydrated) return
        val nowMs = clock.nowMs()
        // Example: 521 sessions triggers a run regardless of time. With lastMaintenanceMs starting
        // at 0, the first call runs unless nowMs is below 6 h.
        val overThreshold = sessionsMap.size > MAINTENANCE_TRIGGER_COUNT
        val dueByTime = nowMs - lastMaintenanceMs >= MAINTENANCE_INTERVAL_MS
        if (!force && !overThreshold && !dueByTime) return
        // Stamped before the work, even when nothing ends up removed, so the time gate counts from
        // this run.
        lastMaintenanceMs = nowMs

        // Step 1: TTL eviction.
        val unlabelledCutoff = nowMs - UNLABELLED_TTL_MS
        val labelledCutoff = nowMs - LABELLED_TTL_MS
        val kept = sessionsMap.values.filter { rec ->
            if (rec.isPinned) return@filter true  // pinned skip TTL
            val labelled = rec.privateTag != PrivateRelationTag.UNSET ||
                rec.groupTag != GroupSceneTag.UNSET ||
                !rec.redactedCustomNote.isNullOrBlank()
            val cutoff = if (labelled) labelledCutoff else unlabelledCutoff
            rec.lastActiveAtMs >= cutoff
        }

        // Step 2: LRU cap on pinned sessions.
        val pinned = kept.filter { it.isPinned }.sortedByDescending { it.lastActiveAtMs }.take(MAX_PINNED_SESSIONS)

        // Step 3: LRU cap on unpinned (labelled records rank higher).
        val budget = (MAX_SESSIONS - pinned.size).coerceAtLeast(0)
        val unpinned = kept.filter { !it.isPinned }
            .sortedWith(
                compareByDescending<SessionMemoryRecord> {
                    val labelled = it.privateTag != PrivateRelationTag.UNSET ||
                        it.groupTag != GroupSceneTag.UNSET ||
                        !it.redactedCustomNote.isNullOrBlank()
                    labelled
                }.thenByDescending { it.lastActiveAtMs },
            )
            .take(budget)

        val finalKeep = (pinned + unpinned)
        val keepUids = finalKeep.map { it.sessionUid }.toHashSet()

        // Apply in-memory before persisting.
        if (keepUids.size < sessionsMap.size) {
            val toRemoveSessions = sessionsMap.keys.filterNot { it in keepUids }
            toRemoveSessions.forEach { sessionsMap.remove(it) }
            // Also removes aliases whose session was already missing.
            aliasesMap.entries.removeAll { it.value.sessionUid !in keepUids }
            // The backend gets the keep set rather than a removal list, so rows absent from memory
            // are pruned as well.
            enqueueWrite { backend.pruneSessionsExcept(keepUids) }
        }
    }

    // ------------------------------------------------------------------
    // Encrypted backup
    // ------------------------------------------------------------------

    fun exportEncryptedArchive(passphrase: CharArray, wipePassphraseAfterUse: Boolean = true): EncryptedJevMemoryArchive {
        ensureHydrated()
        // The device salt travels in the archive so import can tell whether anchor hashes came
        // from the same salt.
        val saltB64 = Base64.getEncoder().encodeToString(saltProvider.getOrCreateDeviceSalt())
        // Masked title hints are stripped from exported sessions.
        val payload = JevMemoryPlainBackupPayload(
            schemaVersion = 1,
            exportedAtMs = clock.nowMs(),
            deviceSaltBase64 = saltB64,
            sessions = sessionsMap.values.toList().map { it.copy(maskedTitleHint = null) },
            aliases = aliasesMap.values.toList(),
            buckets = bucketsMap.values.toList(),
        )
        return JevMemoryBackupCrypto.encryptPayload(payload, passphrase, wipePassphraseAfterUse)
    }

    fun importEncryptedArchive(
        archive: EncryptedJevMemoryArchive,
        passphrase: CharArray,
        /**
         * Optional callback that receives the archive's 32-byte device salt when local
         * memory is empty.
         */
        adoptDeviceSaltCallback: ((ByteArray) -> Unit)? = null,
        wipePassphraseAfterUse: Boolean = true,
    ): Result<JevMemoryImportSummary> {
        ensureHydrated()
        val decoded = JevMemoryBackupCrypto.decryptPayload(archive, passphrase, wipePassphraseAfterUse).getOrElse {
            return Result.failure(it)
        }
        // Aliases are ignored here; local memory counts as empty when it has no sessions and no
        // buckets.
        val localEmpty = sessionsMap.isEmpty() && bucketsMap.isEmpty()
        val saltMatchesLocal = run {
            val localB64 = Base64.getEncoder().encodeToString(saltProvider.getOrCreateDeviceSalt())
            localB64 == decoded.deviceSaltBase64
        }
        // With local data under a different salt, sessions and aliases are skipped and buckets are
        // merged by weight. The summary then reports 0 sessions, 0 aliases and false for adoption.
        if (!localEmpty && !saltMatchesLocal) {
            // Local data exists under a different salt: only bucket aggregates are merged
            // (weighted); sessions and aliases are skipped.
            var mergedBuckets = 0
            decoded.buckets.forEach { incoming ->
                val local = bucketsMap[incoming.bucketKey]
                val merged = if (local == null) incoming else mergeBucketsWeighted(local, incoming, clock.nowMs())
                bucketsMap[merged.bucketKey] = merged
                // Each merged bucket is queued on its own.
                enqueueWrite { backend.upsertBucket(merged) }
                mergedBuckets++
            }
            return Result.success(
                JevMemoryImportSummary(0, 0, mergedBuckets, false),
            )
        }
        var adopted = false
        // The salt is only offered when local memory is empty and it decodes to exactly 32 bytes.
        // Decode or callback errors are swallowed and leave adopted false.
        if (localEmpty && decoded.deviceSaltBase64.isNotBlank()) {
            adoptDeviceSaltCallback?.let { cb ->
                runCatching {
                    val bytes = Base64.getDecoder().decode(decoded.deviceSaltBase64)
                    if (bytes.size == 32) {
                        cb(bytes)
                        adopted = true
                    }
                }
            }
        }
        // Records with the same key are replaced, not merged, and local records absent from the
        // archive stay. Buckets are overwritten on this path.
        decoded.sessions.forEach { s -> sessionsMap[s.sessionUid] = s; enqueueWrite { backend.upsertSession(s) } }
        decoded.aliases.forEach { a -> aliasesMap[a.anchorHash] = a; enqueueWrite { backend.upsertAlias(a) } }
        decoded.buckets.forEach { b -> bucketsMap[b.bucketKey] = b; enqueueWrite { backend.upsertBucket(b) } }
        return Result.success(
            JevMemoryImportSummary(
                decoded.sessions.size,
                decoded.aliases.size,
                decoded.buckets.size,
                adopted,
            ),
        )
    }

    private fun mergeBucketsWeighted(
        local: BucketStyleProfile,
        incoming: BucketStyleProfile,
        nowMs: Long,
    ): BucketStyleProfile {
        val mergedAxis = LinkedHashMap<JevAxisGroup, AxisPreferenceStats>()
        JevAxisGroup.entries.forEach { g ->
            val l = local.axisStats[g]?.sanitized()
            val i = incoming.axisStats[g]?.sanitized()
            when {
                l == null && i == null -> Unit
                // Both-null is handled first, so i is non-null here.
                l == null -> mergedAxis[g] = i!!
                i == null -> mergedAxis[g] = l
                else -> {
                    // A sampleCount of 0 weighs as 1, so the sum is never zero. Example: counts 3
                    // and 1 with probs[0] of 0.6 and 0.2 give (1.8 + 0.2) / 4 = 0.5. The stored
                    // count is the raw sum, 4.
                    val wL = l.sampleCount.coerceAtLeast(1).toDouble()
                    val wI = i.sampleCount.coerceAtLeast(1).toDouble()
                    val sum = wL + wI
                    val probs = List(3) { idx ->
                        (wL * l.probs[idx] + wI * i.probs[idx]) / sum
                    }
                    mergedAxis[g] = AxisPreferenceStats(
                        probs = probs,
                        sampleCount = l.sampleCount + i.sampleCount,
                        updatedAtMs = maxOf(l.updatedAtMs, i.updatedAtMs),
                    ).sanitized()
                }
            }
        }
        val mergedFc = LinkedHashMap<StyleFeatureKey, FeatureCounter>()
        StyleFeatureKey.entries.forEach { key ->
            val l = local.featureCounters[key]
            val i = incoming.featureCounters[key]
            when {
                l == null && i == null -> Unit
                l == null -> mergedFc[key] = i!!
                i == null -> mergedFc[key] = l
                else -> {
                    // Opportunity counts weight the two EMAs the same way the axis probs are
                    // weighted above, with 0 counted as 1.
                    val wL = l.opportunityCount.coerceAtLeast(1).toDouble()
                    val wI = i.opportunityCount.coerceAtLeast(1).toDouble()
                    val sum = wL + wI
                    val ema = (wL * l.emaValue + wI * i.emaValue) / sum
                    val sec = (wL * l.secondaryEma + wI * i.secondaryEma) / sum
                    // The local override wins when both are set. Active state is the OR of the two
                    // sides.
                    val override = l.userOverride ?: i.userOverride
                    mergedFc[key] = FeatureCounter(
                        emaValue = ema,
                        secondaryEma = sec,
                        opportunityCount = l.opportunityCount + i.opportunityCount,
                        isActive = l.isActive || i.isActive,
                        userOverride = override,
                        updatedAtMs = maxOf(l.updatedAtMs, i.updatedAtMs),
                    )
                }
            }
        }
        // The merged bucket takes the local key and is stamped with the merge time, not either
        // side's time.
        return BucketStyleProfile(
            bucketKey = local.bucketKey,
            axisStats = mergedAxis,
            featureCounters = mergedFc,
            updatedAtMs = nowMs,
        )
    }

    // ------------------------------------------------------------------
    // Writes (enqueue to single-thread executor)
    // ------------------------------------------------------------------

    /** Waits up to [timeoutMs] for the writes queued so far; false on timeout or failure. */
    fun awaitPendingWrites(timeoutMs: Long = 2_000L): Boolean {
        return try {
            // With the default single-thread executor, this empty task runs only after every write
            // queued before it, so its completion means those writes have run. Timeout,
            // interruption and a rejected submit all count as false.
            writeExecutor.submit {}.get(timeoutMs, TimeUnit.MILLISECONDS)
            true
        } catch (_: Throwable) {
            false
        }
    }

    private fun enqueueWrite(task: () -> Unit) {
        try {
            writeExecutor.execute {
                // A failing write is swallowed so the worker keeps draining the queue. The
                // in-memory maps are not rolled back, so memory and storage can differ until the
                // next upsert of that key.
                runCatching(task)
            }
        } catch (_: Throwable) {
            // Rejected by the executor; the in-memory state is kept.
        }
    }
}
