package com.elsalin.ime.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.elsalin.core.offline.LocalModelRegistrySnapshot
import com.elsalin.core.offline.RoutePlan
import com.elsalin.ime.data.AppRepository
import com.elsalin.ime.data.AppSettings
import com.elsalin.ime.data.PipelineMode
import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.i18n.AppStrings
import com.elsalin.ime.i18n.tr
import com.elsalin.ime.pro.ProEntitlementSnapshot
import com.elsalin.ime.ui.components.ContinuousRoundedCornerShape
import com.elsalin.ime.ui.components.SmoothDisclosure

class AiCopilotAndPrivacyCardContent(
    private val settings: AppSettings,
    private val repository: AppRepository,
    private val proSnapshot: ProEntitlementSnapshot,
    private val appLang: AppLang,
    private val onJumpToApiSubTab: () -> Unit,
    private val showChatContextDisclosureDialog: MutableState<Boolean>,
    private val jevRoutePlan: RoutePlan,
    private val registrySnapshot: LocalModelRegistrySnapshot,
    private val proGateTrigger: MutableState<Pair<String, () -> Unit>?>,
    private val activeDnaCount: Int,
    private val jevSessionCount: Int,
    private val showJevMemoryDialog: MutableState<Boolean>,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
                            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                                val jevFooterModelLabel =
                                    if (settings.jevUseDedicatedModel) {
                                        // substringAfterLast returns the whole string when there
                                        // is no '/'. So "vendor/model-x" shows as "model-x", and
                                        // "model-x" stays "model-x".
                                        val m = settings.jevLlmConfig.model.substringAfterLast('/')
                                        tr(
                                            "独立模型 · $m",
                                            "Dedicated · $m",
                                            "獨立模型 · $m",
                                        )
                                    } else {
                                        // Without a dedicated model, the label follows whichever
                                        // config the pipeline uses. MULTIMODAL_DIRECT reads
                                        // multimodalConfig, and every other mode reads llmConfig.
                                        val m = when (settings.pipelineMode) {
                                            PipelineMode.MULTIMODAL_DIRECT ->
                                                settings.multimodalConfig.model.substringAfterLast('/')
                                            else ->
                                                settings.llmConfig.model.substringAfterLast('/')
                                        }
                                        tr(
                                            "跟随默认 · $m",
                                            "Default · $m",
                                            "跟隨預設 · $m",
                                        )
                                    }
                                Surface(
                                    modifier = Modifier.fillMaxWidth(),
                                    shape = ContinuousRoundedCornerShape(12.dp),
                                    color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f),
                                ) {
                                    AiCopilotSurfaceContent(
                                        modelLabel = jevFooterModelLabel,
                                        onJumpToApiSubTab = onJumpToApiSubTab
                                    )
                                }
                                HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.22f))
                                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                                    Text(
                                        tr(
                                            "🌐 军师语言逻辑",
                                            "🌐 Copilot Language Mode",
                                            "🌐 軍師語言邏輯",
                                        ),
                                        style = MaterialTheme.typography.bodyMedium,
                                        fontWeight = FontWeight.SemiBold,
                                        color = MaterialTheme.colorScheme.onSurface,
                                    )
                                    // "system" has no branch of its own and falls to else, as does
                                    // any unrecognised stored value. Such a value still gets the
                                    // default description, but no chip below shows as selected.
                                    Text(
                                        text = when (settings.jevLanguageMode) {
                                            "chat" -> tr(
                                                "潜台词分析、策略标签与待发回复全部跟随当前聊天窗口语言",
                                                "Subtext radar, strategy tags, and replies all match the active chat language",
                                                "潛台詞分析、策略標籤與待發回覆全部跟隨目前聊天視窗語言",
                                            )
                                            "strict_system" -> tr(
                                                "潜台词分析、策略标签与待发回复全部固定跟随系统/界面语言",
                                                "Subtext radar, strategy tags, and replies all use your system/UI language",
                                                "潛台詞分析、策略標籤與待發回覆全部固定跟隨系統/介面語言",
                                            )
                                            else -> tr(
                                                "潜台词分析与策略标签跟随系统/界面语言，待发回复自动匹配聊天对象语言",
                                                "Subtext radar & strategy tags follow system/UI language; reply drafts match the chat language",
                                                "潛台詞分析與策略標籤跟隨系統/介面語言，待發回覆自動比對聊天對象語言",
                                            )
                                        },
                                        style = MaterialTheme.typography.bodySmall,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    )
                                    // These value strings must match the ones tested in the `when`
                                    // above and the ones stored in jevLanguageMode. Renaming one
                                    // leaves its chip unselectable and its description stuck on
                                    // else.
                                    val langChips = listOf(
                                        "system" to AppStrings.pick(
                                            appLang, "跟随系统", "Follow System", "跟隨系統",
                                        ),
                                        "chat" to AppStrings.pick(
                                            appLang, "跟随聊天", "Match Chat", "跟隨聊天",
                                        ),
                                        "strict_system" to AppStrings.pick(
                                            appLang, "全量跟随系统", "All System Lang", "全量跟隨系統",
                                        ),
                                    )
                                    LazyRow(
                                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                                    ) {
                                        // Keys must be unique within the LazyRow, and a duplicate
                                        // key throws. The pair values are distinct, so the
                                        // prefixed keys stay distinct.
                                        items(langChips, key = { "jev_lang_${it.first}" }) { (value, label) ->
                                            FilterChip(
                                                selected = settings.jevLanguageMode == value,
                                                onClick = {
                                                    repository.updateSettings { it.copy(jevLanguageMode = value) }
                                                },
                                                label = { Text(label, maxLines = 1) },
                                            )
                                        }
                                    }
                                }

                                HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.22f))

                                // Turning the switch on before the disclosure has been accepted
                                // only raises the dialog flag. The setting stays off in that case.
                                // Turning it off, or on after acceptance, writes the setting
                                // directly.
                                PreferenceSwitchRow(
                                    title = tr(
                                        "读取当前聊天上文",
                                        "Read Visible Chat Context",
                                        "讀取目前聊天上文",
                                    ),
                                    subtitle = tr(
                                        "仅在你主动点击 ✦ 军师时按需读取可见聊天记录并端侧脱敏；密码框、无痕与支付类应用自动屏蔽",
                                        "Reads visible chat messages on demand only when you tap ✦ Jev, with local PII redaction; blocked in passwords, Incognito & banking apps",
                                        "僅在你主動點擊 ✦ 軍師時按需讀取可見聊天記錄並端側去識別化；密碼框、無痕與支付類應用自動封鎖",
                                    ),
                                    checked = settings.chatContextReplyEnabled,
                                    onCheckedChange = { on ->
                                        if (on && !settings.chatContextDisclosureAccepted) {
                                            // This writes state owned by the caller, so it is the
                                            // caller that shows the dialog. Nothing in this card
                                            // changes chatContextReplyEnabled on this path.
                                            showChatContextDisclosureDialog.value = true
                                        } else {
                                            repository.updateSettings { cur ->
                                                cur.copy(chatContextReplyEnabled = on)
                                            }
                                        }
                                    },
                                )
                                // The options expand from the stored setting alone, so they stay
                                // hidden while the disclosure dialog is pending.
                                SmoothDisclosure(expanded = settings.chatContextReplyEnabled) {
                                    ChatContextReplyContent(
                                        proSnapshot = proSnapshot,
                                        settings = settings,
                                        appLang = appLang,
                                        repository = repository,
                                        jevRoutePlan = jevRoutePlan,
                                        registrySnapshot = registrySnapshot,
                                        proGateTrigger = proGateTrigger,
                                    )
                                }

                                HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.22f))

                                // The switch reads as on only when the stored flag and full Pro
                                // access are both true. A stored true without access is shown as
                                // off. The " · Pro" suffix is added only in a commercial build
                                // that lacks full access.
                                PreferenceSwitchRow(
                                    title = tr(
                                        "🧠 关系记忆与口癖自学习",
                                        "🧠 Relationship Memory & Style Learning",
                                        "🧠 關係記憶與口頭禪自學習",
                                    ).let { t ->
                                        if (proSnapshot.isCommercialBuild && !proSnapshot.hasFullProAccess) {
                                            "$t · Pro"
                                        } else t
                                    },
                                    subtitle = tr(
                                        "采用设备本地 HMAC-SHA256 匿名锚点记忆对话身份与习惯语体，不存明文姓名或聊天内容",
                                        "Uses local HMAC-SHA256 anonymous anchors to remember relationship tone & phrasing — never stores real names or chat logs",
                                        "採用裝置本機 HMAC-SHA256 匿名錨點記憶對話身分與習慣語體，不存明文姓名或聊天內容",
                                    ),
                                    checked = settings.jevMemoryEnabled && proSnapshot.hasFullProAccess,
                                    onCheckedChange = { on ->
                                        if (on && !proSnapshot.hasFullProAccess) {
                                            // Without full Pro access, enabling is deferred to the Pro gate.
                                            proGateTrigger.value = AppStrings.pick(
                                                appLang,
                                                "Jev 军师长周期关系记忆与语体学习",
                                                "Jev Long-Term Relationship Memory & Style DNA",
                                                "Jev 軍師長週期關係記憶與語體學習",
                                            ) to {
                                                // Runs later, through the Pro gate, not now. It
                                                // writes true rather than capturing `on`, because
                                                // this branch is only reached when the user is
                                                // turning the switch on.
                                                repository.updateSettings { cur ->
                                                    cur.copy(jevMemoryEnabled = true)
                                                }
                                            }
                                        } else {
                                            // Turning off is never gated. Turning on with full
                                            // access skips the gate and writes here directly.
                                            repository.updateSettings { cur ->
                                                cur.copy(jevMemoryEnabled = on)
                                            }
                                        }
                                    },
                                )
                                SmoothDisclosure(expanded = settings.jevMemoryEnabled) {
                                    JevMemoryContent(activeDnaCount, jevSessionCount, showJevMemoryDialog)
                                }

                            }
    }
}
