package com.elsalin.ime.ui.screens

import com.elsalin.ime.TypeFreeApp
import com.elsalin.ime.data.InputScheme
import com.elsalin.ime.ime.engine.RimeDataManager

internal fun selectCustomSchema(
    rimeDataManager: RimeDataManager,
    targetSchemaId: String
) {
    // Failures from either call are caught and dropped with no report. If selecting the schema
    // throws, the engine is not switched to RIME_CUSTOM.
    runCatching {
        rimeDataManager.selectCustomSchemaSync(targetSchemaId)
        TypeFreeApp.instance.rimeInputEngine.setInputScheme(InputScheme.RIME_CUSTOM)
    }
}
