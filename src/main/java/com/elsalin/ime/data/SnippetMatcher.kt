/*
 * Matches spoken transcripts and slash codes to snippets, without keeping any state.
 * matchVoiceTranscript normalizes the transcript three ways: as spoken, without leading fillers
 * and polite words, and without those plus an action verb. It returns the first enabled snippet
 * with non-blank content whose trigger equals any of the three. Slash codes are reduced to a slash
 * followed by up to four lowercase letters.
 */
package com.elsalin.ime.data

/**
 * Pure helpers for matching snippets.
 */
object SnippetMatcher {

    /**
     * The group repeats (+), so stacked openers like "嗯嗯请帮我" are stripped in one pass.
     */
    private val LEADING_POLITE_REGEX = Regex(
        "^(呃+|啊+|嗯+|那个|就是|请帮我|帮我|麻烦|请|立?即)+"
    )

    /**
     * Here the fillers are optional (*) but a verb is required; without a verb nothing is removed
     * and the transcript stays whole.
     */
    private val LEADING_ACTION_VERB_REGEX = Regex(
        "^(呃+|啊+|嗯+|那个|就是|请帮我|帮我|麻烦|请|立?即)*(输入|发送|插入|展开|打上|打出|粘贴|发)(一下)?"
    )

    private val PUNCT_AND_SPACE_REGEX = Regex("")

    /**
     * Match a voice transcript against enabled snippets.
     */
    fun matchVoiceTranscript(rawTranscript: String, snippets: List<SnippetEntry>): SnippetEntry? {
        if (rawTranscript.isBlank() || snippets.isEmpty()) return null
        val trimmed = rawTranscript.trim()
        val voiceHead = normalizePhrase(trimmed)
        if (voiceHead.isEmpty()) return null
        val withoutPolite = normalizePhrase(trimmed.replaceFirst(LEADING_POLITE_REGEX, ""))
        val withoutVerb = normalizePhrase(trimmed.replaceFirst(LEADING_ACTION_VERB_REGEX, ""))

        for (s in snippets) {
            if (!s.enabled || s.content.isBlank()) continue
            for (trigger in parseTriggerList(s.voiceTriggers)) {
                val t = normalizePhrase(trigger)
                // Triggers shorter than two characters after normalizing are skipped, so a single
                // character can never match.
                if (t.length < 2) continue
                if (voiceHead == t ||
                    (withoutPolite.isNotEmpty() && withoutPolite == t) ||
                    (withoutVerb.isNotEmpty() && withoutVerb == t)
                ) {
                    // The first match wins: snippet order, then trigger order, settles ties.
                    return s
                }
            }
        }
        return null
    }

    fun parseTriggerList(rawTriggers: String): List<String> =
        rawTriggers.split(*charArrayOf())
            .map { it.trim() }
            .filter { it.isNotEmpty() }

    /** Lowercase code of at most four letters a-z, prefixed with "/", or empty when there are none. */
    fun normalizeFlypyCode(rawCode: String): String {
        val lower = rawCode.trim().lowercase()
        if (lower.isEmpty()) return ""
        val core = lower.trimStart(*charArrayOf())
        val letters = buildString {
            for (c in core) {
                if (c in 'a'..'z') {
                    append(c)
                    // Stops at four letters, so " /KDab3x" gives "/kdab".
                    if (this.length >= 4) break
                }
            }
        }
        // Input with no letters a-z, such as "/12", yields an empty code.
        if (letters.isEmpty()) return ""
        return "/$letters"
    }

    /** Code without leading slash. */
    fun extractSlashSnippetCode(rawCode: String): String =
        normalizeFlypyCode(rawCode).removePrefix("/")

    @Deprecated(
        "Replaced in v3.5.0 by top bar [🔍 问AI] capsule and AskAiCardPanel; kept for unit test compatibility.",
    )
    fun extractEqualEqualAskAiQuery(editorText: String): String? {
        val t = editorText.trim()
        val body = when {
            t.startsWith("==") -> t.removePrefix("==")
            t.startsWith("＝＝") -> t.removePrefix("＝＝")
            t.startsWith("") -> t.removePrefix("")
            t.startsWith("") -> t.removePrefix("")
            else -> return null
        }.trim()
        // Rejects bodies under two characters or made only of equals signs, so "===" leaves "="
        // and returns null.
        if (body.length < 2 || body.all { it == '=' || it == '＝' }) return null
        return body
    }

    private fun normalizePhrase(input: String): String =
        input.trim().lowercase().replace(PUNCT_AND_SPACE_REGEX, "")
}
