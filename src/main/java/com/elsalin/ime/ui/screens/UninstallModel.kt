/*
 * Removes an installed local model and keeps the offline configuration pointing at a usable model.
 * It deletes the model through the registry, reads the registry snapshot afterward, and resets the
 * slot's selection if it named the removed model. It then shows a localized toast.
 */
package com.elsalin.ime.ui.screens

import android.content.Context
import android.widget.Toast
import com.elsalin.core.offline.LocalModelDescriptor
import com.elsalin.core.offline.LocalModelRegistrySnapshot
import com.elsalin.core.offline.LocalModelSlot
import com.elsalin.core.offline.OfflineModelCatalog
import com.elsalin.ime.data.AppRepository
import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.i18n.AppStrings
import com.elsalin.ime.localai.LocalModelRegistry

internal suspend fun uninstallModel(
    registry: LocalModelRegistry?,
    target: LocalModelDescriptor,
    repository: AppRepository,
    context: Context,
    lang: AppLang,
    targetDisp: String,
) {
        registry?.deleteModel(target.id)
        // The snapshot is read after deleteModel returns, so the fallback search works on the
        // post-removal state. With no registry, nothing is deleted and a default snapshot is used.
        val nextSnapshot = registry?.snapshot?.value ?: LocalModelRegistrySnapshot()
        // If the removed model was selected, fall back to the first still-installed model of the same slot.
        repository.updateOfflineConfig { current ->
            when (target.slot) {
                LocalModelSlot.ASR -> {
                    // Only a selection equal to the removed id changes. Any other selection is
                    // returned as is.
                    if (current.selectedAsrModelId == target.id) {
                        // Searches in catalog order, and the result is null when nothing is
                        // installed. For example, if the catalog is [A, B, C], A is removed and
                        // only C remains installed, the selection becomes C.
                        val nextId = OfflineModelCatalog.asrModels.firstOrNull { nextSnapshot.isInstalled(it.id) }?.id
                        current.copy(selectedAsrModelId = nextId)
                    } else current
                }
                LocalModelSlot.SLM -> {
                    if (current.selectedSlmModelId == target.id) {
                        val nextId = OfflineModelCatalog.slmModels.firstOrNull { nextSnapshot.isInstalled(it.id) }?.id
                        current.copy(selectedSlmModelId = nextId)
                    } else current
                }
            }
        }
        Toast.makeText(
            context,
            AppStrings.pick(
                lang,
                "已卸载「$targetDisp」",
                "Uninstalled \"$targetDisp\"",
                "已解除安裝「$targetDisp」",
            ),
            Toast.LENGTH_SHORT,
        ).show()
}
