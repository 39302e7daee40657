/*
 * Renders the body of a dialog for managing on-device copilot memory: a two-tab header, a
 * scrollable middle section and a footer with a wipe-all button. JevMemoryManagementDialogContent
 * and JevMemoryManagementDialogTabs share the activeTab state, so a tap on a tab switches the body
 * between bucket style rules and saved chat sessions. Each change made through jevMemoryRepository
 * is followed by an increment of refreshTick, while the lists shown are only those passed in.
 * Editing and wiping are not done here: they only set the editingSession or confirmWipeAll state
 * owned by the caller.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.elsalin.ime.data.AppRepository
import com.elsalin.ime.i18n.tr
import com.elsalin.ime.ui.theme.TypeFreeRose

/**
 * All state holders are owned by the caller, and this function only reads them or assigns to them.
 * allSessions and allBuckets are plain lists, so any change to them must come from the caller
 * recomposing with new values.
 */
@Composable
fun JevMemoryManagementDialogContent(
    activeTab: androidx.compose.runtime.MutableState<Int>,
    allSessions: List<com.elsalin.ime.ime.jev.memory.SessionMemoryRecord>,
    allBuckets: List<com.elsalin.ime.ime.jev.memory.BucketStyleProfile>,
    repository: AppRepository,
    refreshTick: androidx.compose.runtime.MutableState<Int>,
    settings: androidx.compose.runtime.State<com.elsalin.ime.data.AppSettings>,
    editingSession: androidx.compose.runtime.MutableState<com.elsalin.ime.ime.jev.memory.SessionMemoryRecord?>,
    confirmWipeAll: androidx.compose.runtime.MutableState<Boolean>,
) {
    // The 460.dp cap bounds the whole dialog body, including the tab row and the footer, not just
    // the scrolling list.
    Column(
        modifier = Modifier.fillMaxWidth().heightIn(max = 460.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The selected index comes from the same activeTab state that the two Tab composables
        // write, so the indicator and the body below stay in step.
        TabRow(
            selectedTabIndex = activeTab.value,
            tabs = {
                JevMemoryManagementDialogTabs(activeTab = activeTab, allSessions = allSessions)
            },
        )

        // weight(1f, fill = false) lets this section take up to the space left under the height
        // cap without being stretched when its content is short. Because it scrolls inside that
        // space, the divider and the wipe button below stay visible however many cards there are.
        Column(
            modifier = Modifier.fillMaxWidth().weight(1f, fill = false).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Only index 0 shows the rules, and any other value falls through to the sessions
            // branch.
            if (activeTab.value == 0) {
                Text(
                    tr(
                        zhCn = "\u5168\u7aef\u4fa7\u8fd0\u884c\uff0c\u53ef\u6839\u636e\u4f60\u7684\u624b\u6539\u53cd\u9988\u81ea\u52a8\u4e60\u5f97\u6216\u53cd\u5b66\u89e3\u9664\uff0c\u4e5f\u53ef\u5728\u6b64\u624b\u52a8\u9501\u5b9a\u6216\u91cd\u7f6e\u3002",
                        en = "Runs 100% on-device. Learns or unlearns from your pre-send edits automatically, or lock/reset rules manually below.",
                        zhHant = "\u5168\u7aef\u5074\u904b\u884c\uff0c\u53ef\u6839\u64da\u4f60\u7684\u624b\u6539\u56de\u994b\u81ea\u52d5\u7fd2\u5f97\u6216\u53cd\u5b78\u89e3\u9664\uff0c\u4e5f\u53ef\u5728\u6b64\u624b\u52d5\u9396\u5b9a\u6216\u91cd\u8a2d\u3002",
                    ),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                // There is one card per bucket profile, in list order. When the list is empty,
                // only the intro text shows. Both callbacks capture profile.bucketKey, so a
                // feature key is always applied within that bucket.
                for (profile in allBuckets) {
                    BucketRuleSectionCard(
                        profile,
                        { key, enabled ->
                            repository.jevMemoryRepository.setBucketFeatureOverride(profile.bucketKey, key, enabled)
                            // The counter is bumped only after the override has been written, so
                            // anything keyed on it sees the new value.
                            refreshTick.value++
                        },
                        { key ->
                            repository.jevMemoryRepository.resetBucketFeature(profile.bucketKey, key)
                            // Reset follows the same write-then-bump order as the override
                            // callback.
                            refreshTick.value++
                        },
                    )
                }
            } else {
                // The switch mirrors settings.value.jevMaskTitleHintEnabled. Toggling it copies
                // AppSettings with only that field changed and does not touch refreshTick.
                PreferenceSwitchRow(
                    tr(
                        zhCn = "\u4fdd\u5b58\u9996\u5c3e\u5b57\u63a9\u7801\u63d0\u793a\uff08\u5982 \u5f20*\u4e09\uff09",
                        en = "Save Masked Name Hints (e.g. A*x)",
                        zhHant = "\u5132\u5b58\u9996\u5c3e\u5b57\u906e\u7f69\u63d0\u793a\uff08\u5982 \u5f35*\u4e09\uff09",
                    ),
                    tr(
                        zhCn = "\u4ec5\u7528\u4e8e\u5728\u5217\u8868\u4e2d\u533a\u5206\u4f1a\u8bdd\uff0c\u5173\u95ed\u540e\u53ea\u4fdd\u7559\u4e0d\u53ef\u9006\u54c8\u5e0c",
                        en = "Only helps distinguish chats in this list; turning off keeps irreversible hashes only",
                        zhHant = "\u50c5\u7528\u65bc\u5728\u6e05\u55ae\u4e2d\u5340\u5206\u6703\u8a71\uff0c\u95dc\u9589\u5f8c\u53ea\u4fdd\u7559\u4e0d\u53ef\u9006\u96dc\u6e4a",
                    ),
                    settings.value.jevMaskTitleHintEnabled,
                    { enabled ->
                        repository.updateSettings { it.copy(jevMaskTitleHintEnabled = enabled) }
                    },
                )
                HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.25f))
                // With no sessions, the explanatory text replaces the cards entirely.
                if (allSessions.isEmpty()) {
                    Text(
                        tr(
                            zhCn = "\u6682\u65e0\u5df2\u843d\u76d8\u4f1a\u8bdd\u8bb0\u5fc6\u3002\u4f60\u5728\u804a\u5929\u7a97\u53e3\u6253\u5f00\u300c\u2726 \u519b\u5e08 \u2192 \u26a1\u5173\u7cfb\u300d\u8bbe\u5b9a\u5bf9\u65b9\u8eab\u4efd/\u5907\u5fd8\uff0c\u6216\u91c7\u7eb3\u5019\u9009\u5e76\u53d1\u9001\u540e\u4f1a\u81ea\u52a8\u5efa\u7acb\u52a0\u5bc6\u7d22\u5f15\u3002",
                            en = "No saved session memories yet. Set a contact role/note via \"\u2726 Copilot \u2192 \u26a1 Role\" in a chat, or adopt and send a draft to build an encrypted index automatically.",
                            zhHant = "\u5c1a\u7121\u5df2\u5132\u5b58\u6703\u8a71\u8a18\u61b6\u3002\u4f60\u5728\u804a\u5929\u8996\u7a97\u958b\u555f\u300c\u2726 \u8ecd\u5e2b \u2192 \u26a1\u95dc\u4fc2\u300d\u8a2d\u5b9a\u5c0d\u65b9\u8eab\u5206/\u5099\u5fd8\uff0c\u6216\u63a1\u7d0d\u5019\u9078\u4e26\u50b3\u9001\u5f8c\u6703\u81ea\u52d5\u5efa\u7acb\u52a0\u5bc6\u7d22\u5f15\u3002",
                        ),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                } else {
                    for (record in allSessions) {
                        // There are three callbacks per card, in order: pin toggle, edit and
                        // delete.
                        SessionMemoryItemCard(
                            record,
                            {
                                // The new pin state is the negation of the value captured in this
                                // record when it was composed. A record shown unpinned is written
                                // as pinned (false to true), and a second tap before the list is
                                // refreshed would write true again.
                                repository.jevMemoryRepository.updateSessionFromSettings(
                                    record.sessionUid,
                                    isPinned = !record.isPinned,
                                )
                                refreshTick.value++
                            },
                            { editingSession.value = record },
                            {
                                // The session is deleted by sessionUid and then the counter is
                                // bumped, the same order used by the other repository writes.
                                repository.jevMemoryRepository.deleteSession(record.sessionUid)
                                refreshTick.value++
                            },
                        )
                    }
                }
            }
        }

        // This divider sits outside the scrolling column, so it marks a fixed boundary above the
        // footer.
        HorizontalDivider()

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The button only raises the confirmWipeAll flag. With SpaceBetween and a single
            // child, it sits at the start of the row.
            TextButton(
                onClick = { confirmWipeAll.value = true },
                colors = ButtonDefaults.textButtonColors(contentColor = TypeFreeRose),
                content = {
                    Text(tr(  zhCn = "一键销毁全部引文记忆", en = "Wipe All Copilot Memories", zhHant = "一鍵銷毀全部引文記憶"))
                },
            )
        }
    }
}

/** The two tabs of the memory dialog: 0 style rules, 1 chat profiles. */
@Composable
internal fun JevMemoryManagementDialogTabs(
    activeTab: androidx.compose.runtime.MutableState<Int>,
    allSessions: List<com.elsalin.ime.ime.jev.memory.SessionMemoryRecord>,
) {
    // The first tab selects index 0, the style rules view.
    androidx.compose.material3.Tab(
        selected = activeTab.value == 0,
        onClick = { activeTab.value = 0 },
        text = { Text(tr("风格规则", "Style rules", "風格規則")) },
    )
    // The label count is read from allSessions.size on each recomposition. For example, three
    // records give "Chat profiles (3)" in the English text.
    androidx.compose.material3.Tab(
        selected = activeTab.value == 1,
        onClick = { activeTab.value = 1 },
        text = { Text(tr("会话档案 (${allSessions.size})", "Chat profiles (${allSessions.size})", "會話檔案 (${allSessions.size})")) },
    )
}
