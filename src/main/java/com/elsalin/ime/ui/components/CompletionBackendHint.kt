/*
 * Shows which backend sentence completion will use. Settings and a local-model registry snapshot
 * go through OfflineRouteBridge to get a route plan. Each text route, or block reason, maps to a
 * localized compact label, a one-line detailed hint and a tone, and the composable turns that tone
 * into colors. resolveCompletionBackendCompactLabel uses the same mapping but reports "Off" first
 * when completion is disabled. rememberLocalModelRegistrySnapshot reads the app registry's
 * snapshot as Compose state, so the hint recomposes when installed models change.
 */
package com.elsalin.ime.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.elsalin.core.offline.AiTask
import com.elsalin.core.offline.LocalModelRegistrySnapshot
import com.elsalin.core.offline.OfflineModelCatalog
import com.elsalin.core.offline.RouteBlockReason
import com.elsalin.core.offline.TextRoute
import com.elsalin.ime.TypeFreeApp
import com.elsalin.ime.data.AppSettings
import com.elsalin.ime.data.OfflineRouteBridge
import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.i18n.AppStrings
import com.elsalin.ime.i18n.LocalAppLanguage
import com.elsalin.ime.ui.theme.TypeFreeAmber
import com.elsalin.ime.ui.theme.TypeFreeEmerald

/**
 * lang defaults to the settings language, while the composable passes LocalAppLanguage, so the two
 * callers can pick different languages for the same settings.
 */
internal fun resolveCompletionBackendHintState(
    settings: AppSettings,
    registrySnapshot: LocalModelRegistrySnapshot = LocalModelRegistrySnapshot(),
    isNetworkAvailable: Boolean = true,
    lang: AppLang = AppStrings.resolveLang(settings.appLanguage)
): CompletionBackendHintState {
    // The plan is always requested for SENTENCE_COMPLETION, and only plan.text is read below, so
    // other parts of the plan never change the hint.
    val plan = OfflineRouteBridge.resolvePlan(
        task = AiTask.SENTENCE_COMPLETION,
        settings = settings,
        registrySnapshot = registrySnapshot,
        isNetworkAvailable = isNetworkAvailable
    )
    val textRoute = plan.text
    // This when is the return value and has no else branch, and neither does the nested when on
    // the block reason. Adding a TextRoute subtype or RouteBlockReason value therefore stops
    // compilation until a branch is written here.
    return when (textRoute) {
        is TextRoute.Local -> {
            // Short size labels for the bundled models, catalog display name otherwise
            val shortName = when (textRoute.modelId) {
                "slm_core_0_8b" -> "0.8B"
                "slm_plus_2b" -> "2B"
                "slm_pro_4b" -> "4B"
                else -> OfflineModelCatalog.findById(textRoute.modelId)?.displayName ?: textRoute.modelId
            }
            // shortName appears only in the detailed hint; the compact label is the same for every
            // local model. Example: modelId "slm_plus_2b" shows "(2B)", while an id missing from
            // the catalog is shown as the raw id. Each pick call takes simplified Chinese, English
            // and traditional Chinese text, in that order.
            CompletionBackendHintState(
                compactLabel = AppStrings.pick(
                    lang,
                    "本机 · 零流量",
                    "On-Device · Zero Data",
                    "本機 · 零流量"
                ),
                detailedHint = AppStrings.pick(
                    lang,
                    "⚡ 本机毫秒补全 · 零流量（$shortName）",
                    "⚡ On-Device Instant Completion · Zero Data ($shortName)",
                    "⚡ 本機毫秒補全 · 零流量（$shortName）"
                ),
                tone = CompletionHintTone.LOCAL_EMERALD
            )
        }
        is TextRoute.Blocked -> when (textRoute.reason) {
            // Both offline-only reasons share one message, so this hint does not tell an
            // unsupported task apart from a missing model.
            RouteBlockReason.OFFLINE_ONLY_UNSUPPORTED_TASK,
            RouteBlockReason.OFFLINE_ONLY_NO_MODEL -> CompletionBackendHintState(
                compactLabel = AppStrings.pick(
                    lang,
                    "纯离线不可用",
                    "Offline Unavailable",
                    "純離線不可用"
                ),
                detailedHint = AppStrings.pick(
                    lang,
                    "🔒 纯离线锁已开启 · 当前无支持整句补全的本机大脑模型",
                    "🔒 Strict Offline Lock active · No on-device completion model installed",
                    "🔒 純離線鎖已開啟 · 目前無支援整句補全的本機大腦模型"
                ),
                tone = CompletionHintTone.WARNING_AMBER
            )
            // Amber warning used when a local model was chosen but cannot serve the request.
            RouteBlockReason.LOCAL_MODEL_UNAVAILABLE -> CompletionBackendHintState(
                compactLabel = AppStrings.pick(
                    lang,
                    "本机不可用",
                    "Local Model Error",
                    "本機不可用"
                ),
                detailedHint = AppStrings.pick(
                    lang,
                    "⚠️ 已选本机补全模型损坏或离线服务暂不可用",
                    "⚠️ Selected on-device model is corrupted or temporarily unavailable",
                    "⚠️ 已選本機補全模型損壞或離線服務暫不可用"
                ),
                tone = CompletionHintTone.WARNING_AMBER
            )
            // Reached when neither a cloud backend nor a local model can take the task.
            RouteBlockReason.NO_CLOUD_OR_LOCAL_AVAILABLE -> CompletionBackendHintState(
                compactLabel = AppStrings.pick(
                    lang,
                    "未配置引擎",
                    "Not Configured",
                    "未設定引擎"
                ),
                detailedHint = AppStrings.pick(
                    lang,
                    "⚠️ 尚未配置云端补全模型或本机离线大脑，开启后暂无法触发",
                    "⚠️ No cloud or on-device completion model configured yet",
                    "⚠️ 尚未設定雲端補全模型或本機離線大腦，開啟後暫無法觸發"
                ),
                tone = CompletionHintTone.WARNING_AMBER
            )
            // The secure-field case uses the neutral tone rather than amber, so it looks like the
            // cloud state: a muted dot and muted text instead of a warning.
            RouteBlockReason.SECURE_FIELD -> CompletionBackendHintState(
                compactLabel = AppStrings.pick(
                    lang,
                    "安全域禁用",
                    "Disabled in Secure Field",
                    "安全欄位停用"
                ),
                detailedHint = AppStrings.pick(
                    lang,
                    "🔒 密码框与安全输入域永不触发整句补全",
                    "🔒 Never triggered in password or secure input fields",
                    "🔒 密碼框與安全輸入欄位永不觸發整句補全"
                ),
                tone = CompletionHintTone.CLOUD_NEUTRAL
            )
        }
        is TextRoute.RawPassthrough -> CompletionBackendHintState(
            compactLabel = AppStrings.pick(lang, "仅转写", "Transcribe Only", "僅轉寫"),
            detailedHint = AppStrings.pick(
                lang,
                "当前仅启用语音转写，尚未配置整句补全后端",
                "Voice transcription only — completion backend not configured",
                "目前僅啟用語音轉寫，尚未設定整句補全後端"
            ),
            tone = CompletionHintTone.WARNING_AMBER
        )
        is TextRoute.Cloud,
        is TextRoute.CloudMultimodalTextFallback -> CompletionBackendHintState(
            compactLabel = AppStrings.pick(lang, "云端补全", "Cloud Completion", "雲端補全"),
            detailedHint = AppStrings.pick(
                lang,
                "☁️ 当前补全后端：云端模型（按停顿按需发送光标前上文）",
                "☁️ Backend: Cloud Model (sends text before cursor on pause)",
                "☁️ 目前補全後端：雲端模型（依停頓按需傳送游標前上文）"
            ),
            tone = CompletionHintTone.CLOUD_NEUTRAL
        )
    }
}

/**
 * Short label for places that show one word or phrase. networkAvailable is not passed, so the
 * route is always resolved as if the network were up.
 */
internal fun resolveCompletionBackendCompactLabel(
    settings: AppSettings,
    registrySnapshot: LocalModelRegistrySnapshot = LocalModelRegistrySnapshot(),
    lang: AppLang = AppStrings.resolveLang(settings.appLanguage)
): String {
    // The enabled flag is checked here and not in resolveCompletionBackendHintState. A disabled
    // feature therefore reads "Off" even when a backend is configured.
    if (!settings.aiCompletionEnabled) {
        return AppStrings.pick(lang, "已关闭", "Off", "已關閉")
    }
    // Builds the full state and keeps only the compact label, so this stays in line with the
    // hint's wording for every route.
    return resolveCompletionBackendHintState(
        settings = settings,
        registrySnapshot = registrySnapshot,
        lang = lang
    ).compactLabel
}

/**
 * Supplies the default snapshot for CompletionBackendHint. Callers that already hold a snapshot
 * can pass it in and skip this lookup.
 */
@Composable
internal fun rememberLocalModelRegistrySnapshot(): LocalModelRegistrySnapshot {
    // Falls back to an empty snapshot when the app registry isn't reachable
    val registry = remember {
        // Any exception thrown while reading the app instance or its registry is swallowed and
        // treated as no registry. remember without keys does this lookup once, when the composable
        // enters composition.
        runCatching { TypeFreeApp.instance.localModelRegistry }.getOrNull()
    }
    // collectAsState without an initial value subscribes to the snapshot's current value, so later
    // registry updates recompose callers. Because registry is remembered, the branch taken here
    // stays the same across recompositions. The fallback also remembers one empty snapshot, so the
    // key the caller's remember uses stays stable.
    return registry?.snapshot?.collectAsState()?.value ?: remember { LocalModelRegistrySnapshot() }
}

/**
 * Draws a full-width rounded strip with a colored dot and the detailed hint. It does not check
 * aiCompletionEnabled, so it describes the route even while completion is switched off.
 */
@Composable
fun CompletionBackendHint(
    settings: AppSettings,
    snapshot: LocalModelRegistrySnapshot = rememberLocalModelRegistrySnapshot(),
    modifier: Modifier = Modifier
) {
    // Language comes from the composition local, not settings.appLanguage, so this can differ from
    // the language resolveCompletionBackendCompactLabel picks by default.
    val lang = LocalAppLanguage.current
    // Recomputed only when settings, snapshot or lang changes by equality. Network state is not an
    // input, so the hint never shows an offline network.
    val hint = remember(settings, snapshot, lang) {
        resolveCompletionBackendHintState(settings, snapshot, lang = lang)
    }
    // The dot color: theme grey for cloud and secure field, emerald for local, amber for warnings.
    val accentColor = when (hint.tone) {
        CompletionHintTone.CLOUD_NEUTRAL -> MaterialTheme.colorScheme.onSurfaceVariant
        CompletionHintTone.LOCAL_EMERALD -> TypeFreeEmerald
        CompletionHintTone.WARNING_AMBER -> TypeFreeAmber
    }
    // The fill uses low alpha, about 0.09 to 0.55, so the strip tints the background rather than
    // covering it. Neutral is the most opaque because surfaceVariant is already muted.
    val containerColor = when (hint.tone) {
        CompletionHintTone.CLOUD_NEUTRAL ->
            MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.55f)
        CompletionHintTone.LOCAL_EMERALD ->
            TypeFreeEmerald.copy(alpha = 0.09f)
        CompletionHintTone.WARNING_AMBER ->
            TypeFreeAmber.copy(alpha = 0.10f)
    }
    // The border alpha is higher than the fill in each tone, so the outline stays visible on the
    // faint tint.
    val borderColor = when (hint.tone) {
        CompletionHintTone.CLOUD_NEUTRAL ->
            MaterialTheme.colorScheme.outline.copy(alpha = 0.30f)
        CompletionHintTone.LOCAL_EMERALD ->
            TypeFreeEmerald.copy(alpha = 0.36f)
        CompletionHintTone.WARNING_AMBER ->
            TypeFreeAmber.copy(alpha = 0.42f)
    }
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(10.dp),
        color = containerColor,
        border = BorderStroke(1.dp, borderColor)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 10.dp, vertical = 7.dp),
            horizontalArrangement = Arrangement.spacedBy(7.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A 7.dp circle, filled with accentColor, carries the tone when the text is truncated.
            Box(
                modifier = Modifier
                    .size(7.dp)
                    .clip(CircleShape)
                    .background(accentColor)
            )
            // Held to one line with an ellipsis. Longer hints, such as the English offline-lock
            // text, get cut off on narrow widths rather than wrapping.
            Text(
                text = hint.detailedHint,
                style = MaterialTheme.typography.labelSmall,
                color = if (hint.tone == CompletionHintTone.CLOUD_NEUTRAL) {
                    MaterialTheme.colorScheme.onSurfaceVariant
                } else {
                    MaterialTheme.colorScheme.onSurface
                },
                fontWeight = if (hint.tone == CompletionHintTone.LOCAL_EMERALD) {
                    FontWeight.SemiBold
                } else {
                    FontWeight.Medium
                },
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}
