/*
 * Renders the help-me-write keyboard panel from an ImeUiState snapshot and sends every user
 * gesture back through callbacks. It holds no state of its own here beyond remembered scroll
 * positions and a genre list cached per target package. Each recomposition shows exactly one
 * middle section. The voice phase Error gives an error banner. Non-blank trimmed editor text gives
 * draft-rewrite chips. Any other state gives genre chips. A toolbar always sits above the middle
 * section and a voice trigger row always sits below it. The row's titles and optional draft-now
 * hint come from the same draft and selected-preset checks, so both areas describe the same mode.
 */
package com.elsalin.ime.ime.panels

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elsalin.ime.data.AppSettings
import com.elsalin.ime.i18n.AppStrings
import com.elsalin.ime.i18n.LocalAppLanguage
import com.elsalin.ime.i18n.tr
import com.elsalin.ime.ime.HelpWritePromptPreset
import com.elsalin.ime.ime.ImeLogic
import com.elsalin.ime.ime.ImeUiAction
import com.elsalin.ime.ime.ImeUiState
import com.elsalin.ime.ime.LocalKeyboardMetrics
import com.elsalin.ime.ime.VoicePhase
import com.elsalin.ime.ime.chrome.ErrorContextBanner
import com.elsalin.ime.ime.chrome.SubPanelVoiceTriggerRow
import com.elsalin.ime.pro.ProEntitlementManager
import com.elsalin.ime.ui.components.TypeFreeIcons
import com.elsalin.ime.ui.theme.LocalTypeFreeKeyboardPalette
import com.elsalin.ime.ui.theme.TypeFreeEmerald

/**
 * 帮我写面板：顶栏 + 体裁 chips（有草稿时为草稿改写 chips）+ VoiceTriggerRow。
 */
@Composable
fun HelpMeWritePanel(
    uiState: ImeUiState,
    settings: AppSettings,
    levelProvider: () -> Float = { 0f },
    levels: List<Float> = emptyList(),
    elapsedMs: Long,
    onClose: () -> Unit,
    onOpenSettings: () -> Unit = {},
    onTapDraft: () -> Unit = {},
    onToggleExpand: () -> Unit = {},
    onDismissPanel: () -> Unit = {},
    onSwitchToQwerty: () -> Unit,
    onOpenClipboard: () -> Unit,
    onPresetClick: (HelpWritePromptPreset) -> Unit,
    onDraftNow: () -> Unit = {},
    onStartRecording: () -> Unit,
    onReleaseRecording: () -> Unit,
    onFinishHandsFree: () -> Unit,
    onCancelRecording: () -> Unit,
    onOpenHostApp: (Int) -> Unit,
    onRetryLastAudio: () -> Unit,
    onDismissError: () -> Unit,
    onHideKeyboard: () -> Unit,
    onSwitchKeyboard: () -> Unit,
    onShowImePicker: () -> Unit,
    onAction: (ImeUiAction) -> Unit = {},
) {
    val palette = LocalTypeFreeKeyboardPalette.current
    val lang = LocalAppLanguage.current
    // elementScale from these metrics multiplies several paddings and gaps below, so the panel's
    // vertical rhythm grows with the keyboard size setting.
    val metrics = LocalKeyboardMetrics.current
    val voicePhase = uiState.voicePhase
    // Recording and Processing both count as active. While either holds, every chip stays visible
    // but its click is disabled and its text is muted, so no preset can be tapped mid-capture.
    // Idle and Error phases leave the chips enabled.
    val isVoiceActive = voicePhase is VoicePhase.Recording || voicePhase is VoicePhase.Processing
    // The editor text is trimmed once and reused for both the draft test and the preview.
    // Whitespace-only content therefore counts as no draft: "  \n" gives hasDraft false, and the
    // genre chips show instead of the rewrite chips.
    val editorText = uiState.currentEditorText.trim()
    val hasDraft = editorText.isNotBlank()
    // This flag only affects styling. In a social-content target it gives the "genre_seed_note"
    // chip a tinted default highlight while no preset is selected.
    val isSocialReviewContext = HelpWriteChipFilter.isSocialContentPackage(uiState.targetPackage)
    val selectedPreset = uiState.selectedHelpWritePreset
    // The list is keyed on targetPackage, so it is resolved once per host package. It is
    // recomputed only when that package changes, not on each recomposition caused by editor text,
    // levels or elapsed time.
    val creativeGenrePresets = remember(uiState.targetPackage) {
        HelpWriteChipFilter.resolveCreativeGenres(uiState.targetPackage)
    }

    Box(modifier = Modifier.fillMaxSize()) {
        // SpaceBetween pins the toolbar to the top and the voice row to the bottom, with the
        // middle section between them. The bottom padding scales with elementScale, so a scale of
        // 1.5 gives 3dp.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(bottom = (2f * metrics.elementScale).dp),
            verticalArrangement = Arrangement.SpaceBetween,
        ) {
            // This is read from settings on each recomposition. When it is false, the brain pill
            // that calls onOpenSettings is left out of the right-hand group entirely.
            val isJevAvailable = ProEntitlementManager.isJevAvailableInKeyboard(settings)
            // BoxWithConstraints exposes the bar's measured maxWidth. That lets the capsule's
            // width cap be derived from the width actually available rather than from a fixed
            // value.
            BoxWithConstraints(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(34.dp),
            ) {
                val barMaxWidth = maxWidth
                val capsuleMaxWidth = proCapsuleMaxWidth(barMaxWidth)
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    HelpMeWriteProCapsule(
                        heightDp = 28.dp,
                        maxWidthDp = capsuleMaxWidth,
                        paddingHorizontal = 9.dp,
                        spacingWidenFactor = 1.15f,
                    )

                    // weight(1f) gives the centered title whatever width remains after the capsule
                    // and the icon group are measured. A long localized title then ellipsizes on
                    // one line instead of pushing the icons off the 34dp bar.
                    Row(
                        modifier = Modifier
                            .weight(1f)
                            .padding(end = 4.dp),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        FkTopBarPill(
                            background = Color.Transparent,
                            shape = RoundedCornerShape(10.dp),
                            paddingHorizontal = 9.dp,
                            paddingVertical = 2.dp,
                        ) {
                            Text(
                                text = AppStrings.helpMeWriteToolbarEntry,
                                color = palette.keyTextMuted,
                                fontSize = 11.5.sp,
                                fontWeight = FontWeight.Medium,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }

                    // The right group holds, in order, the optional brain pill, keyboard,
                    // clipboard and close pills, spaced 4dp apart. Each pill forwards its click
                    // straight to its callback with no local handling.
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        if (isJevAvailable) {
                            FkTopBarPill(
                                background = palette.cardElevatedBg,
                                borderColor = palette.keyBorder,
                                borderWidth = 1.dp,
                                paddingHorizontal = 9.dp,
                                paddingVertical = 2.dp,
                                onClick = onOpenSettings,
                            ) {
                                Icon(
                                    imageVector = TypeFreeIcons.voiceBrain,
                                    contentDescription = null,
                                    modifier = Modifier.size(18.dp),
                                    tint = palette.keyTextMuted,
                                )
                            }
                        }
                        FkTopBarPill(
                            background = palette.cardElevatedBg,
                            borderColor = palette.keyBorder,
                            borderWidth = 1.dp,
                            paddingHorizontal = 9.dp,
                            paddingVertical = 2.dp,
                            onClick = onSwitchToQwerty,
                        ) {
                            Icon(
                                imageVector = TypeFreeIcons.keyboardModern,
                                contentDescription = null,
                                modifier = Modifier.size(16.dp),
                                tint = palette.keyTextMuted,
                            )
                        }
                        FkTopBarPill(
                            background = palette.cardElevatedBg,
                            borderColor = palette.keyBorder,
                            borderWidth = 1.dp,
                            paddingHorizontal = 9.dp,
                            paddingVertical = 2.dp,
                            onClick = onOpenClipboard,
                        ) {
                            Icon(
                                imageVector = TypeFreeIcons.clipboard,
                                contentDescription = null,
                                modifier = Modifier.size(16.dp),
                                tint = palette.keyTextMuted,
                            )
                        }
                        FkTopBarPill(
                            background = palette.cardElevatedBg,
                            borderColor = palette.keyBorder,
                            shape = RoundedCornerShape(10.dp),
                            paddingHorizontal = 9.dp,
                            paddingVertical = 2.dp,
                            onClick = onClose,
                        ) {
                            Text(
                                text = "✕",
                                color = palette.keyTextMuted,
                                fontSize = 11.sp,
                                maxLines = 1,
                            )
                        }
                    }
                }
            }

            // Error takes priority over the draft. While the voice phase is Error, the banner
            // replaces the chips even if a draft exists, and the chips come back only after the
            // phase leaves Error.
            if (voicePhase is VoicePhase.Error) {
                // Both setup actions route through onOpenHostApp, each with its own fixed
                // argument. Retry and dismiss map directly to the panel's own callbacks.
                ErrorContextBanner(
                    error = voicePhase,
                    onRetry = onRetryLastAudio,
                    onOpenApiSetup = { onOpenHostApp(2) },
                    onOpenPermissionSetup = { onOpenHostApp(0) },
                    onDismiss = onDismissError,
                )
            } else if (hasDraft) {
                // The gap scales with elementScale, so the draft bar and the chip row keep their
                // proportion on larger keyboard sizes.
                Column(verticalArrangement = Arrangement.spacedBy(6.dp * metrics.elementScale)) {
                    // 草稿条：告诉用户「当前有什么草稿」
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(10.dp))
                            .background(palette.cardElevatedBg)
                            .border(1.dp, TypeFreeEmerald.copy(alpha = 0.38f), RoundedCornerShape(10.dp))
                            .padding(horizontal = 10.dp, vertical = 5.dp * metrics.elementScale),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(5.dp),
                    ) {
                        Icon(
                            imageVector = TypeFreeIcons.voicePen,
                            contentDescription = null,
                            modifier = Modifier.size(12.dp),
                            tint = TypeFreeEmerald,
                        )
                        // All three language arguments are built with
                        // formatSelectionPreview(editorText, 28). If the bar is narrower than that
                        // preview, maxLines 1 with ellipsis still cuts the line.
                        Text(
                            text = tr(
                                zhCn = "📝 输入框草稿：「${ImeLogic.formatSelectionPreview(editorText, 28)}」",
                                en = "📝 Draft: \"${ImeLogic.formatSelectionPreview(editorText, 28)}\"",
                                zhHant = "📝 輸入框草稿：「${ImeLogic.formatSelectionPreview(editorText, 28)}」",
                            ),
                            color = palette.keyTextPrimary,
                            fontSize = 11.5.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    // horizontalScroll lets the rewrite chips overflow the panel width. The scroll
                    // state is remembered inside this branch, so it is dropped and starts at zero
                    // again whenever the draft branch leaves composition.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        // These chips come from draftTransformPresets, which takes no package
                        // argument. Unlike the genre chips, the same rewrite options appear for
                        // every host app.
                        HelpWriteChipFilter.draftTransformPresets.forEach { preset ->
                            val accent = preset.id == "transform_expand_note"
                            // Only the preset with id "transform_expand_note" is accented. It gets
                            // an emerald fill, white bold text and an emerald border, while every
                            // other rewrite chip uses the elevated card style.
                            val chipBg = if (accent) TypeFreeEmerald else palette.cardElevatedBg
                            val chipBorder = if (accent) TypeFreeEmerald else palette.keyBorder
                            val chipText = if (accent) Color.White else palette.keyTextPrimary
                            // A tap dispatches RunHelpWriteDraftTransform through onAction rather
                            // than onPresetClick. Draft rewrites therefore do not go through the
                            // preset selection path the genre chips use.
                            Box(
                                modifier = Modifier
                                    .clip(RoundedCornerShape(14.dp))
                                    .background(chipBg)
                                    .border(1.dp, chipBorder, RoundedCornerShape(14.dp))
                                    .clickable(enabled = !isVoiceActive) { onAction(ImeUiAction.RunHelpWriteDraftTransform(preset)) }
                                    .padding(horizontal = 11.dp, vertical = 6.dp * metrics.elementScale),
                            ) {
                                // While voice is active, only the text color mutes. The accent
                                // fill stays, so the expand chip still looks highlighted but
                                // ignores taps.
                                Text(
                                    text = HelpWriteChipFilter.presetDisplayLabel(preset, lang),
                                    color = if (isVoiceActive) palette.keyTextMuted else chipText,
                                    fontSize = 11.5.sp,
                                    fontWeight = if (accent) FontWeight.Bold else FontWeight.Medium,
                                )
                            }
                        }
                    }
                }
            } else {
                // This is null when nothing is selected, which picks the generic instruction line
                // below. The value is local to this branch.
                val selectedLabel = selectedPreset?.let { HelpWriteChipFilter.presetDisplayLabel(it, lang) }
                Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
                    // The prompt's wording and color both follow the selection. A selected preset
                    // shows its label in a fixed color picked by palette.isDark, and no selection
                    // shows muted text.
                    Text(
                        text = when {
                            selectedLabel != null -> tr(
                                zhCn = "已选「$selectedLabel」· 按住下方麦克风说出要点即可成稿",
                                en = "Selected \"$selectedLabel\" · Hold mic to speak key points",
                                zhHant = "已選「$selectedLabel」· 按住下方麥克風說出要點即可成稿",
                            )
                            else -> tr(
                                zhCn = "选择体裁直接口述要点，或先回键盘敲几个关键词：",
                                en = "Pick a format and speak key points, or type a few keywords first:",
                                zhHant = "選擇體裁直接口述要點，或先回鍵盤敲幾個關鍵詞：",
                            )
                        },
                        color = if (selectedPreset != null) Color(if (palette.isDark) 0xFF6EE7B7 else 0xFF047857) else palette.keyTextMuted,
                        fontSize = 11.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Each genre chip resolves to one of three exclusive styles: selected
                        // beats default hint, and default hint beats plain. A selected seed-note
                        // chip is always filled, because the hint style requires selectedPreset ==
                        // null.
                        creativeGenrePresets.forEach { preset ->
                            val isSelected = selectedPreset?.id == preset.id
                            // All three conditions must hold: a social target, this exact id and
                            // no selection. Picking any genre chip therefore removes the hint tint
                            // from the seed-note chip.
                            val isDefaultHint = isSocialReviewContext &&
                                preset.id == "genre_seed_note" &&
                                selectedPreset == null
                            val label = HelpWriteChipFilter.presetDisplayLabel(preset, lang)
                            val chipBg = when {
                                isSelected -> TypeFreeEmerald
                                isDefaultHint -> TypeFreeEmerald.copy(alpha = 0.12f)
                                else -> palette.cardElevatedBg
                            }
                            val chipBorder = when {
                                isSelected -> TypeFreeEmerald
                                isDefaultHint -> TypeFreeEmerald.copy(alpha = 0.5f)
                                else -> palette.keyBorder
                            }
                            // A tap only calls onPresetClick. The check mark and fill follow
                            // uiState.selectedHelpWritePreset on a later state, so this composable
                            // never marks a chip by itself.
                            Box(
                                modifier = Modifier
                                    .clip(RoundedCornerShape(14.dp))
                                    .background(chipBg)
                                    .border(1.dp, chipBorder, RoundedCornerShape(14.dp))
                                    .clickable(enabled = !isVoiceActive) { onPresetClick(preset) }
                                    .padding(horizontal = 11.dp, vertical = 6.dp * metrics.elementScale),
                            ) {
                                Text(
                                    text = if (isSelected) "✓ $label" else label,
                                    color = when {
                                        // isVoiceActive is tested first, so muting overrides both
                                        // the selected chip's white text and the hint color while
                                        // recording or processing.
                                        isVoiceActive -> palette.keyTextMuted
                                        isSelected -> Color.White
                                        isDefaultHint -> Color(if (palette.isDark) 0xFF6EE7B7 else 0xFF047857)
                                        else -> palette.keyTextPrimary
                                    },
                                    fontSize = 11.5.sp,
                                    fontWeight = if (isSelected || isDefaultHint) FontWeight.SemiBold else FontWeight.Medium,
                                )
                            }
                        }
                    }
                }
            }

            // The label is recomputed here because the branch-local selectedLabel above is out of
            // scope. It feeds all three voice-row texts below, even while the error banner is
            // shown.
            val selectedLabel = selectedPreset?.let { HelpWriteChipFilter.presetDisplayLabel(it, lang) }
            // statusText, hint and listeningLabel share one priority order: draft first, then
            // selected preset, then generic. With both a draft and a selection, the draft wording
            // wins, which matches the rewrite chips shown above.
            val statusText = when {
                hasDraft -> tr(
                    zhCn = "按住口述修改要求 · 原地扩写/改写草稿",
                    en = "Hold to speak how to expand or rewrite draft",
                    zhHant = "按住口述修改要求 · 原地擴寫/改寫草稿",
                )
                selectedLabel != null -> tr(
                    zhCn = "已选「$selectedLabel」· 按住说出要点即可成稿",
                    en = "Selected \"$selectedLabel\" · Hold to speak key points",
                    zhHant = "已選「$selectedLabel」· 按住說出要點即可成稿",
                )
                else -> tr(
                    zhCn = "Describe what to write · 按住口述你想写的内容",
                    en = "Describe what you want to write",
                    zhHant = "按住口述你想寫的內容",
                )
            }
            val hint = when {
                hasDraft -> tr(
                    zhCn = "例如：改得更热情点 / 加上具体感谢的话，松手成稿",
                    en = "E.g. make it warmer / add specific action items",
                    zhHant = "例如：改得更熱情點 / 加上具體感謝的話，放開成稿",
                )
                selectedLabel != null -> tr(
                    zhCn = "说具体原因、要求或要点，或点右侧「直接生成」",
                    en = "Speak details or tap \"Draft Now\" on the right",
                    zhHant = "說具體原因、要求或要點，或點右側「直接生成」",
                )
                else -> tr(
                    zhCn = "口述你的核心要点，松手一键生成自然成稿",
                    en = "Speak your key points and release to generate clean text",
                    zhHant = "口述你的核心要點，放開一鍵生成自然成稿",
                )
            }
            val listeningLabel = when {
                hasDraft -> tr(
                    zhCn = "正在聆听草稿修改要求…",
                    en = "Listening for draft instructions…",
                    zhHant = "正在聆聽草稿修改要求…",
                )
                selectedLabel != null -> tr(
                    zhCn = "已选「$selectedLabel」· 正在聆听要点",
                    en = "Listening for \"$selectedLabel\" points…",
                    zhHant = "已選「$selectedLabel」· 正在聆聽要點",
                )
                else -> tr(
                    zhCn = "Describe what to write · 正在聆听需求",
                    en = "Listening… Describe what to write",
                    zhHant = "正在聆聽需求",
                )
            }
            // The draft-now hint is a non-null label only with a selection and no draft. With a
            // draft, or with nothing selected, null is passed as the hint, while onDraftNow is
            // still passed as onHintClick.
            val draftNowLabel = if (selectedPreset != null && !hasDraft) {
                tr(zhCn = "直接生成", en = "Draft Now", zhHant = "直接生成")
            } else {
                null
            }

            // level is passed as the provider lambda rather than a sampled value. The current
            // amplitude is read wherever the trigger row invokes it, not when this panel
            // recomposes. The idle and recording texts are all prepared here, and the row receives
            // the raw phase.
            SubPanelVoiceTriggerRow(
                phase = voicePhase,
                level = levelProvider,
                levels = levels,
                elapsedMillis = elapsedMs,
                idleTitle = statusText,
                idleSubtitle = hint,
                recordingTitle = listeningLabel,
                hint = draftNowLabel,
                onHintClick = onDraftNow,
                onStartRecording = onStartRecording,
                onReleaseRecording = onReleaseRecording,
                onFinishHandsFree = onFinishHandsFree,
                onCancelRecording = onCancelRecording,
            )
        }
    }
}
