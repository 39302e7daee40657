package com.elsalin.ime.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.elsalin.ime.TypeFreeApp
import com.elsalin.ime.data.AppRepository
import com.elsalin.ime.data.InputScheme
import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.i18n.AppStrings
import com.elsalin.ime.ime.engine.PresetSchemaCatalog
import com.elsalin.ime.ime.engine.RimeDataManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Installs one preset schema, switches the running engine to the custom RIME scheme and saves that
 * choice. installingId holds the preset whose install is in progress.
 */
private class PresetSchemaInstallAction(
    private val repository: AppRepository,
    private val appLang: AppLang,
    private val localizedTitle: String,
    private val onFeedback: (Boolean, String) -> Unit,
    private val context: Context,
    private val rimeDataManager: RimeDataManager,
    private val preset: PresetSchemaCatalog.PresetSchemaInfo,
    private val installingId: MutableState<String?>,
) {
    suspend operator fun invoke() {
        try {
            // Only the file copy runs on the IO dispatcher. The engine switch, settings write and
            // Toast run back on the caller's context.
            withContext(Dispatchers.IO) {
                installPresetFiles(rimeDataManager, context, preset)
            }
            // Switch the running engine to the custom RIME scheme.
            TypeFreeApp.getInstance().rimeInputEngine.setInputScheme(InputScheme.RIME_CUSTOM)

            // Persist the custom RIME scheme in the settings.
            repository.updateSettings { settings ->
                settings.copy(
                    useRimeEngine = true,
                    rimeSchemaInstalled = true,
                    inputScheme = InputScheme.RIME_CUSTOM,
                )
            }

            val msg = AppStrings.pick(
                appLang,
                zhHans = "✓ 已安装并切换至「$localizedTitle」",
                en = "✓ Installed & activated \"$localizedTitle\"",
                zhHant = "✓ 已安裝並切換至「$localizedTitle」",
            )
            onFeedback(true, msg)
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
        } catch (e: Exception) {
            // Any exception, including a failure in the engine switch or settings write, is shown
            // as an install failure. A null message falls back to a localized "unknown error".
            val msg = AppStrings.pick(
                appLang,
                zhHans = "安装「$localizedTitle」失败: ${e.message ?: "未知错误"}",
                en = "Failed to install \"$localizedTitle\": ${e.message ?: "Unknown error"}",
                zhHant = "安裝「$localizedTitle」失敗: ${e.message ?: "未知錯誤"}",
            )
            onFeedback(false, msg)
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
        } finally {
            // Cleared on both success and failure, so the button always leaves its installing
            // state.
            installingId.value = null
        }
    }
}
