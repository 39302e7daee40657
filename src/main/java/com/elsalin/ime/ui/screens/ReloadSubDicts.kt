/*
 * Redeploys a schema so sub-dictionary changes take effect, running the deployment on the IO
 * dispatcher. The callback gets a localized success or failure message, and the reloading flag is
 * cleared at the end.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.runtime.MutableState
import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.i18n.AppStrings
import com.elsalin.ime.ime.engine.RimeDataManager
import com.elsalin.ime.ime.engine.RimeDeploymentState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun reloadSubDicts(
    onFeedback: (Boolean, String) -> Unit,
    appLang: AppLang,
    rimeDataManager: RimeDataManager,
    schemaId: String,
    isReloading: MutableState<Boolean>,
) {
    try {
        val state = withContext(Dispatchers.IO) {
            rimeDataManager.deploy(schemaId)
        }
        // Deploy can fail without throwing by returning an Error state; its message is reported,
        // and any other state counts as success.
        if (state is RimeDeploymentState.Error) {
            onFeedback(false, AppStrings.pick(
                appLang,
                "重新部署失败: ${state.message}",
                "Redeploy failed: ${state.message}",
                "重新部署失敗: ${state.message}",
            ))
        } else {
            onFeedback(true, AppStrings.pick(
                appLang,
                "✓ 子词库配置已重新部署生效",
                "✓ Sub-dictionaries redeployed",
                "✓ 子詞庫設定已重新部署生效",
            ))
        }
    } catch (e: Exception) {
        // Exceptions thrown during deploy land here, with generic text when the exception has no
        // message.
        onFeedback(false, AppStrings.pick(
            appLang,
            "重新部署失败: ${e.message ?: "未知错误"}",
            "Redeploy failed: ${e.message ?: "Error"}",
            "重新部署失敗: ${e.message ?: "未知錯誤"}",
        ))
    } finally {
        // Runs on every path, so the reloading flag never stays set.
        isReloading.value = false
    }
}
