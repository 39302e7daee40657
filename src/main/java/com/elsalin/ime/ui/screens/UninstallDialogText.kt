/*
 * Renders the uninstall confirmation question in the current language, quoting displayName inside
 * the chosen translation. The text states that cloud API settings stay unaffected.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.elsalin.ime.i18n.tr

@Composable
internal fun UninstallDialogText(
    displayName: String,
) {
    Text(
        tr(
            "确定卸载「$displayName」？卸载将释放本机磁盘空间并卸载对应内存权重，不会影响你的云端 API 配置。",
            "Uninstall \"$displayName\"? This frees local disk space and unloads weights from RAM without affecting your cloud API settings.",
            "確定解除安裝「$displayName」？解除安裝將釋放本機磁碟空間並卸載對應記憶體權重，不會影響你的雲端 API 設定。",
        ),
    )
}
