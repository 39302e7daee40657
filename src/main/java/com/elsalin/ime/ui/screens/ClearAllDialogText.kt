/*
 * Renders the clear-all dialog body in the current language, inserting the caller-supplied
 * usedSize string into whichever of the three translations tr returns.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.elsalin.ime.i18n.tr

@Composable
internal fun ClearAllDialogText(
    usedSize: String,
) {
    Text(
        tr(
            "将删除本机所有已下载的离线语音与文本模型文件（当前占用 $usedSize），并清空当前已选模型记录。云端 API 配置不受影响。",
            "Deletes all downloaded local speech and text model files (currently using $usedSize) and clears active model selections. Your cloud API settings are unaffected.",
            "將刪除本機所有已下載的離線語音與文字模型檔案（目前佔用 $usedSize），並清空目前已選模型紀錄。雲端 API 設定不受影響。",
        ),
    )
}
