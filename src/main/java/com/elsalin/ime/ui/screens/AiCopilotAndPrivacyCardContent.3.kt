package com.elsalin.ime.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import com.elsalin.core.offline.LocalModelRegistrySnapshot
import com.elsalin.core.offline.RoutePlan
import com.elsalin.ime.data.AppRepository
import com.elsalin.ime.data.AppSettings
import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.i18n.AppStrings
import com.elsalin.ime.i18n.tr
import com.elsalin.ime.pro.ProEntitlementSnapshot
import com.elsalin.ime.ui.components.SmoothDisclosure

/**
 * The Jev copilot section of the card: a header, the enable switch and, while the switch is on,
 * the detailed body.
 */
private class AiCopilotAndPrivacyCardContent(
    val proSnapshot: ProEntitlementSnapshot,
    val settings: AppSettings,
    val appLang: AppLang,
    val repository: AppRepository,
    val proGateTrigger: MutableState<Pair<String, (() -> Unit)?>>,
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
        val showTrialBadge = proSnapshot.isJevTrialExhaustedInFreeTier
        // The switch reads off once the free trial is exhausted, even if jevCopilotEnabled is
        // still true in settings.
        val switchChecked = settings.jevCopilotEnabled && !showTrialBadge
        // The " · Pro" suffix marks the switch as gated whenever the trial badge applies.
        val title = if (showTrialBadge) "$stableTitle · Pro" else stableTitle
        // The exhausted-trial message takes priority over the remaining-count message that
        // commercial builds without full Pro would otherwise show.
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

        PreferenceSwitchRow(
            title = title,
            subtitle = jevSubtitle,
            checked = switchChecked,
            onCheckedChange = { enabled ->
                // Once the free trial is used up, enabling goes through the Pro gate first.
                if (enabled && showTrialBadge) {
                    // Hands the Pro gate a label and a deferred action. The setting is turned on
                    // only if that action later runs.
                    proGateTrigger.value = AppStrings.pick(appLang, "Jev 聊天军师无限推演", "Unlimited Jev Chat Copilot", "Jev 聊天軍師無限推演") to {
                        repository.updateSettings { it.copy(jevCopilotEnabled = true) }
                    }
                } else {
                    repository.updateSettings { it.copy(jevCopilotEnabled = enabled) }
                }
            }
        )

        // Tied to switchChecked, not the stored setting, so the detailed options collapse when the
        // trial runs out.
        SmoothDisclosure(visible = switchChecked) {
            AiCopilotAndPrivacyCardBody(
                settings, repository, proSnapshot, appLang, onJumpToApiSubTab, showChatContextDisclosureDialog, jevRoutePlan,
                registrySnapshot, proGateTrigger, activeDnaCount, jevSessionCount, showJevMemoryDialog
            )
        }
    }
}
