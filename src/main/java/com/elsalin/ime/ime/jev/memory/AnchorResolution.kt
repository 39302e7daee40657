/*
 * Sealed result type: either Resolved, with a hash, optional fallback hashes and header details,
 * or EphemeralUnanchored, keeping only the app and badge flag.
 */
package com.elsalin.ime.ime.jev.memory

/**
 * Canonical anchor resolution.
 */
sealed interface AnchorResolution {
    /**
     * Only anchorHash, canonicalApp and topologyKind lack defaults; the other fields default to
     * null or false.
     */
    data class Resolved(
        val anchorHash: String,
        val secondaryGroupFallbackHash: String? = null,
        val fallbackUnscopedHash: String? = null,
        val canonicalApp: String,
        val topologyKind: TopologyKind,
        val headerMemberCount: Int? = null,
        val hasExternalBadge: Boolean = false,
        val maskedTitleHint: String? = null,
        val isAmbiguousGeneric: Boolean = false,
        val fromPinOrCache: Boolean = false,
    ) : AnchorResolution

    data class EphemeralUnanchored(
        val canonicalApp: String,
        val hasExternalBadge: Boolean = false,
    ) : AnchorResolution
}
