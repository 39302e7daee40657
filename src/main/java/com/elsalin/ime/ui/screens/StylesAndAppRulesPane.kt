/*
 * Renders the screen for tone styles and per-app style rules. StylesAndAppRulesPane reads one
 * AppSettings snapshot from settingsState on each recomposition and shows either the style list or
 * the rule list, chosen by a saveable sub-tab index. Dialogs open and close through local mutable
 * flags. Every edit goes back through repository.updateSettings as a transform of the settings
 * passed in, so the pane keeps no copy of styles or rules and redraws from the new State.
 * ToneStyleCard and AppToneRuleCard only hold menu or expansion flags and report taps through
 * their callbacks.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.elsalin.ime.R
import com.elsalin.ime.data.AppRepository
import com.elsalin.ime.data.AppSettings
import com.elsalin.ime.data.AppToneRule
import com.elsalin.ime.data.DefaultPresets
import com.elsalin.ime.data.ToneStyle
import com.elsalin.ime.i18n.AppStrings
import com.elsalin.ime.i18n.LocalAppLanguage
import com.elsalin.ime.i18n.tr

/** One tone style: its card body, and select / edit / delete. */
@Composable
internal fun ToneStyleCard(
    style: ToneStyle,
    isSelected: Boolean,
    appCount: Int,
    onEdit: () -> Unit,
    onSelect: () -> Unit,
    onDelete: (() -> Unit)?,
) {
    // Keyed on style.id, so the flag starts false again whenever this card is composed for a
    // different style id. It lives only in composition and is not saved across recreation.
    val promptExpanded = remember(style.id) { mutableStateOf(false) }
    // A tap anywhere on the card selects it, the same as the lock button below. Selection switches
    // the container to primaryContainer and the border to primary; otherwise the border is the
    // outline color at 40% alpha.
    Card(
        onClick = onSelect,
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(
            containerColor = if (isSelected) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surface,
        ),
        border = BorderStroke(1.dp, if (isSelected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline.copy(alpha = 0.4f)),
        modifier = Modifier.fillMaxWidth(),
    ) {
        // The title joins the emoji and the localized style name with a single space and is padded
        // on every side except the bottom, so it sits directly above the content block.
        Text("${style.emoji} ${AppStrings.toneStyleName(style, LocalAppLanguage.current)}", fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(start = 10.dp, top = 10.dp, end = 10.dp))
        ToneStyleCardContent(style, appCount, promptExpanded).Content()
        Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onSelect) {
                // The lock label takes isLocked from isSelected, so the selected style is the one
                // shown as locked.
                with(ToneStyleCardLockContent(isLocked = isSelected)) { Content() }
            }
            Spacer(Modifier.weight(1f))
            IconButton(onClick = onEdit) { Icon(Icons.Default.Edit, contentDescription = tr("编辑", "Edit", "編輯")) }
            // A null onDelete hides the delete button entirely, so the caller decides which styles
            // can be removed.
            if (onDelete != null) {
                IconButton(onClick = onDelete) { Icon(Icons.Default.Delete, contentDescription = tr("删除", "Delete", "刪除")) }
            }
        }
    }
}

/** One per-app rule: app name, its style picker, on/off and remove. */
@Composable
internal fun AppToneRuleCard(
    rule: AppToneRule,
    styles: List<ToneStyle>,
    onToggle: (Boolean) -> Unit,
    onDelete: () -> Unit,
    onEdit: (String) -> Unit,
) {
    // Read once here so the button label and every dropdown entry use the same language.
    val appLang = LocalAppLanguage.current
    // Plain remember rather than rememberSaveable, so an open menu closes if the card is
    // recreated.
    var pickerOpen by remember { mutableStateOf(false) }
    // Null when rule.styleId matches no style in the list, for example after that style was
    // deleted. The button then shows the pick-a-style prompt instead of a name.
    val style = styles.firstOrNull { it.id == rule.styleId }
    Card(
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.4f)),
        modifier = Modifier.fillMaxWidth(),
    ) {
        Row(modifier = Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(rule.appName, fontWeight = FontWeight.SemiBold)
                Text(rule.packageName, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                TextButton(onClick = { pickerOpen = true }, contentPadding = PaddingValues(0.dp)) {
                    Text(style?.let { "${it.emoji} ${AppStrings.toneStyleName(it, appLang)}" } ?: tr("选择风格", "Pick a style", "選擇風格"))
                }
                // Picking an option closes the menu first and then hands the id to onEdit. The
                // card never changes the rule itself.
                DropdownMenu(expanded = pickerOpen, onDismissRequest = { pickerOpen = false }) {
                    styles.forEach { option ->
                        DropdownMenuItem(
                            text = { Text("${option.emoji} ${AppStrings.toneStyleName(option, appLang)}") },
                            onClick = {
                                pickerOpen = false
                                onEdit(option.id)
                            },
                        )
                    }
                }
            }
            // The switch shows rule.enabled and forwards the new value to onToggle, so it only
            // moves once the caller writes the change and the rule is recomposed.
            Switch(checked = rule.enabled, onCheckedChange = onToggle)
            IconButton(onClick = onDelete) { Icon(Icons.Default.Delete, contentDescription = tr("删除", "Delete", "刪除")) }
        }
    }
}

/** Tone style library and per-app rules, as the second Voice & AI sub-tab. */
@Composable
internal fun StylesAndAppRulesPane(
    repository: AppRepository,
    settingsState: State<AppSettings>,
) {
    val context = LocalContext.current
    val appLang = LocalAppLanguage.current
    // Reading State.value during composition subscribes the pane, so the derived values below are
    // rebuilt on every settings change.
    val settings = settingsState.value
    val styles = settings.styles
    val appRules = settings.appRules
    // The sub-tab index and the search query are saveable and survive recreation. The dialog flags
    // use plain remember, so any open dialog is dropped on recreation.
    val selectedSubTab = rememberSaveable { mutableIntStateOf(0) }
    // Null while showStyleEditor is true means the editor creates a new style rather than editing
    // one.
    val editingStyle = remember { mutableStateOf<ToneStyle?>(null) }
    val showStyleEditor = remember { mutableStateOf(false) }
    val showRestoreStylesConfirm = remember { mutableStateOf(false) }
    val stylePendingDelete = remember { mutableStateOf<ToneStyle?>(null) }
    val ruleSearchQuery = rememberSaveable { mutableStateOf("") }
    val showAddAppRuleDialog = remember { mutableStateOf(false) }
    val showRestoreRulesConfirm = remember { mutableStateOf(false) }
    // Null when selectedManualStyleId matches no current style.
    val lockedStyle = styles.firstOrNull { it.id == settings.selectedManualStyleId }
    // A blank query keeps every rule. Otherwise a rule matches on a case-insensitive substring of
    // its app name or package, so the query "MAIL" matches a package such as org.sample.mail.
    val filteredRules = appRules.filter {
        ruleSearchQuery.value.isBlank() ||
            it.appName.contains(ruleSearchQuery.value, ignoreCase = true) ||
            it.packageName.contains(ruleSearchQuery.value, ignoreCase = true)
    }

    // Item keys carry the prefixes "style_" and "rule_", so a style and a rule with the same id
    // never collide as lazy keys.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 4.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item(key = "tabs") { StylesTabsItem(styles, selectedSubTab, appRules)(this) }
        // Index 0 shows the style library; any other index shows the app rules.
        if (selectedSubTab.intValue == 0) {
            item(key = "actions") { StylesActionsItem(editingStyle, showStyleEditor, showRestoreStylesConfirm)(this) }
            val rows = StyleItemContent(styles, appRules, settingsState, repository, editingStyle, showStyleEditor, stylePendingDelete)
            items(count = styles.size, key = { "style_" + styles[it].id }) { index -> rows(this, index) }
        } else {
            // Receives the count of enabled rules only, not all rules.
            StylesAppAwareItem(settingsState, repository, styles, appLang, lockedStyle, appRules.count { it.enabled })
            item(key = "ruleTools") {
                with(StylesAppAwareItem(ruleSearchQuery, showAddAppRuleDialog, showRestoreRulesConfirm)) { Content() }
            }
            // The placeholder replaces the rows both when there are no rules at all and when the
            // query matches none of them.
            if (filteredRules.isEmpty()) {
                item(key = "rulesEmpty") { AppRulesItem(appRules, ruleSearchQuery) }
            } else {
                val rows = StylesAppAwareItemContent(filteredRules, styles, repository, appLang, context)
                items(count = filteredRules.size, key = { "rule_" + filteredRules[it].id }) { index ->
                    with(rows) { Content(index) }
                }
            }
        }
    }

    if (showStyleEditor.value) {
        val initial = editingStyle.value
        // Filled only for built-in styles, by looking up the factory preset with the same id in
        // DefaultPresets. It is null for custom styles, for new styles, or when no preset has that
        // id.
        val factoryBuiltin = initial?.takeIf { it.isBuiltIn }?.let { s -> DefaultPresets.defaultStyles().firstOrNull { it.id == s.id } }
        // Drafts are keyed on initial, so opening the editor for another style re-seeds every
        // field. A new style starts with empty text and the sparkle emoji.
        val name = remember(initial) { mutableStateOf(initial?.name.orEmpty()) }
        val emoji = remember(initial) { mutableStateOf(initial?.emoji ?: "✨") }
        val summary = remember(initial) { mutableStateOf(initial?.summary.orEmpty()) }
        val prompt = remember(initial) { mutableStateOf(initial?.promptInstruction.orEmpty()) }
        // Clears both flags together, so a later open that does not set editingStyle starts a new
        // style.
        val close = {
            showStyleEditor.value = false
            editingStyle.value = null
        }
        // Save copies the edited style, or a fresh ToneStyle with empty fields, applying the
        // drafts with name, summary and prompt trimmed but the emoji kept as typed. It then
        // replaces the style with the same id in place, keeping list order, or appends it. Save is
        // enabled only when name and prompt contain a non-whitespace character, so "   " cannot be
        // saved.
        AlertDialog(
            onDismissRequest = close,
            title = { Text(if (initial == null) tr("新建风格", "New Style", "新增風格") else tr("编辑风格", "Edit Style", "編輯風格")) },
            text = { ToneStyleEditorDialogContent(summary, prompt, factoryBuiltin, name, appLang, emoji) },
            confirmButton = {
                TextButton(
                    onClick = {
                        val saved = (initial ?: ToneStyle(name = "", emoji = "", summary = "", promptInstruction = ""))
                            .copy(name = name.value.trim(), emoji = emoji.value, summary = summary.value.trim(), promptInstruction = prompt.value.trim())
                        repository.updateSettings { s ->
                            s.copy(styles = if (s.styles.any { it.id == saved.id }) s.styles.map { if (it.id == saved.id) saved else it } else s.styles + saved)
                        }
                        close()
                    },
                    enabled = name.value.isNotBlank() && prompt.value.isNotBlank(),
                ) { Text(tr("保存", "Save", "儲存")) }
            },
            dismissButton = { TextButton(onClick = close) { Text(tr("取消", "Cancel", "取消")) } },
        )
    }
    // The dialog exists only while a style is pending deletion; dismissing it clears the target
    // and removes the dialog.
    stylePendingDelete.value?.let { target ->
        AlertDialog(
            onDismissRequest = { stylePendingDelete.value = null },
            title = { Text(tr("删除风格「${target.name}」？", "Delete style \"${target.name}\"?", "刪除風格「${target.name}」？")) },
            confirmButton = { DeleteStyleButton(repository, target, context, appLang, stylePendingDelete) },
            dismissButton = { TextButton(onClick = { stylePendingDelete.value = null }) { Text(tr("取消", "Cancel", "取消")) } },
        )
    }
    // Confirming goes through RestoreStylesButtonContent, which receives the flag so it can close
    // the dialog; cancel or dismiss just clears the flag.
    if (showRestoreStylesConfirm.value) {
        AlertDialog(
            onDismissRequest = { showRestoreStylesConfirm.value = false },
            title = { Text(tr("恢复内置风格？", "Restore built-in styles?", "還原內建風格？")) },
            confirmButton = { RestoreStylesButtonContent(repository, context, appLang, showRestoreStylesConfirm)() },
            dismissButton = { TextButton(onClick = { showRestoreStylesConfirm.value = false }) { Text(tr("取消", "Cancel", "取消")) } },
        )
    }
    // Same pattern as the style restore dialog, but driven by its own flag and confirmed through
    // RestoreRulesButtonContent.
    if (showRestoreRulesConfirm.value) {
        AlertDialog(
            onDismissRequest = { showRestoreRulesConfirm.value = false },
            title = { Text(tr("恢复预设应用规则？", "Restore preset app rules?", "還原預設應用規則？")) },
            confirmButton = { RestoreRulesButtonContent(repository, context, appLang, showRestoreRulesConfirm)() },
            dismissButton = { TextButton(onClick = { showRestoreRulesConfirm.value = false }) { Text(tr("取消", "Cancel", "取消")) } },
        )
    }
    // Add app rule: pick an installed app or type a package, choose its style; an existing rule for the package is updated.
    if (showAddAppRuleDialog.value) {
        // This state is remembered inside the if block, so it is discarded when the dialog closes.
        // Each reopen starts on input mode 0 with empty fields.
        val inputMode = remember { mutableIntStateOf(0) }
        val appSearch = remember { mutableStateOf("") }
        val packageName = remember { mutableStateOf("") }
        val appName = remember { mutableStateOf("") }
        // Defaults to the first style's id, or an empty id when there are no styles.
        val styleId = remember { mutableStateOf(styles.firstOrNull()?.id.orEmpty()) }
        // The list stays empty until loadInstalledApps returns, and it is loaded again each time
        // the dialog enters composition.
        val installedApps by produceState(emptyList<InstalledAppOption>()) { value = loadInstalledApps(context) }
        var stylePickerOpen by remember { mutableStateOf(false) }
        AlertDialog(
            onDismissRequest = { showAddAppRuleDialog.value = false },
            title = { Text(stringResource(R.string.btn_add_new_app_rule)) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Mode 0 shows the installed-app picker; any other value shows the manual
                    // package and name fields.
                    AddAppRuleSourceTabs(inputMode)
                    if (inputMode.intValue == 0) {
                        OutlinedTextField(value = appSearch.value, onValueChange = { appSearch.value = it }, singleLine = true, label = { Text(stringResource(R.string.hint_search_app_rules)) },
                            trailingIcon = { AddAppRuleClearSearchIcon(appSearch) { Icon(Icons.Default.Clear, contentDescription = null) } })
                        // Uses the same blank-or-case-insensitive-substring rule as the rule
                        // search, over app name and package.
                        val shown = installedApps.filter { appSearch.value.isBlank() || it.appName.contains(appSearch.value, true) || it.packageName.contains(appSearch.value, true) }
                        LazyColumn(modifier = Modifier.heightIn(max = 240.dp)) {
                            // The height is capped at 240dp so a long app list scrolls inside the
                            // dialog instead of stretching it.
                            items(count = shown.size) { i ->
                                val option = shown[i]
                                // The select action receives the draft states and the existing
                                // rule for that package, or null when there is none.
                                TextButton(onClick = AddAppRuleSelectAppAction(option, appRules.firstOrNull { it.packageName == option.packageName }, packageName, appName, styleId)) {
                                    // The check mark compares against the package draft, so a
                                    // package typed in manual mode also marks a matching app here.
                                    Text(if (option.packageName == packageName.value) "✓ ${option.appName}" else option.appName)
                                }
                            }
                        }
                    } else {
                        // Both modes write the same packageName and appName drafts, so switching
                        // modes keeps whatever was chosen or typed.
                        OutlinedTextField(value = packageName.value, onValueChange = { packageName.value = it }, singleLine = true, label = { Text(tr("包名", "Package name", "套件名稱")) })
                        OutlinedTextField(value = appName.value, onValueChange = { appName.value = it }, singleLine = true, label = { Text(tr("应用名称", "App name", "應用名稱")) })
                    }
                    TextButton(onClick = { stylePickerOpen = true }) {
                        // Falls back to the pick-a-style prompt when the style draft is empty or
                        // no longer matches any style.
                        Text(styles.firstOrNull { it.id == styleId.value }?.let { "${it.emoji} ${AppStrings.toneStyleName(it, appLang)}" } ?: tr("选择风格", "Pick a style", "選擇風格"))
                    }
                    DropdownMenu(expanded = stylePickerOpen, onDismissRequest = { stylePickerOpen = false }) {
                        styles.forEach { option ->
                            DropdownMenuItem(text = { Text("${option.emoji} ${AppStrings.toneStyleName(option, appLang)}") }, onClick = {
                                stylePickerOpen = false
                                styleId.value = option.id
                            })
                        }
                    }
                }
            },
            confirmButton = {
                AddAppRuleConfirmButton({ pkg, name, style ->
                    repository.updateSettings { s ->
                        s.copy(appRules = if (s.appRules.any { it.packageName == pkg }) s.appRules.map { if (it.packageName == pkg) it.copy(appName = name, styleId = style) else it } else s.appRules + AppToneRule(packageName = pkg, appName = name, styleId = style))
                    }
                    // Before this line the upsert matches on packageName. A match gets only a new
                    // appName and styleId through copy, keeping its other fields such as enabled;
                    // otherwise a new AppToneRule is appended. Only then does the dialog close.
                    showAddAppRuleDialog.value = false
                }, packageName, appName, styleId) { Text(tr("添加", "Add", "新增")) }
            },
            dismissButton = { TextButton(onClick = { showAddAppRuleDialog.value = false }) { Text(tr("取消", "Cancel", "取消")) } },
        )
    }
}
