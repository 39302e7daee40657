/*
 * Installs a bundled preset RIME schema from its asset path, then switches the running engine and
 * the saved settings to the custom RIME scheme, and reports the outcome in the chosen language
 * through the feedback callback and a long toast. The top-level function and the class-based
 * action run the same order of steps: install on the IO dispatcher, switch the engine, update
 * settings, then report. An exception thrown by any of these steps skips the rest and becomes a
 * failure message. Both versions clear the shared installingId state in finally, so it ends up
 * null whether the install succeeds or fails.
 */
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
import com.elsalin.core.ime.importer.SchemaImportResult

/**
 * In this function form, the callback message says the scheme was switched and the toast says it
 * was deployed. The settings update here changes only inputScheme.
 */
internal suspend fun presetSchemaInstallAction(
    repository: AppRepository,
    appLang: AppLang,
    localizedTitle: String,
    onFeedback: (Boolean, String) -> Unit,
    context: Context,
    rimeDataManager: RimeDataManager,
    preset: PresetSchemaCatalog.PresetSchemaInfo,
    installingId: MutableState<String?>,
) {
    try {
        withContext(Dispatchers.IO) {
            // Runs on the IO dispatcher. The engine switch below happens only if this call returns
            // normally, so a failed install leaves the active scheme as it was.
            rimeDataManager.installPresetSchema(context, preset.assetPath)
        }
        // 切换输入法
        TypeFreeApp.instance.rimeInputEngine.setInputScheme(
            InputScheme.RIME_CUSTOM
        )
        repository.updateSettings { it.copy(inputScheme = InputScheme.RIME_CUSTOM) }

        val msg = AppStrings.pick(
            appLang,
            "✓ 已安装并切换至「$localizedTitle」",
            "✓ Installed & activated \"$localizedTitle\"",
            "✓ 已安裝並切換至「$localizedTitle」",
        )
        val toast = AppStrings.pick(
            appLang,
            "✓ 已安装并部署「$localizedTitle」",
            "✓ Installed & deployed \"$localizedTitle\"",
            "✓ 已安裝並部署「$localizedTitle」",
        )
        onFeedback(true, msg)
        Toast.makeText(context, toast, Toast.LENGTH_LONG).show()
    } catch (e: Exception) {
        // A null exception message falls back to a localized "unknown error" text, so the message
        // always names the preset and gives a reason.
        val errMsg = AppStrings.pick(
            appLang,
            "安装「$localizedTitle」失败: ${e.message ?: "未知错误"}",
            "Failed to install \"$localizedTitle\": ${e.message ?: "Unknown error"}",
            "安裝「$localizedTitle」失敗: ${e.message ?: "未知錯誤"}",
        )
        onFeedback(false, errMsg)
        Toast.makeText(context, errMsg, Toast.LENGTH_LONG).show()
    } finally {
        // Runs after both the success path and the failure path, which ends the installing state
        // for any preset.
        installingId.value = null
    }
}

/**
 * Passes the preset's asset path to the data manager and returns its SchemaImportResult. In this
 * file, the action class's call discards that result.
 */
suspend fun installPresetSchema(
    rimeDataManager: RimeDataManager,
    context: Context,
    preset: PresetSchemaCatalog.PresetSchemaInfo,
): SchemaImportResult = rimeDataManager.installPresetSchema(context, preset.assetPath)

internal class PresetSchemaInstallAction(
    private val repository: AppRepository,
    private val appLang: AppLang,
    private val localizedTitle: String,
    private val onFeedback: (Boolean, String) -> Unit,
    private val context: Context,
    private val rimeDataManager: RimeDataManager,
    private val preset: PresetSchemaCatalog.PresetSchemaInfo,
    private val installingId: MutableState<String?>,
) {
    // Holds its inputs as fields, so the action is built once and then called like a function.
    // Besides the scheme, the settings update also sets rimeEnabled and rimeSchemaInstalled to
    // true. The success message is used for both the callback and the toast.
    suspend operator fun invoke() {
        try {
            withContext(Dispatchers.IO) {
                installPresetSchema(rimeDataManager, context, preset)
            }
            // Switch the running engine to the custom RIME scheme.
            TypeFreeApp.instance.rimeInputEngine.setInputScheme(InputScheme.RIME_CUSTOM)

            // Persist the custom RIME scheme in the settings.
            repository.updateSettings { settings ->
                settings.copy(
                    rimeEnabled = true,
                    rimeSchemaInstalled = true,
                    inputScheme = InputScheme.RIME_CUSTOM,
                )
            }

            val msg = AppStrings.pick(
                appLang,
                zhCn = "✓ 已安装并切换至「$localizedTitle」",
                en = "✓ Installed & activated \"$localizedTitle\"",
                zhTw = "✓ 已安裝並切換至「$localizedTitle」",
            )
            onFeedback(true, msg)
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
        } catch (e: Exception) {
            // Reports failure through the same two channels as success, with false passed to the
            // callback.
            val msg = AppStrings.pick(
                appLang,
                zhCn = "安装「$localizedTitle」失败: ${e.message ?: "未知错误"}",
                en = "Failed to install \"$localizedTitle\": ${e.message ?: "Unknown error"}",
                zhTw = "安裝「$localizedTitle」失敗: ${e.message ?: "未知錯誤"}",
            )
            onFeedback(false, msg)
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
        } finally {
            installingId.value = null
        }
    }
}
