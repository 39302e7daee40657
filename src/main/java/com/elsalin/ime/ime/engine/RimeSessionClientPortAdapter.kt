/*
 * Adapts a RimeSessionClient to the RimeCoreSessionPort interface. Each key or selection is
 * forwarded to the client, then the client's context is read back and repacked as a
 * RimeDecodeFrame with candidates as (text, comment) pairs. Only sendChar reads the client's
 * commit and reports it as autoCommittedText; the backspace and selection frames leave it unset.
 * All calls share one client session, so every frame reflects the keys sent before it.
 */
package com.elsalin.ime.ime.engine

import com.elsalin.core.ime.coordinator.RimeCoreSessionPort
import com.elsalin.core.ime.coordinator.RimeDecodeFrame
import com.elsalin.rime.RimeSessionClient

/**
 * Thin adapter from [RimeSessionClient] to [RimeCoreSessionPort].
 *
 * Candidates are passed on as (text, comment) pairs in a [RimeDecodeFrame].
 */
class RimeSessionClientPortAdapter(
    val client: RimeSessionClient,
) : RimeCoreSessionPort {
    override fun sendChar(ch: Char): RimeDecodeFrame {
        // The character's code is passed as the key code with modifier mask 0.
        client.processKey(ch.code, 0)
        // Commit is read after the key and before the context; an empty string becomes null, so a
        // key that commits nothing gives no autoCommittedText.
        val commit = client.commit
        // The candidate count comes from the client's pageSize, whereas currentFrame takes it from
        // the caller.
        val ctx = client.getContext(client.pageSize)
        return RimeDecodeFrame(
            rawInput = ctx.rawInput,
            preedit = ctx.preedit,
            candidates = ctx.candidates.map { (it.text to it.comment) },
            autoCommittedText = commit.ifEmpty { null },
            hasMore = ctx.hasMore,
        )
    }

    override fun sendBackspace(): RimeDecodeFrame {
        // 0xFF08 is the X11 BackSpace keysym, sent with no modifiers.
        client.processKey(0xFF08, 0)
        val ctx = client.getContext(client.pageSize)
        return RimeDecodeFrame(
            rawInput = ctx.rawInput,
            preedit = ctx.preedit,
            candidates = ctx.candidates.map { (it.text to it.comment) },
            hasMore = ctx.hasMore,
        )
    }

    override fun selectCandidate(index: Int): Pair<String?, RimeDecodeFrame> {
        // The committed text is returned unchanged, paired with the context read after the
        // selection.
        val committed = client.selectCandidate(index)
        val ctx = client.getContext(client.pageSize)
        return committed to RimeDecodeFrame(
            rawInput = ctx.rawInput,
            preedit = ctx.preedit,
            candidates = ctx.candidates.map { (it.text to it.comment) },
            hasMore = ctx.hasMore,
        )
    }

    override fun commitCurrentComposition(): String? = client.commitComposition()

    override fun clearComposition() = client.clearComposition()

    override fun currentFrame(maxCandidates: Int): RimeDecodeFrame {
        val ctx = client.getContext(maxCandidates)
        return RimeDecodeFrame(
            rawInput = ctx.rawInput,
            preedit = ctx.preedit,
            candidates = ctx.candidates.map { (it.text to it.comment) },
            hasMore = ctx.hasMore,
        )
    }

    override fun setOption(option: String, value: Boolean) = client.setOption(option, value)

    override fun getOption(option: String): Boolean = client.getOption(option)

    /**
     * Passes the code list and limit straight to the client and returns its per-code candidate
     * lists.
     */
    override fun probeBatchCandidates(codes: List<String>, maxCount: Int): List<List<String>> =
        client.probeBatchCandidatesForCodes(codes, maxCount)
}
