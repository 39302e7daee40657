/*
 * Shows an emerald, semibold hint that speak-to-edit is active for the current selection. The hint
 * invites the user to tap Record and speak an editing instruction, such as a rewrite or a
 * translation.
 */
package com.elsalin.ime.ui.screens.home

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.elsalin.ime.i18n.tr
import com.elsalin.ime.ui.theme.TypeFreeEmerald

@Suppress("FunctionNaming")
internal data class SpeakToEditHint(val selectedLength: Int) {
    @Composable
    operator fun invoke(composer: Composer? = null, changed: Int = 0) {
        // selectedLength is inserted as given into each of the three variants, so 12 yields "(12
        // chars selected)" in English and 0 would appear as 0. No plural handling or range check
        // is done here.
        Text(
            text = tr(
                "已激活「选中文字 Speak to edit」（已选 $selectedLength 字）：点击下方录音说出修改指令，如「改成更礼貌简短的商务语气」或「翻译成日文」！",
                "Speak-to-Edit active ($selectedLength chars selected): Tap Record below and speak an instruction, e.g. \"Make this more concise and polite\" or \"Translate to Japanese\".",
                "已啟用「選取文字 Speak to edit」（已選 $selectedLength 字）：點選下方錄音說出修改指令，如「改成更禮貌簡短的商務語氣」或「翻譯成日文」！",
            ),
            style = MaterialTheme.typography.labelMedium,
            fontWeight = FontWeight.SemiBold,
            color = TypeFreeEmerald,
            modifier = Modifier.padding(horizontal = 11.dp, vertical = 8.dp),
        )
    }
}
