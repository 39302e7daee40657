/*
 * Draws a keyboard panel that shows reply strategies for the current chat and routes every user
 * gesture out as an ImeUiAction through onAction. JevCopilotPanel reads ImeUiState and
 * AppSettings, works out badge texts, colours and measured slot widths, and passes them to a
 * fixed-height header, a status bar, a middle area and a bottom voice row. The middle area shows
 * exactly one of these: the disclosure card, the relation overlay, the context inspector, an error
 * view or up to three strategy cards. The only state the panel keeps is a bootstrap flag, some
 * animations and some measurements, so what it shows always follows the state it is given. Once
 * there is no disclosure prompt, nothing is loading and there is no result or error, a launched
 * effect asks once for strategies.
 */
package com.elsalin.ime.ime.panels

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elsalin.ime.TypeFreeApp
import com.elsalin.ime.bubble.CapturedChatContext
import com.elsalin.ime.bubble.ChatSpeaker
import com.elsalin.ime.data.AppSettings
import com.elsalin.ime.data.VoiceIntentMode
import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.i18n.AppStrings
import com.elsalin.ime.i18n.LocalAppLanguage
import com.elsalin.ime.i18n.tr
import com.elsalin.ime.ime.ImeUiAction
import com.elsalin.ime.ime.ImeUiState
import com.elsalin.ime.ime.VoicePhase
import com.elsalin.ime.ime.chrome.ErrorContextBanner
import com.elsalin.ime.ime.jev.JevCopilotResult
import com.elsalin.ime.ime.jev.JevDomainProfile
import com.elsalin.ime.ime.jev.JevRoleMode
import com.elsalin.ime.ime.jev.JevStrategyOption
import com.elsalin.ime.ime.jev.JevTensionTier
import com.elsalin.ime.ime.jev.memory.GroupSceneTag
import com.elsalin.ime.ime.jev.memory.PrivateRelationTag
import com.elsalin.ime.pro.ProEntitlementManager
import com.elsalin.ime.ui.components.TypeFreeIcons
import com.elsalin.ime.ui.theme.LocalTypeFreeKeyboardPalette
import com.elsalin.ime.ui.theme.TypeFreeAmber
import com.elsalin.ime.ui.theme.TypeFreeEmerald
import com.elsalin.ime.ui.theme.TypeFreeKeyboardPalette
import com.elsalin.ime.ui.theme.TypeFreeRose

/**
 * Root composable of the panel, built as a vertical column of header, status bar, weighted middle
 * area and bottom control row with 4dp gaps. It never changes uiState directly: selecting a card,
 * retrying, scanning or recording each sends one ImeUiAction to onAction. Its output depends only
 * on uiState, settings and the current palette and language, apart from the remembered bootstrap
 * flag.
 */
@Composable
fun JevCopilotPanel(
    uiState: ImeUiState,
    settings: AppSettings,
    onAction: (ImeUiAction) -> Unit,
) {
    val palette = LocalTypeFreeKeyboardPalette.current
    // Loading is true either while a voice capture is being processed or while a strategy request
    // is in flight. The same flag holds back the auto bootstrap, marks pending placeholder cards
    // as generating and switches the radar bar into its analysing text.
    val isLoading = uiState.voicePhase is VoicePhase.Processing || uiState.isJevLoading
    val rawContext = uiState.capturedChatContext
    // When the captured context has no package name but the IME knows its target package, a copy
    // is used that carries that package and a domain profile derived from it. For example, a blank
    // packageName and targetPackage "a.b" give a context with packageName "a.b" and
    // JevDomainProfile.fromPackage("a.b"). Otherwise the captured context is used unchanged.
    val context = if (rawContext.packageName.isBlank() && uiState.targetPackage.isNotBlank()) {
        rawContext.copy(
            packageName = uiState.targetPackage,
            domainProfile = JevDomainProfile.fromPackage(uiState.targetPackage),
        )
    } else {
        rawContext
    }
    val result = uiState.jevCopilotResult
    // Plain remember keeps the flag only while the panel stays in composition. If the panel is
    // removed and shown again, the flag starts false and can trigger one more refresh.
    val hasAutoBootstrapped = remember { mutableStateOf(false) }

    // Auto-bootstrap on first appearance
    LaunchedEffect(uiState.showChatContextDisclosurePrompt, result, isLoading, uiState.jevErrorMessage) {
        // Once any result or error message has appeared, the flag is latched true. Clearing that
        // result or error later therefore never starts a second automatic request; only explicit
        // refresh or retry actions do.
        if (result != null || !uiState.jevErrorMessage.isNullOrBlank()) {
            hasAutoBootstrapped.value = true
            return@LaunchedEffect
        }
        // The effect's keys include the disclosure prompt flag, so accepting or declining the
        // prompt relaunches it. With the prompt gone, nothing loading and no earlier bootstrap,
        // exactly one RefreshJevStrategies is sent. The flag is set before dispatching, so a
        // recomposition caused by the dispatch cannot send the action a second time.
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
        // The redaction count takes precedence over the message count. With 2 redactions and 10
        // messages, the chip shows the shield form with 2, not the message form with 10. The
        // trailing arrow flips between up and down to match whether the context inspector is open.
        val inspectedChatText = if (context.redactionCount > 0) {
            val shieldText = "\uD83D\uDEE1${context.redactionCount} ${if (uiState.isJevContextInspectorOpen) "\u25B4" else "\u25BE"}"
            shieldText
        } else if (context.hasContext) {
            val simWen = tr("\u6587", "Ctx", "\u6587")
            "$simWen\u00B7${context.messageCount} ${if (uiState.isJevContextInspectorOpen) "\u25B4" else "\u25BE"}"
        } else {
            // With no captured context, English shows a fixed word, while every other language
            // shows at most the first three characters of the context's badge title.
            val chatVal = if (lang == AppLang.EN) "Chat" else context.effectiveBadgeTitle.take(3)
            "$chatVal ${if (uiState.isJevContextInspectorOpen) "\u25B4" else "\u25BE"}"
        }
        // Colour precedence: an open inspector always uses the primary mic colour. Otherwise
        // redactions or captured context use the same green pair, chosen by palette darkness, and
        // an empty context uses the muted key text colour.
        val inspectorTextColor = if (uiState.isJevContextInspectorOpen) palette.primaryMicSolid else if (context.redactionCount > 0) {
            if (palette.isDark) Color(0xFF6EE7B7) else Color(0xFF047857)
        } else if (context.hasContext) {
            if (palette.isDark) Color(0xFF6EE7B7) else Color(0xFF047857)
        } else {
            palette.keyTextMuted
        }
        val inspectorBgColor = if (uiState.isJevContextInspectorOpen) palette.capsuleSelectedBg else palette.keyCapBg
        val inspectorBorderColor = if (uiState.isJevContextInspectorOpen) palette.primaryMicSolid else palette.keyBorder
        // The relation counts as unset only when memory is not bypassed for privacy and the tag
        // matching the chat's topology is UNSET. Group chats look at the group scene tag and
        // one-to-one chats at the private relation tag, so a set tag of the other kind does not
        // count.
        val isUnsetRelation = !uiState.jevMemoryBypassedByPrivacy && (
            (context.topology.isGroupChat && uiState.jevGroupSceneTag == GroupSceneTag.UNSET) ||
            (!context.topology.isGroupChat && uiState.jevPrivateRelationTag == PrivateRelationTag.UNSET)
        )
        
        val relationArrow = if (uiState.isJevRelationOverlayOpen) "\u25B4" else "\u25BE"
        // Branch order matters: the privacy bypass badge wins over any stored tag. A set tag shows
        // its own emoji and compact label for the current language. Only the fallback label
        // carries the open/closed arrow.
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
        // The one-click relation chip is always hidden while the relation overlay is open. Outside
        // privacy bypass, it is also hidden once either tag is set or a custom note is present,
        // whatever the topology. So in a group chat, a set private relation tag alone is enough to
        // hide it.
        val isOneClickHidden = uiState.isJevRelationOverlayOpen || (!uiState.jevMemoryBypassedByPrivacy &&
            (uiState.jevPrivateRelationTag != PrivateRelationTag.UNSET ||
                uiState.jevGroupSceneTag != GroupSceneTag.UNSET ||
                uiState.jevCustomRelationNote.isNotBlank()))
            
        // The peek label switches to its in-progress wording while a full-screen capture runs, and
        // the slot width measured below follows that change.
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
            // If TypeFreeApp.instance is not yet set, the device hash is passed as null instead of
            // failing composition. The snapshot is only recomputed when one of the four keyed
            // settings changes.
            ProEntitlementManager.resolveSnapshot(
                settings,
                deviceHash = runCatching { TypeFreeApp.instance }.getOrNull()?.let { app ->
                    ProEntitlementManager.computeDeviceHash(app)
                },
            )
        }
        // The trial badge appears only on a commercial build, for a user without full pro access
        // who still has at least one free try left. With zero tries remaining its slot width
        // becomes 0.
        val showTrialBadge = trialEntitlement.isCommercialBuild && !trialEntitlement.hasFullProAccess &&
            trialEntitlement.freeTriesRemaining > 0
        val trialText = tr(
            "\u4F53\u9A8C\u00B7${trialEntitlement.freeTriesRemaining}",
            "Trial\u00B7${trialEntitlement.freeTriesRemaining}",
            "\u9AD4\u9A57\u00B7${trialEntitlement.freeTriesRemaining}",
        )
        val writeText = tr("\u5E2E\u5199", "Write", "\u5E6B\u5BEB")
        val copilotText = tr("\u8ecd\u5e2b", "Copilot", "\u8ecd\u5e2b")

        // In English the scheme label is a fixed text. In other languages it prefixes the active
        // input scheme's short badge when the Chinese mode flag is on. Otherwise it falls back to
        // the tr variants.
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
            // Each slot width is the single-line text width from measureWidthDp plus fixed dp
            // allowances, with 2f added to every slot. The widths are only right if the font sizes
            // and weights given here match the ones the header uses to draw these texts.
            val wwHp = measureWidthDp(density, measurer, writeText, 10.5f, FontWeight.SemiBold) + 28f + 2f
            val wrHp = measureWidthDp(density, measurer, copilotText, 10.5f, FontWeight.Bold) + 28f + 2f

            // With the copilot enabled, the first slot holds both the write and copilot segments
            // side by side, plus 6dp between them. If each text measured 20dp, wwHp and wrHp would
            // each be 50, giving wwOnly = 106 and wrOnly = 80. With the copilot disabled, only the
            // write text is measured, in bold, with a 32.5dp allowance.
            val wwOnly = if (settings.jevCopilotEnabled) {
                wwHp + 4f + 2f + wrHp
            } else {
                measureWidthDp(density, measurer, writeText, 10.5f, FontWeight.Bold) + 32.5f + 2f
            }

            // With the copilot disabled, the second slot simply repeats the first slot's width
            // instead of measuring the copilot text.
            val wrOnly = if (settings.jevCopilotEnabled) {
                wrHp + 30f
            } else {
                wwOnly
            }

            val wInsp = measureWidthDp(density, measurer, inspectedChatText, 9.5f, FontWeight.Bold) + 10f + 2f
            val wRel = measureWidthDp(density, measurer, relationTag, 9.5f, FontWeight.Bold) + 10f + 2f
            val wOcl = measureWidthDp(density, measurer, oneClickRelationText, 9.5f, FontWeight.Bold) + 10f + 2f
            val wFsp = measureWidthDp(density, measurer, fullScreenPeekText, 9.5f, FontWeight.SemiBold) + 24.5f + 2f
            // A hidden trial badge contributes 0 rather than a measured width, so no space is set
            // aside for it.
            val wTrial = if (showTrialBadge) {
                measureWidthDp(density, measurer, trialText, 9.0f, FontWeight.Bold) + 10f + 2f
            } else {
                0f
            }
            // The scheme slot adds several fixed amounts to its measured text (16, 2, 4, 26, 4 and
            // 26dp), so its width is at least 78dp plus the text.
            val wEn = measureWidthDp(density, measurer, schemeLabel, 11f, FontWeight.SemiBold) + 16f + 2f + 4f + 26f + 4f + 26f

            // The order is positional: write, copilot, inspector, relation, one-click, peek,
            // trial, scheme. The header gets this array as slotWidths, so reordering or inserting
            // entries changes which width each slot receives.
            floatArrayOf(wwOnly, wrOnly, wInsp, wRel, wOcl, wFsp, wTrial, wEn)
        }
        // The header is boxed to a fixed 28dp height across the full width, which gives
        // JevCopilotPanelHeader width constraints to lay its measured slots out against.
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxWidth()
                .height(28.dp)
        ) {
            // Everything computed above is passed by name. The header sees the same strings that
            // were measured, which keeps each text and its width in step.
            JevCopilotPanelHeader(settings = settings, state = uiState, isUnsetRelation = isUnsetRelation, hasProTrialEntitlement = showTrialBadge, lang = lang, slotWidths = leftSwitcherTexts, onAction = onAction, inspectorBgColor = inspectorBgColor, inspectorBorderColor = inspectorBorderColor, palette = palette, isOneClickHidden = isOneClickHidden, isLoading = isLoading, inspectorTextColor = inspectorTextColor, inspectedChatText = inspectedChatText, relationTag = relationTag, oneClickRelationText = oneClickRelationText, fullScreenPeekText = fullScreenPeekText, trialText = trialText, schemeLabel = schemeLabel)
        }
        // The strategy error message is passed as partialSubtext. The radar bar shows it in its
        // paused state when nothing is analysing and there is no result.
        JevSubtextRadarBar(
            result = result,
            isAnalyzing = isLoading,
            isDeepReasoning = uiState.isJevThinking,
            partialSubtext = uiState.jevErrorMessage,
            radarTitle = context.effectiveBadgeTitle,
        )

        // Middle: disclosure, overlays, errors or strategy cards
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            contentAlignment = Alignment.TopStart,
        ) {
            // Precedence in the middle area: the disclosure prompt first, then the relation
            // overlay, then the context inspector, and only then errors or strategies. An open
            // inspector therefore hides any voice error until it is closed.
            if (uiState.showChatContextDisclosurePrompt) {
                JevFirstTimeDisclosureCard(
                    onAllow = {
                        onAction(ImeUiAction.AcceptChatContextDisclosure)
                    },
                    onVoiceOnly = {
                        onAction(ImeUiAction.DeclineChatContextDisclosure)
                    },
                )
            } else if (uiState.isJevRelationOverlayOpen) {
                // The overlay counts as busy during a strategy load and also during a full-screen
                // capture.
                JevRelationQuickOverlay(
                    uiState = uiState,
                    settings = settings,
                    isBusy = isLoading || uiState.isFullScreenPeekCapturing,
                    onAction = onAction,
                )
            } else if (uiState.isJevContextInspectorOpen) {
                // Vision is reported when either the last result used it or the captured context
                // holds a screenshot, so a screenshot alone is enough.
                val isVisionUsed = (result?.usedVision == true) || context.hasScreenshot
                val isCapturing = isLoading || uiState.isFullScreenPeekCapturing
                JevContextInspectorCard(
                    context = context,
                    usedVision = isVisionUsed,
                    isBusy = isCapturing,
                    onToggle = { onAction(ImeUiAction.ToggleJevContextInspector) },
                    onFullScreenScan = { onAction(ImeUiAction.TriggerFullScreenPeekCapture) },
                )
            } else {
                // When NOT showing inspector, fallback to normal error banner or strategies
                if (uiState.voicePhase is VoicePhase.Error) {
                    // A voice pipeline error takes precedence over the strategy error text. Its
                    // callbacks map straight onto retry, host-app opening, permission setup and
                    // dismiss actions.
                    ErrorContextBanner(
                        error = uiState.voicePhase as VoicePhase.Error,
                        onRetry = { onAction(ImeUiAction.RetryLastAudio) },
                        onOpenApiSetup = { onAction(ImeUiAction.OpenHostApp(2)) },
                        onOpenPermissionSetup = { onAction(ImeUiAction.OpenHostApp(0)) },
                        onDismiss = { onAction(ImeUiAction.DismissError) },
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
                        // The inline error appears only while there is no result. A failed refresh
                        // that keeps the previous result shows those cards instead, and the
                        // message stays visible through the radar bar only if it is in its paused
                        // state.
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
                        // The retry pill sends the same RefreshJevStrategies action the auto
                        // bootstrap uses.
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
                    // The cards sit in a scrolling column, so long replies can be read even though
                    // the middle box has a fixed weighted height.
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .verticalScroll(rememberScrollState()),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        // With no options, exactly three placeholders are drawn. They show
                        // per-index generating texts while loading and a single generic text
                        // otherwise.
                        if (suggestions.isEmpty()) {
                            repeat(3) { index ->
                                JevPlaceholderCard(index = index, isGenerating = isLoading)
                            }
                        } else {
                            // At most the first three options are shown and any further options
                            // are ignored. Because take keeps the order, each card's index equals
                            // its position in result.options, and that index is what
                            // SelectJevStrategyCard carries.
                            val displaySuggestions = suggestions.take(3)
                            displaySuggestions.forEachIndexed { index, suggestion ->
                                val isSelected = uiState.selectedJevStrategyIndex == index
                                // A card whose reply text is blank is drawn but not clickable, so
                                // it can never be selected.
                                val hasReply = suggestion.replyText.isNotBlank()

                                JevStrategyKeycapCard(
                                    rank = index,
                                    option = suggestion,
                                    isSelected = isSelected,
                                    enabled = hasReply,
                                    onClick = {
                                        onAction(ImeUiAction.SelectJevStrategyCard(index))
                                    },
                                )
                            }
                            // While loading, a partial list is padded with generating placeholders
                            // up to three. With one option present, placeholders get indices 1 and
                            // 2, so they show the texts meant for those positions.
                            if (isLoading && displaySuggestions.size < 3) {
                                repeat(3 - displaySuggestions.size) { idx ->
                                    JevPlaceholderCard(index = displaySuggestions.size + idx, isGenerating = true)
                                }
                            }
                        }
                    }
                }
            }
        }

        // Bottom: mic and refresh controls
        JevBottomControlRow(
            phase = uiState.voicePhase,
            isBusy = uiState.isJevLoading,
            stance = uiState.jevUserBottomLine,
            isNoteMode = uiState.isJevRelationOverlayOpen,
            noteText = uiState.jevCustomRelationNote,
            onStart = { onAction(ImeUiAction.MicPressDown(VoiceIntentMode.JEV_COPILOT)) },
            onRelease = { onAction(ImeUiAction.MicPressUp) },
            onFinish = { onAction(ImeUiAction.FinishHandsFree) },
            onCancel = { onAction(ImeUiAction.CancelVoiceRecording) },
            onRefresh = {
                onAction(ImeUiAction.RefreshJevStrategies)
            },
        )
    }
}

/**
 * Sends the same SelectJevStrategyCard action a card click sends, for callers that hold only
 * onAction and an index.
 */
internal fun selectJevStrategyCard(onAction: (ImeUiAction) -> Unit, index: Int) {
    onAction(ImeUiAction.SelectJevStrategyCard(index))
}

// Measures a single unwrapped line of text and returns its width in dp.
internal fun measureWidthDp(density: Density, measurer: TextMeasurer, text: String, sizeSp: Float, fontWeight: FontWeight): Float {
    // Font padding is turned off so that the measured height and width follow the same text
    // metrics as the panel's Text styles, which also disable it.
    val style = TextStyle(
        fontSize = sizeSp.sp,
        fontWeight = fontWeight,
        platformStyle = PlatformTextStyle(includeFontPadding = false)
    )
    // With wrapping off and a single line, the result is the natural width of the whole string,
    // even when it is longer than any real slot.
    val layout = measurer.measure(text, style, softWrap = false, maxLines = 1)
    // The layout width is in pixels and is converted to dp with the given density. For example,
    // 60px at density 2 returns 30f.
    return with(density) { layout.size.width.toDp().value }
}

/**
 * Status line above the cards: a pulsing coloured dot followed by a header and body joined by a
 * dot separator. Its header and body follow the same precedence: a result with non-blank subtext,
 * then analysing, then paused, then the idle default.
 */
@Composable
internal fun JevSubtextRadarBar(
    result: JevCopilotResult?,
    isAnalyzing: Boolean,
    isDeepReasoning: Boolean = false,
    partialSubtext: String? = null,
    radarTitle: String
) {
    val palette = LocalTypeFreeKeyboardPalette.current
    val infiniteTransition = rememberInfiniteTransition(label = "jevRadarPulse")
    val dotAlpha by infiniteTransition.animateFloat(
        initialValue = 1f,
        targetValue = 0.42f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 1100, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "jevDotAlpha"
    )
    // Paused means nothing is analysing, no result exists and an error message is present. A
    // result with blank subtext is not paused and falls through to the idle texts.
    val isPaused = !isAnalyzing && result == null && !partialSubtext.isNullOrBlank()
    // A paused state always shows the rose dot. Otherwise the result's tension tier picks emerald
    // or rose, and any other tier, or no result, shows amber.
    val dotColor = when {
        isPaused -> TypeFreeRose
        result?.tensionTier == JevTensionTier.SAFE_GREEN -> TypeFreeEmerald
        result?.tensionTier == JevTensionTier.DANGER_ROSE -> TypeFreeRose
        else -> TypeFreeAmber
    }
    val lang = LocalAppLanguage.current
    val header = when {
        // The level and tag appear only when the result has non-blank subtext. For example, a
        // clampedLevel of 3 with tag "x" produces "Lv.3 x".
        result != null && result.subtext.isNotBlank() -> "Lv.${result.clampedLevel} ${result.tag}"
        isAnalyzing -> {
            if (isDeepReasoning) tr("Lv.-- 深度思考中", "Lv.-- Deep Reasoning", "Lv.-- 深度思考中")
            else tr("Lv.-- 局势推演中", "Lv.-- Analyzing Subtext", "Lv.-- 局勢推演中")
        }
        isPaused -> tr("Lv.-- 推演未完成", "Lv.-- Paused", "Lv.-- 推演未完成")
        else -> "Lv.-- " + (if (lang == AppLang.EN) "Subtext Radar" else radarTitle)
    }
    val body = when {
        result != null && result.subtext.isNotBlank() -> result.subtext
        isAnalyzing -> {
            if (isDeepReasoning) tr("正在深度推演对方真实动机与三套高筹码博弈话术…", "Analyzing real subtext and crafting 3 tactical replies…", "正在深度推演對方真實動機與三套高籌碼博弈話術…")
            else tr("正在结合脱敏上文拆解对方潜台词与三套博弈话术…", "Reading redacted context and drafting 3 reply strategies…", "正在結合去識別化上文拆解對方潛台詞與三套博弈話術…")
        }
        // isPaused already guarantees a non-blank partialSubtext here, so the empty-string
        // fallback only satisfies nullability.
        isPaused -> partialSubtext ?: ""
        else -> tr("正在自动读取上文并推演三套博弈策略…", "Analyzing conversation context to craft 3 reply options…", "正在自動讀取上文並推演三套博弈策略…")
    }
    // The styled string is rebuilt only when the header, body or either text colour changes, not
    // on every frame of the dot animation.
    val annotated = remember(header, body, palette.keyTextPrimary, palette.keyTextMuted) {
        buildAnnotatedString {
            withStyle(SpanStyle(color = palette.keyTextPrimary, fontSize = 10.sp, fontWeight = FontWeight.ExtraBold)) { append(header) }
            withStyle(SpanStyle(color = palette.keyTextMuted, fontSize = 10.sp, fontWeight = FontWeight.Bold)) { append(" · ") }
            withStyle(
                SpanStyle(
                    color = palette.keyTextMuted,
                    fontSize = 10.5.sp,
                    fontWeight = FontWeight.Medium
                )
            ) { append(body) }
        }
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 24.dp)
            .clip(RoundedCornerShape(7.dp))
            .background(palette.capsuleTrackBg)
            .border(1.dp, palette.keyBorder, RoundedCornerShape(7.dp))
            .padding(horizontal = 8.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.Top
    ) {
        // The dot's alpha runs from 1 to 0.42 and back, 1100ms each way, forever. The 3.5dp top
        // padding lines the dot up with the first text line because the row aligns its children to
        // the top.
        Box(
            modifier = Modifier
                .padding(top = 3.5.dp)
                .size(6.dp)
                .alpha(dotAlpha)
                .clip(CircleShape)
                .background(dotColor)
        )
        // Four lines at most. Longer subtext is cut off because this Text sets no overflow.
        Text(
            text = annotated,
            modifier = Modifier.weight(1f),
            maxLines = 4,
            style = TextStyle(
                lineHeight = 13.5.sp,
                platformStyle = PlatformTextStyle(includeFontPadding = false)
            )
        )
    }
}

// Keycap card for one strategy option.
// It draws the option's probability badge, its reply text and a clickable bordered frame.
@Composable
internal fun JevStrategyKeycapCard(
    rank: Int,
    option: JevStrategyOption,
    isSelected: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // The card puts its probability pill inline at the start of the reply text through an inline
    // placeholder. The pill is measured first so the placeholder is exactly as wide as the pill
    // drawn inside it.
    val palette = LocalTypeFreeKeyboardPalette.current
    val density = LocalDensity.current
    val textMeasurer = rememberTextMeasurer()
    // Rank 0 is the top recommendation. It gets a star prefix, a stronger pill border and
    // primary-coloured text unless it is selected.
    val isTopRecommendation = rank == 0
    val cardContainerColor = if (isSelected) palette.capsuleSelectedBg else palette.keyCapBg
    val cardBorderColor = if (isSelected) palette.primaryMicSolid else palette.keyBorder
    val cardBorderStroke = if (isSelected) 1.5.dp else 1.dp

    // A probability of zero or below shows only the label. For example, probability 62 at rank 0
    // gives "★ 62% label", and at rank 1 gives "62% label".
    val categoryPillDisplay = when {
        option.probability <= 0 -> option.label
        isTopRecommendation -> "★ ${option.probability}% ${option.label}"
        else -> "${option.probability}% ${option.label}"
    }

    val categoryPillBg = if (isSelected) palette.primaryMicSolid else palette.capsuleTrackBg
    // Selection overrides rank: a selected pill has a transparent, zero-width border and primary
    // fill whatever its rank.
    val categoryPillBorderColor = if (isSelected) {
        Color.Transparent
    } else if (isTopRecommendation) {
        palette.keyTextPrimary.copy(alpha = 0.36f)
    } else {
        palette.keyBorder
    }
    val categoryPillBorderStroke = if (isSelected) 0.dp else if (isTopRecommendation) 1.25.dp else 1.dp

    val categoryPillTextColor = if (isSelected) {
        palette.onPrimaryMic
    } else if (isTopRecommendation) {
        palette.keyTextPrimary
    } else {
        palette.keyTextMuted
    }
    // Selected and top-ranked pills both use ExtraBold; all other pills use Bold.
    val categoryPillTextWeight = if (isTopRecommendation || isSelected) FontWeight.ExtraBold else FontWeight.Bold
    // The style object is kept stable across recompositions so that the remembered measurement and
    // inline map keyed on it are not rebuilt needlessly.
    val categoryPillTextStyle = remember(categoryPillTextColor, categoryPillTextWeight) {
        TextStyle(
            color = categoryPillTextColor,
            fontSize = 9.5.sp,
            fontWeight = categoryPillTextWeight,
            lineHeight = 11.5.sp,
            platformStyle = PlatformTextStyle(includeFontPadding = false),
        )
    }
    // Single-line width of the badge text, used to size the inline placeholder.
    val categoryPillTextWidthPx = remember(categoryPillDisplay, categoryPillTextStyle, textMeasurer) {
        // Measured unwrapped on one line, so the width matches the single-line Text drawn in the
        // pill.
        textMeasurer.measure(
            text = categoryPillDisplay,
            style = categoryPillTextStyle,
            softWrap = false,
            maxLines = 1,
        ).size.width
    }
    // The pill is the text width plus 11dp, and the placeholder adds 5dp of gap after it.
    // Placeholder takes TextUnit, so the dp value is converted to sp with density and font scale.
    // For example, 40px at density 2 gives 20dp, a 31dp pill and a 36dp placeholder, which is
    // 36.sp at font scale 1.
    val categoryPillWidthDp = with(density) { categoryPillTextWidthPx.toDp() } + 11.dp
    val categoryPillHeightDp = 17.5.dp
    val inlinePlaceholderWidthSp = with(density) { (categoryPillWidthDp + 5.dp).toSp() }
    // The placeholder is 1dp taller than the 17.5dp pill, so the centred pill is not clipped
    // vertically against the line box.
    val inlinePlaceholderHeightSp = with(density) { 18.5.dp.toSp() }
    // The lambda captures categoryPillBg, which is not a key itself but follows from isSelected
    // and palette, both of which are keys. Any new captured value needs its own key here, or the
    // pill keeps showing stale visuals.
    val inlineMap = remember(
        categoryPillDisplay,
        categoryPillTextStyle,
        categoryPillWidthDp,
        inlinePlaceholderWidthSp,
        inlinePlaceholderHeightSp,
        isSelected,
        categoryPillBorderStroke,
        categoryPillBorderColor,
        palette,
    ) {
        // The id must equal the one passed to appendInlineContent below, or the placeholder gets
        // no content and leaves an empty gap.
        mapOf(
            "jev_strategy_pill" to InlineTextContent(
                placeholder = Placeholder(
                    width = inlinePlaceholderWidthSp,
                    height = inlinePlaceholderHeightSp,
                    placeholderVerticalAlign = PlaceholderVerticalAlign.Center,
                ),
            ) {
                // The outer box fills the placeholder and starts the pill at its left edge,
                // leaving the extra 5dp on the right as the gap before the reply text.
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.CenterStart,
                ) {
                    Box(
                        modifier = Modifier
                            .width(categoryPillWidthDp)
                            .height(categoryPillHeightDp)
                            .clip(RoundedCornerShape(5.dp))
                            .background(categoryPillBg)
                            .border(
                                width = categoryPillBorderStroke,
                                color = categoryPillBorderColor,
                                shape = RoundedCornerShape(5.dp),
                            ),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            text = categoryPillDisplay,
                            softWrap = false,
                            maxLines = 1,
                            style = categoryPillTextStyle,
                        )
                    }
                }
            },
        )
    }

    // The inserted marker shows only on the selected card, in the same green pair that the
    // inspector chip uses.
    val victoryMarkerText = tr(
        " ✓已置入",
        " ✓Inserted",
        " ✓已置入",
    )
    val victoryMarkerColor = if (palette.isDark) Color(0xFF6EE7B7) else Color(0xFF047857)
    val encodedAnnotatedReply = remember(
        option.replyText,
        isSelected,
        victoryMarkerColor,
        categoryPillDisplay,
        victoryMarkerText,
    ) {
        buildAnnotatedString {
            // The bracketed pill text is the alternate text for the inline content, so the pill's
            // wording is still there in the text when the placeholder itself cannot be drawn.
            appendInlineContent("jev_strategy_pill", "[$categoryPillDisplay] ")
            append(option.replyText)
            // The marker is appended after the reply, so when the card is selected it always ends
            // with that marker.
            if (isSelected) {
                withStyle(
                    SpanStyle(
                        color = victoryMarkerColor,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold,
                    ),
                ) {
                    append(victoryMarkerText)
                }
            }
        }
    }

    // Clip runs before background and border so both follow the rounded shape. Clickable comes
    // before padding so the padded area is part of the touch target. When enabled is false, clicks
    // are ignored but the card is still drawn.
    val keyCapModifier = Modifier
        .fillMaxWidth()
        .clip(RoundedCornerShape(9.dp))
        .background(cardContainerColor)
        .border(cardBorderStroke, cardBorderColor, RoundedCornerShape(9.dp))
        .clickable(enabled = enabled, onClick = onClick)
        .padding(horizontal = 8.dp, vertical = 5.5.dp)

    Box(modifier = keyCapModifier, contentAlignment = Alignment.TopStart) {
        Text(
            text = encodedAnnotatedReply,
            modifier = Modifier.fillMaxWidth(),
            maxLines = Int.MAX_VALUE,
            inlineContent = inlineMap,
            style = TextStyle(
                color = palette.keyTextPrimary,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 17.5.sp,
                platformStyle = PlatformTextStyle(includeFontPadding = false),
            ),
        )
    }
}

// Placeholder row shown for a reply option while it is still being drafted.
@Composable
internal fun JevPlaceholderCard(
    index: Int,
    isGenerating: Boolean,
) {
    // Placeholder row with a label pill and muted text. It carries no click handler, so it cannot
    // be selected.
    val palette = LocalTypeFreeKeyboardPalette.current
    // There are only three preset pill names. Index 3 or higher falls back to a numbered name
    // built from index + 1, for example "Option 4".
    val smoothStyles = listOf(
        tr("稳妥顺接", "Graceful Pivot", "穩妥順接"),
        tr("温和设限", "Firm Boundary", "溫和設限"),
        tr("高维反客", "Dry Wit", "高維反客"),
    )
    val smoothTexts = listOf(
        tr("正在生成顺水推舟、不失礼貌的稳健回复方案…", "Drafting a smooth, diplomatic reply option…", "正在生成順水推舟、不失禮貌的穩健回覆方案…"),
        tr("正在生成明确边界、守住核心筹码的防御方案…", "Drafting a clear, polite boundary-setting reply…", "正在生成明確邊界、守住核心籌碼的防禦方案…"),
        tr("正在生成反客为主、把问题抛回对方的博弈方案…", "Drafting a sharp, confident high-leverage reply…", "正在生成反客為主、把問題拋回對方的博弈方案…"),
    )
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(9.dp))
            .background(palette.keyCapBg.copy(alpha = 0.72f))
            .border(1.dp, palette.keyBorder, RoundedCornerShape(9.dp))
            .padding(horizontal = 9.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(7.dp)
    ) {
        Box(
            modifier = Modifier
                .height(17.5.dp)
                .clip(RoundedCornerShape(5.dp))
                .background(palette.capsuleTrackBg)
                .border(1.dp, palette.keyBorder, RoundedCornerShape(5.dp))
                .padding(horizontal = 6.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = smoothStyles.getOrElse(index) { tr("策略 ${index + 1}", "Option ${index + 1}", "策略 ${index + 1}") },
                softWrap = false,
                maxLines = 1,
                style = TextStyle(
                    color = palette.keyTextMuted,
                    fontSize = 9.5.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 11.5.sp,
                    platformStyle = PlatformTextStyle(includeFontPadding = false),
                ),
            )
        }
        Text(
            text = if (isGenerating) {
                // When generating, each index gets its own drafting text, with a generic fallback
                // past index 2. When not generating, all placeholders share one reading-context
                // text.
                smoothTexts.getOrElse(index) { tr("推演中…", "Drafting…", "推演中…") }
            } else {
                tr("正在读取上文并推演策略…", "Reading context & drafting options…", "正在讀取上文並推演策略…")
            },
            maxLines = 2,
            style = TextStyle(
                color = palette.keyTextMuted,
                fontSize = 11.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 14.sp,
                platformStyle = PlatformTextStyle(includeFontPadding = false),
            ),
            modifier = Modifier.weight(1f)
        )
    }
}


/**
 * Builds the one-line inspector summary from topology, role, message count, redactions and vision.
 * For example, in English a five-member group, bystander role, 12 messages and 2 redactions give
 * "Group (5) · Bystander · 12 msgs · 🛡2 redacted". English uses literal strings; every other
 * language goes through AppStrings.pick and roleMode.label.
 */
internal fun buildJevInspectorHeaderSummary(
    captured: CapturedChatContext,
    usedVision: Boolean = false,
    lang: AppLang = AppLang.ZH_CN,
): String {
    if (lang == AppLang.EN) {
        val chatLabel = if (captured.topology.isGroupChat) {
            // A member count of zero or below leaves out the count and uses the plain group label.
            if (captured.topology.groupMemberCount > 0) {
                "Group (${captured.topology.groupMemberCount})"
            } else {
                "Group Chat"
            }
        } else {
            "1v1 Direct"
        }
        // This when is used as a value, so it must cover every JevRoleMode. A new mode will not
        // compile until it gets an English label here.
        val roleEn = when (captured.topology.roleMode) {
            JevRoleMode.PRIVATE_1V1 -> "Direct"
            JevRoleMode.GROUP_INVOLVED_PARTY -> "Involved"
            JevRoleMode.GROUP_BYSTANDER -> "Bystander"
        }
        return buildString {
            append(chatLabel)
            append(" · ")
            append(roleEn)
            append(" · ")
            append(captured.messageCount)
            append(" msgs")
            // Redactions are mentioned only when there is at least one; a zero count adds nothing.
            if (captured.redactionCount > 0) {
                append(" · 🛡")
                append(captured.redactionCount)
                append(" redacted")
            }
            // Vision is appended when either the caller's flag or the context's screenshot flag is
            // set, matching the rule the panel uses.
            if (usedVision || captured.hasScreenshot) append(" · Vision")
        }
    }
    val chatLabel = if (captured.topology.isGroupChat) {
        if (captured.topology.groupMemberCount > 0) {
            AppStrings.pick(lang, "多人聊天群(${captured.topology.groupMemberCount}人)", "Group (${captured.topology.groupMemberCount})", "多人聊天群(${captured.topology.groupMemberCount}人)")
        } else {
            AppStrings.pick(lang, "多人聊天群", "Group Chat", "多人聊天群")
        }
    } else {
        AppStrings.pick(lang, "双人私聊", "1v1 Direct", "雙人私聊")
    }
    // The role text here comes from the mode's own label, not from the English strings used in the
    // branch above.
    val role = captured.topology.roleMode.label
    return buildString {
        append(chatLabel)
        append(" · ")
        append(role)
        // The message-count segment in this branch is built from fixed literals around the count,
        // not from AppStrings.pick.
        append(" · 共")
        append(captured.messageCount)
        append("条")
        if (captured.redactionCount > 0) {
            append(AppStrings.pick(lang, " · 🛡脱敏${captured.redactionCount}处", " · 🛡${captured.redactionCount}", " · 🛡去識別${captured.redactionCount}處"))
        }
        if (usedVision || captured.hasScreenshot) {
            append(AppStrings.pick(lang, " · 含视觉", " · Vision", " · 含視覺"))
        }
    }
}

/**
 * Full-height card listing the captured messages with speaker pills. A header row holds the
 * summary and a hide pill that sends onToggle, and a footer holds a memory note and the
 * full-screen scan pill.
 */
@Composable
internal fun JevContextInspectorCard(
    context: CapturedChatContext,
    usedVision: Boolean,
    isBusy: Boolean,
    onToggle: () -> Unit,
    onFullScreenScan: () -> Unit
) {
    val palette = LocalTypeFreeKeyboardPalette.current
    val lang = LocalAppLanguage.current

    // The summary is recomputed only when the context, the vision flag or the language changes.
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
            // The summary is forced onto one unwrapped line, so a long summary is cut at the card
            // edge rather than pushing the hide pill away.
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

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(3.5.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // An empty message list shows a hint pointing at the scan pill instead of an empty
            // scroll area.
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
                    // A non-blank alias is shown only for OTHER speakers, so an alias on SELF is
                    // ignored. In English, any speaker that is not SELF is labelled as the other
                    // party. Other languages use the speaker's tag.
                    val speakerLabel = when {
                        message.speaker == ChatSpeaker.OTHER && message.senderAlias.isNotBlank() ->
                            "[${message.senderAlias}]"
                        lang == AppLang.EN ->
                            if (isSelf) "[Me]" else "[Them]"
                        else -> message.speaker.tag
                    }
                    // Own messages use the selected capsule fill, a translucent primary border and
                    // a primary label, so the two sides can be told apart without relying on
                    // position.
                    val bubbleBg = if (isSelf) palette.capsuleSelectedBg else palette.capsuleTrackBg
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
                        // Message text is never truncated. The weighted column scrolls so the
                        // footer stays visible.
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

// First-time disclosure card of the Copilot panel, with its explanatory texts
// and the two action buttons.
@Composable
internal fun JevFirstTimeDisclosureCard(
    onAllow: () -> Unit,
    onVoiceOnly: () -> Unit,
) {
    // Shown instead of every other middle view until the prompt flag clears. The two buttons call
    // only onVoiceOnly or onAllow; the panel maps them to decline and accept actions.
    val palette = LocalTypeFreeKeyboardPalette.current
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
        // The body is limited to three lines with no overflow setting, so on narrow widths the
        // rest of the text is cut off.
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

// Bottom row of the panel: a hold-to-speak capsule with a status label, followed by
// a cancel button while recording or a refresh button otherwise.
@Composable
internal fun JevBottomControlRow(
    phase: VoicePhase,
    isBusy: Boolean,
    stance: String,
    isNoteMode: Boolean = false,
    noteText: String = "",
    onStart: () -> Unit,
    onRelease: () -> Unit,
    onFinish: () -> Unit,
    onCancel: () -> Unit,
    onRefresh: () -> Unit
) {
    // The capsule on the left takes all spare width and handles press-and-hold through a raw
    // pointer gesture. The right button is Cancel while recording and Refresh otherwise.
    val palette = LocalTypeFreeKeyboardPalette.current
    val isRecording = phase is VoicePhase.Recording
    // Processing also covers isBusy. That drives the spinner and disables refresh, but the press
    // handler checks only the voice phase.
    val isProcessing = phase is VoicePhase.Processing || isBusy

    // Latest values for the long-lived gesture handler.
    val currentPhaseState by rememberUpdatedState(phase)
    // pointerInput is keyed on Unit, so its coroutine is never restarted. Reading these updated
    // states lets the running gesture loop see the latest phase and callbacks; reading the
    // parameters directly would keep the values from first composition. onCancel and onRefresh are
    // passed to clickable on each composition and so need no wrapper.
    val currentOnStart by rememberUpdatedState(onStart)
    val currentOnRelease by rememberUpdatedState(onRelease)
    val currentOnFinish by rememberUpdatedState(onFinish)

    val transition = rememberInfiniteTransition(label = "jevVoicePulse")
    // The pulse scales the mic circle between 1.0 and 1.1, 900ms each way. It is applied only
    // while recording, and the circle stays at 1.0 otherwise.
    val pulseScale by transition.animateFloat(
        initialValue = 1.0f,
        targetValue = 1.1f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 900, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "jevPulseScale"
    )

    // The label follows the same precedence in both modes: recording, then processing, then the
    // saved note or stance, then a hint. In note mode the note replaces the stance, so a non-blank
    // stance is not shown there.
    val label = if (isNoteMode) {
        when {
            isRecording -> tr("正在聆听备忘 · 松手脱敏保存", "Listening for note · Release to save", "正在聆聽備忘 · 放開儲存")
            isProcessing -> tr("军师推演中…", "Crafting replies…", "軍師推演中…")
            noteText.isNotBlank() -> tr("备忘：", "Note: ", "備忘：") + noteText
            else -> tr("按住说备忘 · 如：甲方总监忌催进度", "Hold to speak relationship note", "按住說備忘 · 如：客戶總監忌催進度")
        }
    } else {
        when {
            isRecording -> tr("正在聆听底牌 · 松手重算", "Listening for your stance · Release", "正在聆聽底牌 · 放開重算")
            isProcessing -> tr("军师推演中…", "Crafting replies…", "軍師推演中…")
            stance.isNotBlank() -> tr("底牌：", "Stance: ", "底牌：") + stance
            else -> tr("按住说底牌 · 如：底价800 / 周六补约", "Hold to speak stance (e.g. Friday)", "按住說底牌 · 如：底價800 / 週六補約")
        }
    }

    Row(
        modifier = Modifier.fillMaxWidth().height(32.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Row(
            modifier = Modifier
                .weight(1f)
                .height(32.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(if (isRecording) palette.capsuleSelectedBg else palette.keyCapBg)
                .border(
                    if (isRecording) 1.5.dp else 1.dp,
                    if (isRecording) palette.primaryMicSolid else palette.keyBorder,
                    RoundedCornerShape(16.dp)
                )
                .pointerInput(Unit) {
                    // Press starts recording; lifting the finger releases, a cancelled gesture finishes.
                    awaitEachGesture {
                        // Each gesture starts with the first finger down. Any press that arrives
                        // while the phase is Processing is read and dropped without any callback.
                        awaitFirstDown()
                        if (currentPhaseState !is VoicePhase.Processing) {
                            currentOnStart()
                            // waitForUpOrCancellation returns null when the pointer leaves the
                            // capsule's bounds or another handler consumes the event. Sliding off
                            // the capsule therefore calls onFinish instead of onRelease.
                            if (waitForUpOrCancellation() != null) currentOnRelease() else currentOnFinish()
                        }
                    }
                }
                .padding(horizontal = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // The icon circle is 22dp, fixed in layout. The scale modifier only enlarges how it is
            // drawn, so pulsing never moves the label.
            Box(
                modifier = Modifier
                    .size(22.dp)
                    .scale(if (isRecording) pulseScale else 1.0f)
                    .clip(CircleShape)
                    .background(palette.primaryMicSolid),
                contentAlignment = Alignment.Center
            ) {
                // A spinner replaces the waveform icon whenever processing or busy, including
                // while a recording is being processed.
                if (isProcessing) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(12.dp),
                        color = palette.onPrimaryMic,
                        strokeWidth = 1.6.dp
                    )
                } else {
                    Icon(
                        imageVector = TypeFreeIcons.voiceWaveform,
                        contentDescription = "按住说底牌",
                        modifier = Modifier.size(13.dp),
                        tint = palette.onPrimaryMic
                    )
                }
            }
            Text(
                text = label,
                modifier = Modifier.weight(1f),
                softWrap = false,
                maxLines = 1,
                style = TextStyle(
                    color = if (!isRecording && (if (isNoteMode) noteText else stance).isBlank()) palette.keyTextMuted else palette.keyTextPrimary,
                    fontSize = 10.5.sp,
                    fontWeight = if (!isRecording && (if (isNoteMode) noteText else stance).isBlank()) FontWeight.SemiBold else FontWeight.Bold,
                    lineHeight = 13.sp,
                    platformStyle = PlatformTextStyle(includeFontPadding = false)
                )
            )
        }

        // The cancel button exists only while recording. Refresh takes its place otherwise and
        // stays disabled during processing or busy states.
        if (isRecording) {
            Box(
                modifier = Modifier
                    .height(32.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(palette.keyCapBg)
                    .border(1.dp, palette.keyBorder, RoundedCornerShape(16.dp))
                    .clickable(onClick = onCancel)
                    .padding(horizontal = 11.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = tr("取消", "Cancel", "取消"),
                    maxLines = 1,
                    style = TextStyle(
                        color = palette.keyTextPrimary,
                        fontSize = 10.5.sp,
                        fontWeight = FontWeight.Bold,
                        lineHeight = 13.sp,
                        platformStyle = PlatformTextStyle(includeFontPadding = false)
                    )
                )
            }
        } else {
            Box(
                modifier = Modifier
                    .height(32.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(palette.keyCapBg)
                    .border(1.dp, palette.keyBorder, RoundedCornerShape(16.dp))
                    .clickable(enabled = !isProcessing, onClick = onRefresh)
                    .padding(horizontal = 10.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = tr("↻ 换一批", "↻ Refresh", "↻ 換一批"),
                    maxLines = 1,
                    style = TextStyle(
                        color = palette.keyTextPrimary,
                        fontSize = 10.5.sp,
                        fontWeight = FontWeight.Bold,
                        lineHeight = 13.sp,
                        platformStyle = PlatformTextStyle(includeFontPadding = false)
                    )
                )
            }
        }
    }
}

/**
 * Returns the current value of the given State. Called from composition, the read subscribes the
 * caller to later changes.
 */
internal fun readRadarProgress(state: State<Float>): Float = state.value

/**
 * Returns the phase currently held by the State, read in the same way as the other helpers here.
 */
internal fun readPhase(state: State<VoicePhase>): VoicePhase = state.value

/**
 * Returns the callback currently stored in the State, not one captured earlier.
 */
internal fun readFirstCallback(state: State<() -> Unit>): () -> Unit = state.value

/**
 * Same as readFirstCallback: returns whatever lambda the State holds at the moment of the call.
 */
internal fun readSecondCallback(state: State<() -> Unit>): () -> Unit = state.value

/**
 * Same read as the other callback helpers, returning the State's current lambda.
 */
internal fun readThirdCallback(state: State<() -> Unit>): () -> Unit = state.value

/**
 * Returns the State's current float. It matches readRadarProgress apart from its name.
 */
internal fun readBarProgress(state: State<Float>): Float = state.value
