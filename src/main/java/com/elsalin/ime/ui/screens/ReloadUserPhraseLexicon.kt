/*
 * Asks RimeDataManager to redeploy the given schema and turns the result into a success flag and a
 * message in the chosen language for onFeedback. An Error state and a thrown exception both
 * produce a false result, each with its own message. Only a non-error state also shows a short
 * toast, after the success feedback.
 */
package com.elsalin.ime.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.i18n.AppStrings
import com.elsalin.ime.ime.engine.RimeDataManager
import com.elsalin.ime.ime.engine.RimeDeploymentState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 在 IO 线程重新部署当前方案并反馈结果，结束时清除重载状态。
 */

internal suspend fun reloadUserPhraseLexicon(
    onFeedback: (Boolean, String) -> Unit,
    appLang: AppLang,
    schemaId: String,
    context: Context,
    rimeDataManager: RimeDataManager,
    isReloading: MutableState<Boolean>,
) {
    try {
        // withContext returns to the caller's dispatcher, so onFeedback and the Toast below do not
        // run on the IO dispatcher.
        val state = withContext(Dispatchers.IO) {
            rimeDataManager.reloadActiveEnhancedSchema(schemaId)
        }
        if (state is RimeDeploymentState.Error) {
            onFeedback(
                false,
                AppStrings.pick(
                    appLang,
                    "重新部署失败: ${state.message}",
                    "Redeploy failed: ${state.message}",
                    "重新部署失敗: ${state.message}",
                ),
            )
            // Returning early skips the success feedback and the toast, but the finally block
            // still clears isReloading.
            return
        }
        onFeedback(
            true,
            AppStrings.pick(
                appLang,
                "✓ 已重新部署「$schemaId」",
                "✓ Redeployed \"$schemaId\"",
                "✓ 已重新部署「$schemaId」",
            ),
        )
        Toast.makeText(
            context,
            AppStrings.pick(
                appLang,
                "✓ 词库已重新部署生效",
                "✓ Lexicon redeployed",
                "✓ 詞庫已重新部署生效",
            ),
            Toast.LENGTH_SHORT,
        ).show()
    } catch (e: Exception) {
        onFeedback(
            false,
            AppStrings.pick(
                appLang,
                "重新部署失败: ${e.message ?: "未知错误"}",
                "Redeploy failed: ${e.message ?: "Error"}",
                "重新部署失敗: ${e.message ?: "未知錯誤"}",
            ),
        )
    } finally {
        // This runs after success, after the early return and after a caught exception, so the
        // flag is cleared on every path.
        isReloading.value = false
    }
}
