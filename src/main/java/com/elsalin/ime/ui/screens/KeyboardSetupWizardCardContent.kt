/*
 * Draws the body of a keyboard setup wizard card inside the caller's Column. It shows a header
 * with either a completed-count pill or a Done button, then a progress bar, then a list of step
 * rows drawn by WizardStepItem. Every flag, count and callback comes from the caller. The only
 * state this code writes is manualExpanded. Some rows appear only in certain states: the
 * microphone step shows only while permission is missing, and below the engine step there is
 * either an offline-models button or a pending-restore banner, chosen by readiness.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elsalin.core.offline.ReadinessState
import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.i18n.LocalAppLanguage
import com.elsalin.ime.i18n.tr
import com.elsalin.ime.ui.theme.TypeFreeAmber
import com.elsalin.ime.ui.theme.TypeFreeEmerald

/**
 * Nothing here derives one input from another, so the caller must keep progress, completedCount,
 * allReady and the per-step flags consistent. Each callback is handed straight to a step action or
 * button without wrapping.
 */
@Composable
internal fun ColumnScope.KeyboardSetupWizardCardContent(
    progress: State<Float>,
    allReady: Boolean,
    hasMicPermission: Boolean,
    permissionDeniedOnce: Boolean,
    onOpenAppSettings: () -> Unit,
    onRequestMic: () -> Unit,
    isImeEnabled: Boolean,
    onOpenImeSettings: () -> Unit,
    isImeSelected: Boolean,
    onShowImePicker: () -> Unit,
    readiness: ReadinessState,
    isApiReady: Boolean,
    onOpenApiConfig: () -> Unit,
    onOpenOfflineModels: () -> Unit,
    hasPendingOfflineRestore: Boolean,
    isAccessibilityReady: Boolean,
    onOpenAccessibility: () -> Unit,
    manualExpanded: MutableState<Boolean>,
    completedCount: Int,
) {
    // The 16dp padding frames the card content, and spacedBy puts a fixed 12dp gap between each
    // header, bar, step, button and divider below.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The title column takes weight 1f, so the trailing pill or Done button keeps its natural
        // width and long titles wrap instead of pushing it aside.
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = tr("完整版语音键盘启用三步向导", "3-Step Keyboard Setup", "完整版語音鍵盤啟用三步精靈"),
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    text = tr(
                        "完成输入法启用、默认切换与 API 配置后将自动收起为单行就绪条",
                        "Auto-collapses once TypeFree is enabled, selected, and paired with offline or cloud AI",
                        "完成輸入法啟用、預設切換與 API 設定後將自動收起",
                    ),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Done only clears the manual-expansion flag; with allReady the caller then folds the
            // card to its readiness bar.
            if (allReady) {
                TextButton(
                    onClick = { manualExpanded.value = false },
                    contentPadding = PaddingValues(horizontal = 8.dp, vertical = 2.dp),
                ) {
                    Text(tr("完成", "Done", "完成"))
                }
            } else {
                // RoundedCornerShape(50) means 50 percent corners, so the surface becomes a pill
                // around the completed-count label.
                Surface(
                    shape = RoundedCornerShape(50),
                    color = MaterialTheme.colorScheme.surfaceVariant,
                ) {
                    KeyboardSetupCompletedLabel(completedCount = completedCount)
                }
            }
        }

        // Progress is passed as a lambda, so progress.value is read inside the indicator rather
        // than here. The bar turns emerald only when allReady is true; otherwise it uses the theme
        // primary colour.
        LinearProgressIndicator(
            progress = { progress.value },
            modifier = Modifier
                .fillMaxWidth()
                .height(5.dp)
                .clip(RoundedCornerShape(50)),
            color = if (allReady) TypeFreeEmerald else MaterialTheme.colorScheme.primary,
            trackColor = MaterialTheme.colorScheme.surfaceVariant,
        )

        // ── 步骤 0：麦克风（仅未授权时展示）──
        if (!hasMicPermission) {
            // isComplete is fixed at false because this row exists only while hasMicPermission is
            // false. Once permissionDeniedOnce is set, both the label and the action switch from
            // onRequestMic to onOpenAppSettings.
            WizardStepItem(
                stepIndex = 0,
                title = tr("授予麦克风录音权限", "Grant Microphone Permission", "授予麥克風錄音權限"),
                subtitle = tr("用于键盘语音采集", "Required for voice dictation", "用於鍵盤語音擷取"),
                isComplete = false,
                actionLabel = if (permissionDeniedOnce) tr("系统设置", "Settings", "系統設定") else tr("授予权限", "Grant", "授予權限"),
                onAction = if (permissionDeniedOnce) onOpenAppSettings else onRequestMic,
            )
        }

        // 步骤 1：在系统输入法设置中启用 TypeFree
        WizardStepItem(
            stepIndex = 1,
            title = tr("在系统输入法列表中勾选「灵言 TypeFree」", "Enable TypeFree in System Keyboards", "在系統輸入法清單中勾選「TypeFree」"),
            subtitle = if (isImeEnabled) {
                // Unlike the microphone step, this row stays visible after completion. Its action
                // label and onOpenImeSettings stay the same whether or not the keyboard is
                // enabled.
                tr("已在系统虚拟键盘管理中启用", "Enabled in Android on-screen keyboards", "已在系統虛擬鍵盤管理中啟用")
            } else {
                tr("进入系统设置开启灵言键盘开关", "Open Android keyboard settings and toggle TypeFree on", "進入系統設定開啟 TypeFree 鍵盤開關")
            },
            isComplete = isImeEnabled,
            actionLabel = tr("去启用", "Enable", "去啟用"),
            onAction = onOpenImeSettings,
        )

        // 步骤 2：在输入法选择器中切换默认键盘
        WizardStepItem(
            stepIndex = 2,
            title = tr("切换默认输入法为「灵言 TypeFree」", "Switch Active Keyboard to TypeFree", "切換預設輸入法為「TypeFree」"),
            subtitle = if (isImeSelected) {
                tr("当前默认输入法已就绪", "TypeFree is your active keyboard", "目前預設輸入法已就緒")
            } else {
                tr("调出输入法选择器切换键盘", "Open the input method picker and select TypeFree", "調出輸入法選擇器切換鍵盤")
            },
            isComplete = isImeSelected,
            actionLabel = if (isImeSelected) {
                // Only the wording changes once the keyboard is selected. Both labels trigger
                // onShowImePicker, so the picker can still be reopened to switch away.
                tr("重选键盘", "Change", "重選鍵盤")
            } else {
                tr("切换键盘", "Select", "切換鍵盤")
            },
            actionEmphasis = true,
            onAction = onShowImePicker,
        )

        // 步骤 3：配置语音与大模型（免费离线底座 或 在线 Key）
        WizardStepItem(
            stepIndex = 3,
            title = tr("配置语音识别与润色引擎", "Connect On-Device Offline AI or BYOK API", "設定語音識別與潤飾引擎"),
            subtitle = when (readiness) {
                is ReadinessState.Ready -> tr(
                    "语音识别与润色引擎已就绪",
                    "Voice & AI engine ready",
                    "語音識別與潤飾引擎已就緒",
                )
                is ReadinessState.DegradedRawOnly -> if (LocalAppLanguage.current == AppLang.EN) {
                    "Local ASR ready · Add Qwen 0.8B or Cloud API for AI polish"
                } else {
                    // For DegradedRawOnly, English users get a fixed sentence, while every other
                    // language shows the message carried by the readiness state itself. The
                    // subtitle follows readiness, but the completion mark follows isApiReady.
                    // These are separate inputs, so the text and the mark can disagree if the
                    // caller lets them.
                    readiness.message
                }
                is ReadinessState.NotReady -> tr(
                    "配置云端 API 密钥，或免 Key 下载开源离线语音",
                    "Download free on-device offline models or connect Gemini / OpenAI API",
                    "設定雲端 API 金鑰，或免 Key 下載開源離線語音",
                )
            },
            isComplete = isApiReady,
            actionLabel = if (isApiReady) {
                // The label becomes Edit once isApiReady is true, but onOpenApiConfig stays the
                // action in both cases.
                tr("修改配置", "Edit", "修改設定")
            } else {
                tr("去配置", "Configure", "去設定")
            },
            actionEmphasis = true,
            onAction = onOpenApiConfig,
        )

        // These branches are exclusive. While readiness is NotReady, the plain offline-models
        // button wins and a pending restore is not shown. The amber banner appears only when
        // readiness is Ready or DegradedRawOnly and hasPendingOfflineRestore is true. Both lead to
        // onOpenOfflineModels.
        if (readiness is ReadinessState.NotReady) {
            OutlinedButton(
                onClick = onOpenOfflineModels,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(11.dp),
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
            ) {
                Text(tr("免 API 端侧离线精准识别", "Free On-Device Offline AI", "免 API 端側離線精準識別"))
            }
        } else if (hasPendingOfflineRestore) {
            // Passing onClick makes the whole Surface a tappable banner. The amber tint is 10
            // percent alpha for the fill and 40 percent for the 1dp border, so the full-strength
            // amber text stands out against them.
            Surface(
                onClick = onOpenOfflineModels,
                shape = RoundedCornerShape(10.dp),
                color = TypeFreeAmber.copy(alpha = 0.10f),
                border = BorderStroke(1.dp, TypeFreeAmber.copy(alpha = 0.40f)),
                modifier = Modifier.fillMaxWidth(),
            ) {
                // The text fills the banner width and is centred. It has its own inner padding
                // because the Surface adds none.
                Text(
                    tr(
                        "检测到待恢复模型资包，点击打开免API离线管理页一键注入、解压入库",
                        "Pending model pack found. Open Offline AI to import, extract, and install it.",
                        "偵測到待恢復模型資包，點此打開免 API 離線管理頁一鍵注入、解壓入庫",
                    ),
                    fontSize = 11.sp,
                    color = TypeFreeAmber,
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 9.dp),
                    textAlign = TextAlign.Center,
                )
            }
        }

        // The faint divider, at 22 percent outline alpha, separates the required steps above from
        // the optional accessibility step below.
        HorizontalDivider(
            color = MaterialTheme.colorScheme.outline.copy(alpha = 0.22f),
        )

        // 步骤 4（可选）：开启无障碍服务，用于「✦ 军师」读屏与悬浮球
        WizardStepItem(
            stepIndex = 4,
            title = tr(
                "进阶可选 · 开启无障碍服务（✦ 军师读屏 / 悬浮球）",
                "Optional · Accessibility (✦ Copilot Context / Floating Bubble)",
                "進階可選 · 開啟無障礙服務（✦ 軍師讀屏 / 懸浮球）",
            ),
            subtitle = if (isAccessibilityReady) {
                // Like every other step, this row's completion comes only from a caller-supplied
                // flag, here isAccessibilityReady. This code checks no service state itself.
                tr(
                    "无障碍服务已就绪，✦ 军师可按需读取当前聊天上文",
                    "Ready · Copilot can read redacted chat context on demand",
                    "無障礙服務已就緒，✦ 軍師可按需讀取目前聊天上文",
                )
            } else {
                tr(
                    "使用「✦ 军师」读屏回复或悬浮胶囊时需要开启；纯打字与基础语音可跳过",
                    "Only needed for Jev Copilot chat context or Floating Bubble; optional for typing & dictation",
                    "使用「✦ 軍師」讀屏回覆或懸浮膠囊時需要開啟；純打字與基礎語音可略過",
                )
            },
            isComplete = isAccessibilityReady,
            actionLabel = if (isAccessibilityReady) {
                // Even when the label reads as already enabled, tapping still calls
                // onOpenAccessibility, so the settings can be reached again to turn the service
                // off.
                tr("已开启", "Enabled", "已開啟")
            } else {
                tr("去开启", "Enable", "去開啟")
            },
            onAction = onOpenAccessibility,
        )
    }
}
