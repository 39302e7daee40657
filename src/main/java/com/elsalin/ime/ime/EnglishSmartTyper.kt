/*
 * Auto-corrects the English word just before a delimiter, using a table of missing-apostrophe
 * contractions and one of common typos, and lets one backspace undo that correction.
 * onCommitDelimiter records a pending revert whenever it returns a correction. onBackspace
 * consumes it only if the text before the cursor still ends with the committed text. It then
 * stores the lowercased original word so the next delimiter after that word leaves it uncorrected.
 * onRegularInputCommitted and resetSession clear both pieces of state. The companion's stateless
 * helpers decide when prose assist and auto-capitalization apply, extract the trailing word and
 * pick a case-matched replacement.
 */
package com.elsalin.ime.ime

import android.text.InputType
import android.view.inputmethod.EditorInfo
import java.util.Locale

class EnglishSmartTyper {
    data class AutoCorrectCommit(
        val deleteBeforeLength: Int,
        val textToCommit: String,
        val originalToken: String,
        val replacementText: String,
    )

    /**
     * Deleting deleteBeforeLength characters removes the corrected word and its delimiter; only
     * restoredToken is written back, so the delimiter is dropped.
     */
    data class BackspaceRevert(
        val deleteBeforeLength: Int,
        val restoredToken: String,
    )

    private data class PendingRevertState(
        val originalToken: String,
        val committedTextWithDelimiter: String,
    )

    /**
     * Set only when a correction is returned; every delimiter, backspace, regular input or reset
     * clears it, so only the latest correction can be undone, and only once.
     */
    private var pendingRevert: PendingRevertState? = null

    // Lowercased token the user reverted with backspace; it is not corrected again on the next delimiter.
    private var suppressedLowerToken: String? = null

    fun resetSession() {
        pendingRevert = null
        suppressedLowerToken = null
    }

    fun onRegularInputCommitted() {
        pendingRevert = null
        suppressedLowerToken = null
    }

    fun onCommitDelimiter(
        textBeforeCursor: String,
        delimiter: String,
        inputType: Int,
        imeOptions: Int,
        isChineseMode: Boolean,
        englishAutoCorrectEnabled: Boolean,
    ): AutoCorrectCommit? {
        pendingRevert = null
        if (!englishAutoCorrectEnabled) {
            suppressedLowerToken = null
            return null
        }
        if (!shouldEnableEnglishProseAssist(
                inputType = inputType,
                imeOptions = imeOptions,
                isChineseMode = isChineseMode,
            )
        ) {
            suppressedLowerToken = null
            return null
        }

        // An empty delimiter returns before touching suppressedLowerToken, so a suppression
        // carries over to the next real delimiter.
        if (delimiter.isEmpty()) {
            return null
        }

        val token = extractProseTrailingWord(textBeforeCursor)
        if (token == null) {
            suppressedLowerToken = null
            return null
        }
        val lowerToken = token.lowercase(Locale.ROOT)
        // After a revert of "dont", typing a space checks "dont" against the suppressed token and
        // returns null, leaving the word as typed and clearing the suppression.
        if (suppressedLowerToken == lowerToken) {
            suppressedLowerToken = null
            return null
        }
        suppressedLowerToken = null
        val replacement = resolveReplacement(token) ?: return null
        // No correction means no pending revert, so a later backspace deletes normally.
        if (replacement == token) return null
        val textToCommit = "$replacement$delimiter"
        pendingRevert = PendingRevertState(
            originalToken = token,
            committedTextWithDelimiter = textToCommit,
        )
        return AutoCorrectCommit(
            deleteBeforeLength = token.length,
            textToCommit = textToCommit,
            originalToken = token,
            replacementText = replacement,
        )
    }

    fun onBackspace(textBeforeCursor: String): BackspaceRevert? {
        val pending = pendingRevert ?: return null
        pendingRevert = null
        // If the cursor moved or the text was edited, nothing is reverted; the pending state is
        // already gone either way.
        if (!textBeforeCursor.endsWith(pending.committedTextWithDelimiter)) {
            return null
        }

        suppressedLowerToken = pending.originalToken.lowercase(Locale.ROOT)
        return BackspaceRevert(
            deleteBeforeLength = pending.committedTextWithDelimiter.length,
            restoredToken = pending.originalToken,
        )
    }

    companion object {
        /**
         * Keys are lowercase because resolveReplacement looks words up lowercased and checks this
         * map before TYPO_MAP.
         */
        private val CONTRACTION_MAP: Map<String, String> = mapOf(
            "i" to "I",
            "im" to "I'm",
            "ive" to "I've",
            "dont" to "don't",
            "cant" to "can't",
            "wont" to "won't",
            "didnt" to "didn't",
            "doesnt" to "doesn't",
            "isnt" to "isn't",
            "arent" to "aren't",
            "wasnt" to "wasn't",
            "werent" to "weren't",
            "hasnt" to "hasn't",
            "havent" to "haven't",
            "hadnt" to "hadn't",
            "wouldnt" to "wouldn't",
            "couldnt" to "couldn't",
            "shouldnt" to "shouldn't",
            "thats" to "that's",
            "whats" to "what's",
            "heres" to "here's",
            "theres" to "there's",
            "youre" to "you're",
            "theyre" to "they're",
        )

        private val TYPO_MAP: Map<String, String> = mapOf(
            "teh" to "the",
            "recieve" to "receive",
            "becuase" to "because",
            "definately" to "definitely",
            "seperate" to "separate",
            "occured" to "occurred",
            "adress" to "address",
            "thier" to "their",
            "wierd" to "weird",
            "untill" to "until",
            "alot" to "a lot",
            "wich" to "which",
            "tommorow" to "tomorrow",
            "accomodate" to "accommodate",
        )

        /**
         * Only these characters may directly precede a corrected word; apostrophes are absent, so
         * in "can't" the trailing "t" is never taken as a word.
         */
        private val PROSE_WORD_BOUNDARY_CHARS: Set<Char> = setOf(
            ' ',
            '\n',
            '\t',
            '\r',
            '"',
            '“',
            '‘',
            '(',
            '[',
            '{',
            '—',
        )

        fun shouldEnableEnglishProseAssist(
            inputType: Int,
            imeOptions: Int,
            isChineseMode: Boolean,
        ): Boolean {
            if (isChineseMode) return false
            if (ImeLogic.isPasswordEditorInputType(inputType)) return false
            if (ImeLogic.isAsciiPreferredEditor(inputType, imeOptions)) return false
            if (imeOptions and EditorInfo.IME_FLAG_FORCE_ASCII != 0) return false

            // The TYPE_NULL class is allowed through, so an editor with no declared input type
            // still gets assist.
            val inputClass = inputType and InputType.TYPE_MASK_CLASS
            if (
                inputClass != InputType.TYPE_NULL &&
                inputClass != InputType.TYPE_CLASS_TEXT
            ) {
                return false
            }

            if (inputClass == InputType.TYPE_CLASS_TEXT) {
                val variation = inputType and InputType.TYPE_MASK_VARIATION
                if (
                    variation == InputType.TYPE_TEXT_VARIATION_URI ||
                    variation == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS ||
                    variation == InputType.TYPE_TEXT_VARIATION_FILTER ||
                    variation == InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS
                ) {
                    return false
                }
            }
            return true
        }

        fun shouldAutoCapitalize(
            textBeforeCursor: String,
            inputType: Int,
            imeOptions: Int,
            isChineseMode: Boolean,
            englishAutoCapEnabled: Boolean,
        ): Boolean {
            if (!englishAutoCapEnabled) return false
            if (
                !shouldEnableEnglishProseAssist(
                    inputType = inputType,
                    imeOptions = imeOptions,
                    isChineseMode = isChineseMode,
                )
            ) {
                return false
            }

            // Person-name fields capitalize every word.
            if (
                (inputType and InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_TEXT &&
                (inputType and InputType.TYPE_MASK_VARIATION) == InputType.TYPE_TEXT_VARIATION_PERSON_NAME &&
                textBeforeCursor.endsWith(" ")
            ) {
                return true
            }

            // Empty text, all-blank text or a trailing newline starts a sentence.
            if (textBeforeCursor.isEmpty()) return true
            if (textBeforeCursor.all { it == ' ' || it == '	' }) return true

            val last = textBeforeCursor.last()
            if (last == '\n') return true
            if (last != ' ' && last != '	') return false

            // Skip trailing spaces and tabs back to the last visible character; for "Hi.  " scan
            // lands on '.'.
            var scan = textBeforeCursor.length - 1
            while (scan >= 0 && (textBeforeCursor[scan] == ' ' || textBeforeCursor[scan] == '	')) {
                scan--
            }
            if (scan < 0) return true
            if (textBeforeCursor[scan] == '\n') return true

            // Closing quotes and brackets are stepped over, so "He said \"Stop.\" " still
            // capitalizes because the '.' sits inside the quote.
            var quotePos = scan
            while (
                quotePos >= 0 && (
                    textBeforeCursor[quotePos] == '"' ||
                    textBeforeCursor[quotePos] == '”' ||
                    textBeforeCursor[quotePos] == '\'' ||
                    textBeforeCursor[quotePos] == '’' ||
                    textBeforeCursor[quotePos] == ')' ||
                    textBeforeCursor[quotePos] == ']'
                )
            ) {
                quotePos--
            }

            if (quotePos >= 0 && (textBeforeCursor[quotePos] == '.' || textBeforeCursor[quotePos] == '?' || textBeforeCursor[quotePos] == '!')) {
                return true
            }
            // A space after a word or comma, as in "Hello ", does not capitalize.
            return false
        }

        fun extractProseTrailingWord(textBeforeCursor: String): String? {
            if (textBeforeCursor.isEmpty()) return null
            // Walk back over ASCII letters only; digits, apostrophes and non-ASCII letters end the
            // word.
            var start = textBeforeCursor.length
            while (start > 0) {
                val ch = textBeforeCursor[start - 1]
                val isAsciiLetter = ch in 'a'..'z' || ch in 'A'..'Z'
                if (!isAsciiLetter) break
                start--
            }
            // The text ends in a non-letter, so there is no trailing word.
            if (start == textBeforeCursor.length) return null

            val prev = textBeforeCursor.getOrNull(start - 1)
            // Start of text (null) counts as a boundary; "say(dont" yields "dont" but "x2dont"
            // yields null.
            if (prev != null && prev !in PROSE_WORD_BOUNDARY_CHARS) {
                return null
            }
            return textBeforeCursor.substring(start)
        }

        fun resolveReplacement(word: String): String? {
            if (word.isEmpty()) return null
            val lowerWord = word.lowercase(Locale.ROOT)
            val replacementTemplate =
                CONTRACTION_MAP[lowerWord]
                    ?: TYPO_MAP[lowerWord]
                    ?: return null
            // Only lowercase "i" becomes "I"; "I" already matches and gets null.
            if (lowerWord == "i") {
                return if (word == "i") replacementTemplate else null
            }

            // Casing is allowed only as all lowercase, all uppercase or initial capital; "DoNt"
            // returns null.
            val hasUnsupportedMixedCase =
                word.any { it.isUpperCase() } &&
                    !word.all { it.isUpperCase() } &&
                    !(
                        word[0].isUpperCase() &&
                            word.drop(1).all { it.isLowerCase() }
                    )
            if (hasUnsupportedMixedCase) {
                return null
            }

            return when {
                word == "IM" -> null
                // "DONT" becomes "DON'T".
                word.all { it.isUpperCase() } && word.length >= 2 -> replacementTemplate.uppercase(Locale.ROOT)
                // Only the first letter of the template is title-cased, so "Alot" becomes "A lot"
                // and "Teh" becomes "The".
                word[0].isUpperCase() && word.drop(1).all { it.isLowerCase() } ->
                    if (replacementTemplate.isNotEmpty()) {
                        buildString {
                            append(replacementTemplate[0].titlecase(Locale.ROOT))
                            append(replacementTemplate.substring(1))
                        }
                    } else {
                        replacementTemplate
                    }
                else -> replacementTemplate
            }
        }
    }
}
