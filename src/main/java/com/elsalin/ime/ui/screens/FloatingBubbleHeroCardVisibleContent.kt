/*
 * Renders the expanded body of a setup card: a faint divider, three numbered permission rows for
 * microphone, overlay and accessibility, and then a tinted surface holding the force-preview
 * toggle. Each row takes both its subtitle and its isDone flag from one Boolean, so granting a
 * permission switches the text and the done state together. Every callback is passed through
 * unchanged. Because it extends AnimatedVisibilityScope, it can only be called where that scope is
 * the receiver, such as inside an AnimatedVisibility content lambda. Every label goes through tr
 * with a simplified-Chinese, an English and a traditional-Chinese variant.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.elsalin.ime.i18n.tr

/**
 * The parameters come in pairs of a state value and the callback that acts on it: mic, overlay,
 * accessibility and force preview. The composable keeps no state of its own. The done marks,
 * subtitles and toggle value change only when the caller recomposes it with new Booleans. The
 * caller must therefore update these flags after the matching callback runs, for example once the
 * user returns from a permission screen. The step numbers "1" to "3" are fixed strings, so the
 * rows must be reordered by hand.
 */
@Composable
internal fun AnimatedVisibilityScope.FloatingBubbleHeroCardVisibleContent(
    hasMicPermission: Boolean,
    onGrantMic: () -> Unit,
    hasOverlayPermission: Boolean,
    onGrantOverlay: () -> Unit,
    isAccessibilityReady: Boolean,
    onOpenAccessibility: () -> Unit,
    forcePreviewVisible: Boolean,
    onToggleForcePreview: (Boolean) -> Unit
) {
    // 展开内容
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // 分割线
        HorizontalDivider(
            color = MaterialTheme.colorScheme.outline.copy(alpha = 0.28f)
        )

        // 步骤 1：麦克风权限
        BubblePermissionRow(
            step = "1",
            title = tr("麦克风录音权限", "Microphone Permission", "麥克風錄音權限"),
            subtitle = if (hasMicPermission)
                tr(
                    "已授权 16kHz 清晰语音采集",
                    "Granted · 16kHz clean voice capture",
                    "已授權 16kHz 清晰語音擷取"
                )
            else
                tr(
                    "采集跨应用语音输入必需权限",
                    "Required to capture speech across apps",
                    "擷取跨應用語音輸入必需權限"
                ),
            isDone = hasMicPermission,
            actionLabel = tr("去授权", "Grant", "去授權"),
            onActionClick = onGrantMic
        )

        // 步骤 2：悬浮窗权限
        BubblePermissionRow(
            step = "2",
            title = tr("悬浮窗显示权限", "Display Over Other Apps", "懸浮視窗顯示權限"),
            subtitle = if (hasOverlayPermission)
                tr(
                    "允许在其他应用上方展示声波圆球",
                    "Allowed to display the floating voice orb",
                    "允許在其他應用上方顯示聲波圓球"
                )
            else
                tr(
                    "开启后方可在微信/飞书等应用旁浮现声波球",
                    "Required to show the floating voice capsule next to input fields",
                    "開啟後方可在聊天與辦公應用旁浮現聲波球"
                ),
            isDone = hasOverlayPermission,
            actionLabel = tr("开启悬浮窗", "Allow", "開啟懸浮窗"),
            onActionClick = onGrantOverlay
        )

        // 步骤 3：无障碍光标直插服务（Accessibility Service）
        BubblePermissionRow(
            step = "3",
            title = tr("无障碍光标直插服务", "Direct Cursor Insert (Accessibility)", "無障礙游標直插服務"),
            subtitle = if (isAccessibilityReady)
                tr(
                    "已连接 · 自动感知焦点并将润色结果直插光标",
                    "Connected · Inserts polished speech directly at the cursor",
                    "已連線 · 自動感知焦點並將潤色結果直插游標"
                )
            else
                tr(
                    "识别输入框焦点并直接填入光标（未开启时自动回退剪贴板）",
                    "Detects focused input fields for direct insertion (falls back to clipboard if off)",
                    "識別輸入框焦點並直接填入游標（未開啟時自動回退剪貼簿）"
                ),
            isDone = isAccessibilityReady,
            actionLabel = tr("开启服务", "Enable", "開啟服務"),
            onActionClick = onOpenAccessibility
        )

        // 悬浮预览开关
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(13.dp),
            color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.62f)
        ) {
            // The preview flag and its setter reach the toggle unmodified. The enclosing Surface
            // only supplies the 13 dp rounded shape and a surfaceVariant background at 62% alpha.
            FloatingBubbleHeroCardToggleContent(forcePreviewVisible, onToggleForcePreview)
        }
    }
}
