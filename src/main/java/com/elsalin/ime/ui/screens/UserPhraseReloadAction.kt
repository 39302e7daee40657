/*
 * Redeploys the enhanced schema for one schema id off the main thread and reports the result in
 * the chosen language. invoke must run inside a coroutine. The blocking reload happens on
 * Dispatchers.IO, and handling resumes on the caller's context. An Error state or a thrown
 * exception both send a failure message through onFeedback. Any other state sends a success
 * message and also shows a short Toast. isReloading is cleared in every outcome.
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
 * 词库重新部署的后台业务逻辑 Action：在 IO 线程重新部署当前方案，
 * 通过 [onFeedback] 报告结果，结束后清除 [isReloading] 标记。
 */
internal class UserPhraseReloadAction(
    private val onFeedback: (Boolean, String) -> Unit,
    private val lang: AppLang,
    private val schemaId: String,
    private val context: Context,
    private val manager: RimeDataManager,
    private val isReloading: MutableState<Boolean>,
) {

    open suspend fun invoke() {
        // Silences the static-analysis warning for the broad Exception catch below.
        @Suppress("TooGenericExceptionCaught")
        try {
            // withContext suspends until the reload returns, then resumes on the caller's
            // dispatcher, so onFeedback and the Toast run there rather than on IO.
            val state = withContext(Dispatchers.IO) { manager.reloadActiveEnhancedSchema(schemaId) }
            // Only Error counts as failure; every other deployment state takes the success branch.
            if (state is RimeDeploymentState.Error) {
                onFeedback(
                    false,
                    AppStrings.pick(
                        lang,
                        "重新部署失败: ${state.message}",
                        "Redeploy failed: ${state.message}",
                        "重新部署失敗: ${state.message}",
                    ),
                )
            } else {
                onFeedback(
                    true,
                    AppStrings.pick(
                        lang,
                        "✓ 已重新部署「$schemaId」",
                        "✓ Redeployed \"$schemaId\"",
                        "✓ 已重新部署「$schemaId」",
                    ),
                )
                // The Toast adds a fixed, shorter confirmation on top of the feedback line, using
                // the given Context.
                Toast.makeText(
                    context,
                    AppStrings.pick(
                        lang,
                        "✓ 词库已重新部署生效",
                        "✓ Lexicon redeployed",
                        "✓ 詞庫已重新部署生效",
                    ),
                    Toast.LENGTH_SHORT,
                ).show()
            }
        } catch (e: Exception) {
            // When the exception has no message, a localized "unknown error" text takes its place.
            onFeedback(
                false,
                AppStrings.pick(
                    lang,
                    "重新部署失败: ${e.message ?: "未知错误"}",
                    "Redeploy failed: ${e.message ?: "Unknown error"}",
                    "重新部署失敗: ${e.message ?: "未知錯誤"}",
                ),
            )
        } finally {
            // Runs after success, Error or exception alike, so the reloading flag never stays set.
            isReloading.value = false
        }
    }
}
