package com.elsalin.ime.data

import java.util.UUID

/**
 * Phrase snippet with an optional Flypy slash code and optional voice triggers.
 * @param voiceTriggers trigger phrases, parsed by [SnippetMatcher.parseTriggerList]
 * @param flypyCode e.g. "/kd" or "kd"
 */
data class SnippetEntry(
    val id: String = UUID.randomUUID().toString(),
    val title: String,
    val voiceTriggers: String,
    val flypyCode: String = "",
    val content: String,
    val enabled: Boolean = true,
)
