/*
 * Holds offline model settings, defaulting to mode OFF with both slots on, and converts them to
 * the core data type.
 */
package com.elsalin.ime.data

import com.elsalin.core.offline.OfflineMode
import com.elsalin.core.offline.OfflineModelConfigData

data class OfflineModelConfig(
    val mode: OfflineMode = OfflineMode.OFF,
    val asrSlotOn: Boolean = true,
    val slmSlotOn: Boolean = true,
    val selectedAsrModelId: String? = null,
    val selectedSlmModelId: String? = null,
    val schemaVersion: Int = 1
) {
    /**
     * Fields pass by position, so reordering these parameters could swap same-typed values.
     */
    fun toCoreData(): OfflineModelConfigData =
        OfflineModelConfigData(
            mode,
            asrSlotOn,
            slmSlotOn,
            selectedAsrModelId,
            selectedSlmModelId,
            schemaVersion
        )
}
