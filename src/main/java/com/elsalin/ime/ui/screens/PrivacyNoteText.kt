/*
 * Shows the privacy note that describes when visible chat messages are read, redacted and sent,
 * and which inputs and apps are blocked.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.elsalin.ime.i18n.tr

@Composable
internal fun PrivacyNoteText() {
    // The "\n\n" in each variant splits the note into two paragraphs inside a single Text, so
    // every language keeps the same layout.
    Text(
        tr(
            "仅在你主动点击 ✦ 军师时按需读取当前窗口可见聊天记录，端侧脱敏后发给你配置的模型，不保存、不写入历史。\n\n密码框、无痕模式与支付类应用自动屏蔽，退出面板后内存立即清空。",
            "Visible chat messages are read on demand ONLY when you tap ✦ Jev Copilot, redacted locally on-device before being sent to your configured model, and never saved to history.\n\nPassword fields, Incognito mode, and banking/payment apps are automatically blocked, and memory is cleared immediately on exit.",
            "僅在你主動點擊 ✦ 軍師時按需讀取目前視窗可見聊天記錄，端側去識別化後傳送給你設定的模型，不儲存、不寫入歷史。\n\n密碼框、無痕模式與支付類應用自動封鎖，退出面板後記憶體立即清空。"
        )
    )
}
