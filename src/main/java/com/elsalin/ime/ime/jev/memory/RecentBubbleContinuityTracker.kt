/*
 * Keeps, per session uid, 64-bit hashes of up to three normalized message bodies from the tail of
 * a session's messages, so a later batch from the same app and topology kind can be matched back
 * to that session. recordSessionBubbles stores the hashes and findMatchingSessionUid scores a new
 * batch against them. All map access goes through one lock.
 */
package com.elsalin.ime.ime.jev.memory

/**
 * 为已登记 session 的气泡生成尾部指纹，用于跨 sessionUid 承接会话。
 */
class RecentBubbleContinuityTracker(
  private val maxEntries: Int = 12,
) {
  private data class TrackedBubbles(
    val sessionUid: String,
    val canonicalApp: String,
    val topologyKind: TopologyKind,
    val fingerprints: List<Long>,
  )

  private val lock = Any()

  /**
   * The map is access-ordered, so a put moves that uid to the end, and the least recently used
   * entry is evicted once size exceeds maxEntries.
   */
  private val entries: LinkedHashMap<String, TrackedBubbles> =
    object : LinkedHashMap<String, TrackedBubbles>(16, 0.75f, true) {
      override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, TrackedBubbles>): Boolean =
        size > maxEntries
    }

  fun recordSessionBubbles(
    sessionUid: String,
    canonicalApp: String,
    topologyKind: TopologyKind,
    formattedMessages: List<String>,
  ) {
    val fps = computeTailFingerprints(formattedMessages)
    // A batch with no usable body leaves any earlier hashes for this uid in place.
    if (fps.isEmpty()) return
    synchronized(lock) {
      entries[sessionUid] = TrackedBubbles(
        sessionUid = sessionUid,
        canonicalApp = canonicalApp,
        topologyKind = topologyKind,
        fingerprints = fps,
      )
    }
  }

  fun findMatchingSessionUid(
    canonicalApp: String,
    topologyKind: TopologyKind,
    formattedMessages: List<String>,
  ): String? {
    val fps = computeTailFingerprints(formattedMessages)
    // A candidate needs two or more shared hashes; on ties the later entry in iteration order, the
    // most recently used, wins because of >=.
    if (fps.size < 2) return null
    val fpSet = fps.toSet()
    var bestUid: String? = null
    var bestScore = 0
    synchronized(lock) {
      for (tracked in entries.values) {
        if (tracked.canonicalApp != canonicalApp) continue
        if (tracked.topologyKind != topologyKind) continue
        val hit = tracked.fingerprints.count { it in fpSet }
        if (hit >= 2 && hit >= bestScore) {
          bestScore = hit
          bestUid = tracked.sessionUid
        }
      }
    }
    return bestUid
  }

  fun removeSession(sessionUid: String) {
    synchronized(lock) { entries.remove(sessionUid) }
  }

  fun clear() {
    synchronized(lock) { entries.clear() }
  }

  companion object {
    private val BODY_STRIP_PREFIX_REGEX =
      Regex("""^\s*\[(?:对方|我|未知|群友[A-Z](?:\([^\n]{1,32}\))?)]\s*:?\s*""")
    private val BODY_PUNCT_SPACE_REGEX =
      Regex("""[\s\p{P}\p{S}]+""")

    fun computeTailFingerprints(formattedMessages: List<String>): List<Long> {
      val out = ArrayList<Long>()
      formattedMessages.takeLast(3).forEach { msg ->
        val body = BODY_STRIP_PREFIX_REGEX.replace(msg, "")
        val key = body.lowercase().replace(BODY_PUNCT_SPACE_REGEX, "")
        // Keys shorter than two characters after the speaker prefix, whitespace, punctuation and
        // symbols are removed are skipped, so the list holds zero to three hashes.
        if (key.length < 2) return@forEach
        out.add(fnv1a64(key))
      }
      return out
    }

    private fun fnv1a64(text: String): Long {
      var h = 0xcbf29ce484222325uL.toLong()
      for (c in text) {
        // Each UTF-16 code unit is hashed as one value, and the multiply wraps around in Long.
        h = h xor (c.code.toLong() and 0xFFFFL)
        h *= 0x100000001b3L
      }
      return h
    }
  }
}
