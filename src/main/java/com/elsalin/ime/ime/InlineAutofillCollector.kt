/*
 * Copies each emitted inline autofill state into the service's IME state flow, replacing only its
 * inlineAutofillState field.
 */
package com.elsalin.ime.ime

import com.elsalin.ime.ime.autofill.InlineAutofillUiState
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class InlineAutofillCollector(
    private val service: TypeFreeInputMethodService
) : FlowCollector<InlineAutofillUiState> {
    override suspend fun emit(state: InlineAutofillUiState) {
        service._imeState.update { it.copy(inlineAutofillState = state) }
    }
}
