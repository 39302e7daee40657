/*
 * Renders the advanced code-table management card as one column: a faint divider followed by four
 * collapsible subsections for built-in preset schemas, pinned and user phrases, sub-dictionaries,
 * and shadow pin/block rules. The caller owns every piece of state and passes it into the
 * constructor. The expansion flags, the metadata version and the shared feedback slot are held in
 * Compose state objects, so toggling or reporting a result changes state outside this object and
 * triggers recomposition. Each child section writes its outcome into the same feedback pair.
 */
package com.elsalin.ime.ui.screens

import android.content.Context
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import com.elsalin.ime.data.AppRepository
import com.elsalin.ime.i18n.tr
import com.elsalin.ime.ime.engine.PresetSchemaCatalog
import com.elsalin.ime.ime.engine.RimeDataManager
import com.elsalin.ime.ime.engine.RimeDeploymentState

/**
 * Holds no state of its own; the four expansion flags are MutableState owned by the caller, so an
 * open or closed subsection keeps its setting even if the caller builds a new instance of this
 * section.
 */
internal class LocalizedCodetableAdvancedManagementCardSection(
    private val context: Context,
    private val manager: RimeDataManager,
    private val schemaId: String,
    private val repository: AppRepository,
    private val deployState: RimeDeploymentState,
    private val isDeploying: Boolean,
    private val metadataVersion: androidx.compose.runtime.State<Long>,
    private val presetsExpanded: androidx.compose.runtime.MutableState<Boolean>,
    private val phrasesExpanded: androidx.compose.runtime.MutableState<Boolean>,
    private val subDictsExpanded: androidx.compose.runtime.MutableState<Boolean>,
    private val shadowExpanded: androidx.compose.runtime.MutableState<Boolean>,
    private val feedbackMessage: androidx.compose.runtime.MutableState<Pair<Boolean, String>?>
) {
    /**
     * Declared as an extension on AnimatedVisibilityScope, so it can only be called from inside an
     * AnimatedVisibility content block.
     */
    @Composable
    fun AnimatedVisibilityScope.Content() {
        // Subsections are stacked with a 10 dp gap and aligned to the start edge.
        Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
            // Uses the theme outline colour at 25% alpha, so the divider stays visible but light.
            HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.25f))

            // ── PRESETS ──────────────────────────────────────────────────
            LocalizedExpandableSubsection(
                title    = tr("内置开源码表方案一键安装", "Built-in Open Schemas", "內建開源碼表方案一鍵安裝"),
                subtitle = tr("${PresetSchemaCatalog.BUILT_IN_PRESETS.size} 套", "${PresetSchemaCatalog.BUILT_IN_PRESETS.size} packs", "${PresetSchemaCatalog.BUILT_IN_PRESETS.size} 套"),
                expanded = presetsExpanded.value,
                onToggle = { presetsExpanded.value = !presetsExpanded.value }
            ) {
                // Unlike the other three sections, the preset host gets neither schemaId nor
                // deployState. The subtitle above it comes from the catalog size, so five built-in
                // presets show as "5 packs".
                CodetablePresetSchemaHost(
                    context       = context,
                    manager       = manager,
                    repository    = repository,
                    isDeploying   = isDeploying,
                    feedbackMessage = feedbackMessage
                )
            }

            // ── PHRASES ──────────────────────────────────────────────────
            LocalizedExpandableSubsection(
                title    = tr("自造词与置顶词管理 (_top / _user)", "Pinned & User Phrases (_top / _user)", "自造詞與置頂詞管理 (_top / _user)"),
                subtitle = schemaId,
                expanded = phrasesExpanded.value,
                onToggle = { phrasesExpanded.value = !phrasesExpanded.value }
            ) {
                // Receives the metadataVersion State object itself, along with the feedback
                // MutableState, so this editor reads and writes them directly.
                CodetableUserPhraseEditor(
                    context         = context,
                    rimeDataManager         = manager,
                    schemaId        = schemaId,
                    rimeDeployState     = deployState,
                    isDeploying     = isDeploying,
                    metadataVersion = metadataVersion,
                    feedbackMessage = feedbackMessage
                )
            }

            // ── SUB-DICTS ─────────────────────────────────────────────────
            LocalizedExpandableSubsection(
                title    = tr("分类子词库与扩展词库 (ext/)", "Sub-Dictionaries & Extensions (ext/)", "分類子詞庫與擴充詞庫 (ext/)"),
                subtitle = "Layer +1",
                expanded = subDictsExpanded.value,
                onToggle = { subDictsExpanded.value = !subDictsExpanded.value }
            ) {
                // Receives metadataVersion.value, a plain Long. Reading it here ties this Content
                // to version changes, and a bump recomposes the section with the new number.
                // Results come back through the trailing lambda as ok to msg, which overwrites any
                // earlier message.
                SubDictManagerSection(
                    context     = context,
                    manager     = manager,
                    schemaId    = schemaId,
                    deployState = deployState,
                    metadataVersion = metadataVersion.value,
                    isDeploying = isDeploying
                ) { ok, msg -> feedbackMessage.value = ok to msg }
            }

            // ── SHADOW ────────────────────────────────────────────────────
            LocalizedExpandableSubsection(
                title    = tr("明暗调频 / 屏蔽规则 (shadow.yaml)", "Pin & Block Rules (shadow.yaml)", "置頂 / 封鎖規則 (shadow.yaml)"),
                subtitle = tr("置顶/屏蔽", "Pin/Block", "置頂/封鎖"),
                expanded = shadowExpanded.value,
                onToggle = { shadowExpanded.value = !shadowExpanded.value }
            ) {
                // Follows the same version and feedback pattern as the sub-dictionary section, but
                // takes no isDeploying flag.
                ShadowRulesSection(
                    context     = context,
                    manager     = manager,
                    schemaId    = schemaId,
                    deployState = deployState,
                    metadataVersion = metadataVersion.value
                ) { ok, msg -> feedbackMessage.value = ok to msg }
            }
        }
    }
}
