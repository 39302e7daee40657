package com.elsalin.ime.ime.engine

import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Tries each mirror in turn and installs from the first that succeeds; on total failure it
 * publishes an error state, keeps the fallback engine running, then rethrows.
 */
internal suspend fun RimeDataManager.downloadGrammarModel(
    preset: GrammarModelPreset
): RimeDeploymentState = withContext(Dispatchers.IO) {
    try {
        val mirrors = RimeDataManager.resolveDownloadMirrorChain(preset.url)
        val client = OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(240, TimeUnit.SECONDS)
            .followRedirects(true)
            .build()
        var lastError: Throwable? = null
        // Mirrors are tried in order; the last entry is the origin server.
        for ((mirrorIndex, mirrorUrl) in mirrors.withIndex()) {
            // Every entry except the last gets a 1-based line number in its label.
            val routeLabel = if (mirrorIndex < mirrors.lastIndex) "加速线路 ${mirrorIndex + 1}" else "GitHub 源站"
            try {
                _deploymentState.value = RimeDeploymentState.Deploying(0.03f, "正在通过 $routeLabel 下载 ${preset.displayName} (${preset.sizeLabel})…")
                val request = Request.Builder().url(mirrorUrl).get().build()
                client.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) throw IllegalStateException("HTTP ${response.code}")
                    val body = response.body ?: throw IllegalStateException("空响应体")
                    // A positive preset size wins; otherwise the header length is used, which
                    // OkHttp reports as -1 when unknown.
                    val expectedBytes = preset.expectedBytes.takeIf { it > 0 } ?: body.contentLength()
                    body.byteStream().use { input ->
                        return@withContext installGrammarModelFromStreamSync(
                            preset.id, input,
                            expectedBytes = expectedBytes,
                            sourceLabel = "${preset.displayName} [$routeLabel]"
                        )
                    }
                }
            } catch (e: Throwable) {
                // Cancellation must stop the loop rather than count as a failed mirror.
                if (e is CancellationException) throw e
                lastError = e
            }
        }
        // An empty mirror list has no recorded error, so a generic one is thrown.
        throw lastError ?: IllegalStateException("所有加速线路均不可达")
    } catch (e: Exception) {
        val errorMsg = e.message ?: "网络异常"
        _deploymentState.value = RimeDeploymentState.Error("语法模型下载失败: $errorMsg")
        // Runs before the rethrow so typing still works when the download fails.
        ensureBuiltInFallbackEngineOperational()
        throw e
    }
}
