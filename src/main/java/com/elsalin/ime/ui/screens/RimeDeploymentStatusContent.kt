/*
 * Builds one status line from the current RimeDeploymentState and shows it in a column. While
 * isDeployingRime is true, a small spinner sits before the line. While the state is Deploying, a
 * linear progress bar appears below it. The two indicators take separate inputs, so either one can
 * show without the other. A Ready state gathers tags for dictionary level, Tencent corpus and
 * active grammar model, then appends the word count.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.i18n.tr
import com.elsalin.ime.ime.engine.RimeDataManager
import com.elsalin.ime.ime.engine.RimeDeploymentState

@Composable
internal fun RimeDeploymentStatusContent(
    rimeDeployState: RimeDeploymentState,
    appLang: AppLang,
    isDeployingRime: Boolean
) {
    // Each tr call gives Simplified Chinese, English and Traditional Chinese texts in that order.
    val text = when (rimeDeployState) {
        is RimeDeploymentState.Idle -> tr("Rime 引擎：待部署", "Rime Engine: Idle", "Rime 引擎：待部署")
        is RimeDeploymentState.Deploying -> {
            // English gets a fixed text, and the other languages show the state's own message
            // unchanged.
            if (appLang == AppLang.EN) "Deploying Rime lexicon…" else rimeDeployState.message
        }
        is RimeDeploymentState.Ready -> {
            val tags = mutableListOf<String>()
            // Dictionary level
            tags.add(
                when {
                    // Both flags give the full label and hasFullRimeIce alone gives the base
                    // label. Every other case, including hasExtRimeIce without hasFullRimeIce,
                    // falls to the built-in compact label.
                    rimeDeployState.hasFullRimeIce && rimeDeployState.hasExtRimeIce ->
                        tr("完整雾凇 (base+ext+others)", "Full Rime-Ice (base+ext+others)", "完整霧凇 (base+ext+others)")
                    rimeDeployState.hasFullRimeIce ->
                        tr("雾凇基础完整版", "Rime-Ice Base Full", "霧凇基礎完整版")
                    else ->
                        tr("内置精简词库", "Built-in Compact Lexicon", "內建精簡詞庫")
                }
            )
            if (rimeDeployState.hasTencentRimeIce) {
                tags.add(tr("腾讯词库", "Tencent Corpus", "騰訊詞庫"))
            }
            // Grammar model
            val grammarId = rimeDeployState.activeGrammarModelId
            // A null or blank model id adds no grammar tag.
            if (!grammarId.isNullOrBlank()) {
                val preset = RimeDataManager.GRAMMAR_MODEL_PRESETS.find { it.id == rimeDeployState.activeGrammarModelId }
                // An id with no matching preset is shown raw, for example "Grammar:" followed by
                // the id itself.
                val modelName = if (preset != null) localizedGrammarPresetName(preset, appLang) else rimeDeployState.activeGrammarModelId
                tags.add(tr("语法", "Grammar", "語法") + ":" + modelName)
            }
            // For example, tags Full and Grammar with wordCount 500000 give "Rime Ready: Full
            // Rime-Ice (base+ext+others) · Grammar:<name> (500000 entries)".
            val base = tr(
                "Rime 就绪：${tags.joinToString(" · ")} (${rimeDeployState.wordCount} 词条)",
                "Rime Ready: ${tags.joinToString(" · ")} (${rimeDeployState.wordCount} entries)",
                "Rime 就緒：${tags.joinToString(" · ")} (${rimeDeployState.wordCount} 詞條)"
            )
            base
        }
        is RimeDeploymentState.Error -> tr("Rime 状态：${rimeDeployState.message}", "Rime Error: ${rimeDeployState.message}", "Rime 狀態：${rimeDeployState.message}")
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            if (isDeployingRime) {
                CircularProgressIndicator(
                    modifier = Modifier.size(14.dp),
                    strokeWidth = 2.dp
                )
            }
            Text(
                text = text,
                color = if (rimeDeployState is RimeDeploymentState.Error) {
                    MaterialTheme.colorScheme.error
                } else {
                    MaterialTheme.colorScheme.onSurface
                },
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.bodySmall
            )
        }
        // Progress is clamped to the range 0.02 to 1, so 0 still draws a sliver and 1.3 shows as
        // full.
        if (rimeDeployState is RimeDeploymentState.Deploying) {
            LinearProgressIndicator(
                progress = { rimeDeployState.progress.coerceIn(0.02f, 1f) },
                modifier = Modifier.fillMaxWidth()
            )
        }
    }
}
