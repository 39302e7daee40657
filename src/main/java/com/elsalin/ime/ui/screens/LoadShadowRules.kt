package com.elsalin.ime.ui.screens

import com.elsalin.core.ime.enhancer.ShadowDictManager
import com.elsalin.ime.ime.engine.RimeDataManager

internal fun loadShadowRules(
    rimeDataManager: RimeDataManager,
    schemaId: String
): ShadowDictManager.ShadowRuleState {
    // Falls back to an empty rule state if loading fails
    return runCatching {
        // Also covers failures getting the manager, since both calls sit inside runCatching.
        rimeDataManager.getShadowDictManager(schemaId).loadRules()
    }.getOrDefault(ShadowDictManager.ShadowRuleState())
}
