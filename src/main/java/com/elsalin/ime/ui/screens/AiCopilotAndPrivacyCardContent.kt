package com.elsalin.ime.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.elsalin.core.offline.LocalModelRegistrySnapshot
import com.elsalin.core.offline.OfflineMode
import com.elsalin.core.offline.RoutePlan
import com.elsalin.core.offline.TextRoute
import com.elsalin.ime.data.AppRepository
import com.elsalin.ime.data.AppSettings
import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.i18n.AppStrings
import com.elsalin.ime.i18n.tr
import com.elsalin.ime.pro.ProEntitlementSnapshot
import com.elsalin.ime.ui.theme.typeFreeAmber

private class AiCopilotAndPrivacyCardContent(
    private val proSnapshot: ProEntitlementSnapshot,
    private val settings: AppSettings,
    private val appLang: AppLang,
    private val repository: AppRepository,
    private val jevRoutePlan: RoutePlan,
    private val registrySnapshot: LocalModelRegistrySnapshot,
    private val proGateTrigger: MutableState<Pair<String, () -> Unit>?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.22f))

            val visionTitle = tr("🖼️ 允许附带脱敏截图", "🖼️ Include Redacted Screenshot", "🖼️ 允許附帶去識別化截圖")
            // The switch shows on only while the stored flag is set and full Pro access holds. A
            // stored true therefore reads as off once access is lost, but the setting is not
            // cleared. The Pro suffix appears only in commercial builds without full access.
            PreferenceSwitchRow(
                title = if (proSnapshot.isCommercialBuild && !proSnapshot.hasFullProAccess) "$visionTitle · Pro" else visionTitle,
                subtitle = tr(
                    "开启后可识别表情包与图片内容，端侧自动遮挡敏感信息；关闭则仅发送纯文本",
                    "Understand stickers and images with on-device sensitive-data masking; sends text only when off",
                    "開啟後可識別貼圖與圖片內容，端側自動遮蔽敏感資訊；關閉則僅傳送純文字",
                ),
                checked = settings.chatContextSendScreenshot && proSnapshot.hasFullProAccess,
                onCheckedChange = remember(proSnapshot, appLang, repository) {
                    {
                            // proGateTrigger is not a remember key. A kept handler therefore keeps
                            // the state object it first captured.
                            enabled: Boolean ->
                        if (enabled && !proSnapshot.hasFullProAccess) {
                            // Without full Pro access, an enable request does not change the
                            // setting. It stores a label and a deferred action in proGateTrigger.
                            // The setting changes only if that action runs, and the action always
                            // writes true.
                            proGateTrigger.value = AppStrings.pick(
                                appLang,
                                "Jev 军师脱敏截图视觉理解",
                                "Jev Copilot Redacted Screenshot Vision",
                                "Jev 軍師去識別化截圖視覺理解",
                            ) to {
                                repository.updateSettings { old ->
                                    old.copy(chatContextSendScreenshot = true)
                                }
                            }
                        } else {
                            // Disabling is never gated. Turning off, or turning on with full
                            // access, writes the requested value immediately.
                            repository.updateSettings { old ->
                                old.copy(chatContextSendScreenshot = enabled)
                            }
                        }
                    }
                },
            )

            // Any one of three conditions shows the notice. The route plan already picks a local
            // text route. Or offline mode is not OFF, the SLM slot is on, and "slm_pro_4b" is both
            // selected and installed. Or mode is OFFLINE_ONLY, which is enough on its own even
            // with no model installed.
            val isLocalRouteLikely = jevRoutePlan.text is TextRoute.Local ||
                (
                    settings.offlineConfig.mode != OfflineMode.OFF &&
                        settings.offlineConfig.slmSlotOn &&
                        settings.offlineConfig.selectedSlmModelId == "slm_pro_4b" &&
                        registrySnapshot.isInstalled("slm_pro_4b")
                    ) ||
                settings.offlineConfig.mode == OfflineMode.OFFLINE_ONLY
            if (isLocalRouteLikely) {
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(10.dp),
                    color = typeFreeAmber.copy(alpha = 0.10f),
                    border = BorderStroke(1.dp, typeFreeAmber.copy(alpha = 0.36f)),
                ) {
                    Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text(tr("隐私与本地合规提示", "Privacy & On-device Notice", "隱私與本地合規提示"), fontWeight = FontWeight.Bold)
                        Text(
                            tr(
                                "• Jev 界面、会话、记忆始终在本机。\n" +
                                    "• 你开启本地推理且模型在跑时，随提问一起带入的界面文字留在手机上，不走 Typefree 服务器。\n" +
                                    "• 关闭“带入当前界面”可完全不发送界面内容。\n" +
                                    "• 仍建议在输入与回复中避免填写密码、验证码、身份证等敏感信息。",
                                "• Jev UI, sessions and memory stay on this device.\n" +
                                    "• When you use on-device inference and a model is active, optional captured screen text stays local and is not sent to Typefree servers.\n" +
                                    "• Turn off “screen observe” anytime to send no screen-derived text.\n" +
                                    "• Still avoid passwords, OTPs, IDs, or other sensitive data in prompts.",
                                "• Jev 介面、會話、記憶始終在本機。\n" +
                                    "• 你開啟本地推理且模型在跑時，隨提問一併帶入的介面文字留在手機上，不走 Typefree 伺服器。\n" +
                                    "• 關閉「帶入目前介面」可完全不傳送介面內容。\n" +
                                    "• 仍建議在輸入與回覆中避免填寫密碼、驗證碼、證件號等敏感資訊。",
                            ),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            }
        }
    }
}
