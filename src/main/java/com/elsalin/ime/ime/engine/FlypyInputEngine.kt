/*
 * Adapts a FlypyEngine delegate to the InputEngine contract. Keys, candidate picks, and snippet or
 * dictionary updates go to the delegate, and its FlypyAction results become EngineResult values.
 * After each call that can change the composition, syncState rebuilds an EngineState from the
 * delegate's composing code and candidates and publishes it. Observers of state therefore see the
 * outcome of the delegate call.
 */
package com.elsalin.ime.ime.engine

import com.elsalin.ime.data.SnippetEntry
import com.elsalin.ime.ime.flypy.FlypyAction
import com.elsalin.ime.ime.flypy.FlypyDictionary
import com.elsalin.ime.ime.flypy.FlypyEngine
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class FlypyInputEngine(
    val delegate: FlypyEngine = FlypyEngine(),
) : InputEngine {
    /**
     * Seeded at construction so collectors immediately get the delegate's current composition
     * instead of a placeholder.
     */
    private val _state = MutableStateFlow(snapshotState())
    override val state: StateFlow<EngineState> = _state.asStateFlow()

    var isIncognitoMode: Boolean = false
        private set

    var fixedCandidateOrder: Boolean? = null
        private set

    val dictionary: FlypyDictionary
        get() = delegate.dictionary

    val isComposing: Boolean
        get() = delegate.isComposing

    override fun onKey(key: KeyInput): EngineResult {
        return when (key) {
            is KeyInput.CharKey -> {
                val action = delegate.onCharInput(key.char, key.nowMillis)
                syncState()
                mapAction(action)
            }

            is KeyInput.Backspace -> {
                val consumed = delegate.onBackspace(key.nowMillis)
                syncState()
                // When the delegate reports nothing to delete, PassThrough hands the key back to
                // the caller.
                if (consumed) EngineResult.Consumed else EngineResult.PassThrough
            }

            KeyInput.Space -> {
                // Space reaches the delegate only while composing; otherwise PassThrough returns
                // it to the caller.
                if (!delegate.isComposing) {
                    EngineResult.PassThrough
                } else {
                    val action = delegate.onSpace()
                    syncState()
                    mapAction(action)
                }
            }

            KeyInput.Enter -> {
                // Enter always goes to the delegate. A non-null result is committed with
                // remainComposing false, and null passes the key through.
                val flush = delegate.onEnterWhenComposing()
                syncState()
                if (flush != null) {
                    EngineResult.Commit(flush, remainComposing = false)
                } else {
                    EngineResult.PassThrough
                }
            }

            is KeyInput.CommaOrPeriod -> {
                val action =
                    delegate.onCommaOrPeriod(key.isComma, commaPeriodQuickSelect = key.commaPeriodQuickSelect)
                syncState()
                mapAction(action)
            }
        }
    }

    override fun select(index: Int): EngineResult {
        val action = delegate.selectCandidate(index)
        syncState()
        return mapAction(action)
    }

    override fun clear() {
        delegate.resetComposing()
        syncState()
    }

    /**
     * Unlike clear, this republishes state only when the delegate reports it had something to
     * clear, and it returns that flag.
     */
    fun clearComposing(): Boolean {
        val had = delegate.clearComposing()
        if (had) {
            syncState()
        }
        return had
    }

    override fun flush(): String {
        val flushed = delegate.flushTopCandidateOrClear()
        syncState()
        return flushed
    }

    override fun setIncognitoMode(incognito: Boolean) {
        isIncognitoMode = incognito
    }

    override fun setFixedCandidateOrder(fixedOrder: Boolean?) {
        fixedCandidateOrder = fixedOrder
    }

    override fun updateSnippets(snippets: List<SnippetEntry>, nowMillis: Long) {
        delegate.updateSnippets(snippets, nowMillis)
        syncState()
    }

    override fun recordExternalCommit(text: String) {
        delegate.recordExternalCommit(text)
    }

    fun updateDictionary(newDict: FlypyDictionary, nowMillis: Long = System.currentTimeMillis()) {
        delegate.updateDictionary(newDict, nowMillis)
        syncState()
    }

    /**
     * ConsumedComposing maps to Consumed, and CommitText keeps its text and whether composing
     * continues.
     */
    private fun mapAction(action: FlypyAction): EngineResult = when (action) {
        FlypyAction.ConsumedComposing -> EngineResult.Consumed
        is FlypyAction.CommitText -> EngineResult.Commit(action.committed, action.remainComposing)
    }

    /**
     * Because this is public, changes made on delegate directly become visible to state only after
     * it is called.
     */
    fun syncState() {
        _state.value = snapshotState()
    }

    /**
     * preedit and rawCode both take the composing code, and isGenerating is always false. For
     * example, code "ni" gives isComposing true, while "" gives false.
     */
    private fun snapshotState(): EngineState {
        val composing = delegate.composingCode
        return EngineState(
            preedit = composing,
            rawCode = composing,
            candidates = delegate.candidates,
            isGenerating = false,
            isComposing = composing.isNotEmpty(),
        )
    }
}
