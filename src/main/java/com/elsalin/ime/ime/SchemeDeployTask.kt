/*
 * Deploys a Rime schema, then refreshes the enhanced codetable engine on the main thread.
 */
package com.elsalin.ime.ime

import com.elsalin.ime.ime.engine.RimeDataManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class SchemeDeployTask(
    private val dm: RimeDataManager,
    private val schemaId: String,
    private val service: TypeFreeInputMethodService,
) {
    suspend operator fun invoke() {
        // The deploy runs in the caller's coroutine context before any engine update.
        dm.rimeBridge.deploy(schemaId)
        // Engine state is only touched on the main thread
        withContext(Dispatchers.Main) {
            val enhanced = service.typingController.codetableEnhancedEngine
            // An identity check: settings are reapplied only if the bound enhanced engine is the
            // active engine, otherwise nothing changes.
            if (enhanced != null && service.typingController.activeEngine === enhanced) {
                enhanced.coordinator.updateProfile(enhanced.activeProfile)
                val settings = service.repository.settings.value
                // Settings are read after deployment, so the latest values are applied.
                service.applyCodetableV362Settings(enhanced, settings)
                enhanced.setIncognitoMode(service._imeState.value.isIncognitoMode)
                enhanced.setFixedCandidateOrder(settings.fixedCandidateOrder)
            }
        }
    }
}
