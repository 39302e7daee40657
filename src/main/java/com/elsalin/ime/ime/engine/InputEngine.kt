/*
 * Contract between input handling and a composition engine. State is observed through a StateFlow,
 * and keys and selections return EngineResult. Optional hooks have empty default bodies, so an
 * implementation may ignore them.
 */
package com.elsalin.ime.ime.engine

import com.elsalin.ime.data.SnippetEntry
import kotlinx.coroutines.flow.StateFlow

interface InputEngine {
    val state: StateFlow<EngineState>

    fun onKey(key: KeyInput): EngineResult
    fun select(index: Int): EngineResult
    fun clear()
    fun flush(): String

    fun setIncognitoMode(incognito: Boolean) {}
    fun setFixedCandidateOrder(fixedOrder: Boolean?) {}
    fun updateSnippets(snippets: List<SnippetEntry>, nowMillis: Long = System.currentTimeMillis()) {}
    fun requestMoreCandidates(minCount: Int = 60) {}
    fun recordExternalCommit(text: String) {}
}
