package com.elsalin.ime.ime.jev

import com.elsalin.ime.privacy.RedactionSession

/**
 * Tracks the draft injected as composing text so that a newly selected card replaces it.
 */
class JevDraftSession {
    /**
     * -1 means no card is selected.
     */
    var selectedIndex: Int = -1
        private set
    var activeInjectedDraft: String = ""
        private set

    val hasActiveDraft: Boolean
        get() = activeInjectedDraft.isNotEmpty()

    val currentDraftText: String
        get() = activeInjectedDraft

    val selectedCardIndex: Int
        get() = selectedIndex

    fun resetSessionOnly() {
        activeInjectedDraft = ""
        selectedIndex = -1
    }

    /**
     * Replaces the previously injected draft with the selected card's text as composing text.
     */
    fun applyStrategyCard(
        target: JevDraftEditorTarget,
        cardIndex: Int,
        rawStrategyText: String,
        redactionSession: RedactionSession? = null,
    ): String {
        // Placeholders are restored before trimming and the empty check, so the stored and
        // injected draft is the restored text.
        val restored = redactionSession?.restoreSafePlaceholders(rawStrategyText) ?: rawStrategyText
        val text = restored.trim()
        // Blank card text after restoration leaves the editor and session untouched and returns
        // "".
        if (text.isEmpty()) return ""

        target.beginBatchEdit()
        try {
            // Emptying the composing region removes a draft that is still composing. The draft is
            // deleted as plain text only if emptying the composing region changed nothing and it
            // sits right before the cursor (for example, after being committed), so other text is
            // left alone.
            if (activeInjectedDraft.isNotEmpty()) {
                val window = activeInjectedDraft.length + 8
                val before = target.getTextBeforeCursor(window).toString()
                target.setComposingText("", 1)
                val tail = target.getTextBeforeCursor(window)
                if (tail.toString() == before && tail.endsWith(activeInjectedDraft)) {
                    target.deleteSurroundingText(activeInjectedDraft.length, 0)
                }
            }
            target.setComposingText(text, 1)
            activeInjectedDraft = text
            selectedIndex = cardIndex
        } finally {
            target.endBatchEdit()
        }
        return text
    }

    /** Commits the rolling draft, resets the session and returns the committed text. */
    fun commitAndFinishOnExit(target: JevDraftEditorTarget?): String {
        val committed = activeInjectedDraft
        // With no active draft or a null target, nothing reaches the editor, but the session is
        // still reset.
        if (committed.isNotEmpty() && target != null) {
            target.beginBatchEdit()
            try {
                target.finishComposingText()
            } finally {
                target.endBatchEdit()
            }
        }
        resetSessionOnly()
        return committed
    }
}
