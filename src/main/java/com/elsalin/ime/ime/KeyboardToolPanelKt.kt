/*
 * Draws a single 35dp capsule strip for adjusting keyboard height level, lift in dp, and candidate
 * font scale. It is made of a segmented tab selector, a middle row of equal-width options for the
 * active tab, and a reset button. The strip holds only one piece of local state: which sub-tab is
 * showing. Height, lift and scale come in as parameters, and taps are reported through the
 * callbacks. A selection therefore moves only after the caller feeds the new value back in.
 * Clamping, the lift preset lookup, the default check and the height labels are delegated to
 * ToolPanelAdjustHelper.
 */
package com.elsalin.ime.ime

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elsalin.ime.data.CandidateFontScale
import com.elsalin.ime.i18n.LocalAppLanguage
import com.elsalin.ime.i18n.tr
import com.elsalin.ime.ui.theme.LocalTypeFreeKeyboardPalette
import com.elsalin.ime.ui.theme.TypeFreeEmerald

/**
 * Height, lift and font adjustment strip of the keyboard tool panel, with its
 * tab row, level buttons and reset button.
 */
@Composable
internal fun ToolPanelHeightAdjustStrip(
    heightLevel: Int,
    liftDp: Int,
    scale: CandidateFontScale,
    onHeightChange: (Int) -> Unit,
    onLiftChange: (Int) -> Unit,
    onFontScaleChange: (CandidateFontScale) -> Unit,
    onReset: () -> Unit,
) {
    val palette = LocalTypeFreeKeyboardPalette.current
    val lang = LocalAppLanguage.current
    // Clamps out-of-range input before any comparison, so a stored level of 5 is treated as 2 and
    // highlights the top level.
    val sel = heightLevel.coerceIn(-2, 2)
    // Lift is clamped to 0..56 the same way; for example 80 becomes 56. All later checks (dot,
    // preset match, default test) use this clamped value, not the raw one.
    val curLift = liftDp.coerceIn(0, 56)
    // Computed from the clamped values; when true, the reset button below is disabled and drawn
    // dimmed.
    val allDefault = ToolPanelAdjustHelper.isAllDefault(sel, curLift, scale)
    // 默认高度（0），但若用户已改过抬高/字号，则初始显示落点在他改过的子 tab，便于立即看到。
    var activeTab by remember {
        // remember has no keys, so this choice is made only on first composition; later changes to
        // height, lift or scale do not switch the tab. Example: level 0, lift 12, STANDARD scale
        // skips the first branch and opens on LIFT.
        mutableStateOf(
            when {
                sel != 0 -> AdjustSubTab.HEIGHT
                curLift > 0 -> AdjustSubTab.LIFT
                scale != CandidateFontScale.STANDARD -> AdjustSubTab.FONT
                else -> AdjustSubTab.HEIGHT
            },
        )
    }
    // Outer track: clip comes before background and border so both follow the 10dp rounded
    // corners.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(35.dp)
            // 外层：「胶囊轨道」底色与描边
            .clip(RoundedCornerShape(10.dp))
            .background(palette.capsuleTrackBg)
            .border(1.dp, palette.keyBorder, RoundedCornerShape(10.dp))
            .padding(horizontal = 4.dp, vertical = 3.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // ── 「入口」分段胶囊：高度 / 抬高 / 字号 三个子 tab ──
        Row(
            modifier = Modifier
                .fillMaxHeight()
                .clip(RoundedCornerShape(8.dp))
                .background(palette.keyCapSecondaryBg)
                .padding(2.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(1.5.dp),
        ) {
            // Each entry pairs a tab with its localized label and whether that dimension differs
            // from its baseline of level 0, lift 0 or STANDARD scale. This uses the same tests as
            // the initial-tab choice above.
            listOf(
                Triple(AdjustSubTab.HEIGHT, tr("高度", "H", "高度"), sel != 0),
                Triple(AdjustSubTab.LIFT, tr("垫高", "Lift", "墊高"), curLift > 0),
                Triple(AdjustSubTab.FONT, tr("字号", "Font", "字號"), scale != CandidateFontScale.STANDARD),
            ).forEach { (tab, label, showDot) ->
                val isActive = activeTab == tab
                // Tapping only changes the local activeTab; no callback fires and no setting
                // changes.
                Row(
                    modifier = Modifier
                        .fillMaxHeight()
                        .clip(RoundedCornerShape(6.dp))
                        .background(if (isActive) palette.keyCapBg else Color.Transparent)
                        .clickable { activeTab = tab }
                        .padding(horizontal = 5.5.dp, vertical = 0.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    // includeFontPadding is turned off on every label in this strip so that small
                    // text centres vertically inside the 35dp height.
                    Text(
                        text = label,
                        color = if (isActive) palette.keyTextPrimary else palette.keyTextMuted,
                        fontSize = 10.sp,
                        fontWeight = if (isActive) FontWeight.Bold else FontWeight.SemiBold,
                        maxLines = 1,
                        style = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false)),
                    )
                    // The green dot marks a tab whose value has been changed, so edits stay
                    // visible while another tab is open.
                    if (showDot) {
                        Box(
                            Modifier
                                .size(4.dp)
                                .clip(CircleShape)
                                .background(TypeFreeEmerald),
                        )
                    }
                }
            }
        }

        // ── 中段等宽档位：随当前子 tab 切换（高度 / 抬高 / 字号）──
        Row(
            modifier = Modifier.weight(1f).fillMaxHeight(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // The middle row has weight(1f) and takes all width left over after the tabs and reset
            // button. Each option inside it also has weight(1f), so the options split that space
            // evenly whatever their count.
            when (activeTab) {
                AdjustSubTab.HEIGHT -> for (level in KeyboardMetrics.ALL_LEVELS) {
                    // Compares against the clamped level, so exactly one button is highlighted
                    // only if sel appears in ALL_LEVELS.
                    val levelSelected = sel == level
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight()
                            .clip(RoundedCornerShape(7.dp))
                            .background(if (levelSelected) palette.primaryMicSolid else Color.Transparent)
                            .clickable { onHeightChange(level) },
                        contentAlignment = Alignment.Center,
                    ) {
                        // Short label text comes from the helper and depends on the current app
                        // language.
                        Text(
                            text = ToolPanelAdjustHelper.heightShortLabel(level, lang),
                            color = if (levelSelected) palette.onPrimaryMic else palette.keyTextPrimary,
                            fontSize = 10.5.sp,
                            fontWeight = if (levelSelected) FontWeight.Bold else FontWeight.Medium,
                            maxLines = 1,
                            style = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false)),
                        )
                    }
                }
                AdjustSubTab.LIFT -> {
                    // The highlighted preset is the one the helper maps the current lift to, not
                    // an exact match. A lift saved between presets still highlights one button.
                    val matched = ToolPanelAdjustHelper.nearestLiftPresetDp(curLift)
                    // Tapping sends the preset value itself, so any lift chosen here is one of
                    // LIFT_PRESET_DPS.
                    for (dp in ToolPanelAdjustHelper.LIFT_PRESET_DPS) {
                        val isSel = matched == dp
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .fillMaxHeight()
                                .clip(RoundedCornerShape(7.dp))
                                .background(if (isSel) palette.primaryMicSolid else Color.Transparent)
                                .clickable { onLiftChange(dp) },
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                text = if (dp == 56) "56" else dp.toString(),
                                color = if (isSel) palette.onPrimaryMic else palette.keyTextPrimary,
                                fontSize = 10.5.sp,
                                fontWeight = if (isSel) FontWeight.Bold else FontWeight.Medium,
                                maxLines = 1,
                                style = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false)),
                            )
                        }
                    }
                }
                AdjustSubTab.FONT -> {
                    // Buttons are generated from the enum entries in declaration order.
                    for (s in CandidateFontScale.entries) {
                        val isSel = scale == s
                        // This when is used as an expression with no else branch. Adding a
                        // CandidateFontScale entry stops compilation until a label is added here.
                        val label = when (s) {
                            CandidateFontScale.STANDARD -> tr("标准", "Std", "標準")
                            CandidateFontScale.LARGE -> tr("偏大", "Large", "偏大")
                            CandidateFontScale.EXTRA_LARGE -> tr("超大", "X-Large", "超大")
                        }
                        // Sends the tapped scale even if it is already selected; deduplicating
                        // repeat taps is left to the caller.
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .fillMaxHeight()
                                .clip(RoundedCornerShape(7.dp))
                                .background(if (isSel) palette.primaryMicSolid else Color.Transparent)
                                .clickable { onFontScaleChange(s) },
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                text = label,
                                color = if (isSel) palette.onPrimaryMic else palette.keyTextPrimary,
                                fontSize = 10.5.sp,
                                fontWeight = if (isSel) FontWeight.Bold else FontWeight.Medium,
                                maxLines = 1,
                                style = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false)),
                            )
                        }
                    }
                }
            }
        }

        // ── 重置：次按钮，改过任一维度亮起 ──
        Box(
            modifier = Modifier
                .fillMaxHeight()
                .clip(RoundedCornerShape(7.dp))
                .background(palette.keyCapBg)
                .border(1.dp, palette.keyBorder, RoundedCornerShape(7.dp))
                .clickable(enabled = !allDefault, onClick = onReset)
                .padding(horizontal = 5.5.dp, vertical = 0.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The label fades to 45% alpha of the muted colour while everything is at its default,
            // matching the disabled click above.
            Text(
                text = tr("重置", "Reset", "重置"),
                color = if (allDefault) palette.keyTextMuted.copy(alpha = 0.45f) else palette.keyTextPrimary,
                fontSize = 10.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                style = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false)),
            )
        }
    }
}
