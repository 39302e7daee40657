/*
 * Shows a full-screen consent gate with a title, a short statement on what stays on the device, a
 * link to the full policy, and agree and exit buttons. The screen keeps no state: each choice goes
 * straight to the caller's callbacks, and opening the full policy leaves the gate in place.
 */
package com.elsalin.ime.pro

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.elsalin.ime.i18n.tr

/**
 * 中国大陆渠道首启隐私合规页：同意后才进入应用，不同意则退出。
 * 同意的保存由 [onAgree] 的调用方负责。
 */
@Composable
fun CnPrivacyConsentGateScreen(
    onAgree: () -> Unit,
    onExit: () -> Unit,
) {
    // The composition's context is needed to open the online policy page from the text button.
    val context = LocalContext.current
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        // The column scrolls and pads for the status and navigation bars, so the buttons stay
        // reachable on small screens or with large fonts.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 32.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // tr takes the simplified Chinese, English and traditional Chinese texts in that
            // order, as every call on this screen shows.
            Text(
                tr("隐私政策与用户协议", "Privacy Policy", "隱私權政策與使用者協議"),
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Bold,
            )
            Text(
                tr(
                    "在使用前，请阅读并同意我们的隐私政策。键盘输入内容默认只在本机处理；只有在您开启云端语音或 AI 功能时，相关内容才会发送给您配置的服务商。",
                    "Before you start, please read and accept our privacy policy. Typed text is processed on this device by default; content is sent only to the providers you configure when you turn on cloud voice or AI features.",
                    "在使用前，請閱讀並同意我們的隱私權政策。鍵盤輸入內容預設只在本機處理；只有在您開啟雲端語音或 AI 功能時，相關內容才會傳送給您設定的服務商。",
                ),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // Opening the policy page neither agrees nor exits; the user comes back to the same
            // gate.
            TextButton(onClick = { PrivacyComplianceHelper.openOnlinePrivacyPage(context) }) {
                Text(tr("查看完整隐私政策", "Read the full privacy policy", "查看完整隱私權政策"))
            }
            // Agreeing is the filled primary button; recording the consent is left to onAgree.
            Button(
                onClick = onAgree,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
            ) {
                Text(tr("同意并继续", "Agree and continue", "同意並繼續"), fontWeight = FontWeight.Bold)
            }
            // The outlined exit button calls onExit directly, with no confirmation step.
            OutlinedButton(
                onClick = onExit,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
            ) {
                Text(tr("不同意并退出", "Disagree and exit", "不同意並退出"))
            }
        }
    }
}
