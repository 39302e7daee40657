package com.elsalin.ime.ime.panels

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp
import com.elsalin.ime.TypeFreeApp
import com.elsalin.ime.data.AppSettings
import com.elsalin.ime.data.VoiceIntentMode
import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.i18n.tr
import com.elsalin.ime.ime.ImeUiAction
import com.elsalin.ime.ime.ImeUiState
import com.elsalin.ime.ime.VoicePhase
import com.elsalin.ime.ime.chrome.ErrorContextBanner
import com.elsalin.ime.ime.jev.JevDomainProfile
import com.elsalin.ime.ime.jev.JevStrategyOption
import com.elsalin.ime.ime.jev.memory.GroupSceneTag
import com.elsalin.ime.ime.jev.memory.PrivateRelationTag
import com.elsalin.ime.pro.ProEntitlementManager
import com.elsalin.ime.ui.theme.LocalTypeFreeKeyboardPalette
import com.elsalin.ime.ui.theme.TypeFreeRose
import com.elsalin.ime.i18n.LocalAppLanguage
import androidx.compose.ui.platform.LocalDensity

@Composable
fun JevCopilotPanel(
    uiState: ImeUiState,
    settings: AppSettings,
    onAction: (ImeUiAction) -> Unit,
) {
    val palette = LocalTypeFreeKeyboardPalette.current
    // Voice processing and Jev loading both count as loading for the whole panel.
    val isLoading = uiState.voicePhase is VoicePhase.Processing || uiState.isJevLoading
    val rawContext = uiState.capturedChatContext
    // When the captured context has no package, the target package fills in. The domain profile is
    // then derived from it so both stay consistent.
    val context = if (rawContext.packageName.isBlank() && uiState.targetPackage.isNotBlank()) {
        rawContext.copy(
            packageName = uiState.targetPackage,
            domainProfile = JevDomainProfile.fromPackage(uiState.targetPackage),
        )
    } else {
        rawContext
    }
    val result = uiState.jevCopilotResult
    val hasAutoBootstrapped = remember { mutableStateOf(false) }

    // Auto-bootstrap on first appearance
    LaunchedEffect(uiState.showChatContextDisclosurePrompt, result, isLoading, uiState.jevErrorMessage) {
        if (result != null || !uiState.jevErrorMessage.isNullOrBlank()) {
            hasAutoBootstrapped.value = true
            return@LaunchedEffect
        }
        if (!uiState.showChatContextDisclosurePrompt && !isLoading && !hasAutoBootstrapped.value) {
            hasAutoBootstrapped.value = true
            onAction(ImeUiAction.RefreshJevStrategies)
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        val lang = LocalAppLanguage.current
        val density = LocalDensity.current
        val measurer = rememberTextMeasurer()
        // Label priority is redaction count, then message count, then the badge title. The title
        // is cut to 3 characters outside English. The arrow flips while the inspector is open.
        val inspectedChatText = if (context.redactionCount > 0) {
            val shieldText = "\uD83D\uDEE1${context.redactionCount} ${if (uiState.isJevContextInspectorOpen) "\u25B4" else "\u25BE"}"
            shieldText
        } else if (context.hasContext) {
            val simWen = tr("\u6587", "Ctx", "\u6587")
            "$simWen\u00B7${context.messageCount} ${if (uiState.isJevContextInspectorOpen) "\u25B4" else "\u25BE"}"
        } else {
            val chatVal = if (lang == AppLang.EN) "Chat" else context.effectiveBadgeTitle.take(3)
            "$chatVal ${if (uiState.isJevContextInspectorOpen) "\u25B4" else "\u25BE"}"
        }
        // An open inspector overrides the color. Redactions and plain context use the same green.
        val inspectorTextColor = if (uiState.isJevContextInspectorOpen) palette.primaryMicSolid else if (context.redactionCount > 0) {
            if (palette.isDark) Color(0xFF6EE7B7) else Color(0xFF047857)
        } else if (context.hasContext) {
            if (palette.isDark) Color(0xFF6EE7B7) else Color(0xFF047857)
        } else {
            palette.keyTextMuted
        }
        val inspectorBgColor = if (uiState.isJevContextInspectorOpen) palette.capsuleSelectedBg else palette.keyCapBg
        val inspectorBorderColor = if (uiState.isJevContextInspectorOpen) palette.primaryMicSolid else palette.keyBorder
        // This is never true while memory is bypassed for privacy. Group chats check the group
        // scene tag, and other chats check the private relation tag.
        val isUnsetRelation = !uiState.jevMemoryBypassedByPrivacy && (
            (context.topology.isGroupChat && uiState.jevGroupSceneTag == GroupSceneTag.UNSET) ||
            (!context.topology.isGroupChat && uiState.jevPrivateRelationTag == PrivateRelationTag.UNSET)
        )
        
        val relationArrow = if (uiState.isJevRelationOverlayOpen) "\u25B4" else "\u25BE"
        // The privacy bypass label wins over any tag. A set tag shows its emoji and compact badge.
        // Only the fallback label carries the open/closed arrow.
        val relationTag = when {
            uiState.jevMemoryBypassedByPrivacy -> tr("\uD83D\uDD12\u65E0\u75D5", "\uD83D\uDD12Incog", "\uD83D\uDD12\u7121\u75D5")
            context.topology.isGroupChat && uiState.jevGroupSceneTag != GroupSceneTag.UNSET -> {
                uiState.jevGroupSceneTag.badgeEmoji + uiState.jevGroupSceneTag.compactBadgeFor(lang)
            }
            !context.topology.isGroupChat && uiState.jevPrivateRelationTag != PrivateRelationTag.UNSET -> {
                uiState.jevPrivateRelationTag.badgeEmoji + uiState.jevPrivateRelationTag.compactBadgeFor(lang)
            }
            else -> {
                tr("\u26A1\u5173\u7CFB", "\u26A1Role", "\u26A1\u95DC\u4FC2") + relationArrow
            }
        }
        
        val oneClickRelationText = "\u26A1$relationArrow"
        // An open overlay always hides the one-click button. Any set tag or custom note also hides
        // it, but only while memory is not bypassed for privacy.
        val isOneClickHidden = uiState.isJevRelationOverlayOpen || (!uiState.jevMemoryBypassedByPrivacy &&
            (uiState.jevPrivateRelationTag != PrivateRelationTag.UNSET ||
                uiState.jevGroupSceneTag != GroupSceneTag.UNSET ||
                uiState.jevCustomRelationNote.isNotBlank()))
            
        val fullScreenPeekText = if (uiState.isFullScreenPeekCapturing) {
            tr("\u53d6\u666f\u4e2d", "Scan\u2026", "\u53d6\u666f\u4e2d")
        } else {
            tr("\u6df1\u8bfb", "Scan", "\u6df1\u8b80")
        }
        val trialEntitlement = remember(
            settings.proLicenseCertificate,
            settings.proPlayPurchaseUnlocked,
            settings.firstInstallEpochMs,
            settings.proFreeTrialRemaining,
        ) {
            // If TypeFreeApp.getInstance() throws, the device hash is passed as null instead of
            // failing composition. The snapshot is only recomputed when one of the four keyed
            // settings changes.
            ProEntitlementManager.resolveSnapshot(
                settings,
                deviceHash = runCatching { TypeFreeApp.getInstance() }.getOrNull()?.let { app ->
                    ProEntitlementManager.computeDeviceHash(app)
                },
            )
        }
        // The trial badge shows only in a commercial build without full Pro access and with at
        // least one free try left. At zero tries it disappears.
        val showTrialBadge = trialEntitlement.isCommercialBuild && !trialEntitlement.hasFullProAccess &&
            trialEntitlement.freeTriesRemaining > 0
        val trialText = tr(
            "\u4F53\u9A8C\u00B7${trialEntitlement.freeTriesRemaining}",
            "Trial\u00B7${trialEntitlement.freeTriesRemaining}",
            "\u9AD4\u9A57\u00B7${trialEntitlement.freeTriesRemaining}",
        )
        val writeText = tr("\u5E2E\u5199", "Write", "\u5E6B\u5BEB")
        val copilotText = tr("\u8ecd\u5e2b", "Copilot", "\u8ecd\u5e2b")

        // In English the label is always ABC, whichever mode is active.
        val schemeLabel = if (uiState.isFlypyChineseMode) {
            if (lang == AppLang.EN) "ABC" else uiState.activeInputScheme.shortBadge + " \u6253\u5B57"
        } else {
            tr("EN \u6253\u5B57", "ABC", "EN \u6253\u5B57")
        }
        // Measured widths (dp) of the header slots
        val leftSwitcherTexts = remember(
            settings.jevCopilotEnabled, measurer, density, writeText, copilotText,
            inspectedChatText, relationTag, oneClickRelationText, fullScreenPeekText,
            showTrialBadge, trialText, schemeLabel
        ) {
            // Each slot width is the measured text width plus fixed padding in dp. For example,
            // 24dp of text gives 24 + 28 + 2 = 54.
            val wwHp = measureWidthDp(density, measurer, writeText, 10.5f, FontWeight.SemiBold) + 28f + 2f
            val wrHp = measureWidthDp(density, measurer, copilotText, 10.5f, FontWeight.Bold) + 28f + 2f

            // With copilot enabled, both switch pills plus a 4 + 2 gap count. For example, 54 + 6
            // + 54 = 114. Without it, one pill of text + 32.5 + 2 counts.
            val wwOnly = if (settings.jevCopilotEnabled) {
                wwHp + 4f + 2f + wrHp
            } else {
                measureWidthDp(density, measurer, writeText, 10.5f, FontWeight.Bold) + 32.5f + 2f
            }

            // With copilot enabled, this is the copilot pill plus 30dp. Without it, this is the
            // same value as wwOnly.
            val wrOnly = if (settings.jevCopilotEnabled) {
                wrHp + 30f
            } else {
                wwOnly
            }

            val wInsp = measureWidthDp(density, measurer, inspectedChatText, 9.5f, FontWeight.Bold) + 10f + 2f
            val wRel = measureWidthDp(density, measurer, relationTag, 9.5f, FontWeight.Bold) + 10f + 2f
            val wOcl = measureWidthDp(density, measurer, oneClickRelationText, 9.5f, FontWeight.Bold) + 10f + 2f
            val wFsp = measureWidthDp(density, measurer, fullScreenPeekText, 9.5f, FontWeight.SemiBold) + 24.5f + 2f
            // A hidden trial badge contributes 0 so it reserves no header space.
            val wTrial = if (showTrialBadge) {
                measureWidthDp(density, measurer, trialText, 9.0f, FontWeight.Bold) + 10f + 2f
            } else {
                0f
            }
            // This adds 78dp of fixed extras after the label. For example, a 30dp label gives 30 +
            // 16 + 2 + 4 + 26 + 4 + 26 = 108.
            val wEn = measureWidthDp(density, measurer, schemeLabel, 11f, FontWeight.SemiBold) + 16f + 2f + 4f + 26f + 4f + 26f

            // The array is positional: wwOnly, wrOnly, wInsp, wRel, wOcl, wFsp, wTrial, wEn.
            // Anything reading slotWidths by index depends on this order.
            floatArrayOf(wwOnly, wrOnly, wInsp, wRel, wOcl, wFsp, wTrial, wEn)
        }
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxWidth()
                .height(28.dp)
        ) {
            // The 28dp height is fixed, so the header must fit its slots within that row using
            // slotWidths.
            JevCopilotPanelHeader(settings = settings, state = uiState, isUnsetRelation = isUnsetRelation, hasProTrialEntitlement = showTrialBadge, lang = lang, slotWidths = leftSwitcherTexts, onAction = onAction, inspectorBgColor = inspectorBgColor, inspectorBorderColor = inspectorBorderColor, palette = palette, isOneClickHidden = isOneClickHidden, isLoading = isLoading, inspectorTextColor = inspectorTextColor, inspectedChatText = inspectedChatText, relationTag = relationTag, oneClickRelationText = oneClickRelationText, fullScreenPeekText = fullScreenPeekText, trialText = trialText, schemeLabel = schemeLabel)
        }
        JevSubtextRadarBar(
            result = result,
            loading = isLoading,
            thinking = uiState.isJevThinking,
            errorMessage = uiState.jevErrorMessage,
            effectiveHintTitle = context.effectiveBadgeTitle,
        )

        // Middle: disclosure, overlays, errors or strategy cards
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            contentAlignment = Alignment.TopStart,
        ) {
            // Priority order for the middle area: disclosure prompt, relation overlay, context
            // inspector, voice error, Jev error, then strategy cards. Only the first matching one
            // shows.
            if (uiState.showChatContextDisclosurePrompt) {
                JevFirstTimeDisclosureCard(
                    onAccept = {
                        onAction(ImeUiAction.AcceptChatContextDisclosure)
                    },
                    onDecline = {
                        onAction(ImeUiAction.DeclineChatContextDisclosure)
                    },
                )
            } else if (uiState.isJevRelationOverlayOpen) {
                // A full-screen peek capture counts as loading for the overlay as well.
                JevRelationQuickOverlay(
                    state = uiState,
                    settings = settings,
                    isLoading = isLoading || uiState.isFullScreenPeekCapturing,
                    onAction = onAction,
                )
            } else if (uiState.isJevContextInspectorOpen) {
                // Vision counts as used if the last result reports it or the context already holds
                // a screenshot.
                val isVisionUsed = (result?.usedVision == true) || context.hasScreenshot
                val isCapturing = isLoading || uiState.isFullScreenPeekCapturing
                JevContextInspectorCard(
                    context = context,
                    usedVision = isVisionUsed,
                    isCapturing = isCapturing,
                    onClose = { onAction(ImeUiAction.ToggleJevContextInspector) },
                    onRecapture = { onAction(ImeUiAction.TriggerFullScreenPeekCapture) },
                )
            } else {
                // When NOT showing inspector, fallback to normal error banner or strategies
                if (uiState.voicePhase is VoicePhase.Error) {
                    ErrorContextBanner(
                        error = uiState.voicePhase as VoicePhase.Error,
                        onRetryNetwork = { onAction(ImeUiAction.RetryLastAudio) },
                        onOpenPermissions = { onAction(ImeUiAction.OpenHostApp(2)) },
                        onOpenSettings = { onAction(ImeUiAction.OpenHostApp(0)) },
                        onSwitchToPinyin = { onAction(ImeUiAction.DismissError) },
                    )
                } else if (!uiState.jevErrorMessage.isNullOrBlank() && result == null) {
                    // Display inline error if any
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(10.dp))
                            .background(palette.keyCapBg)
                            .border(1.dp, palette.keyBorder, RoundedCornerShape(10.dp))
                            .padding(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.SpaceBetween,
                    ) {
                        Text(
                            text = uiState.jevErrorMessage.orEmpty(),
                            modifier = Modifier.weight(1f),
                            maxLines = 3,
                            style = TextStyle(
                                color = TypeFreeRose,
                                fontSize = 11.sp,
                                fontWeight = FontWeight.Medium,
                                lineHeight = 14.5.sp,
                                platformStyle = PlatformTextStyle(includeFontPadding = false),
                            ),
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        Box(
                            modifier = Modifier
                                .height(26.dp)
                                .clip(RoundedCornerShape(13.dp))
                                .background(palette.primaryMicSolid)
                                .clickable { onAction(ImeUiAction.RefreshJevStrategies) }
                                .padding(horizontal = 10.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                text = tr("\u91CD\u8BD5", "Retry", "\u91CD\u8A66"),
                                style = TextStyle(
                                    color = palette.onPrimaryMic,
                                    fontSize = 10.5.sp,
                                    fontWeight = FontWeight.Bold,
                                    lineHeight = 12.5.sp,
                                    platformStyle = PlatformTextStyle(includeFontPadding = false),
                                ),
                            )
                        }
                    }
                } else {
                    // Up to three strategy cards, or placeholders while there are none
                    val suggestions: List<JevStrategyOption> = result?.options ?: emptyList()
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .verticalScroll(rememberScrollState()),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        // With no options, three placeholders show in both the loading and idle
                        // states.
                        if (suggestions.isEmpty()) {
                            repeat(3) { index ->
                                JevPlaceholderCard(index = index, isLoading = isLoading)
                            }
                        } else {
                            // Options beyond the third are never shown. The selected index is
                            // matched against the position within these three.
                            val displaySuggestions = suggestions.take(3)
                            displaySuggestions.forEachIndexed { index, suggestion ->
                                val isSelected = uiState.selectedJevStrategyIndex == index
                                val hasReply = suggestion.replyText.isNotBlank()

                                JevStrategyKeycapCard(
                                    index = index,
                                    option = suggestion,
                                    isSelected = isSelected,
                                    replyAvailable = hasReply,
                                    onClick = {
                                        onAction(ImeUiAction.SelectJevStrategy(index))
                                    },
                                )
                            }
                            // While loading, placeholders pad the list up to three, continuing the
                            // indexes. For example, 1 option gives placeholders at indexes 1 and
                            // 2. Once loading stops, only the real options remain.
                            if (isLoading && displaySuggestions.size < 3) {
                                repeat(3 - displaySuggestions.size) { idx ->
                                    JevPlaceholderCard(index = displaySuggestions.size + idx, isLoading = true)
                                }
                            }
                        }
                    }
                }
            }
        }

        // Bottom: mic and refresh controls
        JevBottomControlRow(
            voicePhase = uiState.voicePhase,
            jevLoading = uiState.isJevLoading,
            jevUserBottomLine = uiState.jevUserBottomLine,
            isRelationOverlayOpen = uiState.isJevRelationOverlayOpen,
            customRelationNote = uiState.jevCustomRelationNote,
            onPressDown = { onAction(ImeUiAction.MicPressDown(VoiceIntentMode.JEV_COPILOT)) },
            onMicStop = { onAction(ImeUiAction.MicPressUp) },
            onConfirmVoiceDraft = { onAction(ImeUiAction.FinishHandsFree) },
            onCancelVoiceDraft = { onAction(ImeUiAction.CancelVoiceRecording) },
            onRefreshStrategies = {
                onAction(ImeUiAction.RefreshJevStrategies)
            },
        )
    }
}
