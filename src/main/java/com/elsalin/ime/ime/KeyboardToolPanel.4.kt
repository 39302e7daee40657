package com.elsalin.ime.ime

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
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
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elsalin.core.theme.BuiltinThemeCatalog
import com.elsalin.core.theme.OverhangMascotKind
import com.elsalin.ime.data.AppSettings
import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.i18n.AppStrings
import com.elsalin.ime.i18n.LocalAppLanguage
import com.elsalin.ime.i18n.tr
import com.elsalin.ime.theme.ThemeRuntimeResolver
import com.elsalin.ime.ui.components.TypeFreeIcons
import com.elsalin.ime.ui.theme.LocalTypeFreeKeyboardPalette
import com.elsalin.ime.ui.theme.TypeFreeEmerald
import com.elsalin.ime.ui.theme.TypeFreeImeTheme

// Theme quick strip: a scrolling row of theme choices, the mascot toggle, the studio link
// and a close button.
@Composable
private fun ToolPanelThemeQuickStrip(
    settings: AppSettings,
    onThemeSelected: (String) -> Unit,
    onMascotClick: () -> Unit,
    onMoreClick: () -> Unit,
    onCloseClick: () -> Unit
) {
    val palette = LocalTypeFreeKeyboardPalette.current
    val lang = LocalAppLanguage.current
    // Text color for selected or "on" states. It is a lighter green on dark palettes and a darker
    // green on light ones, for contrast against the tinted chip background.
    val selectedColor = Color(if (palette.isDark) 0xFF6EE7B7 else 0xFF047857)
    // The trial theme is previewed only when its id is non-blank and its expiry is positive.
    // Otherwise the strip shows and highlights the active theme.
    val previewThemeId = settings.themeTrialPreviewId
        .takeIf { !it.isNullOrBlank() && settings.themeTrialExpiresAtMs > 0L }
        ?: settings.activeKeyboardThemeId
    // This is keyed on the installed-themes JSON and the preview id only. Other settings changes
    // reuse the cached spec, so a new input that affects lookup must be added here.
    val previewThemeSpec = remember(settings.installedCustomThemesJson, previewThemeId) {
        ThemeRuntimeResolver.findTheme(settings, previewThemeId)
    }
    // A theme that cannot be resolved (null spec) counts as having no mascot.
    val previewMascot = previewThemeSpec?.overhangMascot ?: OverhangMascotKind.NONE
    val mascotAvailable = previewMascot != OverhangMascotKind.NONE
    val installedThemeSpecs = remember(settings.installedCustomThemesJson) {
        ThemeRuntimeResolver.parseInstalledThemes(settings.installedCustomThemesJson)
    }
    // Each choice is (theme id, display name, accent color).
    val themeChoices = remember(installedThemeSpecs, lang) {
        // The accent is kept as a raw ARGB Long and turned into a Color only when the swatch is
        // drawn.
        buildList<Triple<String, String, Long>> {
            // The four fixed built-in choices always come first, in this order, ahead of installed
            // and featured themes.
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
            // At most six installed themes are offered, so the list holds at most 4 fixed + 6
            // installed + 3 featured = 13 chips.
            installedThemeSpecs.take(6).forEach { theme ->
                add(
                    Triple(
                        theme.id,
                        if (lang == AppLang.EN) theme.nameEn else theme.name,
                        theme.colors.accentKeyBg
                    )
                )
            }
            // Ids are compared lowercased so a featured built-in that is already listed, for
            // example as an installed theme, is not added twice. Only the three featured themes
            // are checked; the installed entries are not deduplicated among themselves.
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
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(28.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(5.dp)
    ) {
        // The theme chips, mascot toggle and studio link scroll together in a weighted row. The
        // close button sits outside it, so it stays pinned at the right edge however many chips
        // there are.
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
                    // An 8dp dot filled with the choice's accent color.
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

            // The chip is hidden only when the mascot setting is on and the previewed theme has no
            // mascot. With the setting off, the chip always stays visible so it can be switched
            // back on.
            if (mascotAvailable || !settings.showThemeMascot) {
                Row(
                    modifier = Modifier
                        .fillMaxHeight()
                        .clip(RoundedCornerShape(9.dp))
                        .background(
                            if (settings.showThemeMascot) {
                                // The same emerald tint as the "more" chip marks the mascot as on.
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

            // The studio link is always shown and always styled as active. It only forwards the
            // tap to onMoreClick.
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
        // The close button is a fixed 24dp circle, a little shorter than the 28dp strip so it fits
        // inside the row height.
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

/**
 * A text-only tab label. Selection changes only the color (emerald) and the weight (bold); the
 * padding and shape are the same in both states so tabs do not shift when switched.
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
        color = if (selected) TypeFreeEmerald else palette.keyTextSecondary,
        fontSize = 10.5.sp,
        fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
        modifier = Modifier
            .clip(RoundedCornerShape(8.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 6.dp, vertical = 4.dp)
    )
}

/**
 * A fixed 30dp square action button. A null icon falls back to the "more" glyph, so the button is
 * never empty. The title is used only as the content description.
 */
@Composable
private fun IconToolStripAction(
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
        // With or without an icon, both branches use the same size and tint, so buttons line up in
        // a row.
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
 * A text-only action in list style. `accent` changes only the color; the weight stays Medium in
 * both states.
 */
@Composable
private fun ListToolStripAction(
    title: String,
    accent: Boolean,
    onClick: () -> Unit
) {
    val palette = LocalTypeFreeKeyboardPalette.current
    Text(
        text = title,
        color = if (accent) TypeFreeEmerald else palette.keyTextSecondary,
        fontSize = 10.5.sp,
        fontWeight = FontWeight.Medium,
        modifier = Modifier
            .clip(RoundedCornerShape(10.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 5.dp)
    )
}

/**
 * Dark preview of the full tool panel on the features tab, using sample clipboard, template,
 * prompt and custom-action data. Every callback is a no-op.
 */
@Preview(widthDp = 360, heightDp = 320)
@Composable
private fun KeyboardToolPanelPreview() {
    // The preview settings set the active theme to obsidian_dark with no trial id, so that chip
    // shows as selected.
    val settings = AppSettings(
        showMascot = true,
        showThemeMascot = true,
        largeCandidateText = true,
        activeKeyboardThemeId = "obsidian_dark"
    )
    TypeFreeImeTheme(darkTheme = true, settings = settings) {
        Box(Modifier.background(LocalTypeFreeKeyboardPalette.current.keyboardBg)) {
            KeyboardToolPanel(
                panel = KeyboardPanelState.TOOLS,
                activeToolboxTab = ToolboxTab.FEATURES,
                clipboardEntries = listOf(
                    ClipboardEntry(id = 1, content = "复制项预览"),
                    ClipboardEntry(id = 2, content = "剪贴板内容示例")
                ),
                settings = settings,
                editContextActions = pagedRegularToolActions(
                    actions = listOf(
                        RegularToolAction("select_all", "全选", TypeFreeIcons.edit) {},
                        RegularToolAction("cursor_left", "←", null, isRepeatable = true) {},
                        RegularToolAction("cursor_right", "→", null, isRepeatable = true) {},
                        RegularToolAction("backspace", "⌫", null, isDanger = true, isRepeatable = true) {},
                        RegularToolAction("move_start", "⇤", null) {},
                        RegularToolAction("move_end", "⇥", null) {}
                    ).withClipboardActions(
                        SystemClipboardAction(
                            actionId = "paste",
                            title = "粘贴",
                            icon = TypeFreeIcons.paste,
                            isEnabled = true,
                            onClick = {},
                            onLongClick = {}
                        ),
                        SystemClipboardAction(
                            actionId = "copy",
                            title = "复制",
                            icon = TypeFreeIcons.copy,
                            isEnabled = true,
                            onClick = {},
                            onLongClick = {}
                        ),
                        SystemClipboardAction(
                            actionId = "cut",
                            title = "剪切",
                            icon = TypeFreeIcons.cut,
                            isEnabled = true,
                            onClick = {},
                            onLongClick = {}
                        )
                    )
                ),
                switchChips = listOf(
                    KeyboardActionChip(
                        actionId = "one_hand",
                        label = "一手模式",
                        icon = TypeFreeIcons.fullKeyboard,
                        isSelected = false,
                        onClick = {}
                    ),
                    KeyboardActionChip(
                        actionId = "tone_off",
                        label = "音调关闭",
                        icon = TypeFreeIcons.toneDisabled,
                        isSelected = true,
                        onClick = {}
                    )
                ),
                templateItems = listOf(
                    QuickTemplateActionItem("1", "简历片段", "姓名：\n教育：\n经历："),
                    QuickTemplateActionItem("2", "客服回复", "您好，我们已经收到您的问题。")
                ),
                prompts = listOf(
                    AiPromptPreset(id = "rewrite", label = "润色", prompt = "润色", builtIn = true),
                    AiPromptPreset(id = "reply", label = "回复", prompt = "回复", builtIn = true)
                ),
                toneEnabled = false,
                clipboardImeEnabled = true,
                clipboardSearch = "",
                fullKeyboard = false,
                floatingEnabled = false,
                assistantStreaming = false,
                showPromptManager = false,
                customToolActions = listOf(
                    CustomToolAction(
                        id = "selection_translate",
                        label = "选区翻译",
                        prompt = "把以下文本翻译成中文：",
                        builtIn = true
                    ),
                    CustomToolAction(
                        id = "selection_shorten",
                        label = "精简表达",
                        prompt = "把以下文本改写得更简洁：",
                        builtIn = true
                    ),
                    CustomToolAction(
                        id = "selection_summary",
                        label = "生成摘要",
                        prompt = "请把以下文本总结成 3 条要点：",
                        builtIn = true
                    )
                ),
                selectedText = "",
                selectionState = null,
                cursorState = null,
                onOpenAggregateSearch = {},
                onAggregateSearchQueryChange = {},
                onToolboxTabChange = {},
                onCloseOverlay = {},
                onAggregateSearchOpen = {},
                onAggregateSearchBack = {},
                onMoreToolActionsOpen = {},
                onFloatingPermissionOpen = {},
                onFloatingToggle = {},
                onClipboardImeEnable = {},
                onClipboardSearchChange = {},
                onAssistantMenuOpen = {},
                onAssistantMenuClose = {},
                onAssistantSheetDismiss = {},
                onMoreToolsOpen = {},
                onLockOpen = {},
                onEmojiOpen = {},
                onConfirm = {},
                onInputInsert = {},
                onInputEmoji = {},
                onInputDelete = {},
                onNavigationAction = { _, _, _ -> },
                selectedCustomToolAction = null,
                onCustomToolActionSelect = {},
                onCustomToolActionRun = {},
                onRefreshClipboardHistory = {},
                onCreateQuickTemplate = {},
                onCreateAiPrompt = {},
                onRefreshAiPrompts = {},
                onEditCustomToolAction = {},
                onDeleteCustomToolAction = {},
                onCreateCustomToolAction = {},
                onToneToggle = {},
                onClipboardImeToggle = {},
                onQuickTemplateSelect = {},
                onQuickTemplateLongPress = {},
                onQuickTemplateDelete = {},
                onAiPromptSelect = {},
                onAiPromptLongPress = {},
                onAiPromptDelete = {},
                onClipboardSelect = {},
                onClipboardLongPress = {},
                onClipboardDelete = {},
                icon = {
                    Box(modifier = Modifier.size(16.dp).background(Color.Transparent))
                    Text("预览", color = Color.White)
                }
            )
        }
    }
}

/**
 * Light preview of the action grid. It covers the selected, long-label, danger and repeatable
 * variants.
 */
@Preview(widthDp = 360, heightDp = 320)
@Composable
private fun RegularToolActionGridPreview() {
    TypeFreeImeTheme(darkTheme = false) {
            RegularToolActionGrid(
            actions = listOf(
                RegularToolAction("preview", "预览", TypeFreeIcons.keyboard, isSelected = true) {},
                RegularToolAction("preview_long", "更长标签", TypeFreeIcons.settingsDashboard) {},
                RegularToolAction("preview_danger", "删除", TypeFreeIcons.backspace, isDanger = true, isRepeatable = true) {},
                RegularToolAction("preview_repeat", "光标左移", TypeFreeIcons.arrowLeft, isRepeatable = true) {}
            )
        )
    }
}

/**
 * Light preview of a chip label with a longer title and an icon.
 */
@Preview(widthDp = 360, heightDp = 320)
@Composable
private fun OverlayChipLabelPreview() {
    TypeFreeImeTheme(darkTheme = false) {
        OverlayChipLabel(title = "更长的工具标签", icon = TypeFreeIcons.sparkles)
    }
}
