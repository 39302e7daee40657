/*
 * Compares each emitted version with a shared LongRef, so a repeated value does nothing. A new
 * value is stored first. Then the engine is rebound, its user words and shadow rules are reloaded,
 * and the current settings are applied again. UI flags are synced next.
 */
package com.elsalin.ime.ime

import com.elsalin.ime.TypeFreeApp
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

// Rebinds the enhanced engine and reloads its caches whenever the data version changes.
internal class VersionChangeCollector(
    private val lastVersion: Ref.LongRef,
    private val service: TypeFreeInputMethodService
) : FlowCollector<Long> {
    override suspend fun emit(value: Long) {
        if (value != lastVersion.element) {
            lastVersion.element = value
            val rimeDataManager = TypeFreeApp.instance.rimeDataManager
            service.bindCodetableEnhancedEngineIfAvailable()
            val codetableEnhancedEngine = service.typingController.codetableEnhancedEngine
            if (codetableEnhancedEngine != null) {
                codetableEnhancedEngine.reloadUserDictWordsCache()
                codetableEnhancedEngine.reloadShadowRules()
                // The engine's settings come from the flow's current value, not from a value
                // carried by this emission.
                service.applyCodetableV362Settings(codetableEnhancedEngine, service.repository.settings.value)
            }
            service.syncCodetableUiFlags()
            // Rime user data syncs on a separate IO coroutine, so emit returns without waiting for
            // it.
            service.serviceScope.launch(Dispatchers.IO) {
                service.syncRimeUserData(rimeDataManager)
            }
        }
    }
}
