/*
 * Renders the clipboard block of the appearance settings inside a caller's column. A header row
 * carries a title, a hint and, when unpinned clipboard entries exist, a button that clears them.
 * Two switch rows below it show the clipboard-history and quick-paste flags from the settings
 * state. Each switch writes its change back through the repository. Because both lists and
 * settings arrive as Compose State and are read inside Content, the count, the button and the
 * switch positions follow later changes to that state.
 */
package com.elsalin.ime.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.elsalin.ime.data.AppRepository
import com.elsalin.ime.data.AppSettings
import com.elsalin.ime.data.ClipboardEntry
import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.i18n.AppStrings
import com.elsalin.ime.i18n.tr

/**
 * Holds State handles rather than plain values, so reading their value inside Content ties
 * recomposition to updates of the clipboard list and settings.
 */
@Suppress("LongParameterList")
internal class AppearancePaneClipboardSection(
    private val clipboardItems: State<List<ClipboardEntry>>,
    private val repository: AppRepository,
    private val context: Context,
    private val appLang: AppLang,
    private val settings: State<AppSettings>,
) {
    @Composable
    fun ColumnScope.Content() {
        // The count is cached per list value; remember compares keys with equals, so it is
        // recomputed only when the list changes, e.g. five entries with two pinned give 3.
        val unpinnedCount =
            remember(clipboardItems.value) {
                clipboardItems.value.count { !it.isPinned }
            }

        // ===== 剪贴板 & 常用语 =====
        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                // Weight 1 lets the text column take all width the button leaves, pushing the
                // button to the row's end.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    Text(
                        tr("剪贴板与常用语", "Clipboard & Pinned Phrases", "剪貼簿與常用語"),
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    Text(
                        tr(
                            "键盘顶栏可唤起双列剪贴板，可在剪贴板面板内直接置顶常用语",
                            "Open the two-column clipboard from the top bar and pin frequent snippets",
                            "鍵盤頂欄可喚起雙列剪貼簿，可在剪貼簿面板內直接置頂常用語",
                        ),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // The button is hidden when nothing is unpinned, which covers both an empty list
                // and a list whose entries are all pinned.
                if (unpinnedCount > 0) {
                    // The label embeds the cached count, so it shows how many entries a tap would
                    // remove.
                    TextButton(onClick = ::clearUnpinned) {
                        Text(
                            tr(
                                "清空未置顶 ($unpinnedCount)",
                                "Clear unpinned ($unpinnedCount)",
                                "清空未置頂 ($unpinnedCount)",
                            ),
                        )
                    }
                }
            }
            // The switch shows the stored flag and only writes a copy of the current settings with
            // this flag changed; its position updates once the settings state reflects that write.
            PreferenceSwitchRow(
                title = tr("自动记录剪贴板历史", "Save Clipboard History", "自動記錄剪貼簿歷史"),
                subtitle =
                    tr(
                        "自动收纳最近 200 条复制文本，自动过滤密码管理器敏感内容",
                        "Stores up to 200 copied texts and filters sensitive password manager entries",
                        "自動收納最近 200 條複製文字，自動過濾密碼管理器敏感內容",
                    ),
                checked = settings.value.clipboardEnabled,
                onCheckedChange = { enabled ->
                    repository.updateSettings { current -> current.copy(clipboardEnabled = enabled) }
                },
            )
            HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.28f))
            // Same pattern as the history switch, touching only the quick-paste flag in the copied
            // settings.
            PreferenceSwitchRow(
                title = tr("顶栏刚复制内容一键粘贴提示", "Top-Bar Quick Paste Chip", "頂欄剛複製內容一鍵貼上提示"),
                subtitle =
                    tr(
                        "复制短信验证码、链接或文本后在键盘顶栏浮现快捷胶囊，一键填入",
                        "Shows a one-tap paste chip on the top bar right after copying codes, links, or text",
                        "複製簡訊驗證碼、連結或文字後在鍵盤頂欄浮現快捷膠囊，一鍵填入",
                    ),
                checked = settings.value.clipboardQuickPasteSuggestion,
                onCheckedChange = { enabled ->
                    repository.updateSettings { current ->
                        current.copy(clipboardQuickPasteSuggestion = enabled)
                    }
                },
            )
        }
    }

    /**
     * Asks the repository to drop unpinned entries, then always shows a short toast in the
     * language fixed at construction, without checking the outcome.
     */
    private fun clearUnpinned() {
        repository.clearUnpinnedClipboardItems()
        Toast
            .makeText(
                context,
                AppStrings.pick(appLang, "已清空未置顶剪贴板记录", "Cleared unpinned clipboard items", "已清空未置頂剪貼簿記錄"),
                Toast.LENGTH_SHORT,
            ).show()
    }
}
