/*
 * Builds the top header row of the Help Me Write panel. A width-based layout plan from
 * SubPanelTopBarPolicy is computed first. Two of its flags then decide whether the mode switch
 * track shows its side button and whether the bridge bar shows its back-to-keyboard control. The
 * left side holds the mode switch track, followed by at most one status element chosen by
 * priority. The right side is the shared bridge bar, driven by the input state in uiState and the
 * callbacks passed in.
 */
package com.elsalin.ime.ime.panels

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.i18n.tr
import com.elsalin.ime.ime.ImeUiState
import com.elsalin.ime.ime.chrome.SubPanelHeaderBridgeBar
import com.elsalin.ime.ime.chrome.SubPanelModeSwitchTrack
import com.elsalin.ime.ime.chrome.SubPanelTopBarPolicy
import com.elsalin.ime.ui.components.TypeFreeIcons
import com.elsalin.ime.ui.theme.TypeFreeEmerald
import com.elsalin.ime.ui.theme.TypeFreeKeyboardPalette

/**
 * Must run inside BoxWithConstraints, because the header layout plan is resolved from the measured
 * maxWidth of that scope.
 */
@Composable
internal fun BoxWithConstraintsScope.HelpMeWritePanelBoxContent(
    jevAvailable: Boolean,
    hasDraft: Boolean,
    isSocialContent: Boolean,
    appLang: AppLang,
    uiState: ImeUiState,
    onSwitchToQwerty: () -> Unit,
    onOpenClipboard: () -> Unit,
    onClose: () -> Unit,
    onOpenJevCopilot: () -> Unit,
    palette: TypeFreeKeyboardPalette,
    editorDraft: String,
) {
    // The secondary badge counts as present when either a draft chip or a Creator Mode chip will
    // be drawn, so the policy can budget width for it. The plan is recomputed whenever maxWidth
    // changes.
    val plan = SubPanelTopBarPolicy.resolveHelpWriteHeaderLayout(
        availableWidthDp = this.maxWidth.value,
        jevEnabled = jevAvailable,
        hasSecondaryBadge = hasDraft || isSocialContent,
        lang = appLang,
    )

    // Fixed 34dp height, with SpaceBetween pinning the bridge bar to the right edge.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(34.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        // Weight 1f lets this group take all width the bridge bar and spacer leave, so the chips
        // below can shrink and ellipsize instead of pushing the bridge bar off screen.
        Row(
            modifier = Modifier.weight(1f),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(5.dp),
        ) {
            // Help Me Write is always the selected side here, so its select callback does nothing.
            // The track is only expanded when Jev is available, and tapping the Jev side calls
            // onOpenJevCopilot.
            SubPanelModeSwitchTrack(
                copilotSelected = false,
                expanded = jevAvailable,
                onSelectHelpMeWrite = {},
                onSelectJevCopilot = onOpenJevCopilot,
                showSideButton = plan.compactInactiveSwitchIconOnly,
            )
            // Branches are checked in order, so a draft wins over social content, which wins over
            // the plain label. When Jev is available and there is neither a draft nor social
            // content, no branch matches and only the track is shown.
            when {
                hasDraft -> {
                    // Text and icon tint switch with palette.isDark so the chip stays readable
                    // on both key backgrounds; the Creator Mode branch uses the same pair.
                    val draftChipTint = if (palette.isDark) Color(0xFF6EE7B7) else Color(0xFF047857)
                    // A weighted pill that fills the rest of the left group, drawn as an emerald
                    // tint with a stronger emerald border at the same 11dp corner radius.
                    Row(
                        modifier = Modifier
                            .weight(1f)
                            .height(22.dp)
                            .clip(RoundedCornerShape(11.dp))
                            .background(TypeFreeEmerald.copy(alpha = 0.14f))
                            .border(1.dp, TypeFreeEmerald.copy(alpha = 0.48f), RoundedCornerShape(11.dp))
                            .padding(horizontal = 7.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(3.dp),
                    ) {
                        Icon(
                            imageVector = TypeFreeIcons.voicePen,
                            contentDescription = null,
                            modifier = Modifier.size(11.dp),
                            tint = draftChipTint,
                        )
                        // tr takes the Simplified Chinese, English and Traditional Chinese strings
                        // in that order. The count is editorDraft.length, in UTF-16 code units, so
                        // a draft of "hello" reads "Draft · 5 chars".
                        Text(
                            tr(
                                "已读草稿 · ${editorDraft.length}字",
                                "Draft · ${editorDraft.length} chars",
                                "已讀草稿 · ${editorDraft.length}字",
                            ),
                            color = draftChipTint,
                            fontSize = 10.5.sp,
                            fontWeight = FontWeight.SemiBold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            softWrap = false,
                        )
                    }
                }
                isSocialContent -> {
                    // Creator Mode label
                    val modeTint = if (palette.isDark) Color(0xFF6EE7B7) else Color(0xFF047857)
                    // Same pill styling as the draft chip but without an icon, so the two states
                    // look consistent.
                    Row(
                        modifier = Modifier
                            .weight(1f)
                            .height(22.dp)
                            .clip(RoundedCornerShape(11.dp))
                            .background(TypeFreeEmerald.copy(alpha = 0.14f))
                            .border(1.dp, TypeFreeEmerald.copy(alpha = 0.48f), RoundedCornerShape(11.dp))
                            .padding(horizontal = 7.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(3.dp),
                    ) {
                        Text(
                            tr("创作优先", "Creator Mode", "創作優先"),
                            color = modeTint,
                            fontSize = 10.5.sp,
                            fontWeight = FontWeight.SemiBold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            softWrap = false,
                        )
                    }
                }
                // Reached only when there is neither a draft nor social content.
                !jevAvailable -> {
                    // Without Jev there is no voice track; show the panel label instead.
                    Text(
                        tr("Help me write · 帮我写", "Help Me Write", "Help me write · 幫我寫"),
                        color = palette.keyTextPrimary,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        softWrap = false,
                    )
                }
            }
        }
        // Keeps a 6dp gap so the ellipsized left content never touches the bridge bar.
        Spacer(Modifier.width(6.dp))
        // The badge shows only while uiState holds a fresh clipboard banner item. The Chinese-mode
        // flag and scheme badge come from uiState, so the bar follows the current input scheme.
        SubPanelHeaderBridgeBar(
            isChineseMode = uiState.isFlypyChineseMode,
            chineseName = uiState.activeInputScheme.shortBadge,
            hasBadge = uiState.freshClipboardBannerItem != null,
            onSwitchToQwerty = onSwitchToQwerty,
            onOpenClipboard = onOpenClipboard,
            closeDescription = tr("关闭帮我写", "Close Help Me Write", "關閉幫我寫"),
            onClose = onClose,
            showBackToKeyboard = plan.compactBridgeKeyboardIconOnly,
        )
    }
}
