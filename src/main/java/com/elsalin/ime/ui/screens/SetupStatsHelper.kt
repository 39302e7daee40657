/*
 * Computes dictation productivity figures from history records and turns them, along with the
 * current settings, into short strings for the setup screen. computeProductivityStats folds the
 * whole history into one ProductivityStats, which formatCharCount and formatSavedMinutes then
 * render. Readiness checks and the pipeline badge pass route decisions to OfflineRouteBridge. The
 * badge names the configured cloud models when the offline route does not apply.
 * applySandboxInsertionOrReplacement splices output into text at a selection, and the object keeps
 * no state between calls.
 */
package com.elsalin.ime.ui.screens

import com.elsalin.core.offline.LocalModelRegistrySnapshot
import com.elsalin.core.offline.OfflineMode
import com.elsalin.core.offline.ReadinessState
import com.elsalin.core.offline.RouteBadge
import com.elsalin.ime.data.AppSettings
import com.elsalin.ime.data.HistoryRecord
import com.elsalin.ime.data.OfflineRouteBridge
import com.elsalin.ime.data.PipelineMode
import com.elsalin.ime.data.SttProtocol
import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.i18n.AppStrings
import com.elsalin.ime.network.EndpointResolver
import java.util.Locale

object SetupStatsHelper {

    /**
     * Empty history short-circuits to all zeros, so later sums and averages never run on an empty
     * list.
     */
    fun computeProductivityStats(history: List<HistoryRecord>): ProductivityStats {
        if (history.isEmpty()) {
            return ProductivityStats(
                totalPolishedChars = 0,
                voiceInputCount = 0,
                savedMinutes = 0.0,
                avgLatencyMs = 0
            )
        }

        // Counts String.length of polished text, so the total is in UTF-16 units, not graphemes.
        val totalChars = history.sumOf { it.polishedText.length }
        val totalCount = history.size
        
        // Estimate saved minutes: typing time (chars at 40 per minute) minus speaking time, never below zero
        val savedMinutes = history.sumOf { record ->
            val chars = record.polishedText.length
            // Example: 200 chars with durationMs 30000 gives 5.0 typing minus 0.5 spoken, so 4.5
            // minutes are saved; without a duration it is 5.0 minus 1.25, or 3.75.
            if (chars <= 0) return@sumOf 0.0
            val typingMins = chars.toDouble() / 40.0 // Typing speed of 40 chars per minute
            val spokenMins = if (record.durationMs > 0) {
                record.durationMs.toDouble() / 60000.0
            } else {
                // If duration is not recorded, estimate a speaking speed of 160 chars per minute
                chars.toDouble() / 160.0
            }
            (typingMins - spokenMins).coerceAtLeast(0.0)
        }

        // Null or non-positive latencies are dropped, and the mean is truncated to a Long; if none
        // remain the result is 0.
        val averageLatency = history
            .mapNotNull { it.latencyMs?.takeIf { lat -> lat > 0 } }
            .let { latencies ->
                if (latencies.isNotEmpty()) latencies.average().toLong() else 0L
            }

        return ProductivityStats(
            totalPolishedChars = totalChars,
            voiceInputCount = totalCount,
            savedMinutes = savedMinutes,
            avgLatencyMs = averageLatency
        )
    }

    /**
     * At 10000 or more, EN shows thousands (12345 gives "12.3k") and other languages show units of
     * ten thousand ("1.2w"); below that, a comma-grouped integer such as "9,999". Locale.US fixes
     * the separators.
     */
    fun formatCharCount(chars: Int, lang: AppLang = AppLang.ZH_CN): String {
        return if (lang == AppLang.EN) {
            when {
                chars >= 10000 -> String.format(Locale.US, "%.1fk", chars / 1000.0)
                else -> String.format(Locale.US, "%,d", chars)
            }
        } else {
            when {
                chars >= 10000 -> String.format(Locale.US, "%.1fw", chars / 10000.0)
                else -> String.format(Locale.US, "%,d", chars)
            }
        }
    }

    /**
     * Non-positive input gives "0", values under 10 keep one decimal (4.56 gives "4.6"), and
     * larger values are rounded to whole minutes.
     */
    fun formatSavedMinutes(minutes: Double): String {
        if (minutes <= 0) return "0"
        return when {
            minutes < 10.0 -> String.format(Locale.US, "%.1f", minutes)
            else -> String.format(Locale.US, "%.0f", minutes)
        }
    }

    fun resolveReadiness(
        settings: AppSettings,
        registrySnapshot: LocalModelRegistrySnapshot = LocalModelRegistrySnapshot(),
        isNetworkAvailable: Boolean = true,
    ): ReadinessState {
        return OfflineRouteBridge.resolveReadiness(settings, registrySnapshot, isNetworkAvailable)
    }

    /**
     * Network is left at its default of available, so only configuration decides; any state other
     * than NotReady counts as configured.
     */
    fun isApiConfigured(
        settings: AppSettings,
        registrySnapshot: LocalModelRegistrySnapshot = LocalModelRegistrySnapshot(),
    ): Boolean {
        return resolveReadiness(settings, registrySnapshot) !is ReadinessState.NotReady
    }

    fun formatActivePipelineBadge(
        settings: AppSettings,
        registrySnapshot: LocalModelRegistrySnapshot = LocalModelRegistrySnapshot(),
        lang: AppLang = AppLang.ZH_CN
    ): String {
        val routeBadge = OfflineRouteBridge.formatBadgeForDictate(settings, registrySnapshot)
        // The offline-route badge wins only when offline mode is not OFF and the route is pure
        // offline, hybrid, or not ready. EN gets fixed labels for the first two, and every other
        // case uses routeBadge.shortLabel.
        if (settings.offlineConfig.mode != OfflineMode.OFF &&
            (routeBadge.isPureOffline || routeBadge.isHybrid || resolveReadiness(settings, registrySnapshot) is ReadinessState.NotReady)
        ) {
            return if (lang == AppLang.EN) {
                when {
                    routeBadge.isPureOffline -> "On-Device Offline AI"
                    routeBadge.isHybrid -> "Hybrid · Local ASR + Cloud"
                    else -> routeBadge.shortLabel
                }
            } else {
                routeBadge.shortLabel
            }
        }

        // Otherwise the badge is built from the pipeline mode and the configured model names.
        return when (settings.pipelineMode) {
            PipelineMode.DUAL_STAGE -> {
                val sttName = when (settings.sttConfig.protocol) {
                    SttProtocol.OPENAI_HTTP -> {
                        // DeepSeek is detected either by the endpoint URL or by the preset id.
                        if (EndpointResolver.isDeepSeekAsrEndpoint(settings.sttConfig.baseUrl) ||
                            settings.sttConfig.presetId == "deepseek_asr"
                        ) {
                            "DeepSeek ASR"
                        } else {
                            // Keeps the last path segment of the model, so "org/whisper-1" becomes
                            // "whisper-1"; a blank result falls back to "STT".
                            settings.sttConfig.model.substringAfterLast('/').ifBlank { "STT" }
                        }
                    }
                    SttProtocol.ALIYUN_DASHSCOPE_WS -> AppStrings.pick(lang, "百炼流式", "Bailian WS", "百煉串流")
                    SttProtocol.VOLCENGINE_SAUC_WS -> AppStrings.pick(lang, "豆包流式", "Doubao WS", "豆包串流")
                    SttProtocol.GEMINI_LIVE_WS -> "Gemini Live"
                }

                if (settings.llmConfig.enabled) {
                    val llmName = settings.llmConfig.model.substringAfterLast('/').ifBlank { "LLM" }
                    AppStrings.pick(lang, "双阶段 · $sttName + $llmName", "Dual · $sttName + $llmName", "雙階段 · $sttName + $llmName")
                } else {
                    // Without an LLM stage, Gemini Live gets its own label instead of the STT-only
                    // one.
                    if (settings.sttConfig.protocol == SttProtocol.GEMINI_LIVE_WS) {
                        AppStrings.pick(lang, "流式智能净写 · Gemini Live", "Live Dictate · Gemini Live", "串流智慧淨寫 · Gemini Live")
                    } else {
                        AppStrings.pick(lang, "双阶段 · 仅 $sttName", "STT Only · $sttName", "雙階段 · 僅 $sttName")
                    }
                }
            }
            PipelineMode.MULTIMODAL_DIRECT -> {
                val mm = settings.multimodalConfig.model.substringAfterLast('/').ifBlank { AppStrings.pick(lang, "多模态", "Multimodal", "多模態") }
                AppStrings.pick(lang, "多模态 · $mm", "Multimodal · $mm", "多模態 · $mm")
            }
        }
    }

    /**
     * Reversed or out-of-range selections are normalized first. Example: "hello" with selection
     * 3..1 and output "XY" gives "hXYlo" with the caret at 3.
     */
    fun applySandboxInsertionOrReplacement(
        currentText: String,
        selectionStart: Int,
        selectionEnd: Int,
        outputText: String
    ): Pair<String, Int> {
        val start = minOf(selectionStart, selectionEnd).coerceIn(0, currentText.length)
        val end = maxOf(selectionStart, selectionEnd).coerceIn(0, currentText.length)
        val prefix = currentText.substring(0, start)
        val suffix = currentText.substring(end)
        val updated = prefix + outputText + suffix
        // The caret is placed just after the inserted text and clamped to the new length.
        return Pair(updated, (start + outputText.length).coerceIn(0, updated.length))
    }

}
