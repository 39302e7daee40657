/*
 * Draws the body of the provider vault card and picks one of two layouts from isLocalSelected. The
 * on-device layout works out display names for the chosen speech-recognition and text-polish
 * models from the offline config, the registry snapshot and the installed lists. It then offers
 * pure-offline lock/unlock and downloader buttons that only call back to the caller. The cloud
 * layout edits the selected provider's credential: each field change trims the input, copies
 * selectedCred with that one field replaced and passes the copy to onUpdateCredential. It then
 * compares the primary and LLM provider ids to label and colour the quick-setup buttons, and all
 * state stays with the caller.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.elsalin.core.offline.LocalModelDescriptor
import com.elsalin.core.offline.LocalModelRegistrySnapshot
import com.elsalin.core.offline.OfflineModelCatalog
import com.elsalin.ime.data.OfflineModelConfig
import com.elsalin.ime.data.ProviderCredential
import com.elsalin.ime.data.UnifiedProviderCatalog
import com.elsalin.ime.data.UnifiedProviderSpec
import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.i18n.tr
import com.elsalin.ime.network.AiPipelineEngine
import com.elsalin.ime.ui.theme.TypeFreeEmerald

/**
 * Stateless composable: every value it shows comes from its parameters, and every user action goes
 * out through the lambda parameters. The caller must feed the updated credential and provider ids
 * back in before the fields and labels change.
 */
@Composable
internal fun UnifiedProviderVaultCardContent(
    isLocalSelected: Boolean,
    offlineCfg: OfflineModelConfig,
    installedAsrModels: List<LocalModelDescriptor>,
    installedSlmModels: List<LocalModelDescriptor>,
    registrySnapshot: LocalModelRegistrySnapshot,
    appLang: AppLang,
    isLocalAnyInstalled: Boolean,
    isPureOfflineLocked: Boolean,
    onUnlockPureOffline: () -> Unit,
    onActivatePureOffline: () -> Unit,
    onOpenOfflineModels: () -> Unit,
    selectedSpec: UnifiedProviderSpec,
    selectedCred: ProviderCredential,
    onUpdateCredential: (ProviderCredential) -> Unit,
    onPasteClipboard: () -> String,
    activePrimaryProviderId: String,
    isLlmEnabled: Boolean,
    activeLlmProviderId: String,
    hasConfiguredStt: Boolean,
    vault: Map<String, ProviderCredential>,
    onApplyQuickSetup: (String, Boolean) -> Unit,
    isSelectedReady: Boolean
) {
    // Only one branch is composed per call. The on-device branch reads the offline parameters, and
    // the cloud branch reads the selected spec, the credential and the active-provider ids.
    if (isLocalSelected) {
        // ── 本机离线引擎 UI（ASR / SLM 双栏插槽） ──
        val notInstalledLabel = tr("未安装", "Not Installed", "未安裝")
        // A saved ASR id counts only if the snapshot reports it installed. A stale id for a
        // deleted model falls through to the next candidate instead of naming a model that is no
        // longer on disk.
        val selectedAsr = OfflineModelCatalog.findById(offlineCfg.selectedAsrModelId)
            ?.takeIf { registrySnapshot.isInstalled(it.id) }
        // Fallback order: the saved installed model, then the first entry of installedAsrModels,
        // then the not-installed label. For example, a saved id that is not installed, with
        // installed models [A, B], shows A's name.
        val asrDisplay = selectedAsr?.let { offlineModelDisplayName(it, appLang) }
            ?: installedAsrModels.firstOrNull()?.let { offlineModelDisplayName(it, appLang) }
            ?: notInstalledLabel
        // Same rule as the ASR slot: the saved SLM id is used only when the registry snapshot
        // confirms it is installed.
        val selectedSlm = OfflineModelCatalog.findById(offlineCfg.selectedSlmModelId)
            ?.takeIf { registrySnapshot.isInstalled(it.id) }
        // 仅听音版不含 SLM 引擎时显式提示用户
        val slmDisplay = selectedSlm?.let { offlineModelDisplayName(it, appLang) }
            ?: installedSlmModels.firstOrNull()?.let { offlineModelDisplayName(it, appLang) }
            ?: if (registrySnapshot.slmEngineAvailable) notInstalledLabel else tr("仅听音版", "ASR-Only Build", "僅聽音版")
        // Outer column for the on-device layout. It stacks the header, the two model slots, the
        // action row and the explanatory note with 10 dp between them.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // SpaceBetween keeps the title on the left and pushes the status chip to the right
            // edge of the card.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(tr("📱 本机离线引擎", "📱 On-Device Engine", "📱 本機離線引擎"), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
                // The chip background follows isLocalAnyInstalled only, not the lock. So a locked
                // engine with nothing installed still gets the primaryContainer colour while its
                // text shows the lock message.
                Surface(
                    shape = RoundedCornerShape(6.dp),
                    color = if (isLocalAnyInstalled) TypeFreeEmerald.copy(alpha = 0.14f) else MaterialTheme.colorScheme.primaryContainer
                ) {
                    // 状态标签反映底模安装状态
                    val providerStatusLabelStr = when {
                        // The when branches are checked in order, so the lock message wins even
                        // when models are installed. The installed summary appears only when
                        // unlocked.
                        isPureOfflineLocked -> tr("🔒 纯离线引擎已强制接管", "🔒 Pure Offline Engaged", "🔒 純離線引擎已強制接管")
                        isLocalAnyInstalled -> {
                            // Builds the summary from whichever lists are non-empty. Both present
                            // give "ASR ✅ · SLM ✅", and only ASR gives "ASR ✅".
                            val parts = mutableListOf<String>()
                            if (installedAsrModels.isNotEmpty()) {
                                parts += tr("ASR ✅", "ASR ✅", "ASR ✅")
                            }
                            if (installedSlmModels.isNotEmpty()) {
                                parts += tr("SLM ✅", "SLM ✅", "SLM ✅")
                            }
                            parts.joinToString(" · ")
                        }
                        else -> tr("⚠️ 未就绪（请至下载器激活）", "⚠️ Not Ready (Please download)", "⚠️ 尚未就緒（請至下載器激活）")
                    }
                    // Text colour uses the same isLocalAnyInstalled test as the chip background,
                    // so the emerald text always sits on the emerald tint.
                    Text(
                        text = providerStatusLabelStr,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.ExtraBold,
                        color = if (isLocalAnyInstalled) TypeFreeEmerald else MaterialTheme.colorScheme.onPrimaryContainer,
                        modifier = Modifier.padding(horizontal = 7.dp, vertical = 2.dp)
                    )
                }
            }

            // ASR / SLM 当前模型展示
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // 双栏插槽组件
                Surface(
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(10.dp),
                    color = MaterialTheme.colorScheme.surface,
                    border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.25f))
                ) {
                    // Left slot: a heading plus a pill holding asrDisplay. Weight 1f on both slots
                    // splits the row width evenly.
                    Column(
                        modifier = Modifier.padding(8.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        Text(tr("👂 ASR 语音识别", "👂 ASR Speech", "👂 ASR 語音識別"), color = TypeFreeEmerald, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelSmall)
                        // The pill uses one fixed green for text, fill and border whatever
                        // asrDisplay holds. The not-installed label is therefore drawn in the same
                        // colour as a real model name.
                        val activeSt = Color(0xFF10B981)
                        Surface(
                            shape = RoundedCornerShape(5.dp),
                            color = activeSt.copy(alpha = 0.15f),
                            border = BorderStroke(1.dp, activeSt.copy(alpha = 0.4f))
                        ) {
                            Text(
                                text = asrDisplay,
                                color = activeSt,
                                fontWeight = FontWeight.ExtraBold,
                                fontSize = 10.sp,
                                modifier = Modifier.padding(horizontal = 5.dp, vertical = 1.5.dp)
                            )
                        }
                    }
                }
                // Right slot mirrors the left one but shows slmDisplay, which may be the ASR-only
                // label described above.
                Surface(
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(10.dp),
                    color = MaterialTheme.colorScheme.surface,
                    border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.25f))
                ) {
                    Column(
                        modifier = Modifier.padding(8.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        Text(tr("📝 SLM 文本润色", "📝 SLM Polish", "📝 SLM 文字潤飾"), color = TypeFreeEmerald, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelSmall)
                        val activeSt = Color(0xFF10B981)
                        Surface(
                            shape = RoundedCornerShape(5.dp),
                            color = activeSt.copy(alpha = 0.15f),
                            border = BorderStroke(1.dp, activeSt.copy(alpha = 0.4f))
                        ) {
                            Text(
                                text = slmDisplay,
                                color = activeSt,
                                fontWeight = FontWeight.ExtraBold,
                                fontSize = 10.sp,
                                modifier = Modifier.padding(horizontal = 5.dp, vertical = 1.5.dp)
                            )
                        }
                    }
                }
            }

            // ⚡ 纯离线开关与下载器入口
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The lock state picks the button. When locked, an outlined button calls
                // onUnlockPureOffline; otherwise a filled button calls onActivatePureOffline. Both
                // take weight 1f, so the downloader button keeps only its own width.
                if (isPureOfflineLocked) {
                    OutlinedButton(
                        onClick = onUnlockPureOffline,
                        modifier = Modifier.weight(1f),
                        shape = RoundedCornerShape(12.dp),
                        border = BorderStroke(1.2.dp, TypeFreeEmerald.copy(alpha = 0.65f))
                    ) {
                        // The small solid emerald circle beside the label acts as the engaged
                        // indicator for the locked state.
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Surface(
                                shape = CircleShape,
                                color = TypeFreeEmerald,
                                modifier = Modifier.size(9.dp)
                            ) {}
                            Spacer(Modifier.width(7.dp))
                            Text(
                                tr("🔒 纯离线引擎已锁定", "🔒 Pure Offline Engaged (Secured)", "🔒 純離線引擎已鎖定"),
                                fontWeight = FontWeight.ExtraBold,
                                fontSize = 14.sp,
                                color = TypeFreeEmerald
                            )
                        }
                    }
                } else {
                    // The activate button calls back immediately and does not check
                    // isLocalAnyInstalled here. Any guard against engaging with no models has to
                    // live in the caller.
                    Button(
                        onClick = onActivatePureOffline,
                        modifier = Modifier.weight(1f),
                        shape = RoundedCornerShape(12.dp)
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text("⚡", fontSize = 14.sp)
                            Spacer(Modifier.width(6.dp))
                            Text(
                                tr("触发纯离线引擎全本地直通", "Engage Pure Offline Engine (All Local)", "觸發純離線引擎全本地直通"),
                                fontWeight = FontWeight.ExtraBold,
                                fontSize = 14.sp
                            )
                        }
                    }
                }

                // Always shown in the on-device layout, locked or not, so models can be fetched
                // from either state.
                OutlinedButton(
                    onClick = onOpenOfflineModels,
                    shape = RoundedCornerShape(12.dp),
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp)
                ) {
                    // contentDescription is null because the adjacent Downloader text already
                    // labels the button.
                    Icon(Icons.Default.Download, contentDescription = null, modifier = Modifier.size(13.dp))
                    Spacer(Modifier.width(6.dp))
                    Text(tr("下载器", "Downloader", "下載器"), fontSize = 13.sp, fontWeight = FontWeight.Bold)
                }
            }
            // Static note in three language variants. It only describes the lock behaviour and
            // does not itself unlock anything when a cloud provider is picked.
            Text(
                tr(
                    "开启「纯离线」后全部任务严禁联网；若在下方混搭区改选任意云端服务商，将自动解锁并切回端云混合。",
                    "Offline Lock blocks all network traffic across every AI task. Picking a cloud provider in the Workflow Mix drawer below automatically switches back to Hybrid.",
                    "開啟「純離線」後全部任務嚴禁聯網；若在下方混搭區改選任意雲端服務商，將自動解鎖並切回端雲混合。"
                ),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                lineHeight = 16.sp,
                style = MaterialTheme.typography.labelSmall
            )
        }
    } else {
        // ── 常规云端厂商编辑槽 ──
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Cloud header: the provider name on the left and the readiness chip on the right. It
            // follows the same colour rule as the on-device chip, but keyed on isSelectedReady.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(selectedSpec.name, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
                Surface(
                    shape = RoundedCornerShape(6.dp),
                    color = if (isSelectedReady) TypeFreeEmerald.copy(alpha = 0.14f) else MaterialTheme.colorScheme.primaryContainer
                ) {
                    // Ready is checked first. Otherwise custom_gateway shows an optional-key
                    // notice instead of the missing-key warning, because a gateway may run without
                    // a key.
                    val providerStatusLabelStr = when {
                        isSelectedReady -> tr("✅ 已就绪", "✅ Ready", "✅ 已就緒")
                        selectedSpec.id == "custom_gateway" -> tr("🔓 可留空密钥", "🔓 Optional Key", "🔓 可留空密鑰")
                        else -> tr("❌ 未填 Key", "❌ Missing Key", "❌ 未填 Key")
                    }
                    Text(
                        text = providerStatusLabelStr,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.ExtraBold,
                        color = if (isSelectedReady) TypeFreeEmerald else MaterialTheme.colorScheme.onPrimaryContainer,
                        modifier = Modifier.padding(horizontal = 7.dp, vertical = 2.dp)
                    )
                }
            }
            // One-line provider description from the spec, shown under the header in the muted
            // variant colour.
            Text(selectedSpec.summary, color = MaterialTheme.colorScheme.onSurfaceVariant, lineHeight = 17.sp, style = MaterialTheme.typography.bodySmall)

            // Only custom_gateway gets a base URL field. The URL is trimmed on every edit, so
            // pasted whitespace never reaches the stored credential.
            if (selectedSpec.id == "custom_gateway") {
                SyncedOutlinedField(
                    selectedCred.customBaseUrl,
                    { url ->
                        onUpdateCredential(selectedCred.copy(customBaseUrl = url.trim()))
                    },
                    tr("聚合网关 / 本地服务 Base URL", "OpenAI-Compatible / Local Base URL", "聚合閘道 / 本地服務 Base URL"),
                    tr("https://api.openai.com/v1 或 http://192.168.1.10:11434/v1", "https://api.openai.com/v1 or http://192.168.1.10:11434/v1", "https://api.openai.com/v1 或 http://192.168.1.10:11434/v1")
                )
            }
            // Provider-specific field label with key-prefix hints. Any id not listed,
            // custom_gateway included, falls back to the plain "API Key" label.
            val labelText = when (selectedSpec.id) {
                "aliyun_bailian" -> tr("阿里云百炼 API Key (sk-...)", "Alibaba Bailian API Key (sk-...)", "阿里雲百煉 API Key (sk-...)")
                "volcengine" -> tr("火山方舟 API Key（豆包 LLM 润色 / 单 Key）", "Volcengine Ark API Key (Doubao LLM / Single Key)", "火山方舟 API Key（豆包 LLM 潤飾 / 單 Key）")
                "google_gemini" -> "Google AI Studio API Key (AIza...)"
                "deepseek" -> "DeepSeek API Key (sk-...)"
                "siliconflow" -> tr("硅基流动 API Key (sk-...)", "SiliconFlow API Key (sk-...)", "矽基流動 API Key (sk-...)")
                else -> "API Key"
            }
            // The boolean argument is true only for custom_gateway whose base URL
            // AiPipelineEngine.isLocalEndpoint accepts. It is false for every named cloud
            // provider.
            SecretApiKeyField(
                selectedCred.apiKey,
                { newKey ->
                    onUpdateCredential(selectedCred.copy(apiKey = newKey.trim()))
                },
                labelText,
                selectedSpec.id == "custom_gateway" &&
                    AiPipelineEngine.isLocalEndpoint(selectedCred.customBaseUrl),
                onPasteClipboard
            )

            // Providers whose spec sets hasSeparateSpeechToken get two extra fields: a speech
            // access token stored in sttApiKey and an app id stored in appId. Both are trimmed on
            // edit like the main key.
            if (selectedSpec.hasSeparateSpeechToken) {
                // Passes false for the flag that the main key field derives from the gateway
                // endpoint. It reuses the same clipboard callback.
                SecretApiKeyField(
                    selectedCred.sttApiKey,
                    { tok ->
                        onUpdateCredential(selectedCred.copy(sttApiKey = tok.trim()))
                    },
                    tr("火山语音豆包流式 Access Token（与上方同 Key 可留空）", "Volcengine Speech Access Token (leave empty if using single key above)", "火山語音豆包串流 Access Token（與上方同 Key 可留空）"),
                    false,
                    onPasteClipboard
                )
                // The app id is entered as free text, and the placeholder only suggests a numeric
                // example.
                SyncedOutlinedField(
                    selectedCred.appId,
                    { app ->
                        onUpdateCredential(selectedCred.copy(appId = app.trim()))
                    },
                    tr("火山语音 AppID（新版单 X-Api-Key 可留空）", "Volcengine Speech AppID (optional for single X-Api-Key)", "火山語音 AppID（新版單 X-Api-Key 可留空）"),
                    tr("选填，如 1234567890", "Optional, e.g. 1234567890", "選填，如 1234567890")
                )
            }

            // ✨ 一键激活按钮的状态判定
            val isActiveProvider = selectedSpec.id == activePrimaryProviderId &&
                (selectedSpec.id != "google_gemini" || !isLlmEnabled) &&
                (selectedSpec.id != "deepseek" || (activeLlmProviderId == "deepseek" && isLlmEnabled))
            // isActiveProvider above needs the primary id to match the selected spec. Gemini
            // counts only while the LLM is disabled, and DeepSeek counts only while it is also the
            // enabled LLM provider. So for DeepSeek this flag equals isActiveProvider; for
            // example, primary and LLM both deepseek with the LLM on makes both true.
            val isDeepSeekLLMActive = selectedSpec.id == "deepseek" &&
                activePrimaryProviderId == "deepseek" &&
                activeLlmProviderId == "deepseek" &&
                isLlmEnabled
            
            // DeepSeek serving only as the enabled LLM while another provider is primary. This
            // flag and isDeepSeekLLMActive cannot both be true, since they need opposite primary
            // ids.
            val isDeepSeekFallbackLLMActive = selectedSpec.id == "deepseek" &&
                activePrimaryProviderId != "deepseek" &&
                activeLlmProviderId == "deepseek" &&
                isLlmEnabled
            
            // The LLM-only DeepSeek option needs speech recognition from somewhere. It qualifies
            // when an STT is configured and DeepSeek is not primary, or when the vault lookup
            // returns a non-null fallback provider.
            val hasFallbackStt = (hasConfiguredStt && activePrimaryProviderId != "deepseek") ||
                UnifiedProviderCatalog.resolveFallbackSttProviderFromVault(vault, "deepseek") != null

            // Highlighting swaps the main button to secondaryContainer colours, so a provider that
            // already has control looks distinct from one that has not.
            val isHighlighted = isActiveProvider || isDeepSeekLLMActive
            
            // The false second argument marks the full setup. The DeepSeek LLM-only button below
            // sends true with the same id.
            Button(
                onClick = { onApplyQuickSetup(selectedSpec.id, false) },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(11.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = if (isHighlighted) MaterialTheme.colorScheme.secondaryContainer else MaterialTheme.colorScheme.primary,
                    contentColor = if (isHighlighted) MaterialTheme.colorScheme.onSecondaryContainer else MaterialTheme.colorScheme.onPrimary
                )
            ) {
                // Each known provider has an active and an inactive caption. DeepSeek's active
                // test also accepts isDeepSeekLLMActive, and unknown ids build their caption from
                // selectedSpec.name.
                Text(
                    text = when (selectedSpec.id) {
                        "aliyun_bailian" -> if (isActiveProvider) tr("✨ 百炼全双工与润色已全面接管", "✨ Bailian All Channels Active", "✨ 百煉全雙工與潤飾已全面接管") else tr("百炼全双工 + 润色 (逗点标点符号)", "Bailian Full-duplex + Polish (Comma Punct)", "百煉全雙工 + 潤飾 (逗點標點符號)")
                        "volcengine" -> if (isActiveProvider) tr("✨ 火山语音 TT 与 Doubao 全面接管", "✨ Volcengine TT & Doubao Active", "✨ 火山語音 TT 與 Doubao 全面接管") else tr("火山引擎 TT 极速转写 + Doubao 全面润色", "Volcengine TT + Doubao Full Polish", "火山引擎 TT 極速轉寫 + Doubao 全面潤飾")
                        "deepseek" -> if (isActiveProvider || isDeepSeekLLMActive) tr("✨ DeepSeek 文本生成引擎已接管", "✨ DeepSeek Text Engine Active", "✨ DeepSeek 文本生成引擎已接管") else tr("DeepSeek V4 大模型深度润色引擎 (无缝嵌套)", "DeepSeek V4 Deep Polish Engine", "DeepSeek V4 大模型深度潤飾引擎 (無縫巢狀)")
                        "google_gemini" -> if (isActiveProvider) tr("✨ Google 多模态全面接管", "✨ Gemini Full Multimodal", "✨ Google 多模態全面接管") else tr("Google 多模态全捷径 (极速与深度联动)", "Gemini Full-Stack Multimodal", "Google 多模態全捷徑 (極速與深度聯動)")
                        else -> if (isActiveProvider) tr("✨ ${selectedSpec.name} 全面接管", "✨ ${selectedSpec.name} Activated All Channels", "✨ ${selectedSpec.name} 全面接管") else tr("设置为 ASR + SLM 全能接管", "Set as Full-channel ASR + SLM", "設置為 ASR + SLM 全能接管")
                    },
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold
                )
            }

            // DeepSeek 专属：有可用的语音识别时，额外提供仅挂载为文本润色的按钮
            if (selectedSpec.id == "deepseek" && hasFallbackStt) {
                // Shown only for DeepSeek when hasFallbackStt holds. It mounts DeepSeek as the
                // text-polish LLM and leaves speech recognition to the other provider.
                OutlinedButton(
                    onClick = { onApplyQuickSetup("deepseek", true) },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(11.dp)
                ) {
                    // The caption flips to the active wording only in the fallback case, where
                    // another provider is primary and DeepSeek is the enabled LLM. When DeepSeek
                    // is primary, this button keeps its inactive caption.
                    Text(
                        text = if (isDeepSeekFallbackLLMActive) tr("✨ DeepSeek 专属纯 LLM 润色已激活", "✨ DeepSeek LLM Polish Active", "✨ DeepSeek 專屬純 LLM 潤飾已激活") else tr("仅挂载 DeepSeek 为文本润色 LLM", "Set DeepSeek as Pure LLM Polish", "僅掛載 DeepSeek 為文本潤飾 LLM"),
                        fontSize = 10.sp,
                        fontWeight = FontWeight.ExtraBold
                    )
                }
            }
        }
    }
}
