/*
 * Builds the keyboard's tool panel in Compose. The panel has a top area that shows one optional
 * strip, then two rows of four action tiles, plus small chip and button composables and two pure
 * helpers for scheme labels and scheme cycling. KeyboardToolPanel reads ImeUiState flags and
 * AppSettings, draws the matching strip, and reports taps either through its named callbacks or by
 * wrapping an ImeUiAction and passing it to onAction. The expanded flags act as a priority order:
 * the height strip beats the scheme strip, which beats the theme strip, and the quick chip row
 * appears only when none of them is expanded. Palette, keyboard metrics and language are read from
 * composition locals instead of being passed in.
 */
package com.elsalin.ime.ime

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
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
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elsalin.core.theme.BuiltinThemeCatalog
import com.elsalin.core.theme.OverhangMascotKind
import com.elsalin.ime.TypeFreeApp
import com.elsalin.ime.data.AppSettings
import com.elsalin.ime.data.CandidateFontScale
import com.elsalin.ime.data.DoublePinyinLayout
import com.elsalin.ime.data.InputScheme
import com.elsalin.ime.data.KeyboardHeightMode
import com.elsalin.ime.data.ToneStyle
import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.i18n.AppStrings
import com.elsalin.ime.i18n.LocalAppLanguage
import com.elsalin.ime.i18n.tr
import com.elsalin.ime.pro.ProEntitlementManager
import com.elsalin.ime.theme.ThemeRuntimeResolver
import com.elsalin.ime.ui.components.TypeFreeIcons
import com.elsalin.ime.ui.components.rememberLocalModelRegistrySnapshot
import com.elsalin.ime.ui.components.resolveCompletionBackendCompactLabel
import com.elsalin.ime.ui.theme.LocalTypeFreeKeyboardPalette
import com.elsalin.ime.ui.theme.TypeFreeEmerald
import com.elsalin.ime.ui.theme.TypeFreeImeTheme

/**
 * Stacks up to three animated strips, the quick chip row and two tile rows in a Column that fills
 * the given modifier. Most taps leave through the named callbacks. Choices made inside a strip
 * (scheme, theme, bottom lift, font scale, reset, mascot, strip toggles) are wrapped as
 * ImeUiAction values and sent to onAction. Because onAction defaults to a no-op, a caller that
 * omits it gets strips that draw but do nothing when tapped.
 */
@Composable
fun KeyboardToolPanel(
    uiState: ImeUiState,
    settings: AppSettings,
    activeStyle: ToneStyle,
    clipboardCount: Int,
    onOpenClipboard: () -> Unit,
    onToggleHeightExpanded: () -> Unit,
    onSelectHeightLevel: (Int) -> Unit,
    onSelectHeightMode: (KeyboardHeightMode) -> Unit = {},
    onSelectBottomLiftDp: (Int) -> Unit = {},
    onCycleInputScheme: () -> Unit,
    onOpenStylePicker: () -> Unit,
    onToggleAiCompletion: () -> Unit,
    onToggleLiveWrite: () -> Unit,
    onToggleWhisperMode: () -> Unit = {},
    onOpenHelpWrite: () -> Unit = {},
    onOpenJev: () -> Unit = {},
    onToggleIncognito: () -> Unit = {},
    onToggleSingleCharMode: () -> Unit = {},
    onOpenEmoji: () -> Unit = {},
    onOpenDictionary: () -> Unit,
    onOpenSettings: () -> Unit,
    showLanguageToggle: Boolean = false,
    onToggleLanguage: () -> Unit = {},
    phraseRecording: Boolean = false,
    onTogglePhraseRecording: () -> Unit = {},
    onAction: (ImeUiAction) -> Unit = {},
    modifier: Modifier = Modifier,
) {
    val metrics = LocalKeyboardMetrics.current
    val palette = LocalTypeFreeKeyboardPalette.current
    val lang = LocalAppLanguage.current
    // elementScale only affects the column gap here; the tiles read it again from the metrics
    // local to size their icons and text.
    val elementScale = metrics.elementScale

    Column(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy((5f * elementScale).dp),
    ) {
        // The height strip depends only on its own flag, so it has top priority. The strips and
        // the chip row below all check this flag and step aside while it is set.
        AnimatedVisibility(
            visible = uiState.isToolPanelHeightExpanded,
            enter = fadeIn(tween(120)) + expandVertically(tween(140)),
            exit = fadeOut(tween(100)) + shrinkVertically(tween(120)),
        ) {
            // Arguments are positional. The height level goes straight to onSelectHeightLevel,
            // while bottom lift, candidate font scale and reset are wrapped as ImeUiAction values.
            // The lift passed in is resolvedBottomLiftDp() rather than a raw settings field,
            // matching what the Adjust tile shows.
            ToolPanelHeightAdjustStrip(
                settings.keyboardHeightLevel,
                settings.resolvedBottomLiftDp(),
                settings.candidateFontScale,
                onSelectHeightLevel,
                { onAction(ImeUiAction.SelectKeyboardBottomLiftDp(it)) },
                { scale -> onAction(ImeUiAction.SelectCandidateFontScale(scale)) },
                { onAction(ImeUiAction.ResetKeyboardAdjustments) },
            )
        }

        // Looked up once; a failing app instance leaves the custom-schema info empty.
        val rimeDataManager = remember { runCatching { TypeFreeApp.instance.rimeDataManager }.getOrNull() }
        // Keyed on the active scheme and the panel-open flag, so the import check reruns only when
        // one of them changes, not on every recomposition. A schema imported while the panel stays
        // open on the same scheme is not seen until a key changes. A null manager yields false.
        val hasCustomSchema = remember(uiState.activeInputScheme, uiState.isToolPanelOpen) {
            rimeDataManager != null && rimeDataManager.hasCustomSchemaImported()
        }
        // Uses the same keys as the import check, so the name and the has-schema flag are
        // refreshed together. The name is null when the manager is missing or returns no name.
        val customSchemaName = remember(uiState.activeInputScheme, uiState.isToolPanelOpen) {
            rimeDataManager?.readCustomSchemaName()
        }

        // Shown only while the scheme flag is set and the height strip is collapsed. A set scheme
        // flag therefore stays hidden behind an expanded height strip.
        AnimatedVisibility(
            visible = uiState.isToolPanelSchemeExpanded && !uiState.isToolPanelHeightExpanded,
            enter = fadeIn(tween(120)) + expandVertically(tween(140)),
            exit = fadeOut(tween(100)) + shrinkVertically(tween(120)),
        ) {
            val schemeLang = LocalAppLanguage.current
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(28.dp)
                    .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // RIME_CUSTOM is dropped unless a custom schema is imported. Every other
                // InputScheme entry is always listed, in enum declaration order.
                InputScheme.entries
                    .filter { it != InputScheme.RIME_CUSTOM || hasCustomSchema }
                    .forEach { scheme ->
                        val selected = scheme == uiState.activeInputScheme
                        // A non-blank imported schema name replaces the generic label, and only
                        // for the RIME_CUSTOM chip. A blank or null name falls back to the
                        // AppStrings label, which also takes the double pinyin layout into
                        // account.
                        val label = if (scheme == InputScheme.RIME_CUSTOM && !customSchemaName.isNullOrBlank()) {
                            customSchemaName
                        } else {
                            AppStrings.inputSchemeLabel(scheme, schemeLang, settings.doublePinyinLayout)
                        }
                        Row(
                            modifier = Modifier
                                .fillMaxHeight()
                                .clip(RoundedCornerShape(9.dp))
                                .background(
                                    if (selected) {
                                        // A selected chip gets a faint emerald fill (alpha 0.16 on
                                        // dark palettes, 0.12 on light) and a 0.65-alpha emerald
                                        // border. The same pattern marks every "on" chip in this
                                        // file.
                                        TypeFreeEmerald.copy(alpha = if (palette.isDark) 0.16f else 0.12f)
                                    } else {
                                        palette.capsuleTrackBg
                                    },
                                )
                                .border(
                                    1.dp,
                                    if (selected) TypeFreeEmerald.copy(alpha = 0.65f) else palette.keyBorder,
                                    RoundedCornerShape(9.dp),
                                )
                                .clickable { onAction(ImeUiAction.SelectInputScheme(scheme)) }
                                .padding(horizontal = 8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                label,
                                color = if (selected) TypeFreeEmerald else palette.keyTextPrimary,
                                fontSize = 10.5.sp,
                                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
                                maxLines = 1,
                            )
                        }
                    }
            }
        }

        // The theme strip needs both the height and scheme flags cleared, so it has the lowest
        // priority of the three strips.
        AnimatedVisibility(
            visible = uiState.isToolPanelThemeExpanded && !uiState.isToolPanelHeightExpanded &&
                !uiState.isToolPanelSchemeExpanded,
            enter = fadeIn(tween(120)) + expandVertically(tween(140)),
            exit = fadeOut(tween(100)) + shrinkVertically(tween(120)),
        ) {
            // The close callback sends the same ToggleToolPanelThemeStrip action as the Themes
            // chip. Opening and closing therefore flip one flag rather than using two separate
            // actions.
            ToolPanelThemeQuickStrip(
                settings,
                { id -> onAction(ImeUiAction.SelectQuickKeyboardTheme(id)) },
                { onAction(ImeUiAction.ToggleThemeMascot) },
                { onAction(ImeUiAction.OpenHostApp(1, 3)) },
                { onAction(ImeUiAction.ToggleToolPanelThemeStrip) },
            )
        }

        // The chip row takes the place of the strips: it appears only when all three expanded
        // flags are false. It is not animated, so it appears at once when the last strip starts
        // collapsing.
        if (!uiState.isToolPanelHeightExpanded && !uiState.isToolPanelSchemeExpanded &&
            !uiState.isToolPanelThemeExpanded
        ) {
            val manualIncognitoMode = settings.manualIncognitoMode
            // Incognito counts as active if the editor triggered it automatically (uiState) or the
            // user turned it on by hand (settings). Either source alone lights the chip.
            val incognitoActive = uiState.isIncognitoMode || manualIncognitoMode
            val whisperModeEnabled = settings.whisperModeEnabled
            // Accent color for the text and icons of active chips, with one value for dark
            // palettes and one for light.
            val activeColor = Color(if (palette.isDark) 0xFF6EE7B7 else 0xFF047857)
            val chipShape = RoundedCornerShape(9.dp)

            // Scrolls sideways because the number of chips varies: the Jev, single-char, phrase
            // and language chips are each conditional. The chips therefore keep their width
            // instead of being squeezed.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(28.dp)
                    .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The Themes chip always uses the accent styling, because it opens the theme strip
                // rather than showing an on/off state.
                Row(
                    modifier = Modifier
                        .fillMaxHeight()
                        .clip(chipShape)
                        .background(TypeFreeEmerald.copy(alpha = if (palette.isDark) 0.14f else 0.1f))
                        .border(1.dp, TypeFreeEmerald.copy(alpha = 0.5f), chipShape)
                        .clickable { onAction(ImeUiAction.ToggleToolPanelThemeStrip) }
                        .padding(horizontal = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(3.5.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("🎨", fontSize = 11.sp, maxLines = 1)
                    Text(
                        tr("外观皮肤", "Themes", "外觀皮膚"),
                        color = activeColor,
                        fontSize = 10.5.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                    )
                }

                Row(
                    modifier = Modifier
                        .fillMaxHeight()
                        .clip(chipShape)
                        .background(
                            if (incognitoActive) {
                                TypeFreeEmerald.copy(alpha = if (palette.isDark) 0.16f else 0.12f)
                            } else {
                                palette.capsuleTrackBg
                            },
                        )
                        .border(
                            1.dp,
                            if (incognitoActive) TypeFreeEmerald.copy(alpha = 0.65f) else palette.keyBorder,
                            chipShape,
                        )
                        .clickable(onClick = onToggleIncognito)
                        .padding(horizontal = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        TypeFreeIcons.incognitoMask,
                        contentDescription = null,
                        modifier = Modifier.size(13.dp),
                        tint = if (incognitoActive) activeColor else palette.keyTextMuted,
                    )
                    // Label priority puts manual first. When both the manual setting and automatic
                    // incognito are true, the "on" label is shown rather than the auto label. The
                    // auto label appears only when the editor alone triggered incognito.
                    val incognitoLabel = if (manualIncognitoMode) {
                        tr("无痕已开启", "Incognito On", "無痕已開啟")
                    } else if (uiState.isIncognitoMode) {
                        tr("输入框自动无痕", "Auto Incognito", "輸入框自動無痕")
                    } else {
                        tr("无痕模式", "Incognito", "無痕模式")
                    }
                    Text(
                        incognitoLabel,
                        color = if (incognitoActive) activeColor else palette.keyTextMuted,
                        fontSize = 10.5.sp,
                        fontWeight = if (incognitoActive) FontWeight.SemiBold else FontWeight.Medium,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }

                // The emoji chip has no state of its own and always draws in the neutral track
                // style.
                Row(
                    modifier = Modifier
                        .fillMaxHeight()
                        .clip(chipShape)
                        .background(palette.capsuleTrackBg)
                        .border(1.dp, palette.keyBorder, chipShape)
                        .clickable(onClick = onOpenEmoji)
                        .padding(horizontal = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(3.5.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        "☺",
                        color = palette.keyTextPrimary,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Medium,
                        maxLines = 1,
                    )
                    Text(
                        tr("表情", "Emoji", "表情"),
                        color = palette.keyTextPrimary,
                        fontSize = 10.5.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                    )
                }

                // The whisper chip reads its state from settings.whisperModeEnabled, not from
                // uiState, so it changes only after the toggle callback has updated settings.
                Row(
                    modifier = Modifier
                        .fillMaxHeight()
                        .clip(chipShape)
                        .background(
                            if (whisperModeEnabled) {
                                TypeFreeEmerald.copy(alpha = if (palette.isDark) 0.16f else 0.12f)
                            } else {
                                palette.capsuleTrackBg
                            },
                        )
                        .border(
                            1.dp,
                            if (whisperModeEnabled) TypeFreeEmerald.copy(alpha = 0.65f) else palette.keyBorder,
                            chipShape,
                        )
                        .clickable(onClick = onToggleWhisperMode)
                        .padding(horizontal = 9.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        TypeFreeIcons.whisperWave,
                        contentDescription = null,
                        modifier = Modifier.size(13.dp),
                        tint = if (whisperModeEnabled) activeColor else palette.keyTextMuted,
                    )
                    val whisperLabel = if (whisperModeEnabled) {
                        tr("轻声开", "Whisper On", "輕聲開")
                    } else {
                        tr("轻声模式", "Whisper", "輕聲模式")
                    }
                    Text(
                        whisperLabel,
                        color = if (whisperModeEnabled) activeColor else palette.keyTextMuted,
                        fontSize = 10.5.sp,
                        fontWeight = if (whisperModeEnabled) FontWeight.SemiBold else FontWeight.Medium,
                        maxLines = 1,
                    )
                }

                // The Help Write chip is always present and neutral. Its icon, voicePen, is also
                // used by the AI completion tile below.
                Row(
                    modifier = Modifier
                        .fillMaxHeight()
                        .clip(chipShape)
                        .background(palette.capsuleTrackBg)
                        .border(1.dp, palette.keyBorder, chipShape)
                        .clickable(onClick = onOpenHelpWrite)
                        .padding(horizontal = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(3.5.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        TypeFreeIcons.voicePen,
                        contentDescription = null,
                        modifier = Modifier.size(12.dp),
                        tint = palette.keyTextPrimary,
                    )
                    Text(
                        tr("帮写", "Help Write", "幫寫"),
                        color = palette.keyTextPrimary,
                        fontSize = 10.5.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                    )
                }

                // The Jev chip is drawn only when ProEntitlementManager.isJevAvailableInKeyboard
                // returns true for the current settings.
                if (ProEntitlementManager.isJevAvailableInKeyboard(settings)) {
                    Row(
                        modifier = Modifier
                            .fillMaxHeight()
                            .clip(chipShape)
                            .background(palette.capsuleTrackBg)
                            .border(1.dp, palette.keyBorder, chipShape)
                            .clickable(onClick = onOpenJev)
                            .padding(horizontal = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(3.5.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // This is the only chip icon given a content description; the other chip
                        // icons pass null and rely on the text next to them.
                        Icon(
                            TypeFreeIcons.copilotStar,
                            contentDescription = tr("Jev 军师", "Jev Copilot", "Jev 軍師"),
                            modifier = Modifier.size(12.dp),
                            tint = palette.keyTextPrimary,
                        )
                        Text(
                            tr("军师", "Copilot", "軍師"),
                            color = palette.keyTextPrimary,
                            fontSize = 10.5.sp,
                            fontWeight = FontWeight.SemiBold,
                            maxLines = 1,
                        )
                    }
                }

                // The single-char and phrase chips appear together, and only while
                // uiState.codetableEnhancerActive is true.
                if (uiState.codetableEnhancerActive) {
                    val singleCharModeEnabled = uiState.singleCharModeEnabled
                    // This chip reads uiState.singleCharModeEnabled, while the click goes to
                    // onToggleSingleCharMode. The highlight follows the UI state rather than
                    // settings.
                    Row(
                        modifier = Modifier
                            .fillMaxHeight()
                            .clip(chipShape)
                            .background(
                                if (singleCharModeEnabled) {
                                    TypeFreeEmerald.copy(alpha = if (palette.isDark) 0.16f else 0.12f)
                                } else {
                                    palette.capsuleTrackBg
                                },
                            )
                            .border(
                                1.dp,
                                if (singleCharModeEnabled) TypeFreeEmerald.copy(alpha = 0.65f) else palette.keyBorder,
                                chipShape,
                            )
                            .clickable(onClick = onToggleSingleCharMode)
                            .padding(horizontal = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(3.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            tr("单字", "1-Char", "單字"),
                            color = if (singleCharModeEnabled) activeColor else palette.keyTextMuted,
                            fontSize = 10.5.sp,
                            fontWeight = if (singleCharModeEnabled) FontWeight.SemiBold else FontWeight.Medium,
                            maxLines = 1,
                        )
                    }

                    // Phrase recording uses a slightly stronger highlight (fill 0.18/0.14, border
                    // 0.72) than the other toggles, so an active recording stands out.
                    Row(
                        modifier = Modifier
                            .fillMaxHeight()
                            .clip(chipShape)
                            .background(
                                if (phraseRecording) {
                                    TypeFreeEmerald.copy(alpha = if (palette.isDark) 0.18f else 0.14f)
                                } else {
                                    palette.capsuleTrackBg
                                },
                            )
                            .border(
                                1.dp,
                                if (phraseRecording) TypeFreeEmerald.copy(alpha = 0.72f) else palette.keyBorder,
                                chipShape,
                            )
                            .clickable(onClick = onTogglePhraseRecording)
                            .padding(horizontal = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The small emerald dot is added only while recording, which shifts the
                        // label to the right by the dot width plus spacing.
                        if (phraseRecording) {
                            Box(
                                Modifier
                                    .size(6.dp)
                                    .clip(CircleShape)
                                    .background(TypeFreeEmerald),
                            )
                        }
                        val phraseLabel = if (phraseRecording) {
                            tr("造词中", "Recording…", "造詞中")
                        } else {
                            tr("造词", "Add Phrase", "造詞")
                        }
                        Text(
                            phraseLabel,
                            color = if (!phraseRecording) palette.keyTextMuted else activeColor,
                            fontSize = 10.5.sp,
                            fontWeight = if (phraseRecording) FontWeight.SemiBold else FontWeight.Medium,
                            maxLines = 1,
                        )
                    }
                }

                // The language toggle chip is drawn only when the caller passes showLanguageToggle
                // = true; by default it is hidden.
                if (showLanguageToggle) {
                    Row(
                        modifier = Modifier
                            .fillMaxHeight()
                            .clip(chipShape)
                            .background(palette.capsuleTrackBg)
                            .border(1.dp, palette.keyBorder, chipShape)
                            .clickable(onClick = onToggleLanguage)
                            .padding(horizontal = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(3.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            tr("中/英", "CN/EN", "中/英"),
                            color = palette.keyTextPrimary,
                            fontSize = 10.5.sp,
                            fontWeight = FontWeight.SemiBold,
                            maxLines = 1,
                        )
                    }
                }
            }
        }

        // Each tile row has weight 1f, so the two rows split the column height left after the
        // strips or chip row equally. Inside a row, four tiles of weight 1f split the width
        // equally.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            horizontalArrangement = Arrangement.spacedBy(7.dp),
        ) {
            // The subtitle shows the clipboard count when it is above zero, for example "3 items"
            // for a count of 3, and the snippets label for zero. The badge follows
            // freshClipboardBannerItem, independent of the count.
            ToolPanelTile(
                TypeFreeIcons.clipboard,
                tr("剪贴板", "Clipboard", "剪貼簿"),
                if (clipboardCount > 0) {
                    tr("$clipboardCount 条记录", "$clipboardCount items", "$clipboardCount 筆紀錄")
                } else {
                    tr("常用语", "Snippets", "常用語")
                },
                showBadge = uiState.freshClipboardBannerItem != null,
                onClick = onOpenClipboard,
                modifier = Modifier.weight(1f).fillMaxHeight(),
            )
            // Computed once and used for both isAllDefault and the subtitle, so the highlight and
            // the text describe the same lift value.
            val resolvedBottomLiftDp = settings.resolvedBottomLiftDp()
            val allDefault = ToolPanelAdjustHelper.isAllDefault(
                settings.keyboardHeightLevel,
                resolvedBottomLiftDp,
                settings.candidateFontScale,
            )
            // The Adjust tile is highlighted when its strip is expanded (through expanded). When
            // the strip is collapsed, it is highlighted if isAllDefault reports that height level,
            // lift or font scale differs from default.
            ToolPanelTile(
                TypeFreeIcons.tune,
                tr("键盘调节", "Adjust", "鍵盤調節"),
                ToolPanelAdjustHelper.formatCompactSubtitle(
                    settings.keyboardHeightLevel,
                    resolvedBottomLiftDp,
                    settings.candidateFontScale,
                    lang,
                ),
                active = !uiState.isToolPanelHeightExpanded && !allDefault,
                expanded = uiState.isToolPanelHeightExpanded,
                onClick = onToggleHeightExpanded,
                modifier = Modifier.weight(1f).fillMaxHeight(),
            )
            // The subtitle is picked in three cases. Outside Chinese mode it always reads English.
            // With an English UI it shows the full scheme label, or the custom name for
            // RIME_CUSTOM. Otherwise it uses the short Chinese label. Example: Chinese mode with
            // RIME_PINYIN and a non-English UI gives the short label from shortInputSchemeLabel.
            val schemeSubtitle = if (!uiState.isFlypyChineseMode) {
                tr("英文键盘", "English", "英文鍵盤")
            } else if (lang == AppLang.EN) {
                if (uiState.activeInputScheme == InputScheme.RIME_CUSTOM && !customSchemaName.isNullOrBlank()) {
                    customSchemaName
                } else {
                    AppStrings.inputSchemeLabel(uiState.activeInputScheme, lang, settings.doublePinyinLayout)
                }
            } else {
                shortInputSchemeLabel(uiState.activeInputScheme, settings.doublePinyinLayout, customSchemaName)
            }
            // The Scheme tile toggles the scheme strip through onAction and is highlighted only
            // while that strip is expanded.
            ToolPanelTile(
                TypeFreeIcons.keyboardGrid,
                tr("输入方案", "Scheme", "輸入方案"),
                schemeSubtitle,
                expanded = uiState.isToolPanelSchemeExpanded,
                onClick = { onAction(ImeUiAction.ToggleToolPanelScheme) },
                modifier = Modifier.weight(1f).fillMaxHeight(),
            )
            // The Tone tile shows the localized name of activeStyle, which is passed in separately
            // rather than read from settings.
            ToolPanelTile(
                TypeFreeIcons.sparkles,
                tr("文风", "Tone", "文風"),
                AppStrings.toneStyleName(activeStyle, lang),
                onClick = onOpenStylePicker,
                modifier = Modifier.weight(1f).fillMaxHeight(),
            )
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            horizontalArrangement = Arrangement.spacedBy(7.dp),
        ) {
            // The registry snapshot is obtained here so the AI tile's subtitle can name the
            // completion backend using both settings and the installed local models.
            val snapshot = rememberLocalModelRegistrySnapshot()
            // The highlight follows settings.aiCompletionEnabled, while the subtitle follows the
            // backend label. A disabled completion can still show a backend name.
            ToolPanelTile(
                TypeFreeIcons.voicePen,
                tr("AI 补全", "AI Complete", "AI 補全"),
                resolveCompletionBackendCompactLabel(settings, snapshot),
                active = settings.aiCompletionEnabled,
                onClick = onToggleAiCompletion,
                modifier = Modifier.weight(1f).fillMaxHeight(),
            )
            // Live write shows a fixed On/Off subtitle and highlight, both taken from
            // settings.liveWriteToEditor.
            ToolPanelTile(
                TypeFreeIcons.voiceWaveform,
                tr("实时写入", "Live Write", "即時寫入"),
                if (settings.liveWriteToEditor) {
                    tr("已开启", "On", "已開啟")
                } else {
                    tr("已关闭", "Off", "已關閉")
                },
                active = settings.liveWriteToEditor,
                onClick = onToggleLiveWrite,
                modifier = Modifier.weight(1f).fillMaxHeight(),
            )
            // The Dictionary and Settings tiles have fixed subtitles and are never highlighted,
            // since neither passes active or expanded.
            ToolPanelTile(
                TypeFreeIcons.book,
                tr("词库", "Dictionary", "詞庫"),
                tr("词典与方案", "Words & Rime", "詞典與方案"),
                onClick = onOpenDictionary,
                modifier = Modifier.weight(1f).fillMaxHeight(),
            )
            ToolPanelTile(
                TypeFreeIcons.tune,
                tr("设置", "Settings", "設定"),
                tr("偏好与模型", "AI & Prefs", "偏好與模型"),
                onClick = onOpenSettings,
                modifier = Modifier.weight(1f).fillMaxHeight(),
            )
        }
    }
}

/**
 * Draws one action tile: a clipped, bordered Box holding an icon and a title/subtitle column, with
 * an optional dot. active and expanded both lead to the same highlight. The caller keeps them
 * separate so the Adjust tile can express "strip open" and "non-default values" independently.
 */
@Composable
internal fun ToolPanelTile(
    vector: ImageVector,
    title: String,
    subtitle: String,
    active: Boolean = false,
    expanded: Boolean = false,
    showBadge: Boolean = false,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val palette = LocalTypeFreeKeyboardPalette.current
    val metrics = LocalKeyboardMetrics.current
    val elementScale = metrics.elementScale
    // The highlight changes the fill, the border, the icon tint and the title color, but the
    // subtitle keeps its muted color.
    val highlighted = active || expanded
    val tileShape = RoundedCornerShape(12.dp)
    Box(
        modifier = modifier
            .clip(tileShape)
            .background(
                if (highlighted) {
                    TypeFreeEmerald.copy(alpha = if (palette.isDark) 0.16f else 0.12f)
                } else {
                    palette.capsuleTrackBg
                },
                tileShape,
            )
            .border(1.dp, if (highlighted) TypeFreeEmerald.copy(alpha = 0.65f) else palette.keyBorder, tileShape)
            .clickable(onClick = onClick)
            .padding(horizontal = 5.dp, vertical = 3.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.Start),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon size scales by less than elementScale: 19 × (0.61 + 0.39 × scale). A scale
            // of 1 gives 19dp and 0.5 gives about 15.3dp, so small keyboards keep readable icons.
            Icon(
                vector,
                contentDescription = null,
                modifier = Modifier.size((19f * (0.61f + 0.39f * elementScale)).dp),
                tint = if (highlighted) TypeFreeEmerald else palette.keyTextPrimary,
            )
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Center,
            ) {
                // The title size is 11 × (0.55 + 0.45 × scale), truncated by toInt. Scale 1 gives
                // 11sp, and scale 0.5 gives 8.525, truncated to 8sp. lineHeight stays fixed at
                // 11sp, so two-line titles keep the same line pitch whatever the scale.
                Text(
                    text = title,
                    color = if (highlighted) TypeFreeEmerald else palette.keyTextPrimary,
                    fontSize = ((11f * (0.55f + 0.45f * elementScale)).toInt()).sp,
                    fontWeight = FontWeight.ExtraBold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    lineHeight = 11.sp,
                )
                // The subtitle size is 8 × (0.58 + 0.42 × scale), truncated. Scale 1 gives 8sp and
                // scale 0.5 gives 6.32, truncated to 6sp. It is limited to one line with an
                // ellipsis.
                Text(
                    text = subtitle,
                    color = palette.keyTextMuted,
                    fontSize = ((8f * (0.58f + 0.42f * elementScale)).toInt()).sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        if (showBadge) {
            // Marks a fresh clipboard item.
            Box(
                Modifier
                    .align(Alignment.TopEnd)
                    .size(6.dp)
                    .clip(CircleShape)
                    .background(TypeFreeEmerald),
            )
        }
    }
}

// Theme quick strip: a scrolling row of theme choices, the mascot toggle, the studio link
// and a close button.
@Composable
internal fun ToolPanelThemeQuickStrip(
    settings: AppSettings,
    onThemeSelected: (String) -> Unit,
    onMascotClick: () -> Unit,
    onMoreClick: () -> Unit,
    onCloseClick: () -> Unit
) {
    // Draws a scrolling row of theme chips, the optional mascot chip and a studio link, followed
    // by a fixed close button outside the scroll area.
    val palette = LocalTypeFreeKeyboardPalette.current
    val lang = LocalAppLanguage.current
    val selectedColor = Color(if (palette.isDark) 0xFF6EE7B7 else 0xFF047857)
    // A trial preview id counts only when it is non-blank and its expiry stamp is above zero;
    // otherwise the active theme id is used. This id drives both the selected chip and the mascot
    // check.
    val previewThemeId = settings.themeTrialPreviewId
        .takeIf { !it.isNullOrBlank() && settings.themeTrialExpiresAtMs > 0L }
        ?: settings.activeKeyboardThemeId
    // Theme lookup reruns only when the installed-themes JSON or the preview id changes. A null
    // result is treated as having no mascot.
    val previewThemeSpec = remember(settings.installedCustomThemesJson, previewThemeId) {
        ThemeRuntimeResolver.findTheme(settings, previewThemeId)
    }
    val previewMascot = previewThemeSpec?.overhangMascot ?: OverhangMascotKind.NONE
    val mascotAvailable = previewMascot != OverhangMascotKind.NONE
    // The installed themes are parsed once per JSON string, not on every recomposition.
    val installedThemeSpecs = remember(settings.installedCustomThemesJson) {
        ThemeRuntimeResolver.parseInstalledThemes(settings.installedCustomThemesJson)
    }
    // Each choice is (theme id, display name, accent color).
    val themeChoices = remember(installedThemeSpecs, lang) {
        // Builds the order: four fixed entries, then at most six installed themes, then three
        // catalog themes. Keyed on the parsed list and the language, so labels switch when the
        // language changes.
        buildList<Triple<String, String, Long>> {
            add(
                Triple(
                    "system_auto",
                    AppStrings.pick(lang, "跟随系统", "Auto", "跟隨系統"),
                    0xFF10B981
                )
            )
            add(
                Triple(
                    "classic_light",
                    AppStrings.pick(lang, "经典浅色", "Light", "經典淺色"),
                    0xFFF0F1F4
                )
            )
            add(
                Triple(
                    "obsidian_dark",
                    AppStrings.pick(lang, "曜石深色", "Obsidian", "曜石深色"),
                    0xFF262830
                )
            )
            add(
                Triple(
                    "material_you",
                    AppStrings.pick(lang, "动态取色", "Material You", "動態取色"),
                    0xFF2B5EA7
                )
            )
            // take(6) caps installed themes at six chips, taken from the front of the parsed list.
            installedThemeSpecs.take(6).forEach { theme ->
                add(
                    Triple(
                        theme.id,
                        if (lang == AppLang.EN) theme.nameEn else theme.name,
                        theme.colors.accentKeyBg
                    )
                )
            }
            // Collects the lowercased ids added so far. A catalog theme whose id matches one of
            // them, in any letter case, is skipped. This way an installed copy of a catalog theme
            // is listed only once.
            val existing = map { it.first.lowercase() }.toSet()
            listOf(
                BuiltinThemeCatalog.GMK_9009_RETRO,
                BuiltinThemeCatalog.MECHA_CYBER_NEON,
                BuiltinThemeCatalog.SAKURA_CAT_PAW
            ).forEach { theme ->
                if (theme.id.lowercase() !in existing) {
                    add(
                        Triple(
                            theme.id,
                            if (lang == AppLang.EN) theme.nameEn else theme.name,
                            theme.colors.accentKeyBg
                        )
                    )
                }
            }
        }
    }
    // The inner scrolling row takes weight 1f, so the close button next to it keeps its 24dp and
    // stays visible however many chips there are.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(28.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(5.dp)
    ) {
        Row(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight()
                .horizontalScroll(rememberScrollState()),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(5.dp)
        ) {
            themeChoices.forEach { choice ->
                val selected = previewThemeId.equals(choice.first, ignoreCase = true)
                Row(
                    modifier = Modifier
                        .fillMaxHeight()
                        .clip(RoundedCornerShape(9.dp))
                        .background(
                            if (selected) TypeFreeEmerald.copy(alpha = if (palette.isDark) 0.18f else 0.14f)
                            else palette.capsuleTrackBg
                        )
                        .border(
                            width = 1.dp,
                            color = if (selected) TypeFreeEmerald else palette.keyBorder,
                            shape = RoundedCornerShape(9.dp)
                        )
                        .clickable(onClick = remember(onThemeSelected, choice.first) {
                            { onThemeSelected(choice.first) }
                        })
                        .padding(horizontal = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    // The dot takes the choice's Long ARGB value through Color(Long).
                    Box(
                        modifier = Modifier
                            .size(8.dp)
                            .clip(CircleShape)
                            .background(Color(choice.third))
                    )
                    Text(
                        text = choice.second,
                        color = if (selected) selectedColor else palette.keyTextPrimary,
                        fontSize = 10.5.sp,
                        fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
                        maxLines = 1
                    )
                }
            }

            // The mascot chip is drawn when the previewed theme has a mascot, or when the mascot
            // setting is off. With the setting on and a theme that has no mascot, the chip is
            // hidden.
            if (mascotAvailable || !settings.showThemeMascot) {
                Row(
                    modifier = Modifier
                        .fillMaxHeight()
                        .clip(RoundedCornerShape(9.dp))
                        .background(
                            if (settings.showThemeMascot) {
                                TypeFreeEmerald.copy(alpha = if (palette.isDark) 0.16f else 0.12f)
                            } else {
                                palette.capsuleTrackBg
                            }
                        )
                        .border(
                            width = 1.dp,
                            color = if (settings.showThemeMascot) TypeFreeEmerald.copy(alpha = 0.55f) else palette.keyBorder,
                            shape = RoundedCornerShape(9.dp)
                        )
                        .clickable(onClick = onMascotClick)
                        .padding(horizontal = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    Text(
                        text = if (settings.showThemeMascot) {
                            tr("挂件: 开", "Mascot: On", "掛件: 開")
                        } else {
                            tr("挂件: 关", "Mascot: Off", "掛件: 關")
                        },
                        color = if (settings.showThemeMascot) selectedColor else palette.keyTextMuted,
                        fontSize = 10.5.sp,
                        fontWeight = if (settings.showThemeMascot) FontWeight.SemiBold else FontWeight.Medium,
                        maxLines = 1
                    )
                }
            }

            // The "More" chip is always drawn with accent styling and forwards to onMoreClick.
            Row(
                modifier = Modifier
                    .fillMaxHeight()
                    .clip(RoundedCornerShape(9.dp))
                    .background(TypeFreeEmerald.copy(alpha = if (palette.isDark) 0.16f else 0.12f))
                    .border(1.dp, TypeFreeEmerald.copy(alpha = 0.55f), RoundedCornerShape(9.dp))
                    .clickable(onClick = onMoreClick)
                    .padding(horizontal = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                Text(
                    text = tr("更多 / AI定制 ›", "More / AI Studio ›", "更多 / AI定製 ›"),
                    color = selectedColor,
                    fontSize = 10.5.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1
                )
            }
        }
        // The close button sits outside the scrolling row, so it stays in place when the chip list
        // scrolls.
        Box(
            modifier = Modifier.size(24.dp)
                .clip(CircleShape)
                .background(palette.capsuleTrackBg)
                .border(1.dp, palette.keyBorder, CircleShape)
                .clickable(onClick = onCloseClick),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                imageVector = TypeFreeIcons.close,
                contentDescription = tr("收起", "Close", "收起"),
                modifier = Modifier.size(11.dp),
                tint = palette.keyTextMuted
            )
        }
    }
}


// region ToolPanelHeightAdjustStrip


/** 横排轻量步进钮 —— 工具面板顶部那条紧凑行专用。 */
@Composable
internal fun KeyboardHeightPbStepButton(label: String, onClick: () -> Unit) {
    // The colors come only from the palette's dark flag, using fixed white or black alphas and one
    // set color, not other palette fields.
    val isDark = LocalTypeFreeKeyboardPalette.current.isDark
    val onSurf = if (isDark) Color.White.copy(alpha = 0.82f) else Color(0xFF3D4A58)
    val bg = if (isDark) Color.White.copy(alpha = 0.14f) else Color.Black.copy(alpha = 0.10f)
    val border = if (isDark) Color.White.copy(alpha = 0.18f) else Color.Black.copy(alpha = 0.12f)

    Box(
        modifier = Modifier
            .size(22.dp)
            .clip(CircleShape)
            .background(
                bg,
                CircleShape,
            )
            .border(1.dp, border, CircleShape)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(text = label, color = onSurf, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
}

// endregion

internal fun adjustSubTabOf(state: MutableState<AdjustSubTab>): AdjustSubTab = state.value

/**
 * Writes the tab into the shared MutableState; composables that read state.value recompose with
 * the new tab.
 */
internal fun onSubTabSelected(
    tab: AdjustSubTab,
    state: MutableState<AdjustSubTab>,
) {
    state.value = tab
}

/**
 * Passes value to callback unchanged and does nothing else.
 */
internal fun emitIndexFromStripA(callback: (Int) -> Unit, value: Int) {
    callback(value)
}

/**
 * Same pass-through as the A variant: forwards value to callback unchanged.
 */
internal fun emitIndexFromStripB(callback: (Int) -> Unit, value: Int) {
    callback(value)
}


// Quick-switch strip that lets the user pick an input scheme or a double pinyin layout,
// or go back from the layouts.
@Composable
internal fun ToolPanelSchemeQuickStrip(
    scheme: InputScheme,
    layout: DoublePinyinLayout,
    showingLayouts: Boolean,
    extended: Boolean,
    customLabel: String?,
    onSchemeClick: (InputScheme) -> Unit,
    onLayoutClick: (DoublePinyinLayout) -> Unit,
    onBack: () -> Unit,
) {
    // Has two modes, chosen by showingLayouts: a row of scheme buttons, or a back button followed
    // by one button per double pinyin layout. Both modes share the same rounded track background.
    val palette = LocalTypeFreeKeyboardPalette.current
    val lang = LocalAppLanguage.current
    val shape = RoundedCornerShape(10.dp)
    Row(
        Modifier
            .fillMaxWidth()
            .height(30.dp)
            .clip(shape)
            .background(palette.capsuleTrackBg)
            .border(1.dp, palette.keyBorder, shape)
            .padding(horizontal = 3.dp, vertical = 2.5.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(2.5.dp),
    ) {
        if (!showingLayouts) {
            // The scheme list comes from ToolPanelSchemeHelper.visiblePrimarySchemes, given the
            // extended flag, false and the current scheme. Each button gets a weighted share of
            // the strip width.
            ToolPanelSchemeHelper.visiblePrimarySchemes(extended, false, scheme).forEach { s ->
                val selected = scheme == s
                // This value depends only on layout and lang, so it is the same on every pass;
                // only the double pinyin label uses it.
                val flyLabel = AppStrings.doublePinyinLayoutShortLabel(layout, lang)
                // The when covers every InputScheme value without an else. The custom label is
                // trimmed, and an empty result falls back to the generic "Custom" text.
                val label = when (s) {
                    InputScheme.RIME_PINYIN ->
                        tr("全拼", "Pinyin", "全拼")
                    InputScheme.RIME_T9_PINYIN ->
                        tr("九键", "9-Key", "九鍵")
                    InputScheme.RIME_DOUBLE_PINYIN_FLYPY ->
                        tr("${flyLabel}双拼 ▾", "$flyLabel ▾", "${flyLabel}雙拼 ▾")
                    InputScheme.FLYPY_TABLE ->
                        tr("小鹤音形", "Flypy", "小鶴音形")
                    InputScheme.RIME_CUSTOM ->
                        customLabel?.trim()?.takeIf { it.isNotEmpty() }
                            ?: tr("自定义", "Custom", "自訂")
                }
                // The double pinyin button gets weight 1.28 against 1 for the others, because its
                // label carries the layout name plus a "▾" marker.
                val w = when (s) {
                    InputScheme.RIME_DOUBLE_PINYIN_FLYPY -> 1.28f
                    else -> 1f
                }
                // The selected scheme is shown with the primaryMicSolid fill and onPrimaryMic
                // text, unlike the emerald styling used by the layout buttons.
                Box(
                    Modifier
                        .weight(w)
                        .fillMaxHeight()
                        .clip(RoundedCornerShape(7.dp))
                        .background(if (selected) palette.primaryMicSolid else Color.Transparent)
                        .clickable(onClick = { onSchemeClick(s) })
                        .padding(horizontal = 3.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        label,
                        color = if (selected) palette.onPrimaryMic else palette.keyTextPrimary,
                        fontSize = 10.5.sp,
                        fontWeight = if (selected) FontWeight.Bold else FontWeight.SemiBold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false)),
                    )
                }
            }
        } else {
            // Layout sub-picker with a small "←" to return.
            Box(
                Modifier
                    .fillMaxHeight()
                    .clip(RoundedCornerShape(7.dp))
                    .background(palette.keyCapBg)
                    .border(1.dp, palette.keyBorder, RoundedCornerShape(7.dp))
                    .clickable(onClick = { onBack() })
                    .padding(horizontal = 6.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    "←",
                    color = palette.keyTextPrimary,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    style = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false)),
                )
            }
            // After the back button, each DoublePinyinLayout entry gets an equal-weight button, so
            // more layouts mean narrower buttons.
            DoublePinyinLayout.entries.forEach { l ->
                val selected = scheme == InputScheme.RIME_DOUBLE_PINYIN_FLYPY && layout == l
                val short = AppStrings.doublePinyinLayoutShortLabel(l, lang)
                Box(
                    Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .clip(RoundedCornerShape(7.dp))
                        .background(if (selected) TypeFreeEmerald else Color.Transparent)
                        .clickable(onClick = { onLayoutClick(l) })
                        .padding(horizontal = 2.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        short,
                        color = if (selected) Color.White else palette.keyTextPrimary,
                        fontSize = 10.sp,
                        fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false)),
                    )
                }
            }
        }
    }
}


/**
 * A text-only tab with no background; selected tabs switch to emerald and bold.
 */
@Composable
fun ToolStripTabButton(
    title: String,
    selected: Boolean,
    onClick: () -> Unit
) {
    val palette = LocalTypeFreeKeyboardPalette.current
    Text(
        text = title,
        color = if (selected) TypeFreeEmerald else palette.keyTextMuted,
        fontSize = 10.5.sp,
        fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
        modifier = Modifier
            .clip(RoundedCornerShape(8.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 6.dp, vertical = 4.dp)
    )
}

/**
 * A fixed 30dp square action button with an icon. The title is used only as the accessibility
 * description, never drawn.
 */
@Composable
internal fun IconToolStripAction(
    icon: androidx.compose.ui.graphics.vector.ImageVector?,
    title: String,
    onClick: () -> Unit
) {
    val palette = LocalTypeFreeKeyboardPalette.current
    Box(
        modifier = Modifier.size(30.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(palette.capsuleTrackBg)
            .border(1.dp, palette.keyBorder, RoundedCornerShape(10.dp))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // A null icon falls back to the moreVert icon; both branches use the same size, tint and
        // title description.
        if (icon != null) {
            Icon(
                imageVector = icon,
                contentDescription = title,
                modifier = Modifier.size(14.dp),
                tint = palette.keyTextPrimary
            )
        } else {
            Icon(
                imageVector = TypeFreeIcons.moreVert,
                contentDescription = title,
                modifier = Modifier.size(14.dp),
                tint = palette.keyTextPrimary
            )
        }
    }
}

/**
 * A text action whose accent flag switches the color between emerald and muted; the weight stays
 * Medium either way.
 */
@Composable
internal fun ListToolStripAction(
    title: String,
    accent: Boolean,
    onClick: () -> Unit
) {
    val palette = LocalTypeFreeKeyboardPalette.current
    Text(
        text = title,
        color = if (accent) TypeFreeEmerald else palette.keyTextMuted,
        fontSize = 10.5.sp,
        fontWeight = FontWeight.Medium,
        modifier = Modifier
            .clip(RoundedCornerShape(10.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 5.dp)
    )
}




/**
 * Returns the short Chinese label used by the Scheme tile when the UI language is not English. The
 * when has no else, so every InputScheme value must have a branch.
 */
fun shortInputSchemeLabel(
    scheme: InputScheme,
    doublePinyinLayout: DoublePinyinLayout = DoublePinyinLayout.FLYPY,
    customSchemaName: String? = null,
): String = when (scheme) {
    InputScheme.RIME_PINYIN -> "雾凇全拼"
    InputScheme.RIME_T9_PINYIN -> "九键拼音"
    // The double pinyin label comes from the layout's labelZhCn, so the tile names the specific
    // layout rather than the scheme.
    InputScheme.RIME_DOUBLE_PINYIN_FLYPY -> doublePinyinLayout.labelZhCn
    InputScheme.FLYPY_TABLE -> "小鹤音形"
    // The custom schema name is trimmed. A null, empty or whitespace-only name falls back to the
    // generic custom label.
    InputScheme.RIME_CUSTOM -> customSchemaName?.trim()?.takeIf { it.isNotEmpty() } ?: "自定义方案"
}

fun nextCycledInputScheme(
    current: InputScheme,
    hasCustomSchema: Boolean = false,
    includeBuiltinFlypyTable: Boolean = false,
): InputScheme {
    // Uses the same helper as the scheme strip, but passes hasCustomSchema,
    // includeBuiltinFlypyTable and null where the strip passes extended, false and the current
    // scheme.
    val options = ToolPanelSchemeHelper.visiblePrimarySchemes(
        hasCustomSchema,
        includeBuiltinFlypyTable,
        null,
    )
    // An empty options list returns RIME_PINYIN as the fallback.
    if (options.isEmpty()) return InputScheme.RIME_PINYIN
    val idx = options.indexOf(current)
    // An unknown current scheme restarts the cycle at the first visible option.
    if (idx < 0) return options.first()
    // Moves one step forward and wraps around. With 4 options and current at index 3, (3 + 1) % 4
    // = 0 returns the first option; at index 1 it returns index 2.
    return options[(idx + 1) % options.size]
}
