/*
 * Keeps a single resolved anchor for one app, which expires after a time-to-live measured on the
 * injected clock; a new put replaces it, and every access holds one lock.
 */
package com.elsalin.ime.ime.jev.memory

class VolatileWindowAnchorCache(
  private val clock: JevClock = JevSystemClock,
  private val ttlMs: Long = DEFAULT_TTL_MS,
) {
  private val lock = Any()
  private var lastEntry: Entry? = null

  fun put(
    canonicalApp: String,
    anchor: AnchorResolution.Resolved,
  ) {
    synchronized(lock) {
      lastEntry = Entry(canonicalApp, anchor, clock.nowMs())
    }
  }

  fun getIfValid(canonicalApp: String): AnchorResolution.Resolved? {
    synchronized(lock) {
      val entry = lastEntry ?: return null
      val age = clock.nowMs() - entry.timestampMs
      // A negative age, meaning the clock reads earlier than the stored timestamp, rejects the
      // entry but keeps it; a different app or an age above the TTL discards it, so with the
      // default an entry 90001 ms old is cleared.
      if (entry.canonicalApp != canonicalApp || age < 0 || age > ttlMs) {
        if (entry.canonicalApp != canonicalApp || age > ttlMs) {
          lastEntry = null
        }
        return null
      }
      // The returned copy is marked fromPinOrCache; the stored anchor stays as it was.
      return entry.anchor.copy(fromPinOrCache = true)
    }
  }

  fun clearIfAppChanged(canonicalApp: String) {
    synchronized(lock) {
      val entry = lastEntry ?: return
      if (entry.canonicalApp != canonicalApp) {
        lastEntry = null
      }
    }
  }

  fun clear() {
    synchronized(lock) {
      lastEntry = null
    }
  }

  private data class Entry(
    val canonicalApp: String,
    val anchor: AnchorResolution.Resolved,
    val timestampMs: Long,
  )

  companion object {
    const val DEFAULT_TTL_MS: Long = 90_000L
  }
}
