package com.elsalin.ime.ime.panels

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elsalin.ime.bubble.CapturedChatContext
import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.i18n.AppStrings
import com.elsalin.ime.i18n.tr
import com.elsalin.ime.ime.jev.JevRoleMode
import com.elsalin.ime.ui.theme.LocalTypeFreeKeyboardPalette

// Placeholder row shown for a reply option while it is still being drafted.
@Composable
private fun JevPlaceholderCard(
    index: Int,
    isGenerating: Boolean,
) {
    val palette = LocalTypeFreeKeyboardPalette.current
    // The style labels and the drafting texts are matched by index, so reordering one list means
    // reordering the other.
    val smoothStyles = listOf(
        tr("稳妥顺接", "Graceful Pivot", "穩妥順接"),
        tr("温和设限", "Firm Boundary", "溫和設限"),
        tr("高维反客", "Dry Wit", "高維反客"),
    )
    val smoothTexts = listOf(
        tr("正在生成顺水推舟、不失礼貌的稳健回复方案…", "Drafting a smooth, diplomatic reply option…", "正在生成順水推舟、不失禮貌的穩健回覆方案…"),
        tr("正在生成明确边界、守住核心筹码的防御方案…", "Drafting a clear, polite boundary-setting reply…", "正在生成明確邊界、守住核心籌碼的防禦方案…"),
        tr("正在生成反客为主、把问题抛回对方的博弈方案…", "Drafting a sharp, confident high-leverage reply…", "正在生成反客為主、把問題拋回對方的博弈方案…"),
    )
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(9.dp))
            .background(palette.keyCapBg.copy(alpha = 0.72f))
            .border(1.dp, palette.keyBorder, RoundedCornerShape(9.dp))
            .padding(horizontal = 9.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(7.dp)
    ) {
        Box(
            modifier = Modifier
                .height(17.5.dp)
                .clip(RoundedCornerShape(5.dp))
                .background(palette.capsuleTrackBg)
                .border(1.dp, palette.keyBorder, RoundedCornerShape(5.dp))
                .padding(horizontal = 6.dp),
            contentAlignment = Alignment.Center,
        ) {
            // Index is zero-based and shown one-based, so index 3 or beyond has no named style and
            // falls back to "Option 4", "Option 5" and so on.
            Text(
                text = smoothStyles.getOrElse(index) { tr("策略 ${index + 1}", "Option ${index + 1}", "策略 ${index + 1}") },
                softWrap = false,
                maxLines = 1,
                style = TextStyle(
                    color = palette.keyTextMuted,
                    fontSize = 9.5.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 11.5.sp,
                    platformStyle = PlatformTextStyle(includeFontPadding = false),
                ),
            )
        }
        Text(
            text = if (isGenerating) {
                smoothTexts.getOrElse(index) { tr("推演中…", "Drafting…", "推演中…") }
            } else {
                // Before generation starts, every card shows the same reading text, whatever its
                // index.
                tr("正在读取上文并推演策略…", "Reading context & drafting options…", "正在讀取上文並推演策略…")
            },
            maxLines = 2,
            style = TextStyle(
                color = palette.keyTextMuted,
                fontSize = 11.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 14.sp,
                platformStyle = PlatformTextStyle(includeFontPadding = false),
            ),
            modifier = Modifier.weight(1f)
        )
    }
}


/**
 * Builds one line of " · "-joined parts, such as "Group (5) · Involved · 12 msgs · 🛡2 redacted ·
 * Vision" in English.
 */
internal fun buildJevInspectorHeaderSummary(
    captured: CapturedChatContext,
    usedVision: Boolean = false,
    lang: AppLang = AppLang.ZH_CN,
): String {
    if (lang == AppLang.EN) {
        val chatLabel = if (captured.topology.isGroupChat) {
            // A count of zero or less is treated as unknown, and the label then shows no number.
            if (captured.topology.groupMemberCount > 0) {
                "Group (${captured.topology.groupMemberCount})"
            } else {
                "Group Chat"
            }
        } else {
            "1v1 Direct"
        }
        // This `when` has no else branch, so a new JevRoleMode value must get an English label
        // here before it compiles.
        val roleEn = when (captured.topology.roleMode) {
            JevRoleMode.PRIVATE_1V1 -> "Direct"
            JevRoleMode.GROUP_INVOLVED_PARTY -> "Involved"
            JevRoleMode.GROUP_BYSTANDER -> "Bystander"
        }
        return buildString {
            append(chatLabel)
            append(" · ")
            append(roleEn)
            append(" · ")
            append(captured.messageCount)
            append(" msgs")
            // The redaction part appears only when at least one item was redacted.
            if (captured.redactionCount > 0) {
                append(" · 🛡")
                append(captured.redactionCount)
                append(" redacted")
            }
            // Either a vision pass or a captured screenshot is enough to add the Vision tag.
            if (usedVision || captured.hasScreenshot) append(" · Vision")
        }
    }
    val chatLabel = if (captured.topology.isGroupChat) {
        if (captured.topology.groupMemberCount > 0) {
            AppStrings.pick(lang, "多人聊天群(${captured.topology.groupMemberCount}人)", "Group (${captured.topology.groupMemberCount})", "多人聊天群(${captured.topology.groupMemberCount}人)")
        } else {
            AppStrings.pick(lang, "多人聊天群", "Group Chat", "多人聊天群")
        }
    } else {
        AppStrings.pick(lang, "双人私聊", "1v1 Direct", "雙人私聊")
    }
    // Non-English summaries use the mode's own label as it stands, while English maps each mode to
    // a word of its own above.
    val role = captured.topology.roleMode.label
    return buildString {
        append(chatLabel)
        append(" · ")
        append(role)
        // The message-count wording is fixed, not chosen through AppStrings, so every non-English
        // language gets the same suffix.
        append(" · 共")
        append(captured.messageCount)
        append("条")
        if (captured.redactionCount > 0) {
            append(AppStrings.pick(lang, " · 🛡脱敏${captured.redactionCount}处", " · 🛡${captured.redactionCount}", " · 🛡去識別${captured.redactionCount}處"))
        }
        if (usedVision || captured.hasScreenshot) {
            append(AppStrings.pick(lang, " · 含视觉", " · Vision", " · 含視覺"))
        }
    }
}
