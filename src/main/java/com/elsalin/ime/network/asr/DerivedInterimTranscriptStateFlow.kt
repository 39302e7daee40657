/*
 * Presents a flow of plain partial strings as a LiveTranscript flow with an empty finalized part
 * and a revision counter.
 */
package com.elsalin.ime.network.asr

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.StateFlow

/** 将 VAD partial 派生为合并状态；Flow 终止由 [source] 决定。 */
internal class DerivedInterimTranscriptStateFlow(
    private val source: StateFlow<String>,
) : StateFlow<LiveTranscript> {

    override val value: LiveTranscript
        get() = source.value.let { interim ->
            LiveTranscript(finalized = "", interim = interim, revision = if (interim.isEmpty()) 0L else 1L)
        }

    override val replayCache: List<LiveTranscript>
        get() = listOf(value)

    override suspend fun collect(collector: FlowCollector<LiveTranscript>): Nothing {
        var lastInterim: String? = null
        var revision = 0L
        source.collect { interim ->
            if (interim != lastInterim) {
                lastInterim = interim
                // Revision counting starts at the first non-empty partial, so the sequence "",
                // "a", "" emits revisions 0, 1, 2.
                if (interim.isNotEmpty() || revision > 0L) {
                    revision++
                }
            }
            collector.emit(LiveTranscript("", interim, revision))
        }
    }
}
