package com.elsalin.ime.ui.screens

import com.elsalin.core.ime.enhancer.ShadowDictManager
import com.elsalin.ime.ime.engine.RimeDataManager

private suspend fun applyShadowMutation(
    mutation: (ShadowDictManager) -> Unit,
    rimeDataManager: RimeDataManager,
    schemaId: String,
) {
    mutation(rimeDataManager.getShadowDictManager(schemaId))
    // The edit is always applied; the reload runs only when ready, and its errors are swallowed.
    if (!rimeDataManager.isReady()) return
    runCatching {
        rimeDataManager.reloadActiveEnhancedSchema(schemaId)
    }
}
