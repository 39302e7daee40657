/*
 * Renders the dictionary pane from state and callbacks that the caller passes in, and redeploys
 * Rime when settings are applied. Content lays out a header, the deployment status and five
 * buttons, and every button is disabled while isDeployingRime is true. Three buttons launch
 * suspend helpers in the supplied scope. The other two open the document pickers behind the
 * supplied launchers, so the chosen Uri is handled by whoever registered those launchers.
 * applySettingsAction does its blocking deploy on the IO dispatcher, then reports the result in a
 * toast.
 */
package com.elsalin.ime.ui.screens

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.elsalin.ime.data.AppSettings
import com.elsalin.ime.i18n.AppStrings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.i18n.tr
import com.elsalin.ime.ime.engine.RimeDataManager
import com.elsalin.ime.ime.engine.RimeDeploymentState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 「词库」面板卡片内容：标题与说明、[RimeDeploymentStatusContent] 部署状态，
 * 以及下载雾凇词库 / 下载腾讯词向量 / 导入拼音用户词库 / 导入 ZIP 方案包 / 应用设置按钮。
 * 部署进行中时所有按钮禁用。
 */
internal class KeyboardDictionaryPaneContent(
    private val isDeployingRime: Boolean,
    private val scope: CoroutineScope,
    private val manager: RimeDataManager,
    private val context: Context,
    private val lang: AppLang,
    private val hasTencentIce: Boolean,
    private val pinyinUserDictPickerLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val rimeDeployState: RimeDeploymentState,
    private val hasFullIce: Boolean,
    private val hasExtIce: Boolean,
    private val rimeZipPickerLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val settings: AppSettings
) {
    /**
     * Declared as a ColumnScope extension, so it can only be called inside the caller's Column,
     * which places the padded inner Column below.
     */
    @Composable
    fun ColumnScope.Content() {
        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The 1f weight lets the title and description take whatever width the row has
                // left, so long text wraps instead of overflowing.
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text(tr("雾凇拼音词库管理 (rime-ice)", "Rime-Ice Pinyin Lexicon", "霧凇拼音詞庫管理 (rime-ice)"), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                    Text(tr("已内置中英混输与 8,200+ 本地高频联想；按需下载完整雾凇扩展词库与腾讯词向量", "Includes mixed CN/EN typing & 8,200+ local collocations; download full Rime-Ice & Tencent lexicons on demand", "已內建中英混輸與 8,200+ 本機高頻聯想；按需下載完整霧凇擴充詞庫與騰訊詞向量"), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                }
            }

            // The surfaceVariant colour at 0.55 alpha gives a muted panel behind the status text.
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.55f)
            ) {
                RimeDeploymentStatusContent(rimeDeployState = rimeDeployState, appLang = lang, isDeployingRime = isDeployingRime)
            }

            // remember keyed on scope, manager, context and lang keeps the same onClick lambda
            // across recompositions until one of them changes. Each click starts a new coroutine,
            // so clicks made before isDeployingRime turns true each start their own run.
            val importDictAction: () -> Unit = remember(scope, manager, context, lang) { {
                scope.launch {
                    deployFullRimeIceDictionary(manager, context, lang)
                }
            } }
            FilledTonalButton(
                onClick = importDictAction,
                modifier = Modifier.fillMaxWidth(),
                enabled = !isDeployingRime,
                shape = RoundedCornerShape(12.dp)
            ) {
                KeyboardDictionaryFullLexiconLabel(hasFullIce = hasFullIce, hasExtIce = hasExtIce)
            }

            // hasTencentIce is a key because the lambda captures it. Without it, the remembered
            // lambda would keep the old flag and pass a stale value to toggleTencentCorpus.
            val importVecAction: () -> Unit = remember(scope, manager, context, lang, hasTencentIce) { {
                scope.launch {
                    toggleTencentCorpus(hasTencentIce, manager, context, lang)
                }
            } }
            OutlinedButton(
                onClick = importVecAction,
                modifier = Modifier.fillMaxWidth(),
                enabled = !isDeployingRime,
                shape = RoundedCornerShape(10.dp)
            ) {
                KeyboardDictionaryTencentLabel(hasTencentIce = hasTencentIce)
            }

            val pickerAction = remember(pinyinUserDictPickerLauncher) { {
                pinyinUserDictPickerLauncher.launch(arrayOf("*/*"))
            } }
            OutlinedButton(
                onClick = pickerAction,
                modifier = Modifier.fillMaxWidth(),
                enabled = !isDeployingRime,
                shape = RoundedCornerShape(10.dp)
            ) {
                Text(tr("拼音词库同步与自造词管理", "Sync & Custom Pinyin Lexicon", "拼音詞庫同步與自造詞管理"))
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                val zipPickerAction = remember(rimeZipPickerLauncher) { {
                    rimeZipPickerLauncher.launch(arrayOf("application/zip", "application/x-zip-compressed", "*/*"))
                } }
                OutlinedButton(
                    onClick = zipPickerAction,
                    modifier = Modifier.weight(1f),
                    enabled = !isDeployingRime,
                    shape = RoundedCornerShape(10.dp)
                ) {
                    Text(tr("导入 ZIP 方案包", "Import Rime ZIP", "匯入 ZIP 方案包"))
                }

                // settings is a key so that a new AppSettings instance rebuilds the lambda, and
                // the redeploy then reads its inputScheme and doublePinyinLayout.
                val applyAction: () -> Unit = remember(scope, manager, settings, context, lang) { {
                    scope.launch {
                        applySettingsAction(manager, settings, context, lang)
                    }
                } }
                // This button has no weight, so it takes only the width of its label and the ZIP
                // button fills the rest of the row.
                OutlinedButton(
                    onClick = applyAction,
                    enabled = !isDeployingRime,
                    shape = RoundedCornerShape(10.dp)
                ) {
                    Text(tr("应用设置", "Apply Settings", "應用設定"))
                }
            }
        }
    }
}

/** Redeploys Rime with the current scheme and layout, then reports the outcome in a toast. */
internal suspend fun applySettingsAction(manager: RimeDataManager, settings: AppSettings, context: Context, lang: AppLang) {
    // withContext(Dispatchers.IO) moves the blocking deployDefaultSync off the calling dispatcher.
    // runCatching turns a thrown exception into a failed Result, so a toast is still shown.
    val state = withContext(Dispatchers.IO) {
        runCatching { manager.deployDefaultSync(settings.inputScheme, settings.doublePinyinLayout) }
    }
    // Success means only that the returned state is Ready. Any other returned state, or any
    // exception, takes the failure branch.
    val ok = state.getOrNull() is RimeDeploymentState.Ready
    val message = if (ok) {
        AppStrings.pick(lang, "✓ 设置已应用并重新部署", "✓ Settings applied and redeployed", "✓ 設定已套用並重新部署")
    } else {
        // The failure detail prefers the exception message, then the message of an Error state,
        // and otherwise is empty. For example, a returned state that is neither Ready nor Error
        // yields just "Deploy failed: ".
        AppStrings.pick(
            lang,
            "部署失败：${state.exceptionOrNull()?.message ?: (state.getOrNull() as? RimeDeploymentState.Error)?.message.orEmpty()}",
            "Deploy failed: ${state.exceptionOrNull()?.message ?: (state.getOrNull() as? RimeDeploymentState.Error)?.message.orEmpty()}",
            "部署失敗：${state.exceptionOrNull()?.message ?: (state.getOrNull() as? RimeDeploymentState.Error)?.message.orEmpty()}",
        )
    }
    // This runs after withContext has returned, so the toast is created on the calling coroutine's
    // dispatcher and not on the IO pool.
    android.widget.Toast.makeText(context, message, android.widget.Toast.LENGTH_SHORT).show()
}
