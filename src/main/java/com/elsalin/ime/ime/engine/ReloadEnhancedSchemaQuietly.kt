package com.elsalin.ime.ime.engine

/**
 * Any failure is discarded; callers get no signal that the reload failed.
 */
internal fun RimeDataManager.reloadEnhancedSchemaQuietly(sid: String) {
    runCatching { reloadActiveEnhancedSchemaSync(sid) }
}
