/*
 * Runs the symbol overlay as a state machine: enter() activates it with an empty buffer, then each
 * key handler extends the buffer by trie lookup, commits an action or cancels, and returns an
 * OverlayStepResult for the caller. Every exit from an active overlay goes through reset(),
 * clearing isActive and buffer together; handlers called while inactive return CancelledAndExit.
 */
package com.elsalin.core.ime.overlay

import com.elsalin.core.ime.coordinator.CommitAction
import com.elsalin.core.ime.coordinator.EnhancedCandidate

/**
 * 符号 Overlay 状态机。
 */
class OverlaySymbolController(
    var trie: SymbolTrie = SymbolTrie.defaultXiaohe(),
) {
    var isActive: Boolean = false
        private set

    var buffer: String = ""
        private set

    fun enter(): OverlayStepResult {
        isActive = true
        buffer = ""
        return OverlayStepResult.StayInOverlay
    }

    fun reset() {
        isActive = false
        buffer = ""
    }

    /**
     * The old buffer may not be a path in the new trie, so the overlay is reset.
     */
    fun updateTrie(newTrie: SymbolTrie) {
        trie = newTrie
        reset()
    }

    /**
     * Guide ';' with buffer "ab" gives ";ab"; when inactive this is an empty string.
     */
    val preeditWithGuide: String
        get() = if (isActive) "${trie.guideKey}$buffer" else ""

    fun currentCandidates(lastCommittedPreview: String = ""): List<EnhancedCandidate> {
        if (!isActive) return emptyList()
        return trie.collectCandidates(buffer, lastCommittedPreview)
    }

    fun onChar(ch: Char, asciiPunct: Boolean = false, lastCommittedPreview: String = ""): OverlayStepResult {
        if (!isActive) return OverlayStepResult.CancelledAndExit
        // The guide key (or '；' when the guide is ';') on an empty buffer commits the double-tap
        // text, using the ASCII variant if asciiPunct is set.
        if ((ch == trie.guideKey || (trie.guideKey == ';' && ch == '；')) && buffer.isEmpty()) {
            val commit = if (asciiPunct) trie.doubleTapAsciiCommit else trie.doubleTapCommit
            reset()
            return OverlayStepResult.CommitAndExit(CommitAction.PlainText(commit))
        }

        val next = buffer + ch
        val node = trie.findNode(next)
        if (node != null) {
            // A leaf entry commits at once; a node with children keeps buffering even if it has
            // its own entry.
            if (!node.hasChildren && node.entry != null) {
                val action = node.entry!!.action
                reset()
                return OverlayStepResult.CommitAndExit(action)
            }
            buffer = next
            return OverlayStepResult.StayInOverlay
        }

        // No path continues with ch: commit the buffer's own entry, handing a letter back to the
        // main schema or appending any other char as plain text.
        val prevNode = if (buffer.isNotEmpty()) trie.findNode(buffer) else null
        val prevEntry = prevNode?.entry
        if (prevEntry != null) {
            reset()
            if (ch in 'a'..'z' || ch in 'A'..'Z') {
                return OverlayStepResult.CommitAndExit(prevEntry.action, replayCharToMainSchema = ch)
            }
            return OverlayStepResult.CommitAndExit(
                CommitAction.Composite(listOf(prevEntry.action, CommitAction.PlainText(ch.toString()))),
            )
        }

        // With no entry to commit, letters cancel and other chars commit as themselves.
        reset()
        return if (ch in 'a'..'z' || ch in 'A'..'Z') {
            OverlayStepResult.CancelledAndExit
        } else {
            OverlayStepResult.CommitAndExit(CommitAction.PlainText(ch.toString()))
        }
    }

    fun onSpace(lastCommittedPreview: String = ""): OverlayStepResult {
        if (!isActive) return OverlayStepResult.CancelledAndExit
        val candidates = currentCandidates(lastCommittedPreview)
        val top = candidates.firstOrNull()
        reset()
        return if (top != null) {
            OverlayStepResult.CommitAndExit(top.action)
        } else {
            OverlayStepResult.CancelledAndExit
        }
    }

    fun onSelectCandidate(index: Int, lastCommittedPreview: String = ""): OverlayStepResult {
        if (!isActive) return OverlayStepResult.CancelledAndExit
        // An out-of-range index keeps the overlay and buffer unchanged.
        val candidate = currentCandidates(lastCommittedPreview).getOrNull(index) ?: return OverlayStepResult.StayInOverlay
        reset()
        return OverlayStepResult.CommitAndExit(candidate.action)
    }

    fun onBackspace(): OverlayStepResult {
        if (!isActive) return OverlayStepResult.CancelledAndExit
        return if (buffer.isEmpty()) {
            reset()
            OverlayStepResult.CancelledAndExit
        } else {
            buffer = buffer.dropLast(1)
            OverlayStepResult.StayInOverlay
        }
    }

    fun onEscape(): OverlayStepResult {
        reset()
        return OverlayStepResult.CancelledAndExit
    }
}
