/*
 * Holds at most one resolved anchor, keyed by editor session token and app package, so a later
 * lookup for the same session and app can skip resolution. Each pin overwrites any earlier entry,
 * and all access goes through one lock.
 */
package com.elsalin.ime.ime.jev.memory

/**
 * 按编辑器会话 token 与应用包名缓存已解析的锚。
 */
class EditorSessionAnchorPin {
    private data class PinState(
        val sessionToken: Int,
        val canonicalApp: String,
        val anchor: AnchorResolution.Resolved,
    )

    private var pinned: PinState? = null
    private val lock = Any()

    fun pin(sessionToken: Int, canonicalApp: String, anchor: AnchorResolution.Resolved) {
        synchronized(lock) {
            // A negative token is ignored and leaves any earlier pin in place.
            if (sessionToken < 0) return
            pinned = PinState(
                sessionToken = sessionToken,
                canonicalApp = canonicalApp,
                anchor = anchor,
            )
        }
    }

    /** sessionToken 为负、与 pin 时不符、包名不符或未 pin → null；否则返回标记 fromPinOrCache 的锚副本。 */
    fun getIfPinned(sessionToken: Int, canonicalApp: String): AnchorResolution.Resolved? {
        synchronized(lock) {
            if (sessionToken < 0) return null
            val p = pinned ?: return null
            if (p.sessionToken != sessionToken || p.canonicalApp != canonicalApp) return null
            // Callers get a copy flagged fromPinOrCache rather than the stored anchor.
            return p.anchor.copy(fromPinOrCache = true)
        }
    }

    fun clear() {
        synchronized(lock) {
            pinned = null
        }
    }
}
