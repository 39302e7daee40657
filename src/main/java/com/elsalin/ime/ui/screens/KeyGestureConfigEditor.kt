/*
 * Shows a settings card with a keyboard preview, and lets the user rebind each key's swipe-up and
 * long-press gestures through a dialog. The card builds the active profile from
 * settings.customKeyGesturesJson with KeyGestureConfigCodec. Tapping a preview key sets
 * editingKey, which opens KeyGestureBindingDialog. On save, the dialog's fields pass through
 * buildSpec, and the merged profile is written back through repository.updateSettings. The new
 * settings value then causes the profile to be rebuilt. localizedPreviewKeycapBadge turns each
 * stored spec into the short, language-specific text drawn on the preview keycaps.
 */
package com.elsalin.ime.ui.screens

import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.TouchApp
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.text.font.FontWeight
import com.elsalin.ime.data.AppRepository
import com.elsalin.ime.data.AppSettings
import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.i18n.AppStrings
import com.elsalin.ime.i18n.LocalAppLanguage
import com.elsalin.ime.i18n.tr
import java.util.Locale

/**
 * Picks the preview badge for a binding. Editor shortcuts are matched by their shortcut name.
 * Every other kind is matched by the badge text that compactKeycapBadge returns. Each known value
 * is replaced with one of three variants chosen by lang. Unmatched values are returned unchanged,
 * so a user-typed label always shows exactly as typed.
 */
internal fun localizedPreviewKeycapBadge(spec: KeyGestureBindingSpec, lang: AppLang): String {
    // A disabled gesture always shows a dash, whatever label it carries.
    if (spec.type == KeyGestureActionKind.NONE) return "—"
    if (spec.type == KeyGestureActionKind.EDITOR_SHORTCUT) {
        // Upper-casing with Locale.ROOT keeps the match independent of the device locale, so
        // "copy" still matches "COPY". A null shortcut falls to the else branch and uses the
        // generic badge.
        return when (spec.editorShortcut?.uppercase(Locale.ROOT)) {
            "SELECT_ALL" -> AppStrings.pick(lang, "全", "All", "全")
            "CUT" -> AppStrings.pick(lang, "剪", "Cut", "剪")
            "COPY" -> AppStrings.pick(lang, "复", "Cpy", "複")
            "PASTE" -> AppStrings.pick(lang, "粘", "Pst", "貼")
            else -> spec.compactKeycapBadge()
        }
    }
    // These cases match the literal fallback labels that buildSpec stores, such as "撤回", "重复" and
    // "全角", and the single-character shortcut badges. Only exact matches are translated, so a
    // label like "撤回2" passes through as is.
    return when (val raw = spec.compactKeycapBadge()) {
        "全" -> AppStrings.pick(lang, "全", "All", "全")
        "剪" -> AppStrings.pick(lang, "剪", "Cut", "剪")
        "复" -> AppStrings.pick(lang, "复", "Cpy", "複")
        "粘" -> AppStrings.pick(lang, "粘", "Pst", "貼")
        "全角" -> AppStrings.pick(lang, "全角", "FW", "全形")
        "撤回" -> AppStrings.pick(lang, "撤回", "Undo", "復原")
        "重复" -> AppStrings.pick(lang, "重复", "Redo", "重複")
        else -> raw
    }
}

/**
 * Settings card that owns the editing flow. It reads the stored JSON, shows the preview, opens the
 * dialog for the tapped key, and persists the result. State shared with the dialog is limited to
 * editingKey and the values passed in as parameters.
 */
@Composable
fun KeyGestureCustomizerCard(
    repository: AppRepository,
    settings: AppSettings,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val lang = LocalAppLanguage.current
    // Keyed on the stored JSON string, so the profile is rebuilt only when that string changes.
    // This happens after a save or a reset updates the settings.
    val profile = remember(settings.customKeyGesturesJson) {
        KeyGestureConfigCodec.fromJsonOrDefault(settings.customKeyGesturesJson)
    }
    // Built once and kept for the life of this composition. It is the baseline for the
    // isCustomized checks and for the dialog's per-key defaults.
    val defaults = remember { KeyGestureConfigCodec.defaultProfile() }
    // Drives both the Reset pill's enabled state and the status line below the header.
    val isCustomized = remember(profile) {
        KeyGestureConfigCodec.isCustomized(profile)
    }
    // Null means no dialog is open. Any non-null value is the tapped key, and the dialog is shown
    // for it.
    var editingKey by remember { mutableStateOf<Char?>(null) }

    Card(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surface,
        ),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.55f)),
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Reset writes an empty string to customKeyGesturesJson and confirms with a toast. The
            // remembered profile then rebuilds from that value, and the pill stays disabled while
            // isCustomized is false.
            SettingsSectionHeader(
                icon = Icons.Rounded.TouchApp,
                iconContainerColor = MaterialTheme.colorScheme.tertiaryContainer,
                iconTint = MaterialTheme.colorScheme.onTertiaryContainer,
                title = tr("按键手势自定义", "Key Swipe Customization", "按鍵手勢自訂"),
                subtitle = tr(
                    "按下点字后上滑与长按，直接快捷上屏",
                    "Swipe up or long-press on a key to commit quick actions",
                    "按下點字後上滑與長按，直接快捷上屏",
                ),
                leading = {
                    EdgeMiniSwipeHintIcon(size = 26.dp)
                },
                actions = {
                    SettingsOutlinedActionPill(
                        text = tr("重置", "Reset", "重置"),
                        enabled = isCustomized,
                        onClick = {
                            repository.updateSettings { it.copy(customKeyGesturesJson = "") }
                            Toast.makeText(
                                context,
                                AppStrings.pick(lang, "已恢复默认手势", "Restored default gestures", "已還原預設手勢"),
                                Toast.LENGTH_SHORT,
                            ).show()
                        },
                        modifier = Modifier.compactPillHeight(),
                    )
                },
            )

            // Status line that mirrors isCustomized, so it always agrees with the Reset pill's
            // enabled state.
            Text(
                text = if (isCustomized) tr(
                    "已启用自定义手势",
                    "Custom gestures enabled",
                    "已啟用自訂手勢",
                ) else tr(
                    "当前为默认手势",
                    "Using default gestures",
                    "目前為預設手勢",
                ),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )

            // Each keycap shows its badge through localizedPreviewKeycapBadge in the current
            // language. A tap only records the key; the dialog below reacts to that change.
            EdgeKeyboardPreviewHost {
                GestureBoardPreviewKeyboard(
                    profile = profile,
                    defaults = defaults,
                    badgeText = { spec -> localizedPreviewKeycapBadge(spec, lang) },
                onKeyTap = { key -> editingKey = key },
            )
            }
        }
    }

    // Keys with no entry in the profile or in the defaults are given a NONE spec. The dialog
    // therefore always receives non-null values for both gestures.
    editingKey?.let { key ->
        val existing = profile.swipeUp[key] ?: KeyGestureBindingSpec(
            type = KeyGestureActionKind.NONE,
        )
        val existingLong = profile.longPress[key] ?: KeyGestureBindingSpec(
            type = KeyGestureActionKind.NONE,
        )
        // The defaults for this key are passed separately as fallbacks, so the dialog's Defaults
        // button can restore them without touching the saved profile.
        val baseSwipe = defaults.swipeUp[key] ?: KeyGestureBindingSpec(
            type = KeyGestureActionKind.NONE,
        )
        val baseLong = defaults.longPress[key] ?: KeyGestureBindingSpec(
            type = KeyGestureActionKind.NONE,
        )
        // onSave copies both maps and replaces this key's entries in each. Both gestures are
        // always written together, even if only one tab was edited. The dialog closes by clearing
        // editingKey, followed by a toast.
        KeyGestureBindingDialog(
            key = key,
            swipeDefault = existing,
            longDefault = existingLong,
            swipeFallback = baseSwipe,
            longFallback = baseLong,
            onDismiss = { editingKey = null },
            onSave = { newSwipe, newLong ->
                val updated = profile.swipeUp.toMutableMap()
                updated[key] = newSwipe
                val updatedLong = profile.longPress.toMutableMap()
                updatedLong[key] = newLong
                val merged = KeyGestureProfileSpec(updated, updatedLong)
                repository.updateSettings {
                    // The profile is stored only when it still differs from the defaults. If the
                    // user sets every key back to its defaults, an empty string is stored, the
                    // card shows "Using default gestures", and Reset becomes disabled.
                    it.copy(
                        customKeyGesturesJson = if (KeyGestureConfigCodec.isCustomized(merged)) {
                            // Encodes the merged profile with toDeltaJson; the empty-string branch
                            // is taken only when isCustomized reports no difference from the
                            // defaults.
                            KeyGestureConfigCodec.toDeltaJson(merged)
                        } else {
                            ""
                        },
                    )
                }
                editingKey = null
                Toast.makeText(
                    context,
                    AppStrings.pick(lang, "已保存 ${key.uppercaseChar()} 键手势设置", "Saved gestures for key ${key.uppercaseChar()}", "已儲存 ${key.uppercaseChar()} 鍵手勢設定"),
                    Toast.LENGTH_SHORT,
                ).show()
            },
        )
    }
}

/**
 * Editor for one key's two gestures. Each gesture has its own set of kind, text, right text, label
 * and shortcut fields. The tab index decides which set is shown and edited. Nothing is reported
 * back until Save calls onSave with both built specs, or the user dismisses.
 */
@Composable
internal fun KeyGestureBindingDialog(
    key: Char,
    swipeDefault: KeyGestureBindingSpec,
    longDefault: KeyGestureBindingSpec,
    swipeFallback: KeyGestureBindingSpec,
    longFallback: KeyGestureBindingSpec,
    onDismiss: () -> Unit,
    onSave: (KeyGestureBindingSpec, KeyGestureBindingSpec) -> Unit,
) {
    val lang = LocalAppLanguage.current

    // Tab 0 is swipe-up; any other value is treated as long press by every branch below. Because
    // the state is keyed on the key, it survives configuration changes and starts fresh when a
    // different key is opened.
    var gestureTab by rememberSaveable(key) { mutableIntStateOf(0) }

    // Seeded from swipeDefault only when the state is first created for this key. A later change
    // to the parameter does not overwrite fields the user has edited.
    var swipeKind by rememberSaveable(key) { mutableStateOf(swipeDefault.type) }
    var swipeText by rememberSaveable(key) { mutableStateOf(swipeDefault.text) }
    var swipeRightText by rememberSaveable(key) { mutableStateOf(swipeDefault.rightText) }
    var swipeLabel by rememberSaveable(key) { mutableStateOf(swipeDefault.label) }
    // A missing shortcut starts as SELECT_ALL. Switching the kind to EDITOR_SHORTCUT therefore
    // always shows a valid selection.
    var swipeShortcut by rememberSaveable(key) {
        mutableStateOf(swipeDefault.editorShortcut ?: EditorShortcutOption.SELECT_ALL.wireName)
    }

    var longKind by rememberSaveable(key) { mutableStateOf(longDefault.type) }
    var longText by rememberSaveable(key) { mutableStateOf(longDefault.text) }
    var longRightText by rememberSaveable(key) { mutableStateOf(longDefault.rightText) }
    var longLabel by rememberSaveable(key) { mutableStateOf(longDefault.label) }
    // Same seeding rule as the swipe shortcut, applied to the long-press set of fields.
    var longShortcut by rememberSaveable(key) {
        mutableStateOf(longDefault.editorShortcut ?: EditorShortcutOption.SELECT_ALL.wireName)
    }

    // Each setter writes to whichever gesture's field set the current tab selects. This lets the
    // shared controls below serve both gestures.
    fun setKind(k: KeyGestureActionKind) {
        if (gestureTab == 0) swipeKind = k else longKind = k
    }
    fun setText(s: String) {
        if (gestureTab == 0) swipeText = s else longText = s
    }
    fun setRight(s: String) {
        if (gestureTab == 0) swipeRightText = s else longRightText = s
    }
    fun setLabel(s: String) {
        if (gestureTab == 0) swipeLabel = s else longLabel = s
    }
    fun setShortcut(s: String) {
        if (gestureTab == 0) swipeShortcut = s else longShortcut = s
    }


    // Save builds specs from both field sets, not just the visible tab. Edits made on one tab and
    // then left are kept and saved together.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = {
                    val swipe = buildSpec(swipeKind, swipeText, swipeRightText, swipeLabel, swipeShortcut)
                    val longP = buildSpec(longKind, longText, longRightText, longLabel, longShortcut)
                    onSave(swipe, longP)
                },
            ) {
                // The button text is resolved with tr for the current language.
                Text(tr("保存", "Save", "儲存"))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(tr("取消", "Cancel", "取消"))
            }
        },
        title = {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The title shows the key in upper case; "q" shows as "Q".
                KeyboardLabelText(
                    label = BilingualLabel(
                        primary = "${key.uppercaseChar()} " + tr("键手势配置", "Key Gesture Config", "鍵手勢設定"),
                        stacked = true,
                    ),
                    primaryFontSize = 14.sp,
                    secondaryFontSize = 14.sp,
                    stacked = true,
                    centered = true,
                )
                // Restores both gestures of this key to the built-in defaults
                TextButton(
                    onClick = {
                        swipeKind = swipeFallback.type
                        swipeText = swipeFallback.text
                        swipeRightText = swipeFallback.rightText
                        swipeLabel = swipeFallback.label
                        swipeShortcut = swipeFallback.editorShortcut ?: EditorShortcutOption.SELECT_ALL.wireName
                        longKind = longFallback.type
                        longText = longFallback.text
                        longRightText = longFallback.rightText
                        longLabel = longFallback.label
                        longShortcut = longFallback.editorShortcut ?: EditorShortcutOption.SELECT_ALL.wireName
                    },
                ) {
                    Text(tr("恢复默认", "Defaults", "還原預設"))
                }
            }
        },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The tab selector only changes gestureTab. Both field sets stay in memory, so
                // switching tabs never discards input.
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(10.dp),
                    color = MaterialTheme.colorScheme.surfaceVariant,
                ) {
                    GestureTabSelector(
                        gestureTab = gestureTab,
                        onSelect = { gestureTab = it },
                    )
                }

                // Snapshot of the active gesture's fields for this composition. The setters above
                // write back to the matching state.
                val activeKind = if (gestureTab == 0) swipeKind else longKind
                val activeText = if (gestureTab == 0) swipeText else longText
                val activeRight = if (gestureTab == 0) swipeRightText else longRightText
                val activeLabel = if (gestureTab == 0) swipeLabel else longLabel
                val activeShortcut = if (gestureTab == 0) swipeShortcut else longShortcut
                // Shared by every kind except EDITOR_SHORTCUT and NONE. Input is cut to four
                // characters as it is typed, so pasting "Hello" leaves "Hell".
                val keycapLabelField: @Composable () -> Unit = {
                    OutlinedTextField(
                        value = activeLabel,
                        onValueChange = { setLabel(it.take(4)) },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text(tr("键帽标签", "Keycap Label", "鍵帽標籤")) },
                        singleLine = true,
                        shape = RoundedCornerShape(10.dp),
                    )
                }

                Text(
                    text = tr("动作类型", "Action Type", "動作類型"),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.labelMedium,
                )
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // A chip changes only the active gesture's kind. The text and label fields
                    // keep their values, so switching back to an earlier kind restores what was
                    // typed.
                    KeyGestureKindChips(activeKind = activeKind, onSelect = ::setKind, lang = lang)
                }

                HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.25f))

                // The fields shown depend on the active kind. A field that is hidden keeps its
                // value, but buildSpec ignores it for kinds that do not use it.
                when (activeKind) {
                    KeyGestureActionKind.COMMIT_TEXT -> {
                        // Single-line field for the text this gesture commits.
                        OutlinedTextField(
                            value = activeText,
                            onValueChange = ::setText,
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text(tr("上屏内容", "Text to Commit", "上屏內容")) },
                            placeholder = { Text(tr("输入要上屏的文字", "Enter text to commit", "輸入要上屏的文字")) },
                            singleLine = true,
                            shape = RoundedCornerShape(10.dp),
                        )
                        FlowRow(
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalArrangement = Arrangement.spacedBy(4.dp),
                        ) {
                            // Each entry is (chip name, text to commit, keycap label). The
                            // full-width-space label comes from tr, so the stored label depends on
                            // the interface language when it is picked.
                            val presets = listOf(
                                Triple("Tab", "\t", "Tab"),
                                Triple(
                                    tr("全角空格", "Full-Width Space", "全形空白"),
                                    "　",
                                    tr("全角", "FW", "全形"),
                                ),
                                Triple("……", "……", "……"),
                                Triple("——", "——", "——"),
                                Triple("→", "→", "→"),
                            )
                            // A preset overwrites both the text and the label of the active
                            // gesture, replacing any label the user typed earlier.
                            KeyGestureBindingPresets(
                                presets = presets,
                                onSelect = { text, label ->
                                    if (gestureTab == 0) {
                                        swipeText = text
                                        swipeLabel = label
                                    } else {
                                        longText = text
                                        longLabel = label
                                    }
                                },
                            )
                        }
                        keycapLabelField()
                    }
                    // The left side is stored in text and the right side in rightText. The label
                    // fallback in buildSpec joins them.
                    KeyGestureActionKind.COMMIT_PAIRED -> {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            OutlinedTextField(
                                value = activeText,
                                onValueChange = ::setText,
                                modifier = Modifier.weight(1f),
                                label = { Text(tr("左侧", "Left", "左側")) },
                                placeholder = { Text("(") },
                                singleLine = true,
                                shape = RoundedCornerShape(10.dp),
                            )
                            OutlinedTextField(
                                value = activeRight,
                                onValueChange = ::setRight,
                                modifier = Modifier.weight(1f),
                                label = { Text(tr("右侧", "Right", "右側")) },
                                placeholder = { Text(")") },
                                singleLine = true,
                                shape = RoundedCornerShape(10.dp),
                            )
                        }
                        keycapLabelField()
                    }
                    KeyGestureActionKind.EDITOR_SHORTCUT -> {
                        FlowRow(
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            // Choosing a shortcut also replaces the active label with that chip's
                            // default badge. Any custom label is lost unless it is retyped.
                            EditorShortcutChips(
                                activeShortcut = activeShortcut,
                                onSelect = { wire, defaultBadge ->
                                    setShortcut(wire)
                                    if (gestureTab == 0) swipeLabel = defaultBadge
                                    else longLabel = defaultBadge
                                },
                                lang = lang,
                            )
                        }
                    }
                    // Undo needs no text, only an optional label; buildSpec supplies "撤回" when the
                    // label is blank.
                    KeyGestureActionKind.UNDO_LAST -> {
                        Text(
                            text = tr(
                                "触发后撤回最近一次上屏内容。",
                                "Reverts the most recently committed text when triggered.",
                                "觸發後復原最近一次上屏內容。",
                            ),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        keycapLabelField()
                    }
                    // Repeat needs no text either; buildSpec supplies "重复" when the label is
                    // blank.
                    KeyGestureActionKind.REPEAT_LAST -> {
                        Text(
                            text = tr(
                                "触发后重复输入上一次已上屏的文字。",
                                "Commits the previously entered text again when triggered.",
                                "觸發後重複輸入上一次已上屏的文字。",
                            ),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        keycapLabelField()
                    }
                    // Only an explanation is shown; buildSpec drops every field for this kind.
                    KeyGestureActionKind.NONE -> {
                        Text(
                            text = tr("已禁用该按键的此手势触发。", "This gesture is disabled for this key.", "已停用該按鍵的此手勢觸發。"),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
        },
    )
}

/**
 * Turns the dialog's raw fields into a spec, keeping only the fields the kind uses. The label is
 * trimmed, and a blank label gets a derived fallback, so most kinds always end up with a non-empty
 * badge.
 */
internal fun buildSpec(kind: KeyGestureActionKind, text: String, right: String, label: String, shortcut: String): KeyGestureBindingSpec {
    return when (kind) {
        // A disabled gesture always stores an empty label, whatever was typed.
        KeyGestureActionKind.NONE -> KeyGestureBindingSpec(KeyGestureActionKind.NONE, label = "")
        KeyGestureActionKind.COMMIT_TEXT -> {
            // Fallback label for committed text: "\t" gives "Tab", the full-width space gives
            // "全角", and anything else gives its first four characters, so "hello" gives "hell". An
            // empty text leaves the label empty. rightText is cleared so stale paired input is not
            // stored.
            val lab = label.trim().ifEmpty {
                when (text) {
                    "\t" -> "Tab"
                    "　" -> "全角"
                    else -> text.take(4)
                }
            }
            KeyGestureBindingSpec(type = kind, text = text, rightText = "", label = lab)
        }
        KeyGestureActionKind.COMMIT_PAIRED -> {
            // Fallback label for a pair is the two sides joined and cut to four characters: "("
            // and ")" give "()", while "<<" and ">>" give "<<>>".
            val lab = label.trim().ifEmpty { (text + right).take(4) }
            KeyGestureBindingSpec(type = kind, text = text, rightText = right, label = lab)
        }
        KeyGestureActionKind.UNDO_LAST -> {
            // These defaults are the literal values that localizedPreviewKeycapBadge translates
            // for the preview.
            val lab = label.trim().ifEmpty { "撤回" }
            KeyGestureBindingSpec(type = kind, label = lab)
        }
        KeyGestureActionKind.REPEAT_LAST -> {
            val lab = label.trim().ifEmpty { "重复" }
            KeyGestureBindingSpec(type = kind, label = lab)
        }
        KeyGestureActionKind.EDITOR_SHORTCUT -> {
            // An unknown or empty wire name falls back to SELECT_ALL, so the stored shortcut
            // always names a real option. A blank label becomes the first character of that
            // option's label.
            val opt = EditorShortcutOption.entries.firstOrNull { it.wireName == shortcut } ?: EditorShortcutOption.SELECT_ALL
            val lab = label.trim().ifEmpty { opt.label.take(1) }
            KeyGestureBindingSpec(type = kind, label = lab, editorShortcut = opt.wireName)
        }
    }
}
