/*
 * Shows an empty-state card inside a lazy list item, with a heading and a hint about adding rules.
 * The heading covers two cases. In one, no app rules exist at all. In the other, rules exist but
 * the heading reports that none matched the current search query. Every string is given in
 * simplified Chinese, English and traditional Chinese through tr.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.elsalin.ime.data.AppToneRule
import com.elsalin.ime.i18n.tr

/**
 * The LazyItemScope receiver means this can only be called from inside a lazy list item block.
 * Only the emptiness of appRules is checked here, and none of its entries is read.
 */
@Composable
internal fun LazyItemScope.AppRulesItem(
    appRules: List<AppToneRule>,
    ruleSearchQuery: MutableState<String>,
) {
    // The surfaceVariant container is drawn at 45% alpha, so the card reads as a muted placeholder
    // rather than a real rule row.
    Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.45f)),
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Text(
                        text = if (appRules.isEmpty()) {
                            // With an empty rule list the query is ignored, because no search can
                            // match anything.
                            tr("尚未配置应用自动匹配规则", "No App Matching Rules Configured", "尚未設定應用程式自動匹配規則")
                        } else {
                            // With a non-empty list the heading names the search text. Reading
                            // ruleSearchQuery.value during composition makes this heading
                            // recompose as the query changes.
                            tr("未找到匹配「${ruleSearchQuery.value}」的应用规则", "No app rules matching \"${ruleSearchQuery.value}\"", "未找到符合「${ruleSearchQuery.value}」的應用規則")
                        },
                        style = MaterialTheme.typography.titleSmall,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // The hint is the same in both cases and points at the add-rule control.
                    Text(
                        text = tr(
                            "点击上方「+ 添加应用规则」可一键扫描本机已安装应用并绑定专属语气",
                            "Tap \"+ Add Rule\" above to scan installed apps and bind a dedicated tone style.",
                            "點選上方「+ 新增應用規則」可一鍵掃描本機已安裝應用並綁定專屬語氣",
                        ),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
}
