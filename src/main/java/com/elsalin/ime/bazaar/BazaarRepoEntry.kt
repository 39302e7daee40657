/*
 * Describes one source repository, a pinned ref defaulting to main, and an optional expected
 * SHA-256.
 */
package com.elsalin.ime.bazaar

data class BazaarRepoEntry(
    val repoSpec: String,
    val pinnedRef: String = "main",
    val expectedSha256: String? = null,
)
