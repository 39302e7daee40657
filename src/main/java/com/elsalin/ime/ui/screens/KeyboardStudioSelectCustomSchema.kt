package com.elsalin.ime.ui.screens

import android.util.Log
import com.elsalin.ime.TypeFreeApp
import com.elsalin.ime.data.InputScheme
import com.elsalin.ime.ime.engine.RimeDataManager

internal fun selectCustomSchema(
    rimeDataManager: RimeDataManager,
    targetSchemaId: String
) {
    // Failures from either call are caught and logged. If selecting the schema
    // throws, the engine is not switched to RIME_CUSTOM.
    runCatching {
        rimeDataManager.selectCustomSchemaSync(targetSchemaId)
        TypeFreeApp.instance.rimeInputEngine.setInputScheme(InputScheme.RIME_CUSTOM)
    }.onFailure { e ->
        Log.e("SelectCustomSchema", "Failed to select custom schema $targetSchemaId", e)
    }
}
