package com.elsalin.ime.ime.panels

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elsalin.ime.bubble.CapturedChatContext
import com.elsalin.ime.bubble.ChatSpeaker
import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.i18n.LocalAppLanguage
import com.elsalin.ime.i18n.tr
import com.elsalin.ime.ui.theme.LocalTypeFreeKeyboardPalette

/**
 * Expanded inspector for the captured chat. It has a one-line summary header with a hide toggle, a
 * scrollable message list, and a footer with the full-screen scan action. It fills its parent, so
 * the caller sets its size.
 */
@Composable
private fun JevContextInspectorCard(
    context: CapturedChatContext,
    usedVision: Boolean,
    isBusy: Boolean,
    onToggle: () -> Unit,
    onFullScreenScan: () -> Unit
) {
    val palette = LocalTypeFreeKeyboardPalette.current
    val lang = LocalAppLanguage.current

    // Keyed on lang as well as the data, so switching app language rebuilds the header text even
    // when the context is unchanged.
    val summary = remember(context, usedVision, lang) {
        buildJevInspectorHeaderSummary(context, usedVision, lang)
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .clip(RoundedCornerShape(9.dp))
            .background(palette.keyCapBg)
            .border(1.dp, palette.keyBorder, RoundedCornerShape(9.dp))
            .padding(horizontal = 8.dp, vertical = 5.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = summary,
                modifier = Modifier.weight(1f),
                style = TextStyle(
                    color = palette.keyTextPrimary,
                    fontSize = 9.5.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 12.sp,
                    platformStyle = PlatformTextStyle(includeFontPadding = false)
                ),
                maxLines = 1,
                softWrap = false
            )
            Spacer(modifier = Modifier.width(6.dp))
            Box(
                modifier = Modifier
                    .height(19.dp)
                    .clip(RoundedCornerShape(9.5.dp))
                    .background(palette.capsuleTrackBg)
                    .border(1.dp, palette.keyBorder, RoundedCornerShape(9.5.dp))
                    .clickable(onClick = onToggle)
                    .padding(horizontal = 6.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = tr("收起 ▴", "Hide ▴", "收合 ▴"),
                    style = TextStyle(
                        color = palette.keyTextMuted,
                        fontSize = 9.sp,
                        fontWeight = FontWeight.Bold,
                        lineHeight = 11.sp,
                        platformStyle = PlatformTextStyle(includeFontPadding = false)
                    ),
                    maxLines = 1,
                    softWrap = false
                )
            }
        }

        // Weight 1 gives this list all height left between header and footer, and the scroll is
        // confined to it, so both bars stay put. This relies on the outer Column having a bounded
        // height from fillMaxSize.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(3.5.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // The hint names the footer scan button and says it is bottom-right. Keep this text in
            // step if that button's label or position changes.
            if (context.messages.isEmpty()) {
                Box(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                    contentAlignment = Alignment.CenterStart
                ) {
                    Text(
                        text = tr(
                            "当前未提取到聊天文本，可点击右下角「⛶ 全屏补抓更多上文」重新取景识别",
                            "No chat messages captured yet — tap \"⛶ Full-Screen Scan\" below to re-scan the screen",
                            "目前未擷取到對話文字，可點擊右下角「⛶ 全螢幕補抓更多上文」重新取景識別"
                        ),
                        style = TextStyle(
                            color = palette.keyTextMuted,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Medium,
                            lineHeight = 13.5.sp,
                            platformStyle = PlatformTextStyle(includeFontPadding = false)
                        ),
                        maxLines = 2
                    )
                }
            } else {
                context.messages.forEach { message ->
                    val isSelf = message.speaker == ChatSpeaker.SELF
                    // Precedence: a non-blank alias on an OTHER message wins, then fixed English
                    // labels, then the speaker's own tag. A SELF message never shows its alias. In
                    // English, any speaker other than SELF reads "[Them]".
                    val speakerLabel = when {
                        message.speaker == ChatSpeaker.OTHER && message.senderAlias.isNotBlank() ->
                            "[${message.senderAlias}]"
                        lang == AppLang.EN ->
                            if (isSelf) "[Me]" else "[Them]"
                        else -> message.speaker.tag
                    }
                    val bubbleBg = if (isSelf) palette.capsuleSelectedBg else palette.capsuleTrackBg
                    // Own messages take the accent colour at 45% alpha for the border and at full
                    // strength for the label. Other speakers use the neutral border and muted
                    // text.
                    val bubbleBorder = if (isSelf) palette.primaryMicSolid.copy(alpha = 0.45f) else palette.keyBorder
                    val labelColor = if (isSelf) palette.primaryMicSolid else palette.keyTextMuted

                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(5.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        Box(
                            modifier = Modifier
                                .height(17.dp)
                                .clip(RoundedCornerShape(4.5.dp))
                                .background(bubbleBg)
                                .border(1.dp, bubbleBorder, RoundedCornerShape(4.5.dp))
                                .padding(horizontal = 4.5.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                text = speakerLabel,
                                style = TextStyle(
                                    color = labelColor,
                                    fontSize = 9.sp,
                                    fontWeight = FontWeight.Bold,
                                    lineHeight = 11.sp,
                                    platformStyle = PlatformTextStyle(includeFontPadding = false)
                                ),
                                maxLines = 1,
                                softWrap = false
                            )
                        }
                        // Unbounded lines so long messages wrap in full. The Row's Top alignment
                        // keeps the speaker chip level with the first line.
                        Text(
                            text = message.text,
                            modifier = Modifier.weight(1f),
                            style = TextStyle(
                                color = palette.keyTextPrimary,
                                fontSize = 10.5.sp,
                                fontWeight = FontWeight.Medium,
                                lineHeight = 14.sp,
                                platformStyle = PlatformTextStyle(includeFontPadding = false)
                            ),
                            maxLines = Int.MAX_VALUE
                        )
                    }
                }
            }
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = tr(
                    "仅驻留内存 · 关面板即焚",
                    "RAM-only · Cleared on close",
                    "僅駐留記憶體 · 關面板即焚"
                ),
                modifier = Modifier.weight(1f),
                style = TextStyle(
                    color = palette.keyTextMuted,
                    fontSize = 9.sp,
                    fontWeight = FontWeight.Medium,
                    lineHeight = 11.sp,
                    platformStyle = PlatformTextStyle(includeFontPadding = false)
                ),
                maxLines = 1,
                softWrap = false
            )
            Spacer(modifier = Modifier.width(6.dp))
            Box(
                modifier = Modifier
                    .height(21.dp)
                    .clip(RoundedCornerShape(10.5.dp))
                    .background(palette.capsuleSelectedBg)
                    .border(1.dp, palette.primaryMicSolid, RoundedCornerShape(10.5.dp))
                    .clickable(enabled = !isBusy, onClick = onFullScreenScan)
                    .padding(horizontal = 7.5.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = tr("⛶ 全屏补抓更多上文", "⛶ Full-Screen Scan", "⛶ 全螢幕補抓更多上文"),
                    style = TextStyle(
                        color = palette.primaryMicSolid,
                        fontSize = 9.5.sp,
                        fontWeight = FontWeight.Bold,
                        lineHeight = 11.5.sp,
                        platformStyle = PlatformTextStyle(includeFontPadding = false)
                    ),
                    maxLines = 1,
                    softWrap = false
                )
            }
        }
    }
}
