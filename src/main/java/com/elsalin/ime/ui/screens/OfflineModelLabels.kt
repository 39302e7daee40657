/*
 * Small composables that render the localized text of the offline model cards' buttons and badges,
 * and of the hub header. Each one passes its simplified Chinese, English and traditional Chinese
 * strings to tr. Only the text-model badge sets its own padding, emerald colour, small label style
 * and semibold weight. The import and uninstall labels use labelMedium, and the other labels keep
 * the default text style.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.elsalin.ime.i18n.tr
import com.elsalin.ime.ui.theme.TypeFreeEmerald

/* Button and badge labels of the offline model cards and the model hub header. */

@Composable
internal fun slmBadgeLabel() {
    Text(
        tr("文本模型", "Text model", "文字模型"),
        modifier = Modifier.padding(horizontal = 5.dp, vertical = 1.dp),
        color = TypeFreeEmerald,
        style = MaterialTheme.typography.labelSmall,
        fontWeight = FontWeight.SemiBold,
    )
}

@Composable
internal fun selectButtonLabel() = Text(tr("启用", "Use", "啟用"))

@Composable
internal fun importButtonLabel() = Text(tr("导入", "Import", "匯入"), style = MaterialTheme.typography.labelMedium)

@Composable
internal fun uninstallButtonLabel() = Text(tr("卸载", "Uninstall", "解除安裝"), style = MaterialTheme.typography.labelMedium)

@Composable
internal fun cancelButtonLabel() = Text(tr("取消下载", "Cancel", "取消下載"))

/**
 * Shows the downloading label while the flag is true and the download label otherwise.
 */
@Composable
internal fun importButtonContent(downloading: Boolean) =
    Text(if (downloading) tr("下载中…", "Downloading…", "下載中…") else tr("下载", "Download", "下載"))

@Composable
internal fun importOutlinedLabel() = Text(tr("导入本地文件", "Import file", "匯入本機檔案"))

@Composable
internal fun backButtonLabel() = Text(tr("‹ 返回", "‹ Back", "‹ 返回"))

@Composable
internal fun moreButtonLabel() = Text(tr("更多", "More", "更多"))

@Composable
internal fun clearLoraLabel() = Text(tr("移除 LoRA", "Remove LoRA", "移除 LoRA"))

@Composable
internal fun modelNameText(displayName: String) = Text(displayName)
