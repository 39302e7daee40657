/*
 * Copies a scheme archive from a URI into the engine's data store off the main thread, then
 * switches both the running engine and the saved settings to the custom scheme. After that it
 * updates the caller's label and preset state and shows a toast. Any failure instead shows an
 * error toast. The busy flag is cleared on both paths.
 */
package com.elsalin.ime.ui.screens

import android.content.Context
import android.net.Uri
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.elsalin.ime.TypeFreeApp
import com.elsalin.ime.data.AppRepository
import com.elsalin.ime.data.InputScheme
import com.elsalin.ime.ime.engine.RimeDataManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun importZipScheme(
    repository: AppRepository,
    context: Context,
    uri: Uri,
    rimeDataManager: RimeDataManager,
    customZipImportedLabel: MutableState<String?>,
    selectedPresetId: MutableState<String>,
    isApplyingScheme: MutableState<Boolean>,
) {
        try {
            // The import runs on the IO dispatcher. If it throws, the engine and settings are left
            // unchanged and control goes to the catch.
            val result = withContext(Dispatchers.IO) {
                importEnhancedSchemaFromUri(context, uri, rimeDataManager)
            }
            TypeFreeApp.instance.rimeInputEngine.setInputScheme(InputScheme.RIME_CUSTOM)
            repository.updateSettings {
                it.copy(inputScheme = InputScheme.RIME_CUSTOM)
            }
            // A blank display name falls back to a fixed default label, so the toast never shows
            // empty quotes.
            val label = result.displayName.ifBlank { "自定义方案" }
            customZipImportedLabel.value = label
            selectedPresetId.value = "__imported_zip__"
            Toast.makeText(context, "✓ 已导入「$label」", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Toast.makeText(context, "导入失败：${e.message ?: "格式不支持"}", Toast.LENGTH_LONG).show()
        } finally {
            isApplyingScheme.value = false
        }
}
