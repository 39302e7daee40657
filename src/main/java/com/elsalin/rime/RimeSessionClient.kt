/*
 * Session facade over a RIME engine, covering setup through initialize and deploy, key input,
 * candidate selection and commit, and schema and option control. The two probing methods have
 * default implementations that type a code, read the candidates and then clear the composition.
 */
package com.elsalin.rime

/**
 * RIME session client facade.
 *
 * Candidate probing has default implementations built on [processKeyText]
 * and [clearComposition].
 */
interface RimeSessionClient {
    val commit: String
    val version: String
    val wordCount: Int
    val isDeployed: Boolean
    val isNativeLoaded: Boolean
    val activeSchemaId: String
    var pageSize: Int

    fun initialize(sharedDir: String, userDir: String): Boolean

    fun processKey(keyCode: Int, mask: Int = 0): Boolean

    fun processKeyText(keys: String): RimeContextSnapshot

    fun selectCandidate(index: Int): String?

    fun commitComposition(): String?

    fun clearComposition()

    fun getContext(maxCandidates: Int = pageSize): RimeContextSnapshot

    fun deploy(schemaId: String = activeSchemaId): Boolean

    fun selectSchema(schemaId: String): Boolean

    fun getOption(option: String): Boolean

    fun setOption(option: String, value: Boolean)

    fun syncUserData(): Boolean

    /**
     * An empty code returns an empty list without touching the session. Otherwise the snapshot is
     * captured before clearing, so the probe leaves no composition behind.
     */
    fun probeCandidatesForCode(code: String, maxCount: Int = 8): List<String> {
        if (code.isEmpty()) return emptyList()
        val snapshot = processKeyText(code)
        clearComposition()
        return snapshot.candidates.take(maxCount).map { it.text }
    }

    /**
     * Probes each code in order, with one processKeyText and clearComposition pair per code.
     * Result i matches codes[i].
     */
    fun probeBatchCandidatesForCodes(codes: List<String>, maxCount: Int = 6): List<List<String>> {
        return codes.map { code -> probeCandidatesForCode(code, maxCount) }
    }
}
