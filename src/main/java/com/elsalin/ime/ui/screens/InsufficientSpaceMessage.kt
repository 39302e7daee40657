/*
 * Shows the localized warning used when free space is too small for a download. It names the
 * available space, the target model, and the space required including a 500 MB buffer. It also
 * names the same-slot model that must be deleted first and warns that this model cannot be rolled
 * back if a later step fails.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.elsalin.ime.i18n.tr

@Composable
internal fun InsufficientSpaceMessage(
    avail: String,
    targetName: String,
    req: String,
    oldName: String,
    oldSize: String,
) {
    // Every value arrives as a preformatted string and is inserted as given. No sizes are computed
    // or compared here.
    Text(
        tr(
            "当前可用空间 $avail，直接下载「$targetName」（含 500MB 安全余量需 $req）空间不足。\n\n需要先删除同槽位旧模型「$oldName」（约 $oldSize）以腾出空间。" +
                "请注意：若后续下载或探活失败，旧模型将无法自动回滚。是否继续？",
            "Only $avail is available, which is not enough to download \"$targetName\" ($req needed including a 500 MB buffer).\n\n" +
                "TypeFree needs to delete the previous model in this slot (\"$oldName\", ~$oldSize) first. " +
                "Note: if the download or health check fails afterward, the old model cannot be rolled back automatically. Continue?",
            "目前可用空間 $avail，直接下載「$targetName」（含 500MB 安全餘量需 $req）空間不足。\n\n需要先刪除同槽位舊模型「$oldName」（約 $oldSize）以騰出空間。" +
                "請注意：若後續下載或探活失敗，舊模型將無法自動回滾。是否繼續？",
        ),
    )
}
