/*
 * Renders a card of learned Jev style traits from an InsightsSnapshot. It has a header with counts
 * and a manage or unlock action, then either an empty-state hint or a scrollable row of trait
 * chips, and an axis balance bar when the snapshot provides one. The only local state is the
 * selected trait key: chip taps toggle it, and the matching item is looked up again from the
 * snapshot on every recomposition to fill the expandable detail panel. When isProLocked is true,
 * the content is blurred where supported and covered by a tappable scrim, and every interactive
 * element calls onRequestUnlockPro instead.
 */
package com.elsalin.ime.ui.screens.insights

import com.elsalin.ime.ui.screens.FreeGlassCard
import com.elsalin.ime.ui.theme.TypeFreeEmeraldLight
import com.elsalin.ime.ui.theme.TypeFreeEmerald
import com.elsalin.ime.i18n.LocalAppLanguage
import com.elsalin.ime.ui.screens.localizedStyleFeatureTitle
import android.os.Build
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elsalin.ime.data.stats.InsightsSnapshot
import com.elsalin.ime.i18n.tr
import com.elsalin.ime.ime.jev.memory.StyleFeatureKey
import com.elsalin.ime.ui.components.ContinuousRoundedCornerShape
import com.elsalin.ime.ui.components.SmoothDisclosure
import com.elsalin.ime.ui.components.horizontalFadeEdge
import com.elsalin.ime.ui.theme.TypeFreeAmber
import com.elsalin.ime.ui.theme.typeFreeAccentBorder

/**
 * Jev 人格 & 语体 DNA 深度追踪卡片：横向标签，选中后展开详情，未解锁时模糊并遮罩
 */
@Composable
internal fun JevStyleDnaCard(
    snapshot: InsightsSnapshot,
    isProLocked: Boolean,
    onRequestUnlockPro: () -> Unit,
    onOpenJevMemory: () -> Unit,
) {
    // The same language value feeds the chip titles and the detail panel, so both follow the app
    // language rather than only the tr variants.
    val appLang = LocalAppLanguage.current
    val isDark = isSystemInDarkTheme()
    val emerald = if (isDark) TypeFreeEmerald else TypeFreeEmeraldLight
    // Selection is stored as a feature key, not a list position, so it follows the trait if the
    // list reorders. The remember has no keys, so the selection outlives snapshot changes.
    var selectedDnaKey by remember { mutableStateOf<StyleFeatureKey?>(null) }

    // Resolved on each recomposition. If the selected key no longer appears in jevDnaItems, this
    // becomes null and the panel closes even though selectedDnaKey stays set. With duplicate keys,
    // the first match wins.
    val expandedItem = snapshot.jevDnaItems.firstOrNull { it.key == selectedDnaKey }

    // Modifier.blur only renders on Android 12 and above
    val supportsRenderBlur = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S

    // Header row first, then the content box, both inside one glass card with the accent border.
    FreeGlassCard(
        modifier = Modifier.fillMaxWidth(),
        cornerRadius = 18.dp,
        fillAlpha = 0.94f,
        borderBrush = typeFreeAccentBorder(),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = tr("✦ Jev 沟通人格与语体 DNA", "✦ Jev Persona & Style DNA", "✦ Jev 溝通人格與語體 DNA"),
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.onSurface,
                )
                val subtitle = when {
                    // The onboarding hint appears only when both counts are zero or below. For
                    // example, 0 sessions with 3 interactions still takes the else branch and
                    // reads "0 relation profiles · 3 interactions".
                    snapshot.jevSessionCount <= 0 && snapshot.jevTotalInteractions <= 0 ->
                        tr("在对话中呼出 Jev 军师后，将自动在端侧学习你的语体 DNA", "Summon Jev Copilot in chats to learn your personal tone & style DNA on-device", "在對話中呼出 Jev 軍師後，將自動在端側學習你的語體 DNA")
                    else ->
                        tr("${snapshot.jevSessionCount} 个关系档案 · ${snapshot.jevTotalInteractions} 次互动沉淀", "${snapshot.jevSessionCount} relation profiles · ${snapshot.jevTotalInteractions} interactions", "${snapshot.jevSessionCount} 個關係檔案 · ${snapshot.jevTotalInteractions} 次互動沉澱")
                }
                Text(
                    text = subtitle,
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // One click target serves two roles: it opens Jev memory when unlocked and requests
            // unlock when locked. The label and tint switch on the same flag, so the text always
            // matches the action.
            Row(
                modifier = Modifier
                    .clip(CircleShape)
                    .clickable(onClick = if (isProLocked) onRequestUnlockPro else onOpenJevMemory)
                    .padding(horizontal = 6.dp, vertical = 3.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                val manageLabel = if (isProLocked) tr("Pro 解锁", "Unlock Pro", "Pro 解鎖") else tr("管理", "Manage", "管理")
                Text(
                    text = manageLabel,
                    style = MaterialTheme.typography.labelMedium,
                    fontWeight = FontWeight.SemiBold,
                    color = if (isProLocked) TypeFreeAmber else MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Icon(
                    Icons.AutoMirrored.Filled.KeyboardArrowRight,
                    contentDescription = null,
                    modifier = Modifier.size(15.dp),
                    tint = if (isProLocked) TypeFreeAmber else MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }

        // The Box stacks the real content and the lock overlay. The overlay uses matchParentSize,
        // so it covers exactly the content's measured height without changing the layout.
        Box(modifier = Modifier.fillMaxWidth()) {
            // Blur is applied only when locked and the platform can render it. On older devices
            // the content stays sharp, and the overlay below compensates with a much more opaque
            // fill.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .then(if (isProLocked && supportsRenderBlur) Modifier.blur(10.dp) else Modifier),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // An empty trait list shows only the hint, with no chips and no disclosure. The
                // axis bar further down can still appear.
                if (snapshot.jevDnaItems.isEmpty()) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(ContinuousRoundedCornerShape(14.dp))
                            .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.45f))
                            .padding(12.dp),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        Text(
                            text = tr(
                                "尚未形成显著语体标签。多采纳几次 Jev 军师建议，它会记住你偏爱的直接度、标点松弛度与回复节奏。",
                                "No style DNA traits finalized yet. Adopt or tweak a few Jev Copilot drafts and it will learn your directness, punctuation habits, and reply cadence.",
                                "尚未形成顯著語體標籤。多採納幾次 Jev 軍師建議，它會記住你偏愛的直接度、標點鬆弛度與回覆節奏。"
                            ),
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            lineHeight = 18.sp,
                        )
                    }
                } else {
                    // 横向滚动的 DNA 特征标签区
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .horizontalFadeEdge(6.dp, 18.dp)
                            .horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Each chip is built from its item alone; apart from selected, nothing
                        // carries over between iterations.
                        snapshot.jevDnaItems.forEach { item ->
                            val selected = selectedDnaKey == item.key
                            // Active traits use emerald and traits still being learned use amber.
                            // The same tint drives both the chip fill and the border alpha.
                            val tint = if (item.isActive) emerald else TypeFreeAmber
                            // The localized title comes from appLang, while the "Learning" suffix
                            // goes through tr.
                            val title = localizedStyleFeatureTitle(item.key, appLang)

                            // 构造标签：激活时显示 "✓ 标题"，未激活时显示 "观察中 X/N" / "Learning X/N" / "觀察中 X/N"
                            val titleText = if (item.isActive) {
                                "✓ $title"
                            } else {
                                tr(
                                    "$title · 观察中 ${item.currentCount}/${item.requiredCount}",
                                    "$title · Learning ${item.currentCount}/${item.requiredCount}",
                                    "$title · 觀察中 ${item.currentCount}/${item.requiredCount}"
                                )
                            }

                            // A selected chip gets a stronger fill (alpha 0.22 vs 0.12) and a
                            // thicker, more opaque border (1.3.dp at 0.78 vs 0.8.dp at 0.38).
                            Surface(
                                onClick = {
                                    if (!isProLocked) {
                                        // Tapping the selected chip clears the selection and
                                        // collapses the panel. Tapping any other chip replaces it,
                                        // so at most one detail panel is open.
                                        selectedDnaKey = if (selected) null else item.key
                                    } else {
                                        // While locked, chip taps never change the selection, so
                                        // nothing can expand behind the blur.
                                        onRequestUnlockPro()
                                    }
                                },
                                shape = CircleShape,
                                color = tint.copy(alpha = if (selected) 0.22f else 0.12f),
                                border = BorderStroke(
                                    width = if (selected) 1.3.dp else 0.8.dp,
                                    color = tint.copy(alpha = if (selected) 0.78f else 0.38f),
                                ),
                            ) {
                                JevStyleDnaChipLabel(text = titleText)
                            }
                        }
                    }

                    // 展开区域：平滑展开/收起动画详情
                    SmoothDisclosure(!isProLocked && expandedItem != null) {
                        // The visibility flag already requires a non-null item, but this lambda
                        // reads the nullable value on its own, so it is checked again here.
                        expandedItem?.let { expanded ->
                            SmoothDisclosureContent(
                                item = expanded,
                                emerald = emerald,
                                lang = appLang
                            )
                        }
                    }
                }

                // This sits outside the empty and non-empty branches, so the divider and bar show
                // whenever jevAxisTendency is non-null, even with no traits.
                snapshot.jevAxisTendency?.let { axis ->
                    HorizontalDivider(thickness = 0.5.dp, color = MaterialTheme.colorScheme.outline.copy(alpha = 0.3f))
                    JevAxisBalanceBar(axis)
                }
            }

            // The overlay is added after the content, so it draws on top of the content.
            if (isProLocked) {
                // The scrim is clickable across the whole content area, so taps land on it before
                // reaching the chips beneath. Its fill is 0.32 alpha when blur is available and
                // 0.9 otherwise, so that it hides the unblurred content.
                Box(
                    modifier = Modifier
                        .matchParentSize()
                        .clip(ContinuousRoundedCornerShape(14.dp))
                        .background(MaterialTheme.colorScheme.surface.copy(alpha = if (supportsRenderBlur) 0.32f else 0.9f))
                        .clickable(onClick = onRequestUnlockPro),
                    contentAlignment = Alignment.Center,
                ) {
                    // The badge calls the same unlock callback as the scrim, so a tap on the badge
                    // or around it has the same effect.
                    Surface(
                        onClick = onRequestUnlockPro,
                        shape = CircleShape,
                        color = MaterialTheme.colorScheme.surface,
                        border = BorderStroke(1.dp, TypeFreeAmber.copy(alpha = 0.65f)),
                        shadowElevation = 3.dp,
                    ) {
                        ProAccessLockBadgeText(
                            text = tr("Paper Max 解锁", "Unlock Paper Max", "解鎖 Paper Max")
                        )
                    }
                }
            }
        }
    }
}
