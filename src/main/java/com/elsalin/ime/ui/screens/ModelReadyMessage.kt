/*
 * Shows the localized question asked after a downloaded local model passes verification. It offers
 * to switch to hybrid mode and states that cloud keys and settings are kept.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.elsalin.core.offline.LocalModelSlot
import com.elsalin.ime.i18n.tr

@Composable
internal fun ModelReadyMessage(
    prompt: FirstModelReadyPrompt,
    disp: String,
) {
    Text(
        if (prompt.model.slot == LocalModelSlot.ASR) {
            tr(
                "「$disp」已下载并通过完整性探活。\n\n是否立即开启「混合模式」并用本机听音替代当前云端听音？\n（你原有的云端 API 密钥与配置将完整保留，随时可切回「关闭」。）",
                "\"$disp\" has been downloaded and passed on-device verification.\n\nSwitch to Hybrid Mode now and use on-device ASR for speech recognition?\n(Your cloud API keys and settings remain untouched and you can switch back to Off anytime.)",
                "「$disp」已下載並通過完整性探活。\n\n是否立即開啟「混合模式」並用本機聽音替代目前雲端聽音？\n（你原有的雲端 API 金鑰與設定將完整保留，隨時可切回「關閉」。）",
            )
        } else {
            tr(
                "「$disp」已下载并通过完整性探活。\n\n是否立即开启「混合模式」并用本机大脑接管支持的润色与补全任务？\n（你原有的云端 API 密钥与配置将完整保留，随时可切回「关闭」。）",
                "\"$disp\" has been downloaded and passed on-device verification.\n\nSwitch to Hybrid Mode now and let the local text brain handle supported polish and completion tasks?\n(Your cloud API keys and settings remain untouched and you can switch back to Off anytime.)",
                "「$disp」已下載並通過完整性探活。\n\n是否立即開啟「混合模式」並用本機大腦接管支援的潤飾與補全任務？\n（你原有的雲端 API 金鑰與設定將完整保留，隨時可切回「關閉」。）",
            )
        },
    )
}
