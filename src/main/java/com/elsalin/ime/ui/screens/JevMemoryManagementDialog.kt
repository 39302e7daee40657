/*
 * Shows a dialog for reviewing and changing learned writing-style memory. It covers per-bucket
 * style rules and per-session records, plus a session edit sub-dialog and a wipe-all confirmation.
 * The top composable reads bucket and session lists from the repository, keyed on a refresh
 * counter, and passes them with shared mutable state holders to the dialog body. Setting the
 * selected record opens the editor, and setting the wipe flag opens the confirmation. Each writes
 * through the repository and then bumps the counter so both lists are read again. The cards render
 * one bucket or session and report taps through callbacks, and the plain helpers turn style keys
 * and bucket keys into localized titles.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.elsalin.ime.data.AppRepository
import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.i18n.AppStrings
import com.elsalin.ime.i18n.LocalAppLanguage
import com.elsalin.ime.i18n.tr
import com.elsalin.ime.ime.jev.memory.BucketStyleProfile
import com.elsalin.ime.ime.jev.memory.GroupSceneTag
import com.elsalin.ime.ime.jev.memory.PrivateRelationTag
import com.elsalin.ime.ime.jev.memory.SessionMemoryRecord
import com.elsalin.ime.ime.jev.memory.StyleFeatureKey
import com.elsalin.ime.ime.jev.memory.TopologyKind
import com.elsalin.ime.privacy.LocalPiiRedactor
import com.elsalin.ime.ui.theme.TypeFreeAmber
import com.elsalin.ime.ui.theme.TypeFreeEmerald
import com.elsalin.ime.ui.theme.TypeFreeRose

/**
 * Hosts the main dialog and its two optional overlays. It owns all shared state, so the body and
 * sub-dialogs only change state handed down from here. The overlays are emitted after the main
 * dialog and appear only while their state asks for them.
 */
@Composable
fun JevMemoryManagementDialog(
    repository: AppRepository,
    onDismiss: () -> Unit
) {
    // Passed to the body as a raw state holder; nothing in this function reads or changes it.
    val revision = remember { mutableStateOf(0) }
    // Refresh counter used as the remember key for both repository lists. Incrementing it after
    // any write makes the next recomposition re-query buckets and sessions. Without the bump, the
    // remembered lists would keep showing data from before the change.
    val refreshTick = remember { mutableStateOf(0) }
    // Raw holder is kept next to the delegate so the body can receive the same state object and
    // open the wipe confirmation by setting it to true.
    val confirmWipeAllState = remember { mutableStateOf(false) }
    var confirmWipeAll by confirmWipeAllState
    // A non-null value opens the edit sub-dialog for that record. On save, the note goes through
    // redactRelationNote with 40 before storage. The session is stored as pinned if it was already
    // pinned or the redacted note is non-blank. The selection is then cleared and refreshTick
    // bumped, and dismiss only clears the selection.
    val selectedRecordState = remember { mutableStateOf<SessionMemoryRecord?>(null) }
    var selectedRecordForEditing by selectedRecordState

    // GLOBAL 桶始终排在最前；若仓库中没有，则补一个空的 GLOBAL 桶
    val buckets = remember(refreshTick.value) {
        // GLOBAL is forced to the top. When present, its sort key becomes "0", which precedes the
        // uppercase prefixes such as "GRP::" and "PRIV::", so ["PRIV::x","GLOBAL","GRP::y"]
        // becomes ["GLOBAL","GRP::y","PRIV::x"]. When absent, an empty GLOBAL profile is prepended
        // and the rest keep repository order.
        repository.jevMemoryRepository.listAllBuckets().let { base ->
            if (base.any { it.bucketKey == "GLOBAL" }) base.sortedBy { if (it.bucketKey == "GLOBAL") "0" else it.bucketKey }
            else listOf(BucketStyleProfile("GLOBAL")) + base
        }
    }
    // Collected as Compose state so changes to the settings flow recompose the dialog; the state
    // object is forwarded to the body.
    val settings = repository.settings.collectAsState()
    // Read once per refreshTick value, like the bucket list, so edits, pins or deletions only show
    // after the counter is bumped.
    val sessions = remember(refreshTick.value) {
        repository.jevMemoryRepository.listAllSessionsSorted()
    }

    // The confirm button only dismisses; every change made inside the body is written immediately,
    // so there is nothing to commit here.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(onClick = onDismiss) { Text(tr("完成", "Done", "完成")) }
        },
        title = {
            Text(tr("记忆管理", "Memory Management", "記憶管理"))
        },
            text = {
                JevMemoryManagementDialogContent(
                    activeTab = revision,
                    allSessions = sessions,
                    allBuckets = buckets,
                    repository = repository,
                    refreshTick = refreshTick,
                    settings = settings,
                    editingSession = selectedRecordState,
                    confirmWipeAll = confirmWipeAllState
                )
            }
        )

    // 编辑提权
    selectedRecordForEditing?.let { session ->
        EditSessionMemorySubDialog(
            session = session,
            onDismiss = { selectedRecordForEditing = null },
            onSave = { newPriv, newGroup, newNote ->
                val safeNote = LocalPiiRedactor.redactRelationNote(newNote, 40)
                repository.jevMemoryRepository.updateSessionFromSettings(
                    session.sessionUid,
                    newPriv,
                    newGroup,
                    safeNote,
                    session.isPinned || safeNote.isNotBlank()
                )
                selectedRecordForEditing = null
                refreshTick.value++
            }
        )
    }

    // 初始化 & 销毁（全擦除轮换盐二次确认）
    if (confirmWipeAll) {
        // Second, explicit confirmation before the destructive wipe. On confirm, memory is wiped
        // with the salt rotation first, then anchor session pins are cleared, then the flag is
        // reset and refreshTick bumped so the emptied lists are reloaded. Dismissing or Cancel
        // only resets the flag.
        AlertDialog(
            onDismissRequest = { confirmWipeAll = false },
            title = {
                Text(tr("⚠️ 高危警告：彻底销毁份身", "⚠️ DANGER: Wipe Identity", "⚠️ 高危警告：徹底銷毀份身"))
            },
            text = {
                Text(
                    tr(
                        "这将清空所有个人基础词典、私聊/群聊分桶模型和标签历史，并轮换本地加密文本散列 Salt！轮换后，原历史记录将变成无价值的乱码，无法复原。\n\n是否立即确认物理粉碎所有学习指纹？",
                        "This will wipe all personal corpus, buckets, and rotate your local Salt! Historical records will become useless hashes and cannot be restored.\n\nProceed to physically shatter all style fingerprints?",
                        "這將清空所有個人基礎詞典、私聊/群聊分桶模型和標籤歷史，並轮换本地加密文本散列 Salt！\n轮换後，原歷史記錄將變成無價值的亂碼，無法復原。\n\n是否立即確認物理粉碎所有學習指紋？"
                    )
                )
            },
            confirmButton = {
                Button(
                    colors = ButtonDefaults.buttonColors(containerColor = TypeFreeRose),
                    onClick = {
                        repository.jevMemoryRepository.wipeAllMemoryAndRotateSalt()
                        repository.jevAnchorExtractor.clearSessionPins()
                        confirmWipeAll = false
                        refreshTick.value++
                    }
                ) { Text(tr("销毁擦除", "Shatter", "銷毀擦除")) }
            },
            dismissButton = {
                TextButton(onClick = { confirmWipeAll = false }) { Text(tr("取消", "Cancel", "取消")) }
            }
        )
    }
}

/**
 * Renders one bucket's style features, each with a status line, an optional reset and a switch.
 * Changes are reported through the callbacks and never written here.
 */
@Composable
internal fun BucketRuleSectionCard(
    bucket: BucketStyleProfile,
    onToggleOverride: (StyleFeatureKey, Boolean?) -> Unit,
    onResetFeature: (StyleFeatureKey) -> Unit
) {
    val lang = LocalAppLanguage.current
    val isGlobalBucket = bucket.bucketKey == "GLOBAL"
    // The GLOBAL bucket lists only keys whose allowGlobalScope is true; any other bucket lists
    // every StyleFeatureKey. The list is remembered per isGlobalBucket, so it is rebuilt only when
    // that flag flips.
    val filteredKeys = remember(isGlobalBucket) {
        StyleFeatureKey.values().filter { !isGlobalBucket || it.allowGlobalScope }
    }

    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.35f),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.25f))
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(10.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(
                text = formatBucketDisplayTitle(bucket.bucketKey, lang),
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.Bold
            )
            // A key with no counter in the bucket is treated as inactive with no override and zero
            // opportunities.
            filteredKeys.forEach { key ->
                val counter = bucket.featureCounters[key]
                val effectiveActive = counter?.effectiveActive ?: false
                val hasOverride = counter?.userOverride != null

                // A user override wins over learned state, and learned state wins over
                // observation. For example, userOverride=null, isActive=false and
                // opportunityCount=3 gives "Observing (3x)" in amber. A counter with
                // userOverride=false shows "Forced Off" even if isActive is true.
                val statusText = when {
                    counter?.userOverride == true -> tr("手动强制开启", "Forced On", "手動強制開啟")
                    counter?.userOverride == false -> tr("已手动禁用", "Forced Off", "已手動停用")
                    counter?.isActive == true -> tr("自动习得生效", "Auto-Learned Active", "自動習得生效")
                    (counter?.opportunityCount ?: 0) > 0 -> tr("观察中 (${counter?.opportunityCount} 次)", "Observing (${counter?.opportunityCount}x)", "觀察中 (${counter?.opportunityCount} 次)")
                    else -> tr("未激活", "Inactive", "未啟用")
                }

                // Colour follows the same precedence as the status text, except that forced-on and
                // auto-active share the same green.
                val statusColor = when {
                    counter?.userOverride == true || counter?.isActive == true -> TypeFreeEmerald
                    counter?.userOverride == false -> TypeFreeRose
                    (counter?.opportunityCount ?: 0) > 0 -> TypeFreeAmber
                    else -> MaterialTheme.colorScheme.onSurfaceVariant
                }

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(localizedStyleFeatureTitle(key, lang), style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Medium)
                        Text(statusText, style = MaterialTheme.typography.labelSmall, color = statusColor)
                    }
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        // Reset is offered only when there is something to clear: a user override
                        // or at least one observed opportunity.
                        if (hasOverride || (counter?.opportunityCount ?: 0) > 0) {
                            TextButton(onClick = { onResetFeature(key) }) { Text(tr("重置", "Reset", "重置"), style = MaterialTheme.typography.labelSmall) }
                        }
                        // The switch shows effectiveActive rather than isActive, and any flip is
                        // sent as an explicit override with the new checked value. The callback
                        // never receives null from here, so clearing an override goes through
                        // reset.
                        Switch(
                            checked = effectiveActive,
                            onCheckedChange = { checked -> onToggleOverride(key, checked) }
                        )
                    }
                }
            }
        }
    }
}

/**
 * Renders one session record with its app, title hint, relation label, optional note and pin, edit
 * and remove actions. All actions are forwarded to the caller.
 */
@Composable
internal fun SessionMemoryItemCard(
    session: SessionMemoryRecord,
    onTogglePin: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit
) {
    val lang = LocalAppLanguage.current
    // The label picks the group tag when topologyKind is GRP or the record was confirmed as a
    // group, matching the editor, so both show the same tag kind for the same record.
    val ctxLabel = if (session.topologyKind == TopologyKind.GRP || session.confirmedIsGroup) {
        session.groupTag.let { "${it.badgeEmoji} ${it.shortLabelFor(lang)}" }
    } else {
        session.privateTag.let { "${it.badgeEmoji} ${it.shortLabelFor(lang)}" }
    }

    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.35f),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.25f))
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(10.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                // A null maskedTitleHint falls back to the anonymous-chat text, giving for example
                // "<app> · Anonymous Chat".
                Text(
                    text = "${session.canonicalApp} · ${session.maskedTitleHint ?: tr("匿名会话", "Anonymous Chat", "匿名會話")}",
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.Bold
                )
                // Pinned sessions show the pin badge in place of the interaction count.
                Text(
                    text = if (session.isPinned) tr("📌 已置顶", "📌 Pinned", "📌 已置頂") else tr("交互 ${session.interactionCount} 次", "${session.interactionCount} interactions", "互動 ${session.interactionCount} 次"),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }

            Text(
                text = tr("关系：$ctxLabel", "Role: $ctxLabel", "關係：$ctxLabel"),
                style = MaterialTheme.typography.bodySmall
            )

            // Null, empty and whitespace-only notes are all hidden.
            if (!session.redactedCustomNote.isNullOrBlank()) {
                Text(
                    text = tr("备忘：${session.redactedCustomNote}", "Note: ${session.redactedCustomNote}", "備忘：${session.redactedCustomNote}"),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.primary
                )
            }

            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
                TextButton(onClick = onTogglePin) { Text(if (session.isPinned) tr("取消置顶", "Unpin", "取消置頂") else tr("置顶提权", "Pin", "置頂提權"), style = MaterialTheme.typography.labelSmall) }
                TextButton(onClick = onEdit) { Text(tr("编辑", "Edit", "編輯"), style = MaterialTheme.typography.labelSmall) }
                TextButton(onClick = onDelete, colors = ButtonDefaults.textButtonColors(contentColor = TypeFreeRose)) { Text(tr("移除", "Remove", "移除"), style = MaterialTheme.typography.labelSmall) }
            }
        }
    }
}

/**
 * Edits one session's relation tag or group scene and its note. It returns all three values
 * through onSave; storage and redaction are left to the caller.
 */
@OptIn(ExperimentalLayoutApi::class, ExperimentalMaterial3Api::class)
@Composable
internal fun EditSessionMemorySubDialog(
    session: SessionMemoryRecord,
    onDismiss: () -> Unit,
    onSave: (PrivateRelationTag, GroupSceneTag, String) -> Unit
) {
    val lang = LocalAppLanguage.current
    // The record counts as a group if its topology is GRP or it was confirmed as a group, and this
    // decides which chip set is editable.
    val isConfirmedGroup = session.topologyKind == TopologyKind.GRP || session.confirmedIsGroup
    // The working copies are seeded from the record the first time the dialog composes. Both tags
    // are always passed to onSave, so the tag kind that is not shown is returned unchanged.
    var selectedPriv by remember { mutableStateOf(session.privateTag) }
    var selectedGroup by remember { mutableStateOf(session.groupTag) }
    // A null stored note becomes an empty string. The caller's redaction and pin rule therefore
    // see blank rather than null.
    var selectedNote by remember { mutableStateOf(session.redactedCustomNote ?: "") }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(onClick = {
                onSave(selectedPriv, selectedGroup, selectedNote)
            }) { Text(tr("提交提权", "Save Changes", "提交提權")) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(tr("取消", "Cancel", "取消")) }
        },
        title = { Text(tr("编辑独立碎片会话参数", "Edit Session Parameters", "編輯獨立碎片會話參數")) },
        text = {
            Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(if (isConfirmedGroup) tr("群聊场景：", "Group Scene:", "群聊場景：") else tr("1v1 关系：", "1v1 Relationship:", "1v1 關係："), style = MaterialTheme.typography.labelMedium)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Only one chip group is shown, and selecting a chip replaces the single
                    // current selection of that kind.
                    if (isConfirmedGroup) {
                        GroupSceneTag.values().forEach { tag ->
                            FilterChip(
                                selected = selectedGroup == tag,
                                onClick = { selectedGroup = tag },
                                label = { Text("${tag.badgeEmoji} ${tag.shortLabelFor(lang)}") }
                            )
                        }
                    } else {
                        PrivateRelationTag.values().forEach { tag ->
                            FilterChip(
                                selected = selectedPriv == tag,
                                onClick = { selectedPriv = tag },
                                label = { Text("${tag.badgeEmoji} ${tag.shortLabelFor(lang)}") }
                            )
                        }
                    }
                }
                // The raw text typed here is redacted by the caller only on save, not while
                // editing.
                OutlinedTextField(
                    value = selectedNote,
                    onValueChange = { selectedNote = it },
                    label = { Text(tr("关系备忘描述 (本地过脱敏储存，如「主治医生」)", "Relation Note (redacted, e.g. \"Doctor\")", "關係備忘描述 (本地過脫敏儲存，如「主治醫生」)")) },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true
                )
            }
        }
    )
}

/**
 * Maps each style key to its localized title. Being a plain function, it takes lang explicitly and
 * uses AppStrings.pick with the simplified, English and traditional strings in that order. The
 * when is an exhaustive expression over the enum, so a new StyleFeatureKey constant will not
 * compile until a branch is added here.
 */
internal fun localizedStyleFeatureTitle(key: StyleFeatureKey, lang: AppLang): String {
    return when (key) {
        StyleFeatureKey.DROP_TRAILING_PERIOD -> AppStrings.pick(lang, "句末不加句号", "Omit Trailing Period", "句末不加句號")
        StyleFeatureKey.DAMPEN_EXCLAMATION_TILDE -> AppStrings.pick(lang, "禁用感叹号与波浪号", "Avoid '!' & '~'", "停用驚嘆號與波浪號")
        StyleFeatureKey.STRIP_EMOJI -> AppStrings.pick(lang, "禁用表情与 Emoji", "No Emojis", "停用表情與 Emoji")
        StyleFeatureKey.HONORIFIC_NIN_TO_NI -> AppStrings.pick(lang, "称呼用“你”禁用“您”", "Casual Address (No Formal Honorifics)", "稱呼用「你」停用「您」")
        StyleFeatureKey.HONORIFIC_NI_TO_NIN -> AppStrings.pick(lang, "称呼强制使用敬称“您”", "Polite / Honorific Address", "稱呼強制使用敬稱「您」")
        StyleFeatureKey.TRIM_MODAL_PARTICLE -> AppStrings.pick(lang, "禁用句末软化语气词", "Omit Softening Particles", "停用句末軟化語氣詞")
        StyleFeatureKey.TRIM_POLITE_PREFIX -> AppStrings.pick(lang, "省去前置客套寒暄", "Skip Polite Openers", "省去前置客套寒暄")
        StyleFeatureKey.COMPRESS_LENGTH -> AppStrings.pick(lang, "偏好极简短句", "Prefer Ultra-Short Replies", "偏好極簡短句")
    }
}

/**
 * Builds a bucket heading from its key. "GLOBAL" has fixed text, keys of the form "PRIV::<code>"
 * or "GRP::<code>" have the prefix removed and the code resolved through fromCode into a badge and
 * short label, and any other key is shown verbatim.
 */
internal fun formatBucketDisplayTitle(bucketKey: String, lang: AppLang): String {
    if (bucketKey == "GLOBAL") {
        return AppStrings.pick(lang, "全局通用口癖偏好（允许跨场景的规则）", "Global Habit Rules (Cross-Scene)", "全域通用口癖偏好（允許跨場景的規則）")
    }
    // The prefix is tested before removePrefix, so fromCode only ever receives the part after
    // "PRIV::" or "GRP::".
    return if (bucketKey.startsWith("PRIV::")) {
        val tag = PrivateRelationTag.fromCode(bucketKey.removePrefix("PRIV::"))
        val shortLabel = tag.shortLabelFor(lang)
        AppStrings.pick(lang, "私聊分类 · ${tag.badgeEmoji} $shortLabel", "1v1 Chat · ${tag.badgeEmoji} $shortLabel", "私聊分類 · ${tag.badgeEmoji} $shortLabel")
    } else if (bucketKey.startsWith("GRP::")) {
        val tag = GroupSceneTag.fromCode(bucketKey.removePrefix("GRP::"))
        val shortLabel = tag.shortLabelFor(lang)
        AppStrings.pick(lang, "群聊分类 · ${tag.badgeEmoji} $shortLabel", "Group Chat · ${tag.badgeEmoji} $shortLabel", "群聊分類 · ${tag.badgeEmoji} $shortLabel")
    } else {
        // Keys with an unknown shape are shown unchanged rather than hidden.
        bucketKey
    }
}
