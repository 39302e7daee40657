package com.elsalin.ime.ui.screens

import com.elsalin.core.ime.enhancer.ShadowDictManager
import com.elsalin.ime.ime.engine.RimeDataManager

internal suspend fun applyShadowMutation(
    rimeDataManager: RimeDataManager,
    schemaId: String,
    mutation: ShadowDictManager.() -> Unit
) {
    // Errors from the mutation propagate. Only reload failures are swallowed, and the reload sees
    // the changed rules.
    rimeDataManager.getShadowDictManager(schemaId).mutation()
    // Reload the active schema only when the engine is ready; failures are ignored
    if (rimeDataManager.isReady) {
        runCatching { rimeDataManager.reloadActiveEnhancedSchema(schemaId) }
    }
}
