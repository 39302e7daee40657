package com.elsalin.ime.ime.panels

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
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
import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.i18n.tr
import com.elsalin.ime.ime.ImeUiAction
import com.elsalin.ime.ime.ImeUiState
import com.elsalin.ime.ime.KeyboardTabMode
import com.elsalin.ime.ime.chrome.SubPanelHeaderBridgeBar
import com.elsalin.ime.ime.chrome.SubPanelModeSwitchTrack
import com.elsalin.ime.ime.chrome.SubPanelTopBarPolicy
import com.elsalin.ime.ui.components.TypeFreeIcons
import com.elsalin.ime.ui.theme.TypeFreeKeyboardPalette
import com.elsalin.ime.ui.theme.TypeFreeAmber

/**
 * 顶栏：分段主次切换 + 快捷键盘 — 单行、水平 scroll，无 Wrap。
 */
@Suppress("LocalVariableName")
private class JevCopilotPanelBoxContent(
    private val settings: AppSettings,
    private val uiState: ImeUiState,
    private val isUnsetDefaultRelation: Boolean,
    private val showTrialCandidate: Boolean,
    private val appLang: AppLang,
    private val headerMetrics: FloatArray,
    private val onAction: (ImeUiAction) -> Unit,
    private val statusBg: Color,
    private val statusBorder: Color,
    private val palette: TypeFreeKeyboardPalette,
    private val relationHasSelection: Boolean,
    private val isProcessing: Boolean,
    private val statusTint: Color,
    private val statusLabel: String,
    private val relationLabelCompact: String,
    private val relationLabelFull: String,
    private val scanLabelText: String,
    private val trialLabelText: String,
) {
    @Composable
    operator fun invoke(scope: BoxWithConstraintsScope) {
        // headerMetrics is read by fixed index and must hold at least eight entries, in the order
        // the panel measures them: switch full, switch compact, status, relation full, relation
        // compact, scan, trial, bridge. A shorter array throws on first composition. The plan
        // decides which elements go compact from the width the parent box actually offers.
        val plan = SubPanelTopBarPolicy.resolveJevHeaderLayout(
            availableWidthDp = scope.maxWidth.value,
            jevEnabled = settings.jevCopilotEnabled,
            isScanning = uiState.isFullScreenPeekCapturing,
            canCompactRole = !isUnsetDefaultRelation,
            hasTrialPill = showTrialCandidate,
            lang = appLang,
            measuredSwitchFullDp = headerMetrics[0],
            measuredSwitchCompactDp = headerMetrics[1],
            measuredStatusPillDp = headerMetrics[2],
            measuredRoleFullDp = headerMetrics[3],
            measuredRoleCompactDp = headerMetrics[4],
            measuredScanFullDp = headerMetrics[5],
            measuredTrialPillDp = headerMetrics[6],
            measuredBridgeFullDp = headerMetrics[7],
        )
        // ── 顶栏：软件快捷键盘 ──
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(28.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            // ── 左侧：五个操控按钮依次排列 ──
            Row(
                modifier = Modifier.weight(1f),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // This panel is always drawn as the primary side of the track. Tapping the primary
                // segment opens HelpMeWrite, and tapping the secondary segment does nothing here.
                SubPanelModeSwitchTrack(
                    copilotSelected = true,
                    expanded = settings.jevCopilotEnabled,
                    onSelectHelpMeWrite = { onAction(ImeUiAction.OpenHelpMeWrite) },
                    onSelectJevCopilot = {},
                    showSideButton = plan.compactInactiveSwitchIconOnly,
                )

                // weight(1f) gives this row whatever width the switch track leaves.
                // horizontalScroll then lets the pills overflow and scroll sideways rather than
                // wrap, so the bar stays one line at 28dp.
                Row(
                    modifier = Modifier
                        .weight(1f)
                        .horizontalScroll(rememberScrollState()),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // ① 状态胶囊
                    Row(
                        modifier = Modifier
                            .height(22.dp)
                            .clip(RoundedCornerShape(11.dp))
                            .background(statusBg)
                            .border(1.dp, statusBorder, RoundedCornerShape(11.dp))
                            .clickable(enabled = !uiState.isFullScreenPeekCapturing) {
                                // Opening the context inspector is disabled while a full-screen
                                // capture is in progress.
                                onAction(ImeUiAction.ToggleJevContextInspector)
                            }
                            .padding(horizontal = 5.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // softWrap off, one line, no font padding and a fixed line height keep the
                        // text inside the 22dp capsule. Without them a long status would grow the
                        // pill's height.
                        Text(
                            text = statusLabel,
                            softWrap = false,
                            maxLines = 1,
                            style = TextStyle(
                                color = statusTint,
                                fontSize = 9.5.sp,
                                fontWeight = FontWeight.Bold,
                                lineHeight = 11.5.sp,
                                platformStyle = PlatformTextStyle(includeFontPadding = false),
                            ),
                        )
                    }

                    // ② 关系按钮
                    Row(
                        modifier = Modifier
                            .height(22.dp)
                            .clip(RoundedCornerShape(11.dp))
                            .background(
                                if (uiState.isJevRelationOverlayOpen) {
                                    // The background follows whether the overlay is open. The
                                    // border and text color follow relationHasSelection on their
                                    // own, so the two states can show together.
                                    palette.capsuleSelectedBg
                                } else {
                                    palette.keyCapBg
                                },
                            )
                            .border(
                                width = 1.dp,
                                color = if (relationHasSelection) palette.primaryMicSolid else palette.keyBorder,
                                shape = RoundedCornerShape(11.dp),
                            )
                            .clickable(enabled = !uiState.isFullScreenPeekCapturing) {
                                // The relation overlay, like the status pill, cannot be toggled
                                // during a capture.
                                onAction(ImeUiAction.ToggleJevRelationOverlay)
                            }
                            .padding(horizontal = 5.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The compact label is used only when the plan wants compact and no
                        // default relation is set. A chosen relation keeps its full name even on
                        // narrow widths.
                        val displayName = if (plan.compactRoleIconOnly && isUnsetDefaultRelation) relationLabelCompact
                                          else relationLabelFull
                        Text(
                            text = displayName,
                            softWrap = false,
                            maxLines = 1,
                            style = TextStyle(
                                color = if (relationHasSelection) palette.primaryMicSolid else palette.keyTextPrimary,
                                fontSize = 9.5.sp,
                                fontWeight = FontWeight.Bold,
                                lineHeight = 11.5.sp,
                                platformStyle = PlatformTextStyle(includeFontPadding = false),
                            ),
                        )
                    }

                    // ③ 扫描按钮 — 紧凑时仅图标，否则图标 + 文字
                    if (plan.compactScanIconOnly && !uiState.isFullScreenPeekCapturing) {
                        // The icon-only scan button appears only when the plan asks for compact
                        // and no capture is running. During a capture the full pill is shown
                        // instead, so its label stays visible. That is why this button checks only
                        // isProcessing.
                        Box(
                            modifier = Modifier
                                .size(24.dp)
                                .clip(CircleShape)
                                .background(palette.keyCapBg)
                                .border(1.dp, palette.keyBorder, CircleShape)
                                .clickable(enabled = !isProcessing) {
                                    onAction(ImeUiAction.TriggerFullScreenPeekCapture)
                                },
                            contentAlignment = Alignment.Center,
                        ) {
                            Icon(
                                imageVector = TypeFreeIcons.screenContext,
                                contentDescription = tr("深读", "Scan", "深讀"),
                                modifier = Modifier.size(12.dp),
                                tint = palette.keyTextPrimary,
                            )
                        }
                    } else {
                        // Both conditions are checked because this branch is also the one drawn
                        // while a capture is running, and a second capture must not start from it.
                        Row(
                            modifier = Modifier
                                .height(22.dp)
                                .clip(RoundedCornerShape(11.dp))
                                .background(palette.keyCapBg)
                                .border(1.dp, palette.keyBorder, RoundedCornerShape(11.dp))
                                .clickable(enabled = !isProcessing && !uiState.isFullScreenPeekCapturing) {
                                    onAction(ImeUiAction.TriggerFullScreenPeekCapture)
                                }
                                .padding(horizontal = 5.5.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(2.5.dp),
                        ) {
                            Icon(
                                imageVector = TypeFreeIcons.screenContext,
                                contentDescription = tr("深读", "Scan", "深讀"),
                                modifier = Modifier.size(11.dp),
                                tint = palette.keyTextPrimary,
                            )
                            Text(
                                text = scanLabelText,
                                softWrap = false,
                                maxLines = 1,
                                style = TextStyle(
                                    color = palette.keyTextPrimary,
                                    fontSize = 9.5.sp,
                                    fontWeight = FontWeight.SemiBold,
                                    lineHeight = 11.5.sp,
                                    platformStyle = PlatformTextStyle(includeFontPadding = false),
                                ),
                            )
                        }
                    }

                    // ④ 体验候选角标（布局计划要求时隐藏）
                    if (showTrialCandidate && !plan.hideTrialBadgeInHeader) {
                        // The trial badge has no click handler and only displays. It needs both an
                        // available trial and a plan that keeps it in the header.
                        Row(
                            modifier = Modifier
                                .height(22.dp)
                                .clip(RoundedCornerShape(11.dp))
                                .background(TypeFreeAmber.copy(alpha = 0.14f))
                                .border(1.dp, TypeFreeAmber.copy(alpha = 0.4f), RoundedCornerShape(11.dp))
                                .padding(horizontal = 5.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Dark palettes use TypeFreeAmber for the text. Light palettes use a
                            // fixed color instead, over the same translucent amber fill.
                            Text(
                                text = trialLabelText,
                                softWrap = false,
                                maxLines = 1,
                                style = TextStyle(
                                    color = if (palette.isDark) TypeFreeAmber else Color(0xFFB45309),
                                    fontSize = 9.sp,
                                    fontWeight = FontWeight.Bold,
                                    lineHeight = 11.sp,
                                    platformStyle = PlatformTextStyle(includeFontPadding = false),
                                ),
                            )
                        }
                    }

                }
            }

            // This gap keeps the weighted left group off the bridge bar. The bridge bar is
            // measured at its own width, and the left group takes the rest.
            Spacer(Modifier.width(6.dp))

            // The clipboard hint shows whenever a fresh-clipboard banner item exists. The keyboard
            // button returns to the QWERTY tab rather than just closing the panel.
            SubPanelHeaderBridgeBar(
                isChineseMode = uiState.isFlypyChineseMode,
                chineseName = uiState.activeInputScheme.shortBadge,
                hasBadge = uiState.freshClipboardBannerItem != null,
                onSwitchToQwerty = { onAction(ImeUiAction.SelectTab(KeyboardTabMode.QWERTY)) },
                onOpenClipboard = { onAction(ImeUiAction.OpenClipboard) },
                closeDescription = tr("关闭 Jev 军师", "Close Jev Copilot", "關閉 Jev 軍師"),
                onClose = { onAction(ImeUiAction.CloseSubPanel) },
                showBackToKeyboard = plan.compactBridgeKeyboardIconOnly,
            )
        }
    }
}

/** The copilot panel's top bar, drawn inside the panel's 28dp BoxWithConstraints. */
@Composable
internal fun BoxWithConstraintsScope.JevCopilotPanelHeader(
    settings: AppSettings,
    state: ImeUiState,
    isUnsetRelation: Boolean,
    hasProTrialEntitlement: Boolean,
    lang: AppLang,
    slotWidths: FloatArray,
    onAction: (ImeUiAction) -> Unit,
    inspectorBgColor: Color,
    inspectorBorderColor: Color,
    palette: TypeFreeKeyboardPalette,
    isOneClickHidden: Boolean,
    isLoading: Boolean,
    inspectorTextColor: Color,
    inspectedChatText: String,
    relationTag: String,
    oneClickRelationText: String,
    fullScreenPeekText: String,
    trialText: String,
    schemeLabel: String,
) {
    val content = JevCopilotPanelBoxContent(
        settings,
        state,
        isUnsetRelation,
        hasProTrialEntitlement,
        lang,
        slotWidths,
        onAction,
        inspectorBgColor,
        inspectorBorderColor,
        palette,
        isOneClickHidden,
        isLoading,
        inspectorTextColor,
        inspectedChatText,
        relationTag,
        oneClickRelationText,
        fullScreenPeekText,
        trialText,
    )
    content(this)
}
