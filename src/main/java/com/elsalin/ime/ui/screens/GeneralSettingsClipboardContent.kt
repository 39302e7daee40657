/*
 * Renders the clipboard part of the general settings screen as one padded Compose column. It has a
 * header with the entry count and an optional clear button, two preference switches, and a preview
 * of at most eight entries. The class keeps State holders rather than snapshots, so reading
 * `.value` during composition makes the section recompose when the entries or settings change.
 * Clicks go straight to the repository: clearing unpinned entries, or replacing a single settings
 * field through `copy`. Content is an extension on ColumnScope, so it can only be invoked inside a
 * Column's content.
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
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

internal class GeneralSettingsClipboardContent(
    private val clipboardItems: State<List<ClipboardEntry>>,
    private val repository: AppRepository,
    private val context: Context,
    private val appLang: AppLang,
    private val settings: State<AppSettings>,
) {
    @Composable
    fun ColumnScope.Content() {
        // Keyed on the list instance, so the count is recomputed only when a new list arrives.
        // With 5 entries of which 2 are pinned, this gives 3, while the header subtitle still
        // shows 5.
        val totalClipboardCount = remember(clipboardItems.value) {
            clipboardItems.value.count { !it.isPinned }
        }
        
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // 顶部管理概述
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) lets the title and subtitle take all width left over by the button,
                // which keeps the button at the row's end.
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text(
                        text = tr("内置剪贴板历史管理", "Clipboard Manager", "內建剪貼簿歷史管理"),
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Bold
                    )
                    // Uses the full list size, pinned entries included, unlike the count that
                    // drives the clear button.
                    Text(
                        text = tr(
                            "键盘顶栏可唤起双列剪贴板，支持置顶常用语 (${clipboardItems.value.size} 条)",
                            "Quick-access 2-column clipboard in keyboard top bar (${clipboardItems.value.size} items)",
                            "鍵盤頂欄可喚起雙欄剪貼簿，支援置頂常用語 (${clipboardItems.value.size} 筆)"
                        ),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                // If every entry is pinned, or the list is empty, the count is 0 and the clear
                // button is not shown.
                if (totalClipboardCount > 0) {
                    // The toast is shown straight after the clear call, whatever that call does.
                    // Its text is picked with AppStrings.pick from the appLang held by this class.
                    TextButton(
                        onClick = {
                            repository.clearUnpinnedClipboardItems()
                            Toast.makeText(
                                context,
                                AppStrings.pick(appLang, "已清空未置顶剪贴板记录", "Cleared unpinned clipboard items", "已清空未置頂剪貼簿紀錄"),
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    ) {
                        // The label is built from the unpinned count, so it matches what the click
                        // will remove.
                        with(ClearUnpinnedLabel(totalClipboardCount)) { invoke() }
                    }
                }
            }

            // 总记录开关
            PreferenceSwitchRow(
                title = tr("自动记录剪贴板历史", "Save Clipboard History", "自動記錄剪貼簿歷史"),
                description = tr(
                    "自动收纳最近 200 条复制文本，自动过滤密码管理器敏感内容",
                    "Store up to 200 recent clips locally while automatically skipping password manager secrets",
                    "自動收納最近 200 筆複製文字，自動過濾密碼管理器敏感內容"
                ),
                checked = settings.value.clipboardEnabled,
                onCheckedChange = { repository.updateSettings { prefs -> prefs.copy(clipboardEnabled = it) } }
            )

            // 智能悬浮提示开关
            HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.25f))
            // Like the switch above, it writes one field through copy, so every other setting
            // keeps its current value.
            PreferenceSwitchRow(
                title = tr("顶栏刚复制内容一键粘贴提示", "Top-Bar Smart Paste Chip", "頂欄剛複製內容一鍵貼上提示"),
                description = tr(
                    "复制短信验证码、链接或文本后在键盘顶栏浮现快捷胶囊，一键填入",
                    "Surface newly copied OTP codes, links, or text in the keyboard top bar for 1-tap paste",
                    "複製簡訊驗證碼、連結或文字後在鍵盤頂欄浮現快捷膠囊，一鍵填入"
                ),
                checked = settings.value.clipboardQuickPasteSuggestion,
                onCheckedChange = { repository.updateSettings { prefs -> prefs.copy(clipboardQuickPasteSuggestion = it) } }
            )

            // 快速浏览拉取列表
            if (clipboardItems.value.isNotEmpty()) {
                // Drawn only together with the preview, so there is no trailing divider when there
                // are no entries.
                HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.25f))
                Text(
                    text = tr("最近记录预览（可置顶或删除）", "Recent Clips (Pin or Delete)", "最近紀錄預覽（可置頂或刪除）"),
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontWeight = FontWeight.SemiBold
                )
                
                // Keeps the first eight entries in the order the list already has; nothing here
                // reorders them.
                val sorted = clipboardItems.value.take(8)
                sorted.forEach { entry ->
                    Surface(
                        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.45f),
                        shape = RoundedCornerShape(10.dp),
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        // Each row gets the repository itself, so this class passes no per-entry
                        // callbacks.
                        ClipboardEntryItem(entry = entry, repository = repository)
                    }
                }
            }
        }
    }
}
