/*
 * Builds the Jev copilot settings card. It has a master enable switch, and below it a body with a
 * model label, language mode chips, chat-context reading and relationship memory; the body appears
 * only while the master switch is effectively on. Each switch writes through
 * repository.updateSettings by copying the current settings, with two exceptions: enabling a Pro
 * feature without full access only sets the shared proGateTrigger, and enabling chat reading
 * before the disclosure is accepted only sets showChatContextDisclosureDialog. Nesting flows
 * downward: AiCopilotAndPrivacyCardContent builds AiCopilotAndPrivacyCardBody, which builds
 * ChatContextReplyContent and calls JevMemoryContent, all reading the same settings and
 * entitlement snapshot. Displayed checked states combine stored flags with entitlements, so a
 * stored true can render as off.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.elsalin.core.offline.LocalModelRegistrySnapshot
import com.elsalin.core.offline.OfflineMode
import com.elsalin.core.offline.RoutePlan
import com.elsalin.core.offline.TextRoute
import com.elsalin.ime.data.AppRepository
import com.elsalin.ime.data.AppSettings
import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.i18n.AppStrings
import com.elsalin.ime.i18n.tr
import com.elsalin.ime.pro.ProEntitlementSnapshot
import com.elsalin.ime.ui.theme.TypeFreeAmber
import androidx.compose.foundation.layout.ColumnScope
import com.elsalin.ime.ui.components.SmoothDisclosure
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.FilterChip
import com.elsalin.ime.data.PipelineMode
import com.elsalin.ime.ui.components.ContinuousRoundedCornerShape
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import com.elsalin.ime.ui.theme.TypeFreeEmerald

/** Chat-context reply options: screenshot, context depth and the copilot route. */
internal class ChatContextReplyContent(
    private val proSnapshot: ProEntitlementSnapshot,
    private val settings: AppSettings,
    private val appLang: AppLang,
    private val repository: AppRepository,
    private val jevRoutePlan: RoutePlan,
    private val registrySnapshot: LocalModelRegistrySnapshot,
    private val proGateTrigger: MutableState<Pair<String, () -> Unit>?>,
) : @Composable () -> Unit {
    /**
     * Renders the screenshot opt-in and, when a local text route looks likely, a privacy notice.
     * It reads only constructor values, so fresh settings arrive through a fresh instance, which
     * AiCopilotAndPrivacyCardBody builds on each composition.
     */
    @Composable
    override fun invoke() {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Separates this block from the chat-context switch that AiCopilotAndPrivacyCardBody
            // draws just above it.
            HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.22f))

            // The base title is kept apart so the " · Pro" suffix can be appended in a commercial
            // build lacking full Pro access, e.g. "🖼️ Include Redacted Screenshot · Pro".
            val visionTitle = tr("🖼️ 允许附带脱敏截图", "🖼️ Include Redacted Screenshot", "🖼️ 允許附帶去識別化截圖")
            // The switch shows on only when the stored flag is true and full Pro access is
            // present. A stored true without access renders off, and the flag is not cleared here.
            PreferenceSwitchRow(
                title = if (proSnapshot.isCommercialBuild && !proSnapshot.hasFullProAccess) "$visionTitle · Pro" else visionTitle,
                subtitle = tr(
                    "开启后可识别表情包与图片内容，端侧自动遮挡敏感信息；关闭则仅发送纯文本",
                    "Understand stickers and images with on-device sensitive-data masking; sends text only when off",
                    "開啟後可識別貼圖與圖片內容，端側自動遮蔽敏感資訊；關閉則僅傳送純文字",
                ),
                checked = settings.chatContextSendScreenshot && proSnapshot.hasFullProAccess,
                onCheckedChange = remember(proSnapshot, appLang, repository) {
                    {
                            // The handler is remembered with keys of snapshot, language and
                            // repository, so a new lambda is built when entitlement or language
                            // changes. proGateTrigger is not a key, so the lambda keeps the
                            // MutableState object captured when it was built.
                            enabled: Boolean ->
                        if (enabled && !proSnapshot.hasFullProAccess) {
                            // Enabling without full Pro access writes nothing. It publishes a pair
                            // of a localized feature label and a deferred action into the shared
                            // gate state, and the setting becomes true only if that action is
                            // later invoked.
                            proGateTrigger.value = AppStrings.pick(
                                appLang,
                                "Jev 军师脱敏截图视觉理解",
                                "Jev Copilot Redacted Screenshot Vision",
                                "Jev 軍師去識別化截圖視覺理解",
                            ) to {
                                repository.updateSettings { old ->
                                    old.copy(chatContextSendScreenshot = true)
                                }
                            }
                        } else {
                            // Reached when disabling, or when enabling with full Pro access. In
                            // both cases the switch value is written directly to
                            // chatContextSendScreenshot.
                            repository.updateSettings { old ->
                                old.copy(chatContextSendScreenshot = enabled)
                            }
                        }
                    }
                },
            )

            // Counts as local in three cases: the resolved text route is TextRoute.Local; offline
            // mode is not OFF, the SLM slot is on, and "slm_pro_4b" is both selected and reported
            // installed; or the mode is OFFLINE_ONLY whatever the model. For example, mode OFF
            // with a non-local route gives false. The id must equal "slm_pro_4b" exactly, so
            // another installed model does not satisfy the second clause.
            val isLocalRouteLikely = jevRoutePlan.text is TextRoute.Local ||
                (
                    settings.offlineConfig.mode != OfflineMode.OFF &&
                        settings.offlineConfig.slmSlotOn &&
                        settings.offlineConfig.selectedSlmModelId == "slm_pro_4b" &&
                        registrySnapshot.isInstalled("slm_pro_4b")
                    ) ||
                settings.offlineConfig.mode == OfflineMode.OFFLINE_ONLY
            // The notice depends only on this route estimate, not on the screenshot switch above,
            // so it also shows when screenshots are off.
            if (isLocalRouteLikely) {
                // An amber tint with a 10% fill and a 36% border sets the notice apart from the
                // ordinary preference rows.
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(10.dp),
                    color = TypeFreeAmber.copy(alpha = 0.10f),
                    border = BorderStroke(1.dp, TypeFreeAmber.copy(alpha = 0.36f)),
                ) {
                    Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text(tr("隐私与本地合规提示", "Privacy & On-device Notice", "隱私與本地合規提示"), fontWeight = FontWeight.Bold)
                        Text(
                            tr(
                                "• Jev 界面、会话、记忆始终在本机。\n" +
                                    "• 你开启本地推理且模型在跑时，随提问一起带入的界面文字留在手机上，不走 Typefree 服务器。\n" +
                                    "• 关闭“带入当前界面”可完全不发送界面内容。\n" +
                                    "• 仍建议在输入与回复中避免填写密码、验证码、身份证等敏感信息。",
                                "• Jev UI, sessions and memory stay on this device.\n" +
                                    "• When you use on-device inference and a model is active, optional captured screen text stays local and is not sent to Typefree servers.\n" +
                                    "• Turn off “screen observe” anytime to send no screen-derived text.\n" +
                                    "• Still avoid passwords, OTPs, IDs, or other sensitive data in prompts.",
                                "• Jev 介面、會話、記憶始終在本機。\n" +
                                    "• 你開啟本地推理且模型在跑時，隨提問一併帶入的介面文字留在手機上，不走 Typefree 伺服器。\n" +
                                    "• 關閉「帶入目前介面」可完全不傳送介面內容。\n" +
                                    "• 仍建議在輸入與回覆中避免填寫密碼、驗證碼、證件號等敏感資訊。",
                            ),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Top of the card: a title and the master Jev switch, with the full option body shown only while
 * the switch is effectively on. All inputs are passed unchanged to AiCopilotAndPrivacyCardBody.
 * The class is callable as a ColumnScope lambda, but the scope argument is not used when
 * rendering.
 */
internal class AiCopilotAndPrivacyCardContent(
    val proSnapshot: ProEntitlementSnapshot,
    val settings: AppSettings,
    val appLang: AppLang,
    val repository: AppRepository,
    val proGateTrigger: MutableState<Pair<String, () -> Unit>?>,
    val onJumpToApiSubTab: () -> Unit,
    val showChatContextDisclosureDialog: MutableState<Boolean>,
    val jevRoutePlan: RoutePlan,
    val registrySnapshot: LocalModelRegistrySnapshot,
    val activeDnaCount: Int,
    val jevSessionCount: Int,
    val showJevMemoryDialog: MutableState<Boolean>
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scopeColumn: ColumnScope) {
        Text(
            tr("✦ Jev 聊天军师", "✦ Jev Chat Copilot", "✦ Jev 聊天軍師"),
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium
        )
        val stableTitle = tr("✦ 启用 Jev 军师", "✦ Enable Jev Copilot", "✦ 啟用 Jev 軍師")
        // A used-up free trial forces the switch to render off and adds the Pro suffix, even when
        // jevCopilotEnabled is stored as true.
        val showTrialBadge = proSnapshot.isJevTrialExhaustedInFreeTier
        // Example: stored true with the trial not exhausted gives true; stored true with the trial
        // exhausted gives false.
        val switchChecked = settings.jevCopilotEnabled && !showTrialBadge
        val title = if (showTrialBadge) "$stableTitle · Pro" else stableTitle
        // Subtitle cases are checked in order. An exhausted trial comes first. Next is a
        // commercial build without full Pro, which interpolates freeTriesRemaining, e.g. "12 free
        // runs left". Any other state gets the full-access text.
        val jevSubtitle = if (showTrialBadge) {
            tr(
                "14 天畅玩与 30 次免费体验已用完（键盘入口已自动收起），解锁 Pro 即可永久开启",
                "14-day beta & 30 free trials used up (keyboard shortcut hidden) — unlock Pro to re-enable forever",
                "14 天暢玩與 30 次免費體驗已用完（鍵盤入口已自動收起），解鎖 Pro 即可永久開啟"
            )
        } else if (proSnapshot.isCommercialBuild && !proSnapshot.hasFullProAccess) {
            tr(
                "在键盘顶栏启用潜台词分析与多策略草稿（剩余 ${proSnapshot.freeTriesRemaining} 次免费体验，用尽后自动收起）",
                "Subtext reading & 3-angle reply drafts in keyboard (${proSnapshot.freeTriesRemaining} free runs left; auto-hides when used up)",
                "在鍵盤頂欄啟用潛台詞分析與多策略草稿（剩餘 ${proSnapshot.freeTriesRemaining} 次免費體驗，用盡後自動收起）"
            )
        } else {
            tr(
                "在键盘顶栏、语音面板与帮写顶栏启用潜台词分析与多策略回复草稿",
                "Show Jev Copilot in the keyboard top bar and voice panel for subtext reading & multi-angle reply drafts",
                "在鍵盤頂欄、語音面板與幫寫頂欄啟用潛台詞分析與多策略回覆草稿"
            )
        }

        // Turning off always writes false. Turning on writes true directly unless the trial badge
        // is showing.
        PreferenceSwitchRow(
            title = title,
            subtitle = jevSubtitle,
            checked = switchChecked,
            onCheckedChange = { enabled ->
                // Once the free trial is used up, enabling goes through the Pro gate first.
                if (enabled && showTrialBadge) {
                    // The deferred action sets jevCopilotEnabled to true. Nothing is written at
                    // tap time, so the switch stays off until the gate runs the action.
                    proGateTrigger.value = AppStrings.pick(appLang, "Jev 聊天军师无限推演", "Unlimited Jev Chat Copilot", "Jev 聊天軍師無限推演") to {
                        repository.updateSettings { it.copy(jevCopilotEnabled = true) }
                    }
                } else {
                    // Covers disabling in any state and enabling while the trial is not exhausted.
                    repository.updateSettings { it.copy(jevCopilotEnabled = enabled) }
                }
            }
        )

        // Visibility follows switchChecked, not the stored flag, so an exhausted trial hides the
        // whole body even when the setting is on.
        SmoothDisclosure(visible = switchChecked) {
            // Each composition builds a new body instance from the current values and invokes it
            // at once.
            AiCopilotAndPrivacyCardBody(
                settings, repository, proSnapshot, appLang, onJumpToApiSubTab, showChatContextDisclosureDialog, jevRoutePlan,
                registrySnapshot, proGateTrigger, activeDnaCount, jevSessionCount, showJevMemoryDialog
            )()
        }
    }
}

/**
 * Option body under the master switch, with model label, language mode, chat-context reading and
 * relationship memory stacked with dividers. Two sub-sections are gated further:
 * ChatContextReplyContent by chatContextReplyEnabled, and JevMemoryContent by the memory flag
 * together with full Pro access.
 */
class AiCopilotAndPrivacyCardBody(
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
                                // The label shows only the part after the last '/'.
                                // substringAfterLast returns the whole string when there is no
                                // '/', so "vendor/model-a" gives "model-a" and a plain "model-a"
                                // stays as it is.
                                val jevFooterModelLabel =
                                    if (settings.jevUseDedicatedModel) {
                                        val m = settings.jevLlmConfig.model.substringAfterLast('/')
                                        tr(
                                            "独立模型 · $m",
                                            "Dedicated · $m",
                                            "獨立模型 · $m",
                                        )
                                    } else {
                                        // Without a dedicated model the label follows the default
                                        // pipeline: MULTIMODAL_DIRECT reads multimodalConfig, and
                                        // every other pipeline mode reads llmConfig.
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
                                    // The label and the jump callback are handed through
                                    // unchanged; this section does not itself change any setting.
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
                                    // Only "chat" and "strict_system" have their own text. Any
                                    // other value, including "system" and unrecognized strings,
                                    // shows the mixed-mode description.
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
                                    // Each pair holds the exact string written to jevLanguageMode
                                    // and its localized chip label.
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
                                        // Keys combine "jev_lang_" with the stored value, so all
                                        // three chips have distinct keys. A chip is selected only
                                        // on exact equality, so an unrecognized stored value
                                        // leaves every chip unselected while the description above
                                        // falls back to the mixed mode.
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
                                            // Enabling before the disclosure has been accepted
                                            // opens the disclosure dialog instead of writing the
                                            // flag. Turning reading off never goes through the
                                            // dialog.
                                            showChatContextDisclosureDialog.value = true
                                        } else {
                                            // Reached when disabling, or when enabling after the
                                            // disclosure was accepted.
                                            repository.updateSettings { cur ->
                                                cur.copy(chatContextReplyEnabled = on)
                                            }
                                        }
                                    },
                                )
                                // Visible whenever reading is stored on. No Pro check happens at
                                // this level; the screenshot switch inside applies its own check.
                                SmoothDisclosure(visible = settings.chatContextReplyEnabled) {
                                    ChatContextReplyContent(
                                        proSnapshot = proSnapshot,
                                        settings = settings,
                                        appLang = appLang,
                                        repository = repository,
                                        jevRoutePlan = jevRoutePlan,
                                        registrySnapshot = registrySnapshot,
                                        proGateTrigger = proGateTrigger,
                                    )()
                                }

                                HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.22f))

                                // The Pro suffix appears in a commercial build lacking full
                                // access. The checked state needs both the stored flag and full
                                // access, mirroring the screenshot switch.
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
                                                // The deferred action turns memory on only when the
                                                // Pro gate invokes it.
                                                repository.updateSettings { cur ->
                                                    cur.copy(jevMemoryEnabled = true)
                                                }
                                            }
                                        } else {
                                            // Reached when disabling, or when enabling with full
                                            // Pro access.
                                            repository.updateSettings { cur ->
                                                cur.copy(jevMemoryEnabled = on)
                                            }
                                        }
                                    },
                                )
                                // Uses the same condition as the checked state, so the memory
                                // status card appears exactly when the switch renders on.
                                SmoothDisclosure(visible = settings.jevMemoryEnabled && proSnapshot.hasFullProAccess) {
                                    JevMemoryContent(activeDnaCount, jevSessionCount, showJevMemoryDialog)
                                }

                            }
    }
}

/**
 * Compact memory status card with a dot, a one-line summary and a "Manage" label. A tap anywhere
 * on it sets showJevMemoryDialog to true for the owner of that state to react to.
 */
@Composable
internal fun JevMemoryContent(
    activeDnaCount: Int,
    jevSessionCount: Int,
    showJevMemoryDialog: MutableState<Boolean>
) {
    // Any positive count marks memory as learned. For example, 0 traits and 2 sessions counts as
    // learned and renders "0 style traits · 2 chat profiles". Both counts at zero show the
    // still-learning text with neutral colors.
    val learned = activeDnaCount > 0 || jevSessionCount > 0
    val lineLabel = when {
        learned ->
            tr(
                "已习得 $activeDnaCount 条语体习惯 · $jevSessionCount 个会话档案",
                "$activeDnaCount style traits · $jevSessionCount chat profiles",
                "已習得 $activeDnaCount 條語體習慣 · $jevSessionCount 個對話檔案"
            )
        else ->
            tr(
                "正在端侧学习你的语体习惯",
                "Learning your phrasing habits on-device",
                "正在端側學習你的語體習慣"
            )
    }
    // Tapping the card opens the memory management dialog.
    Surface(
        onClick = { showJevMemoryDialog.value = true },
        modifier = Modifier.fillMaxWidth(),
        shape = ContinuousRoundedCornerShape(12.dp),
        color = if (learned) TypeFreeEmerald.copy(alpha = 0.10f)
        else MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.50f),
        border = BorderStroke(
            1.dp,
            if (learned) TypeFreeEmerald.copy(alpha = 0.34f) else MaterialTheme.colorScheme.outline.copy(alpha = 0.30f)
        )
    ) {
        // SpaceBetween pushes the Manage label to the trailing edge of the card.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 9.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the dot and summary the remaining width, so a long summary
            // ellipsizes on one line instead of pushing the Manage label out.
            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.spacedBy(7.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The 7dp dot turns emerald once anything is learned and stays muted otherwise.
                Box(
                    modifier = Modifier
                        .size(7.dp)
                        .clip(CircleShape)
                        .background(
                            if (learned) TypeFreeEmerald
                            else MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.55f)
                        )
                )
                Text(
                    text = lineLabel,
                    style = MaterialTheme.typography.labelSmall,
                    color = if (learned) TypeFreeEmerald else MaterialTheme.colorScheme.onSurfaceVariant,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            // This label has no click handler of its own; taps are handled by the enclosing
            // Surface.
            Text(
                text = tr("管理记忆 ›", "Manage ›", "管理記憶 ›"),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.Bold
            )
        }
    }
}
