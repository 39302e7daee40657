package com.elsalin.ime.ime.panels

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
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
import com.elsalin.ime.i18n.tr
import com.elsalin.ime.ui.theme.LocalTypeFreeKeyboardPalette

// First-time disclosure card of the Copilot panel, with its explanatory texts
// and the two action buttons.
@Composable
private fun JevFirstTimeDisclosureCard(
    onAllow: () -> Unit,
    onVoiceOnly: () -> Unit,
) {
    // The palette comes from a composition local, so the card redraws with the current keyboard
    // theme.
    val palette = LocalTypeFreeKeyboardPalette.current
    // The clip and the border use the same 10dp shape, so the border follows the clipped corners.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(palette.cardElevatedBg)
            .border(1.dp, palette.keyBorder, RoundedCornerShape(10.dp))
            .padding(horizontal = 10.dp, vertical = 7.dp),
        verticalArrangement = Arrangement.spacedBy(5.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // includeFontPadding = false drops the extra font padding above and below the text, so
        // lineHeight alone sets the spacing in this compact card.
        Text(
            text = tr(
                "开启「✦ Jev 军师」端侧脱敏读屏说明",
                "Enable Jev Copilot On-Device Redacted Context",
                "開啟「✦ Jev 軍師」本機去識別化讀屏說明",
            ),
            style = TextStyle(
                color = palette.keyTextPrimary,
                fontSize = 11.5.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 14.sp,
                platformStyle = PlatformTextStyle(includeFontPadding = false),
            ),
        )
        // maxLines = 3 cuts off anything longer at this 10sp size, so every language variant must
        // still fit in three lines at the card width.
        Text(
            text = tr(
                "仅在你主动打开军师时按需读取当前窗口上下文，端侧自动将手机号/邮箱/地址替换为占位符、涂黑截图敏感区，遇密码/验证码/身份证/银行卡自动弃图，关闭面板即刻清空内存。",
                "Reads visible chat context only when you explicitly open Copilot. " +
                    "Phone numbers, emails, and sensitive fields are redacted locally on-device before AI processing, " +
                    "and cleared from memory as soon as you close the panel.",
                "僅在您主動打開軍師時按需讀取目前視窗對話內容，本機自動將手機/信箱/地址替換為遮罩並塗黑敏感區，關閉面板即刻清空記憶體。",
            ),
            maxLines = 3,
            style = TextStyle(
                color = palette.keyTextMuted,
                fontSize = 10.sp,
                lineHeight = 13.5.sp,
                platformStyle = PlatformTextStyle(includeFontPadding = false),
            ),
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Radius 12 is half the 24dp height, so the button ends are fully round. Clip comes
            // before background and clickable so the fill and ripple follow that shape, and
            // padding comes last so the whole pill is the touch target.
            Box(
                modifier = Modifier
                    .height(24.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(palette.keyCapBg)
                    .border(1.dp, palette.keyBorder, RoundedCornerShape(12.dp))
                    .clickable(onClick = onVoiceOnly)
                    .padding(horizontal = 10.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = tr("仅口述底牌", "Voice Only", "僅口述底牌"),
                    style = TextStyle(
                        color = palette.keyTextMuted,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.SemiBold,
                        lineHeight = 12.sp,
                        platformStyle = PlatformTextStyle(includeFontPadding = false),
                    ),
                )
            }
            Spacer(Modifier.width(6.dp))
            // This filled primary button sits rightmost, because the row is aligned to End. It has
            // no border, and onPrimaryMic keeps its label readable on primaryMicSolid.
            Box(
                modifier = Modifier
                    .height(24.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(palette.primaryMicSolid)
                    .clickable(onClick = onAllow)
                    .padding(horizontal = 10.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = tr("同意并启用", "Allow & Enable", "同意並啟用"),
                    style = TextStyle(
                        color = palette.onPrimaryMic,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold,
                        lineHeight = 12.sp,
                        platformStyle = PlatformTextStyle(includeFontPadding = false),
                    ),
                )
            }
        }
    }
}
