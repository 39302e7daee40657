/*
 * Lays out the paywall sheet's content while purchases are unavailable: an early-access beta
 * title, a paragraph on what the install includes and what stays free, and a full-width outlined
 * button. The button starts no purchase, because its click only calls onDismiss, so closing the
 * sheet is left to the caller. Every visible string goes through tr with simplified Chinese,
 * English and traditional Chinese variants, in that order.
 */
package com.elsalin.ime.pro

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.elsalin.ime.i18n.tr
import com.elsalin.ime.ui.theme.TypeFreeEmerald

/**
 * Holds no state and reads only the theme and tr, so it renders the same content on every
 * recomposition.
 */
@Composable
internal fun ProPaywallSheetBody(
    onDismiss: () -> Unit,
) {
    // Padding is applied after fillMaxWidth, so the 14 dp inset sits inside the full width, and
    // spacedBy puts 8 dp between the title, the body and the button.
    Column(
        modifier = Modifier.fillMaxWidth().padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            tr(
                "Google Play 早鸟公测版（Early-Access Beta）",
                "Google Play Early-Access Beta",
                "Google Play 早鳥公測版（Early-Access Beta）",
            ),
            color = TypeFreeEmerald,
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.ExtraBold,
        )
        // The trial length and gift count are fixed text rather than values read from entitlement
        // data, so changing them means editing all three variants.
        Text(
            tr(
                "当前处于 Google Play 封闭测试与早鸟公测阶段：已为您包含 14 天全功能 Pro 体验与 30 次赠送军师体验额度。核心打字、智能英文键盘、开源离线语音与 0.8B 离线润色、以及自带 API（BYOK）语音/问 AI 永久免费。Google Play 应用内购买将在后续正式版本中开放。",
                "TypeFree is currently in Google Play Early-Access Beta. Your install includes 14-day full Pro access plus 30 complimentary Copilot runs. Core typing, Smart English, on-device offline ASR + 0.8B text polish, and BYOK voice & Ask AI remain free forever. Google Play In-App Purchase will open in a subsequent release.",
                "目前處於 Google Play 封閉測試與早鳥公測階段：已為您包含 14 天全功能 Pro 體驗與 30 次贈送軍師體驗額度。核心打字、智慧英文鍵盤、開源離線語音與 0.8B 離線潤飾、以及自備 API（BYOK）語音/問 AI 永久免費。Google Play 應用程式內購將於後續正式版本中開放。",
            ),
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.bodySmall,
            lineHeight = 19.sp,
        )
        // The half-alpha emerald border matches the title colour, and PaddingValues with only a
        // vertical value sets zero horizontal padding, leaving the 19 sp label the button's full
        // inner width.
        OutlinedButton(
            onClick = onDismiss,
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            border = BorderStroke(1.dp, TypeFreeEmerald.copy(alpha = 0.5f)),
            contentPadding = PaddingValues(vertical = 10.dp),
        ) {
            Text(
                tr(
                    "专属内购尚未开启，当前为全功能内测",
                    "Private purchase pending, full access interna",
                    "專屬內購尚未開啟，目前為全功能內測",
                ),
                fontSize = 19.sp,
                fontWeight = FontWeight.ExtraBold
            )
        }
    }
}
