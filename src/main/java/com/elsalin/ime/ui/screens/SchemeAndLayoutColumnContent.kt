/*
 * Builds the settings section for choosing a Shuangpin layout. A header row pairs a title with a
 * hint derived from the current layout. A wrapping row below holds one chip per layout, supplied
 * by SchemeChipsContent. All constructor arguments pass straight through to the chips, which
 * update settings and redeploy the engine when tapped, so this class only reads the settings
 * snapshot it was given.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.elsalin.ime.data.AppRepository
import com.elsalin.ime.data.AppSettings
import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.i18n.tr
import com.elsalin.ime.ui.theme.TypeFreeEmerald
import kotlinx.coroutines.CoroutineScope

class SchemeAndLayoutColumnContent(
    private val settings: AppSettings,
    private val lang: AppLang,
    private val repository: AppRepository,
    private val scope: CoroutineScope,
) {
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // SpaceBetween pushes the title to the start of the row and the hint to the end.
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Text(
                    text = tr("双拼键位方案", "Shuangpin Layout", "雙拼鍵位方案"),
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.labelLarge,
                )
                // One flag picks both the hint text and its colour: a layout using the semicolon
                // key shows the 27-key note in emerald, and any other layout shows the 26-key note
                // in the muted variant colour.
                val usesSemicolon = settings.doublePinyinLayout.usesSemicolonKey
                val hint = if (usesSemicolon) {
                    tr("中文态自动补 L 右侧「;」键（27 键）", "Auto ';' key on Row 2 in Chinese (27-key)", "中文態自動補 L 右側「;」鍵（27 鍵）")
                } else {
                    tr("标准 26 键排布 · 共用雾凇词库", "Standard 26-key · Shared Rime Ice lexicon", "標準 26 鍵排佈 · 共用霧凇詞庫")
                }
                Text(
                    text = hint,
                    color = if (usesSemicolon) TypeFreeEmerald else MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // invoke is an extension on FlowRowScope, so with() supplies the chips object as
                // dispatch receiver while the FlowRow lambda supplies the scope; a fresh instance
                // is built on every recomposition of this content.
                with(SchemeChipsContent(settings, lang, repository, scope)) { invoke() }
            }
        }
    }
}
