/*
 * Builds the dictionary card's body as stacked composables. The full overload reads the context,
 * language and a coroutine scope from composition and creates the expand flag and two dialog
 * flags. It draws the schema summary, deploy status and ZIP import button, then delegates to the
 * shorter overload for the foldable tools. The shorter overload draws a clickable header that
 * flips the expand flag and shows DictionaryToolsPanel while it is true. Buttons in the panel only
 * set the dialog flags to true; DictionaryToolsDialogs, called last with the same holders, renders
 * the dialogs from them.
 */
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
import kotlinx.coroutines.launch
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import com.elsalin.core.ime.profile.SchemaProfile
import com.elsalin.ime.data.AppRepository
import com.elsalin.ime.data.AppSettings
import com.elsalin.ime.i18n.LocalAppLanguage
import com.elsalin.ime.ime.engine.RimeDeploymentState
import com.elsalin.ime.ime.flypy.FlypyDictionary

/**
 * The header text depends only on codetable mode, while the arrow icon and its description follow
 * the expand flag, so in codetable mode the title keeps saying collapsed even after the user
 * expands it.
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
            // Clipping comes before clickable so the press ripple is bounded by the 10.dp rounded
            // corners; the whole row, not just the arrow, toggles the section.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .clickable { compatToolsExpanded.value = !compatToolsExpanded.value }
                    .padding(horizontal = 0.dp, vertical = 2.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) gives the title all remaining width, so long translations wrap
                // instead of pushing the arrow off the end.
                Text(
                    text = if (isCodetableMode) {
                        tr("拼音词库与兼容工具（码表模式下已收起，点击展开）", "Pinyin & Legacy TSV Tools (collapsed in codetable mode)", "拼音詞庫與相容工具（碼表模式下已收起，點擊展開）")
                    } else {
                        tr("拼音词库与兼容工具", "Pinyin & Legacy TSV Tools", "拼音詞庫與相容工具")
                    },
                    modifier = Modifier.weight(1f).padding(end = 8.dp),
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleSmall
                )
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
            // When the flag turns false the panel animates out and then leaves composition, so its
            // buttons are not present while collapsed.
            AnimatedVisibility(visible = compatToolsExpanded.value) {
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

/** The pinyin and legacy table tools: full lexicon download, table import, restore of the default. */
@Composable
internal fun DictionaryToolsPanel(
    isDeployingRime: Boolean,
    rimeScope: CoroutineScope,
    context: Context,
    appLang: AppLang,
    hasFullIce: Boolean,
    isCustomActive: Boolean,
    showRimeImportDialog: MutableState<Boolean>,
    showRestoreConfirmDialog: MutableState<Boolean>,
) {
    // Every action here is disabled while isDeployingRime is true.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth().padding(top = 8.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
            // The download runs in rimeScope rather than on the click thread; in the full overload
            // that scope comes from rememberCoroutineScope, so a running download is cancelled if
            // the card leaves composition.
            androidx.compose.material3.OutlinedButton(
                onClick = { rimeScope.launch { downloadFullRimeIceDictionaryAndNotify(context, appLang) } },
                enabled = !isDeployingRime,
                modifier = Modifier.weight(1f),
            ) { DictionaryUpdateButtonLabel(hasFullIce) }
            // This only raises the flag; the import dialog itself is drawn by
            // DictionaryToolsDialogs from the same holder.
            androidx.compose.material3.OutlinedButton(
                onClick = { showRimeImportDialog.value = true },
                enabled = !isDeployingRime,
                modifier = Modifier.weight(1f),
            ) { ImportRimeLabel() }
        }
        // Restore is offered only when a custom dictionary is active, since otherwise the built-in
        // one is already in use.
        if (isCustomActive) {
            androidx.compose.material3.TextButton(onClick = { showRestoreConfirmDialog.value = true }, enabled = !isDeployingRime) {
                Text(tr("恢复内置默认词库", "Restore built-in dictionary", "恢復內建預設詞庫"))
            }
        }
    }
}

/**
 * Body of the dictionary card: the active schema with its kind and the scheme it serves, the Rime
 * deploy status, ZIP import, and the foldable pinyin / legacy table tools.
 */
@Composable
internal fun ColumnScope.DictionaryCardContent(
    isEnhancedXiaoheActive: Boolean,
    isCodetableMode: Boolean,
    dispProfileName: String,
    archetypeTag: String,
    activeProfile: SchemaProfile,
    dispSchemeLabel: String,
    isCustomActive: Boolean,
    isDeploying: Boolean,
    rimeZipPickerLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    settings: State<AppSettings>,
    flypyDict: State<FlypyDictionary>,
    rimeDeployState: State<RimeDeploymentState>,
    repository: AppRepository,
) {
    val context = LocalContext.current
    val appLang = LocalAppLanguage.current
    val rimeScope = rememberCoroutineScope()
    // Unlike the saveable, keyed state in DictionaryCard, this holder reads isCodetableMode once
    // at first composition: later mode changes do not reset it, and it is not kept across
    // configuration changes.
    val compatToolsExpanded = remember { mutableStateOf(!isCodetableMode) }
    val showRimeImportDialog = remember { mutableStateOf(false) }
    val showRestoreConfirmDialog = remember { mutableStateOf(false) }
    Column(modifier = Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(dispProfileName, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        // The subtitle joins tag and scheme with a middle dot, e.g. "A · B", and appends " · Flypy
        // enhanced" (in the chosen language) when the enhanced Flypy mode is on, giving "A · B ·
        // Flypy enhanced".
        Text(
            "$archetypeTag · $dispSchemeLabel" + if (isEnhancedXiaoheActive) " · " + tr("小鹤增强", "Flypy enhanced", "小鶴增強") else "",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // The count is read from the flypyDict state, so the line recomposes when the dictionary
        // is reloaded.
        if (isEnhancedXiaoheActive) {
            Text(
                tr("码表词条 ${flypyDict.value.codeCount} 条", "${flypyDict.value.codeCount} table entries", "碼表詞條 ${flypyDict.value.codeCount} 條"),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // The status receives the raw state and the caller's isDeploying flag separately, so the
        // flag, not the state type, decides the deploying display here.
        RimeDeploymentStatusContent(rimeDeployState = rimeDeployState.value, appLang = appLang, isDeployingRime = isDeploying)
        androidx.compose.material3.OutlinedButton(
            onClick = { rimeZipPickerLauncher.launch(arrayOf("application/zip", "application/x-zip-compressed", "*/*")) },
            enabled = !isDeploying,
        ) { Text(tr("导入 ZIP 方案包", "Import Rime ZIP", "匯入 ZIP 方案包")) }
    }
    // This call sits outside the summary Column but inside this function's ColumnScope, so the
    // tools header and panel stack below it; hasFullIce is derived the same way as in
    // DictionaryCard.
    DictionaryCardContent(
        isCodetableMode = isCodetableMode,
        compatToolsExpanded = compatToolsExpanded,
        isDeployingRime = isDeploying,
        hasFullIce = (rimeDeployState.value as? RimeDeploymentState.Ready)?.hasFullRimeIce == true,
        rimeScope = rimeScope,
        context = context,
        appLang = appLang,
        isCustomActive = isCustomActive,
        showRimeImportDialog = showRimeImportDialog,
        showRestoreConfirmDialog = showRestoreConfirmDialog,
    )
    // Both dialog flags that the panel buttons raise are passed here, and the restore action runs
    // restoreBuiltinDictionary with the confirm flag, all in the same rimeScope.
    DictionaryToolsDialogs(rimeScope, showRimeImportDialog, showRestoreConfirmDialog) { restoreBuiltinDictionary(context, appLang, showRestoreConfirmDialog) }
}
