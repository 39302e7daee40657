/*
 * Renders the bonus block of the Pro paywall as one vertical column: a bold amber heading, two
 * body paragraphs on ways to get a free lifetime code, and a compact link button that opens the
 * GitHub issues page. Every visible string goes through tr with Simplified Chinese, English and
 * Traditional Chinese variants in that order. The composable holds no state and is driven only by
 * its Context argument.
 */
package com.elsalin.ime.pro

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elsalin.ime.i18n.tr
import com.elsalin.ime.ui.theme.TypeFreeAmber

/**
 * The context is used only inside the button's click handler to start the browser activity, so any
 * Context that can start activities works.
 */
@Composable fun ProPaywallBonusContent(context: Context) {
    Column(
        modifier = Modifier.padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(7.dp),
    ) {
        Text(
            tr("🎁 早鸟共建与老群友 · 免费领永久 Pro 激活码", "🎁 Early-Bird Contributors & Beta Veterans · Free Lifetime Code", "🎁 早鳥共建與老群友 · 免費領永久 Pro 啟用碼"),
            color = TypeFreeAmber,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelLarge,
        )
        // Both body paragraphs share colour, 18sp line height and bodySmall style, so a style
        // change here should be mirrored in the second paragraph.
        Text(
            tr(
                "① 提有效 Issue / 晒手账获赠：公测期内在 GitHub 提交有效 Bug 或建议被采纳，或在酷安带「定制表达手账」晒图反馈达标，直接赠送永久激活码。",
                "①Accepted GitHub Issue / Share Card Feedback: Submit a valid bug/suggestion on GitHub or share feedback during public beta to receive a free lifetime code.",
                "① 提有效 Issue / 曬手帳獲贈：公測期內在 GitHub 提交有效 Bug 或建議被採納，或在酷安帶「定製表達手帳」曬圖回饋達標，直接贈送永久啟用碼。"
            ),
            color = MaterialTheme.colorScheme.onSurface, lineHeight = 18.sp, style = MaterialTheme.typography.bodySmall,
        )
        Text(
            tr(
                "② 内测群老群友创始福利：内测 QQ 群老群友凭群内口令领取创始永久激活码（每 Q 限领 1 枚，保留 3 台设备席位）。",
                "② Beta Group Veteran Gift: Early beta QQ group members can claim 1 founding lifetime code (retains 3 device seats).",
                "② 內測群老群友創始福利：內測 QQ 群老群友憑群內口令領取創始永久啟用碼（每 Q 限領 1 枚，保留 3 台裝置席位）。"
            ),
            color = MaterialTheme.colorScheme.onSurface, lineHeight = 18.sp, style = MaterialTheme.typography.bodySmall,
        )
        // runCatching swallows a failed launch, for example when no app handles ACTION_VIEW.
        // FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start the activity without throwing.
        // The 28dp height and zero vertical padding keep the button compact.
        TextButton(
            onClick = { context.runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://github.com/example-dev/TypeFree/issues")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } },
            modifier = Modifier.height(28.dp),
            contentPadding = PaddingValues(horizontal = 4.dp, vertical = 0.dp),
        ) { Text(tr("↗ 提交 GitHub Issue", "↗ Submit GitHub Issue", "↗ 提交 GitHub Issue"), style = MaterialTheme.typography.labelSmall, textDecoration = TextDecoration.Underline, fontWeight = FontWeight.Bold) }
    }
}
