package com.elsalin.ime.ui.screens

import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.i18n.tr
import kotlinx.coroutines.CoroutineScope

/**
 * The expanded flag lives in the caller so it survives recreation via rememberSaveable; this
 * composable flips it but never creates it.
 */
@Composable
internal fun ColumnScope.DictionaryCardContent(
    isCodetableMode: Boolean,
    compatToolsExpanded: MutableState<Boolean>,
    isDeployingRime: Boolean,
    hasFullIce: Boolean,
    rimeScope: CoroutineScope,
    context: Context,
    appLang: AppLang,
    isCustomActive: Boolean,
    showRimeImportDialog: MutableState<Boolean>,
    showRestoreConfirmDialog: MutableState<Boolean>,
) {
    Column(modifier = Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // clip comes before clickable so the ripple follows the rounded corners; the padding
            // after clickable stays inside the touch area.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .clickable { compatToolsExpanded.value = !compatToolsExpanded.value }
                    .padding(horizontal = 0.dp, vertical = 2.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) lets a long title wrap while the arrow icon keeps its place at the
                // end of the row.
                Text(
                    text = if (isCodetableMode) {
                        // Arguments follow the same three-language order as every other tr call
                        // here.
                        tr("拼音词库与兼容工具（码表模式下已收起，点击展开）", "Pinyin & Legacy TSV Tools (collapsed in codetable mode)", "拼音詞庫與相容工具（碼表模式下已收起，點擊展開）")
                    } else {
                        tr("拼音词库与兼容工具", "Pinyin & Legacy TSV Tools", "拼音詞庫與相容工具")
                    },
                    modifier = Modifier.weight(1f).padding(end = 8.dp),
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleSmall
                )
                // Arrow direction and contentDescription both follow the same flag, so
                // accessibility text always matches the icon.
                Icon(
                    imageVector = if (compatToolsExpanded.value) Icons.Default.KeyboardArrowUp else Icons.Default.KeyboardArrowDown,
                    contentDescription = if (compatToolsExpanded.value) {
                        tr("收起", "Collapse", "收起")
                    } else {
                        tr("展开", "Expand", "展開")
                    },
                    tint = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            // When collapsed, the panel leaves composition once the exit animation ends.
            AnimatedVisibility(visible = compatToolsExpanded.value) {
                // Dialog flags are only passed through; this composable never reads them.
                DictionaryToolsPanel(
                    isDeployingRime = isDeployingRime,
                    rimeScope = rimeScope,
                    context = context,
                    appLang = appLang,
                    hasFullIce = hasFullIce,
                    isCustomActive = isCustomActive,
                    showRimeImportDialog = showRimeImportDialog,
                    showRestoreConfirmDialog = showRestoreConfirmDialog
                )
            }
    }
}
