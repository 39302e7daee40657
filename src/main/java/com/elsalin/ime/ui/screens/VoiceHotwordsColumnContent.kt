/*
 * Renders the placeholder for a hotword list that has nothing to show, picking one of three titles
 * from the full dictionary, the selected source tab and the search text. It reads these states but
 * never writes them, so the caller decides when this content appears. The explanatory line below
 * the title is the same in every case.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.elsalin.ime.data.DictionaryEntry
import com.elsalin.ime.i18n.tr
import com.elsalin.ime.ui.components.TypeFreeIcons

// Empty-state card content for the voice hotword list.
@Composable
internal fun ColumnScope.VoiceHotwordsColumnContent(
    dictionary: List<DictionaryEntry>,
    selectedSourceTab: MutableIntState,
    searchQuery: MutableState<String>
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // The icon is decorative, so a null content description keeps accessibility services from
        // announcing it.
        Icon(
            imageVector = TypeFreeIcons.book,
            contentDescription = null,
            modifier = Modifier.size(32.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )

        val isGlobalEmpty = dictionary.isEmpty()
        // Checks run in order. An empty dictionary wins over every filter. Tab index 1 with an
        // empty query gets the auto-learned message. Anything else means filtering hid existing
        // entries: 4 entries, tab 0 and query "abc" give No Matching Hotwords.
        val titleText = if (isGlobalEmpty) {
            tr("语音热词为空", "No Voice Hotwords Yet", "語音熱詞為空")
        } else if (selectedSourceTab.intValue == 1 && searchQuery.value.length == 0) {
            tr("尚无自动学习的改错词条", "No Auto-Learned Corrections Yet", "尚無自動學習的改錯詞條")
        } else {
            tr("未找到匹配的热词", "No Matching Hotwords", "未找到符合的熱詞")
        }

        Text(
            text = titleText,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium
        )

        val subText = tr(
            "添加同事姓名、产品代号或技术词汇，让语音识别与润色永不写错字。",
            "Add names, product codenames, or technical terms so speech recognition and polishing get them right every time.",
            "新增同事姓名、產品代號或技術詞彙，讓語音識別與潤飾不再寫錯字。"
        )
        Text(
            text = subText,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodySmall
        )
    }
}
