/*
 * Collects flypy dictionary emissions and passes only loaded dictionaries to the typing
 * controller; unloaded emissions are ignored.
 */
package com.elsalin.ime.ime

import com.elsalin.ime.ime.flypy.FlypyDictionary
import kotlinx.coroutines.flow.FlowCollector

internal class FlypyDictionaryCollector(
    private val service: TypeFreeInputMethodService
) : FlowCollector<FlypyDictionary> {
    override suspend fun emit(flypyDictionary: FlypyDictionary) {
        if (flypyDictionary.isLoaded) {
            service.typingController.updateFlypyDictionary(flypyDictionary)
        }
    }
}
