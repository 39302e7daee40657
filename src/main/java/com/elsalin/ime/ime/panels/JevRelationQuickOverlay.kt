/*
 * Draws the collapsible relationship-and-note panel of the keyboard, built from the current
 * ImeUiState and AppSettings. It never changes state itself: each tap is turned into an
 * ImeUiAction and passed to onAction, and the caller's handling of that action comes back as a new
 * uiState, which redraws the selected chips, the note text and the status badge. The captured chat
 * topology decides whether group scene tags or one-to-one relation tags are offered.
 * OverlayActionChip draws every pill, and isBusy disables them all, while the hide button follows
 * a different flag.
 */
package com.elsalin.ime.ime.panels

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.elsalin.ime.data.AppSettings
import com.elsalin.ime.i18n.AppStrings
import com.elsalin.ime.i18n.LocalAppLanguage
import com.elsalin.ime.i18n.tr
import com.elsalin.ime.ime.ImeUiAction
import com.elsalin.ime.ime.ImeUiState
import com.elsalin.ime.ime.jev.memory.GroupSceneTag
import com.elsalin.ime.ime.jev.memory.PrivateRelationTag
import com.elsalin.ime.ime.jev.memory.TopologyKind
import com.elsalin.ime.ui.theme.LocalTypeFreeKeyboardPalette

/**
 * Each item holds the same phrase in three spellings, and list order is display order. The zhCn
 * spelling also serves as a language-independent marker when the UI checks whether a chip's phrase
 * is already in the note.
 */
internal val QUICK_NOTE_CHIPS = listOf(
    QuickNoteChipItem(
        zhCn = "禁承诺排期",
        en = "No deadline promises",
        zhTw = "禁承諾排期",
    ),
    QuickNoteChipItem(
        zhCn = "先给结论",
        en = "Lead with conclusion",
        zhTw = "先給結論",
    ),
    QuickNoteChipItem(
        zhCn = "多给台阶",
        en = "Save face / polite buffer",
        zhTw = "多給台階",
    ),
    QuickNoteChipItem(
        zhCn = "不发语音",
        en = "Text only, no voice",
        zhTw = "不發語音",
    ),
    QuickNoteChipItem(
        zhCn = "只聊正事",
        en = "Strictly business",
        zhTw = "只聊正事",
    ),
)

/**
 * onAction is the only output, and uiState is only read. isBusy turns off the tag, note and relink
 * chips, so actions cannot be queued while a previous one is still running.
 */
@Composable
fun JevRelationQuickOverlay(
    uiState: ImeUiState,
    settings: AppSettings,
    isBusy: Boolean,
    onAction: (ImeUiAction) -> Unit,
) {
    val palette = LocalTypeFreeKeyboardPalette.current
    val lang = LocalAppLanguage.current
    // One flag drives both the header wording and which tag set the first FlowRow lists, so the
    // two always agree.
    val groupChat = uiState.capturedChatContext.topology.isGroupChat
    // Memory status badge: label and its color
    val status = when {
        // The branches are tried top to bottom and the first match wins. If memory is disabled and
        // the privacy bypass is also set, the badge reads "Memory Off", not "Privacy". Reordering
        // these branches changes which state the user sees.
        !settings.jevMemoryEnabled -> Pair(
            tr("记忆已关闭·仅本轮", "Memory Off · Turn Only", "記憶已關閉·僅本輪"),
            palette.keyTextMuted,
        )
        uiState.jevMemoryBypassedByPrivacy -> Pair(
            tr("隐私保护不落盘", "Privacy · No Disk Save", "隱私保護不落盤"),
            palette.keyTextMuted,
        )
        // This branch picks between two literal colors with palette.isDark instead of using a
        // palette token, so it needs a value for each theme.
        uiState.jevIsEphemeralSession -> Pair(
            tr("泛化标题·仅本轮生效", "Generic Title · Turn Only", "泛化標題·僅本輪生效"),
            Color(if (palette.isDark) 0xFFFBBF24 else 0xFFB45309),
        )
        // isNullOrBlank treats null, empty and whitespace-only notices alike, so only a notice
        // with visible text shows the relinked badge.
        !uiState.jevAutoRelinkedNotice.isNullOrBlank() -> Pair(
            tr("自动续接记忆", "Memory Relinked", "自動續接記憶"),
            Color(if (palette.isDark) 0xFF6EE7B7 else 0xFF047857),
        )
        // Only a non-null session uid counts as remembered. When none of the earlier branches
        // match, the else label invites the user to pick a tag.
        uiState.jevActiveSessionUid != null -> Pair(
            tr("已记住当前会话", "Saved Locally", "已記住目前對話"),
            palette.primaryMicSolid,
        )
        else -> Pair(
            tr("选择后即本地记住", "Tap to Remember Locally", "選擇後即本機記住"),
            palette.keyTextMuted,
        )
    }

    // The scroll modifier comes before padding, so the padding scrolls with the content. clip
    // comes before background, so the fill follows the rounded corners.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .clip(RoundedCornerShape(10.dp))
            .background(palette.keyCapBg)
            .border(1.dp, palette.keyBorder, RoundedCornerShape(10.dp))
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 8.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // SpaceBetween keeps the title and badge at the start and pushes the hide button to the
        // far edge.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = tr("⚡ 会话关系与备忘", "⚡ Role & Context Note", "⚡ 對話關係與備忘"),
                    color = palette.keyTextPrimary,
                    fontSize = 11.5.sp,
                    fontWeight = FontWeight.Bold,
                    softWrap = false,
                    maxLines = 1,
                    style = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false)),
                )
                // The label and color both come from the status pair computed above.
                Text(
                    text = status.first,
                    color = status.second,
                    fontSize = 9.5.sp,
                    fontWeight = FontWeight.SemiBold,
                    softWrap = false,
                    maxLines = 1,
                    style = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false)),
                )
            }
            // The hide button ignores isBusy and is disabled only during a full-screen peek
            // capture, so the panel can still be collapsed while an action is running.
            Row(
                modifier = Modifier
                    .height(22.dp)
                    .clip(RoundedCornerShape(11.dp))
                    .background(palette.keyCapSecondaryBg)
                    .border(1.dp, palette.keyBorder, RoundedCornerShape(11.dp))
                    .clickable(
                        enabled = !uiState.isFullScreenPeekCapturing,
                        onClick = { onAction(ImeUiAction.ToggleJevRelationOverlay) },
                    )
                    .padding(horizontal = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = tr("收起 ▴", "Hide ▴", "收合 ▴"),
                    color = palette.keyTextPrimary,
                    fontSize = 9.5.sp,
                    fontWeight = FontWeight.SemiBold,
                    softWrap = false,
                    maxLines = 1,
                    style = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false)),
                )
            }
        }

        Text(
            text = if (groupChat) {
                tr(
                    "群聊场景定位（轻点切换并重算）：",
                    "Group Scene (tap to switch & refresh):",
                    "群聊場景定位（輕點切換並重算）：",
                )
            } else {
                tr(
                    "1v1 关系定位（轻点切换并重算）：",
                    "1v1 Relationship (tap to switch & refresh):",
                    "1v1 關係定位（輕點切換並重算）：",
                )
            },
            color = palette.keyTextMuted,
            fontSize = 10.sp,
            fontWeight = FontWeight.Medium,
            style = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false)),
        )
        FlowRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalArrangement = Arrangement.spacedBy(5.dp),
        ) {
            if (groupChat) {
                // The order is fixed, and UNSET comes last so it shows as the trailing Reset chip,
                // not as a scene.
                for (tag in listOf(
                    GroupSceneTag.WORK_FORMAL_GROUP,
                    GroupSceneTag.EXTERNAL_DOCKING_GROUP,
                    GroupSceneTag.FRIENDS_CASUAL_GROUP,
                    GroupSceneTag.TECH_INTEREST_GROUP,
                    GroupSceneTag.UNSET,
                )) {
                    // UNSET is never drawn as selected, even when it is the current tag, so the
                    // Reset chip does not look active when nothing is chosen.
                    val on = uiState.jevGroupSceneTag == tag && tag != GroupSceneTag.UNSET
                    OverlayActionChip(
                        text = if (tag == GroupSceneTag.UNSET) {
                            tr("清除定位", "Reset", "清除定位")
                        } else {
                            "${tag.badgeEmoji} ${tag.shortLabelFor(lang)}"
                        },
                        selected = on,
                        enabled = !isBusy,
                        onClick = { onAction(ImeUiAction.SelectJevGroupScene(tag)) },
                    )
                }
            } else {
                // This mirrors the group branch with the one-to-one relation tags, and UNSET again
                // comes last as Reset.
                for (tag in listOf(
                    PrivateRelationTag.SUPERIOR_ELDER,
                    PrivateRelationTag.CLIENT_EXTERNAL,
                    PrivateRelationTag.PEER_COLLEAGUE,
                    PrivateRelationTag.CLOSE_FRIEND,
                    PrivateRelationTag.INTIMATE_FAMILY,
                    PrivateRelationTag.STRANGER_GAME,
                    PrivateRelationTag.UNSET,
                )) {
                    // Same rule as the group scenes: a matching UNSET value still leaves the Reset
                    // chip unselected.
                    val on = uiState.jevPrivateRelationTag == tag && tag != PrivateRelationTag.UNSET
                    OverlayActionChip(
                        text = if (tag == PrivateRelationTag.UNSET) {
                            tr("清除定位", "Reset", "清除定位")
                        } else {
                            "${tag.badgeEmoji} ${tag.shortLabelFor(lang)}"
                        },
                        selected = on,
                        enabled = !isBusy,
                        onClick = { onAction(ImeUiAction.SelectJevPrivateRelation(tag)) },
                    )
                }
            }
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // This heading only describes the note. The composable itself neither shortens nor
            // redacts the text, and shows jevCustomRelationNote exactly as the state holds it.
            Text(
                text = tr(
                    "关系备忘（≤40字端侧自动脱敏）：",
                    "Context Note (redacted locally):",
                    "關係備忘（≤40字端側自動去識別）：",
                ),
                color = palette.keyTextMuted,
                fontSize = 10.sp,
                fontWeight = FontWeight.Medium,
                style = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false)),
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalAlignment = Alignment.Top,
            ) {
                OverlayActionChip(
                    text = tr("📋 粘贴", "📋 Paste", "📋 貼上"),
                    selected = false,
                    enabled = !isBusy,
                    onClick = { onAction(ImeUiAction.PasteJevNoteFromClipboard) },
                )
                // The Clear chip appears only when the note has non-whitespace content, so a
                // whitespace-only note offers Paste alone.
                if (uiState.jevCustomRelationNote.isNotBlank()) {
                    OverlayActionChip(
                        text = tr("清空", "Clear", "清空"),
                        selected = false,
                        enabled = !isBusy,
                        onClick = { onAction(ImeUiAction.ClearJevRelationNote) },
                    )
                }
            }
        }

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .background(palette.keyCapSecondaryBg.copy(alpha = 0.55f))
                .padding(horizontal = 8.dp, vertical = 6.dp),
            verticalArrangement = Arrangement.Top,
        ) {
            // A blank note, including whitespace only, shows the dictation hint in muted normal
            // weight. Any other note is shown verbatim in primary semi-bold, so the hint and real
            // text look different.
            Text(
                text = if (uiState.jevCustomRelationNote.isBlank()) {
                    tr(
                        "可按住底部麦克风口述备忘，或轻点下方快捷标签追加",
                        "Hold bottom mic to dictate a note, or tap a quick chip below",
                        "可按住底部麥克風口述備忘，或輕點下方快捷標籤追加",
                    )
                } else {
                    uiState.jevCustomRelationNote
                },
                color = if (uiState.jevCustomRelationNote.isBlank()) {
                    palette.keyTextMuted
                } else {
                    palette.keyTextPrimary
                },
                fontSize = 11.sp,
                fontWeight = if (uiState.jevCustomRelationNote.isBlank()) {
                    FontWeight.Normal
                } else {
                    FontWeight.SemiBold
                },
                lineHeight = 14.sp,
            )
        }

        FlowRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalArrangement = Arrangement.spacedBy(5.dp),
        ) {
            for (chip in QUICK_NOTE_CHIPS) {
                // The label is the spelling that AppStrings.pick returns for the current lang from
                // the chip's three spellings.
                val label = AppStrings.pick(lang, chip.zhCn, chip.en, chip.zhTw)
                // This is a plain substring test. It checks the label and the zhCn spelling, but
                // not zhTw. With an English UI and the note "先给结论", the English label is not found
                // but zhCn is, so the "Lead with conclusion" chip still shows as selected.
                val active = uiState.jevCustomRelationNote.contains(label) ||
                    uiState.jevCustomRelationNote.contains(chip.zhCn)
                // Selection only changes the chip's look, so an active chip still sends the action
                // when tapped. The text sent is the label in the current language, not zhCn.
                OverlayActionChip(
                    text = "+ $label",
                    selected = active,
                    enabled = !isBusy,
                    onClick = { onAction(ImeUiAction.AppendJevNoteQuickChip(label)) },
                )
            }
        }

        // The relink section appears only when there are candidate sessions and the privacy bypass
        // is off. Otherwise the heading and its chips are both left out.
        if (uiState.jevRecentReusableSessions.isNotEmpty() && !uiState.jevMemoryBypassedByPrivacy) {
            Spacer(modifier = Modifier.height(1.dp))
            Text(
                text = tr(
                    "对方刚改过备注？可一键关联近期记忆：",
                    "Contact renamed? Relink to recent memory:",
                    "對方剛改過備註？可一鍵關聯近期記憶：",
                ),
                color = palette.keyTextMuted,
                fontSize = 10.sp,
                fontWeight = FontWeight.Medium,
                style = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false)),
            )
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalArrangement = Arrangement.spacedBy(5.dp),
            ) {
                // take(3) shows at most the first three sessions in list order and ignores the
                // rest.
                for (session in uiState.jevRecentReusableSessions.take(3)) {
                    // A GRP session is labelled from its groupTag and any other kind from its
                    // privateTag. Emoji and label are joined without the space used in the tag
                    // chips above.
                    val tagLabel = if (session.topologyKind == TopologyKind.GRP) {
                        "${session.groupTag.badgeEmoji}${session.groupTag.shortLabelFor(lang)}"
                    } else {
                        "${session.privateTag.badgeEmoji}${session.privateTag.shortLabelFor(lang)}"
                    }
                    // A null maskedTitleHint falls back to the localized "Recent Chat". Only the
                    // sessionUid goes into the action, and these chips are never drawn as
                    // selected.
                    OverlayActionChip(
                        text = "${session.maskedTitleHint ?: tr("近期会话", "Recent Chat", "近期對話")} · $tagLabel",
                        selected = false,
                        enabled = !isBusy,
                        onClick = { onAction(ImeUiAction.RebindJevSessionAlias(session.sessionUid)) },
                    )
                }
            }
        }
    }
}

/**
 * A stateless pill of fixed 24dp height with single-line text that does not wrap, so long text
 * makes the chip wider. selected changes the background, border, text color and weight together.
 * enabled only blocks clicks and does not change colors, so a disabled chip looks the same as an
 * enabled one.
 */
@Composable
private fun OverlayActionChip(
    text: String,
    selected: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    val palette = LocalTypeFreeKeyboardPalette.current
    // clip comes before background, border and clickable, so the fill and touch feedback stay
    // inside the rounded shape. padding comes after clickable, so the padded area also takes taps.
    Row(
        modifier = Modifier
            .height(24.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(
                if (selected) palette.capsuleSelectedBg else palette.keyCapSecondaryBg,
            )
            .border(
                1.dp,
                if (selected) palette.primaryMicSolid else palette.keyBorder,
                RoundedCornerShape(12.dp),
            )
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The lineHeight matches the small font, and font padding is off, so the text stays
        // centered in the fixed-height row.
        Text(
            text = text,
            color = if (selected) palette.primaryMicSolid else palette.keyTextPrimary,
            fontSize = 10.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
            lineHeight = 12.sp,
            softWrap = false,
            maxLines = 1,
            style = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false)),
        )
    }
}
