/*
 * Redeploys the active enhanced schema so sub-dictionary changes take effect, and reports the
 * result through onFeedback. The reload runs on the IO dispatcher. Only an Error deployment state
 * or a thrown exception is reported as a failure. The reloading flag is cleared in every case.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.runtime.MutableState

import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.i18n.AppStrings
import com.elsalin.ime.ime.engine.RimeDataManager
import com.elsalin.ime.ime.engine.RimeDeploymentState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun subDictReloadAction(
    onFeedback: (isSuccess: Boolean, msg: String) -> Unit,
    appLang: AppLang,
    rimeDataManager: RimeDataManager,
    schemaId: String,
    isReloading: MutableState<Boolean>
) {
    try {
        val state = withContext(Dispatchers.IO) {
            // Blocking work moves off the caller's dispatcher, and the function resumes with the
            // returned deployment state.
            rimeDataManager.reloadActiveEnhancedSchema(schemaId)
        }
        // Any state other than Error counts as success.
        if (state is RimeDeploymentState.Error) {
            onFeedback(
                false,
                AppStrings.pick(
                    appLang,
                    "重新部署失败: ${state.message}",
                    "Redeploy failed: ${state.message}",
                    "重新部署失敗: ${state.message}"
                )
            )
        } else {
            onFeedback(
                true,
                AppStrings.pick(
                    appLang,
                    "✓ 子词库配置已重新部署生效",
                    "✓ Sub-dictionaries redeployed",
                    "✓ 子詞庫設定已重新部署生效"
                )
            )
        }
    } catch (e: Exception) {
        // Covers exceptions from the reload itself, as opposed to an Error state it returns; a
        // null message falls back to unknown-error text.
        onFeedback(
            false,
            AppStrings.pick(
                appLang,
                "重新部署失败: ${e.message ?: "未知错误"}",
                "Redeploy failed: ${e.message ?: "Unknown error"}",
                "重新部署失敗: ${e.message ?: "未知錯誤"}"
            )
        )
    } finally {
        // Runs after success, Error and exception alike.
        isReloading.value = false
    }
}
