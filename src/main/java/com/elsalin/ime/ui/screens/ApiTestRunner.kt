/*
 * Runs one sample text transform through AiPipelineTextTransform with the current settings and the
 * style resolved for this app's own package, then publishes the outcome into Compose state holders
 * that the screen observes. The busy flag, the previous result, the error and both copied flags
 * are reset before the call, so the UI only ever shows the latest run.
 */
package com.elsalin.ime.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.elsalin.ime.data.AppRepository
import com.elsalin.ime.data.AppSettings
import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.i18n.AppStrings
import com.elsalin.ime.network.AiPipelineEngine
import com.elsalin.ime.network.AiPipelineTextTransform
import com.elsalin.ime.network.PipelineExecutionResult

// API live tester: runs a sample transform through the currently-selected provider, optionally
// counts the test's token usage toward daily stats, and surfaces a localized error message on failure.
internal suspend fun runApiTest(
    repository: AppRepository,
    context: Context,
    aiEngine: AiPipelineEngine,
    appLang: AppLang,
    isTestingApi: MutableState<Boolean>,
    testErrorMessage: MutableState<String?>,
    testSuccessResult: MutableState<PipelineExecutionResult?>,
    copiedTestResult: MutableState<Boolean>,
    copiedDiagLog: MutableState<Boolean>,
    settingsState: State<AppSettings>,
    testInput: MutableState<String>
) {
    isTestingApi.value = true
    testErrorMessage.value = null
    testSuccessResult.value = null
    copiedTestResult.value = false
    copiedDiagLog.value = false
    // Only the first component of the resolved value is used. It is looked up with this app's own
    // package name because the tester has no external target app.
    val targetStyle = repository.resolveActiveStyle(context.packageName).first
    // No explicit instruction, chat context or screenshot is passed, so the output depends only on
    // the active style, the settings and the typed test input.
    val testResult = AiPipelineTextTransform(
        engine = aiEngine,
        settings = settingsState.value,
        activeStyle = targetStyle,
        rawOrSelectedText = testInput.value,
        explicitInstruction = "",
        targetAppName = AppStrings.pick(appLang, "API 实测台", "API Live Tester", "API 實測台"),
        chatContextMessages = emptyList(),
        chatContextScreenshotBase64 = "",
    ).run()
    // The busy flag is cleared before the result is inspected, so it ends for both success and
    // failure.
    isTestingApi.value = false
    testResult.onSuccess { pipeResult ->
        if (settingsState.value.inputStatsEnabled && !settingsState.value.manualIncognitoMode) {
            // Token usage is counted under the API_TEST tag only when input stats are enabled and
            // manual incognito mode is off.
            repository.dailyStatsStore.recordTokenUsage(pipeResult.tokenUsage, pipeResult.modelName, "API_TEST")
        }
        testSuccessResult.value = pipeResult
    }
    testResult.onFailure { ex ->
        testErrorMessage.value = ex.message ?: AppStrings.pick(appLang, "请求失败，请检查网络连接与接口地址", "Request failed — please check your network connection and Base URL", "請求失敗，請檢查網路連線與介面位址")
    }
}
