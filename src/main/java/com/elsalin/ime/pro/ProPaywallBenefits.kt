/*
 * Lays out the paywall's feature list as one padded, left-aligned column in three tiers: free
 * features as a heading plus one summary line, then shipped Pro features, then roadmap items, with
 * faint dividers between tiers. Every visible string goes through tr with Simplified Chinese,
 * English and Traditional Chinese variants in that order. Pro and roadmap entries are handed to
 * ProBenefitRow. The composable takes no parameters and holds no state, so it always shows the
 * same list for a given locale.
 */
package com.elsalin.ime.pro

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elsalin.ime.i18n.tr
import com.elsalin.ime.ui.theme.TypeFreeAmber
import com.elsalin.ime.ui.theme.TypeFreeEmerald

@Composable
fun ProPaywallBenefits() {
    // The 14 dp padding surrounds every tier, and the 9 dp spacing applies between each pair of
    // children, dividers included, so each divider sits 9 dp from the text on either side.
    Column(
        modifier = Modifier.padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(9.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // --- 免费基础能力 ---
        Text(
            tr("永久免费基础能力（不设限）", "Free Forever (No Limits)", "永久免費基礎能力（不設限）"),
            style = MaterialTheme.typography.labelLarge,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontWeight = FontWeight.Bold
        )
        // The whole free tier is a single Text, so its entries are joined by middle dots inside
        // each translation rather than split into rows, and the fixed 18 sp line height keeps the
        // wrapped lines evenly spaced.
        Text(
            tr("✓ 全拼 / 双拼 / 九键 / 音形码表 · 3 款日夜/莫奈护眼皮肤与中英在左微调 · 自有 API 语音净写 / 帮写 / 🔍 问 AI 无限用 · 开源离线听音 + Qwen 0.8B 离线润色", "✓ Multilingual Rime/Pinyin · 3 Day/Night/Material You Comfort Themes + Left-Toggle Tweak · Unlimited BYOK Voice Polish / Help Write / 🔍 Ask AI · Full Offline ASR + Qwen 0.8B Polish", "✓ 全拼 / 雙拼 / 九鍵 / 碼表 · 3 款日夜/莫奈護眼皮膚與中英在左微調 · 自備 API 語音潤飾 / 幫寫 / 🔍 問 AI 無限用 · 開源離線聽音 + Qwen 0.8B 離線潤飾"),
            style = MaterialTheme.typography.bodySmall,
            lineHeight = 18.sp,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )

        // Dividers use the outline color at reduced alpha, 0.25 here and 0.2 before the roadmap,
        // so they read fainter than the surrounding text.
        HorizontalDivider(
            color = MaterialTheme.colorScheme.outline.copy(alpha = 0.25f)
        )

        // --- Pro ---
        Text(
            tr("Pro 永久版 · 当前已实现可用", "Pro Lifetime · Available Now", "Pro 永久版 · 目前已實現可用"),
            style = MaterialTheme.typography.labelLarge,
            color = TypeFreeEmerald,
            fontWeight = FontWeight.Bold
        )

        // Each benefit keeps all three translations in one tr call, and the wording matches across
        // languages, so changing a benefit means editing all three strings together.
        ProBenefitRow(
            tr(
                "✦ 客制化主题集市与工坊：相册壁纸半透皮肤、候选框四态调色、异形键帽粒子、5 套合成机械轴音效与 2D 自由配列改键",
                "✦ Custom Theme Bazaar & Studio: photo wallpapers, 4-mode candidate styling, custom keycap shapes/particles, 5 mechanical switch sound packs & 2D custom layouts",
                "✦ 客製化主題集市與工坊：相簿桌布半透皮膚、候選框四態調色、異形鍵帽粒子、5 套合成機械軸音效與 2D 自由配列改鍵"
            )
        )
        ProBenefitRow(
            tr("✦ 无限次场景回复建议、个性化偏好记忆与可选脱敏截图理解", "✦ Unlimited context-aware reply drafts, preference memory & redacted screenshot vision", "✦ 無限次場景回覆建議、個人化偏好記憶與可選去識別化截圖理解")
        )
        ProBenefitRow(
            tr("Qwen 2B 端侧微调大模型在线直下（更强离线润色、改写与整句补全）", "One-tap Qwen 2B fine-tuned on-device SLM for offline rewriting, polishing & smart completion", "Qwen 2B 本機微調大模型線上直下（更強離線潤飾、改寫與整句補全）")
        )
        ProBenefitRow(
            tr("表达洞察长周期账单（本月 / 本年 / 全部趋势热力图）、深度偏好统计与高阶手账皮肤", "Full long-range Insights (Monthly / Yearly / All-Time heatmaps), preference analytics & studio share themes", "表達洞察長週期帳單（本月 / 本年 / 全部趨勢熱力圖）、深度偏好統計與進階手帳主題")
        )

        HorizontalDivider(
            color = MaterialTheme.colorScheme.outline.copy(alpha = 0.2f)
        )

        // --- 未实现 ---
        Text(
            tr("未实现 · 后续规划上线（已购席位直接通用）", "Upcoming Roadmap · Not Yet Shipped (Included for Seat Holders)", "未實現 · 後續規劃上線（已購席位直接通用）"),
            style = MaterialTheme.typography.labelMedium,
            color = TypeFreeAmber,
            fontWeight = FontWeight.Bold
        )
        // Only the roadmap rows pass highlighted = true, which sets them apart from the shipped Pro
        // rows above.
        ProBenefitRow(
            tr("【未实现 · 开发中】Qwen 4B 旗舰端侧微调包在线直下（当前仅支持手动导入 .gguf）", "[In Dev] One-tap Qwen 4B flagship fine-tuned SLM download (currently manual .gguf import only)", "【未實現 · 開發中】Qwen 4B 旗艦本機微調包線上直下（目前僅支援手動匯入 .gguf）"),
            highlighted = true
        )
        ProBenefitRow(
            tr("【未实现 · 开发中】Mac / Windows 桌面输入伴侣与手机充当电脑无线语音麦接力", "[In Dev] Mac / Windows desktop input companions & phone-as-wireless-mic relay", "【未實現 · 開發中】Mac / Windows 桌面輸入伴侶與手機充當電腦無線語音麥接力"),
            highlighted = true
        )
        // WebDAV and .tfsync appear only inside the translated text here, as literal wording
        // rather than values the code resolves.
        ProBenefitRow(
            tr("【未实现 · 规划中】iOS 端输入法与跨端加密同步（WebDAV / .tfsync）", "[Planned] iOS keyboard & cross-device end-to-end encrypted sync (WebDAV / .tfsync)", "【未實現 · 規劃中】iOS 端輸入法與跨端加密同步（WebDAV / .tfsync）"),
            highlighted = true
        )
    }
}
