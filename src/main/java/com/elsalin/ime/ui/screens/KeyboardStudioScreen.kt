/*
 * Builds the keyboard settings tab: a row of four sub-tab buttons picks one pane, with the
 * dictionary pane drawn as a lazy list and every other pane inside one scrolling column. Settings
 * come from the repository's settings flow and the RIME deployment state comes from the app-wide
 * data manager. Both are collected as Compose state, so any change recomposes the panes. Edits go
 * back through repository.updateSettings, while scheme switches and file imports run on coroutines
 * started from remembered scopes. The hotword pane keeps its search, filter, selection and dialog
 * flags as local state and draws its dialogs after the list so they appear above it.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.material3.OutlinedTextField
import com.elsalin.ime.data.SnippetEntry
import com.elsalin.ime.data.DictionarySource
import com.elsalin.ime.data.DictionaryEntry
import com.elsalin.ime.data.DefaultPresets
import com.elsalin.ime.data.AppSettings
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.State
import androidx.compose.runtime.MutableState
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.material3.AlertDialog
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.layout.PaddingValues
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import com.elsalin.ime.i18n.AppLang
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.elsalin.ime.TypeFreeApp
import com.elsalin.ime.data.AppRepository
import com.elsalin.ime.data.InputScheme
import com.elsalin.ime.data.ThemePreference
import com.elsalin.ime.i18n.LocalAppLanguage
import com.elsalin.ime.i18n.tr
import com.elsalin.ime.ime.engine.RimeDeploymentState
import com.elsalin.ime.pro.ProEntitlementManager
import com.elsalin.ime.pro.ProPaywallSheet
import com.elsalin.ime.ui.AppDestinations
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import com.elsalin.ime.ime.engine.RimeDataManager
import com.elsalin.ime.ime.flypy.FlypyDictionary
import android.net.Uri
import kotlinx.coroutines.CoroutineScope

/** 用户词条计数；失败时返回 0 */
suspend fun countUserPhrases(manager: RimeDataManager, schemaIdForCount: String): Int =
    runCatching {
        // Any exception from getting the editor or listing phrases makes the whole count 0, never
        // a partial sum of one list.
        val editor = manager.getUserPhraseEditor(schemaIdForCount)
        // The count is the sum of two listPhrases calls, one with true and one with false, so a
        // phrase reported by both calls is counted twice.
        editor.listPhrases(true).size + editor.listPhrases(false).size
    }.getOrDefault(0)

/**
 * Keyboard tab: scheme and layout, key gestures, dictionaries, and the theme bazaar, one sub-tab
 * each (AppDestinations.SUBTAB_KB_*).
 */
@Composable
fun KeyboardStudioScreen(
    repository: AppRepository,
    selectedSubTab: Int,
    onSubTabSelected: (Int) -> Unit,
) {
    val context = LocalContext.current
    val appLang = LocalAppLanguage.current
    val scope = rememberCoroutineScope()
    // The State object is kept as well as its value, because some helpers below read settingsState
    // later, when they run, instead of using the snapshot taken in this composition.
    val settingsState = repository.settings.collectAsState()
    // This is the snapshot for this composition; lambdas created below capture it and see the
    // values as they were when this frame was built.
    val settings = settingsState.value
    val manager = TypeFreeApp.instance.rimeDataManager
    val rimeDeployState = manager.deploymentState.collectAsState()
    // ready is null unless deployment is Ready, so hasExtIce further down becomes false while
    // deploying or after a failure.
    val ready = rimeDeployState.value as? RimeDeploymentState.Ready
    val showCheatSheetDialog = remember { mutableStateOf(false) }
    // A non-null value is the feature key that opened the paywall; the theme bazaar pane sets it,
    // and the sheet at the end of this function shows while it is non-null.
    val showPaywallForFeature = remember { mutableStateOf<String?>(null) }

    // OpenDocument returns null when the user cancels the picker, so a cancelled pick starts no
    // mount.
    val pinyinUserDictPickerLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) {
            // The mount runs on the composition's scope, so leaving this screen cancels an
            // unfinished mount.
            scope.launch { mountPinyinUserDict(context, uri, appLang, manager, settings) }
        }
    }
    val rimeZipPickerLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) scope.launch { importRimeZipPackage(repository, context, appLang, uri) }
    }

    Column(modifier = Modifier.fillMaxSize()) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // The position of each label in this list is the index passed to onSubTabSelected and
            // compared with AppDestinations.SUBTAB_KB_* below, so the order has to match those
            // constants.
            listOf(
                tr("方案", "Scheme", "方案"),
                tr("手势", "Gestures", "手勢"),
                tr("词库", "Dictionary", "詞庫"),
                tr("主题", "Themes", "主題"),
            ).forEachIndexed { index, label ->
                SegmentedTabButton(
                    label = label,
                    selected = selectedSubTab == index,
                    onClick = { onSubTabSelected(index) },
                    modifier = Modifier.weight(1f),
                )
            }
        }
        // The dictionary sub-tab lists hotwords lazily, so it is not put inside the scrolling column.
        if (selectedSubTab == AppDestinations.SUBTAB_KB_DICT) {
            // The trailing lambda is HotwordsDictionaryPane's tools slot, which it draws as the
            // first lazy item above the Rime card, snippets and hotwords.
            HotwordsDictionaryPane(repository = repository, settingsState = settingsState) {
                SettingsGroupCard {
                    // Each dictionary flag is worked out again on every recomposition, so the pane
                    // reflects newly mounted or removed dictionaries as soon as the deployment
                    // state changes.
                    with(
                        KeyboardDictionaryPaneContent(
                            isDeployingRime = rimeDeployState.value is RimeDeploymentState.Deploying,
                            scope = scope,
                            manager = manager,
                            context = context,
                            lang = appLang,
                            hasTencentIce = manager.hasTencentRimeIceDictionary(),
                            pinyinUserDictPickerLauncher = pinyinUserDictPickerLauncher,
                            rimeDeployState = rimeDeployState.value,
                            hasFullIce = manager.hasFullRimeIceDictionary(),
                            hasExtIce = ready?.hasExtRimeIce == true,
                            rimeZipPickerLauncher = rimeZipPickerLauncher,
                            settings = settings,
                        ),
                    ) { Content() }
                }
                // The advanced codetable card is shown only for the two codetable schemes, which
                // is why isCodetableMode can be passed as a constant true.
                if (settings.inputScheme == InputScheme.RIME_CUSTOM || settings.inputScheme == InputScheme.FLYPY_TABLE) {
                    CodetableAdvancedManagementCard(
                        repository = repository,
                        settings = settings,
                        activeProfile = manager.activeSchemaProfile,
                        deployState = rimeDeployState.value,
                        isCodetableMode = true,
                    )
                }
                // isDark is true only for an explicit DARK preference; any other preference value
                // gives false here.
                VoiceHotwordsCardContent(repository = repository, isDark = settings.themePreference == ThemePreference.DARK, settings = settingsState)
            }
        } else Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 4.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // The else branch also catches any index not matched above, so an unknown sub-tab
            // falls back to the scheme pane.
            when (selectedSubTab) {
                AppDestinations.SUBTAB_KB_GESTURE -> KeyGestureCustomizerCard(repository = repository, settings = settings)
                AppDestinations.SUBTAB_KB_THEME_BAZAAR -> ThemeBazaarStudioPane(
                    repository = repository,
                    settings = settings,
                    showPaywallForFeature = showPaywallForFeature,
                )
                else -> { SettingsGroupCard {
                    val scheme = settings.inputScheme
                    KeyboardSchemeAndLayoutPaneContent(
                        isEnglishQwertyActive = settings.englishOnlyInput,
                        settings = settings,
                        isolationKind = when (scheme) {
                            // Every scheme except FLYPY_TABLE and RIME_CUSTOM is grouped as pinyin
                            // or double pinyin; for example InputScheme.PINYIN would map to
                            // PINYIN_OR_DOUBLE_PINYIN.
                            InputScheme.FLYPY_TABLE -> SchemeIsolationKind.XIAOHE_YINXING
                            InputScheme.RIME_CUSTOM -> SchemeIsolationKind.CUSTOM_CODETABLE
                            else -> SchemeIsolationKind.PINYIN_OR_DOUBLE_PINYIN
                        },
                        appLang = appLang,
                        repository = repository,
                        hasCustomImported = manager.hasCustomSchemaImported(),
                        installedCustomSchemas = manager.listInstalledCustomSchemas(),
                        activeProfile = manager.activeSchemaProfile,
                        customSchemaName = manager.readCustomSchemaName(),
                        showCheatSheetDialog = showCheatSheetDialog,
                        onSelectEnglishQwerty = {
                            repository.updateSettings { it.copy(englishOnlyInput = true) }
                        },
                        onSwitchScheme = { next ->
                            repository.updateSettings { it.copy(inputScheme = next, englishOnlyInput = false) }
                            scope.launch(Dispatchers.IO) { applyInputScheme(manager, next, settingsState) }
                        },
                        activeCustomSchemaId = if (scheme == InputScheme.RIME_CUSTOM) manager.resolveCustomSchemaId() else null,
                        onSelectCustomSchema = { id ->
                            repository.updateSettings { it.copy(inputScheme = InputScheme.RIME_CUSTOM, englishOnlyInput = false) }
                            scope.launch(Dispatchers.IO) { selectCustomSchema(manager, id) }
                        },
                        customChipTitle = manager.readCustomSchemaName(),
                        onGoToDictTab = { onSubTabSelected(AppDestinations.SUBTAB_KB_DICT) },
                    )(this)
                }
                // This card sits inside the else branch, so size and feel settings appear only
                // below the scheme card and not on the gesture or theme sub-tabs.
                KeyboardSizeAndFeelCard(settings = settings, repository = repository, lang = appLang) }
            }
        }
    }
    // The sheet is placed outside the Column so it is drawn over whichever sub-tab is showing;
    // dismissing it clears the feature key, which removes the sheet.
    showPaywallForFeature.value?.let { feature ->
        ProPaywallSheet(repository = repository, source = feature, onDismiss = { showPaywallForFeature.value = null })
    }
}

/** Double-pinyin layout (pinyin schemes) and the keyboard's size and feel, under the scheme card. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun KeyboardSizeAndFeelCard(settings: AppSettings, repository: AppRepository, lang: AppLang) {
    // This scope is handed to the layout section so its updates outlive a single click handler and
    // are cancelled when the card leaves composition.
    val scope = rememberCoroutineScope()
    SettingsGroupCard {
        // The double-pinyin layout picker is hidden in English-only mode and for both codetable
        // schemes; for example FLYPY_TABLE skips it, while a pinyin scheme with English-only off
        // shows it.
        if (!settings.englishOnlyInput && !settings.inputScheme.let { it == InputScheme.FLYPY_TABLE || it == InputScheme.RIME_CUSTOM }) {
            SchemeAndLayoutColumnContent(settings, lang, repository, scope)()
        }
        Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(tr("键盘尺寸与手感", "Keyboard size & feel", "鍵盤尺寸與手感"))
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) { with(KeyHeightLevelOptions(settings.keyboardHeightLevel, repository, lang)) { Content() } }
            // The bottom lift chips get the resolved value from settings rather than a raw field,
            // so the highlighted chip matches the lift that is actually used.
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) { with(KeyboardSchemeChipLambda(settings.resolvedBottomLiftDp(), repository)) { invoke() } }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) { with(CandidateFontScaleOptions(settings, repository, lang)) { Content() } }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) { SpaceActionChips(settings, repository, lang) }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) { LanguageAlignmentChips(settings, repository) }
        }
    }
}

/**
 * Dictionary sub-tab: the dictionary tools on top, then the voice hotwords with search, source
 * filter, add / edit, batch import and batch delete.
 */
@Composable
private fun HotwordsDictionaryPane(
    repository: AppRepository,
    settingsState: State<AppSettings>,
    tools: @Composable () -> Unit,
) {
    val context = LocalContext.current
    val appLang = LocalAppLanguage.current
    val dictionary = settingsState.value.dictionary
    // rememberSaveable keeps the search text and source tab across configuration changes, while
    // the plain remember flags, such as open dialogs and batch selection, reset.
    val searchQuery = rememberSaveable { mutableStateOf("") }
    val editingEntry = remember { mutableStateOf<DictionaryEntry?>(null) }
    val showEditorDialog = remember { mutableStateOf(false) }
    val showBatchImportDialog = remember { mutableStateOf(false) }
    // Source tab 0 shows all entries, 1 only auto-learned entries and 2 only manual ones, as the
    // filter below decodes it.
    val selectedSourceTab = rememberSaveable { mutableIntStateOf(0) }
    val isBatchMode = remember { mutableStateOf(false) }
    val selectedIds = remember { mutableStateOf<Set<String>>(emptySet()) }
    val showBatchDeleteConfirm = remember { mutableStateOf(false) }
    val showRimeImportDialog = remember { mutableStateOf(false) }
    val showRestoreConfirmDialog = remember { mutableStateOf(false) }
    val rimeScope = rememberCoroutineScope()
    // Counts are taken from the full dictionary, not the filtered list, so the tab badges stay the
    // same while searching.
    val autoCount = dictionary.count { it.source == DictionarySource.AUTO_LEARNED }
    // manualCount is everything that is not AUTO_LEARNED, for example 10 entries with 3
    // auto-learned gives 7, even if some of the 7 have another source.
    val manualCount = dictionary.size - autoCount
    // The query is trimmed, so a query of only spaces counts as empty and matches every entry.
    val query = searchQuery.value.trim()
    val filteredEntries = dictionary.filter { entry ->
        val bySource = when (selectedSourceTab.intValue) {
            1 -> entry.source == DictionarySource.AUTO_LEARNED
            2 -> entry.source == DictionarySource.MANUAL
            else -> true
        }
        // Matching is a case-insensitive substring test on the term or on the whole comma-joined
        // variants string, so with tab 2 and query "ab", a manual entry with variants "xaby, q" is
        // kept.
        bySource && (query.isEmpty() || entry.term.contains(query, ignoreCase = true) || entry.wrongVariants.contains(query, ignoreCase = true))
    }
    // Ids of entries that have since been removed from the dictionary are dropped, so the delete
    // count and the delete call only cover entries that still exist.
    val validSelectedIds = selectedIds.value.filter { id -> dictionary.any { it.id == id } }.toSet()
    // An empty filtered list gives false, so "select all" never shows as checked when nothing is
    // listed.
    val allFilteredSelected = filteredEntries.isNotEmpty() && filteredEntries.all { it.id in validSelectedIds }

    // Slash snippets: search over title, code, triggers and text; six tiles until expanded.
    val snippets = settingsState.value.snippets
    val snippetQuery = rememberSaveable { mutableStateOf("") }
    val snippetsExpandedAll = rememberSaveable { mutableStateOf(false) }
    val editingSnippet = remember { mutableStateOf<SnippetEntry?>(null) }
    val showSnippetDialog = remember { mutableStateOf(false) }
    val sq = snippetQuery.value.trim()
    // The second argument true is ignoreCase, so snippet search is case-insensitive across all
    // four fields.
    val filteredSnippets = snippets.filter {
        sq.isEmpty() || it.title.contains(sq, true) || it.flypyCode.contains(sq, true) ||
            it.voiceTriggers.contains(sq, true) || it.content.contains(sq, true)
    }
    // With 10 snippets, no query and the list collapsed, only the first 6 show; typing any query
    // shows every match however many there are.
    val visibleSnippets = if (snippetsExpandedAll.value || sq.isNotEmpty()) filteredSnippets else filteredSnippets.take(6)

    // LazyColumn requires item keys to be unique, so the fixed keys must differ from each other,
    // and two hotwords with the same id would fail here.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 4.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item(key = "tools") { Column(verticalArrangement = Arrangement.spacedBy(14.dp)) { tools() } }
        item(key = "rimeDictionary") {
            DictionaryCard(
                isCodetableMode = settingsState.value.inputScheme.let { it == InputScheme.RIME_CUSTOM || it == InputScheme.FLYPY_TABLE },
                rimeDeployState = TypeFreeApp.instance.rimeDataManager.deploymentState.collectAsState(),
                rimeScope = rimeScope,
                context = context,
                appLang = appLang,
                isCustomActive = FlypyDictionary.isCustomDictionaryActive(context),
                showRimeImportDialog = showRimeImportDialog,
                showRestoreConfirmDialog = showRestoreConfirmDialog,
            )
        }
        item(key = "snippets") {
            SettingsGroupCard {
                SlashSnippetsCardContent(
                    snippets = snippets,
                    searchQuery = snippetQuery,
                    repository = repository,
                    context = context,
                    appLang = appLang,
                    visibleSnippets = visibleSnippets,
                    editingSnippet = editingSnippet,
                    showSnippetDialog = showSnippetDialog,
                    filteredSnippets = filteredSnippets,
                    expandedAll = snippetsExpandedAll,
                )(this)
            }
        }
        item(key = "hotwordsHeader") {
            DictionaryScreenItemContent(
                searchQuery, dictionary, editingEntry, showEditorDialog, showBatchImportDialog, selectedSourceTab,
                autoCount, manualCount, isBatchMode, filteredEntries, allFilteredSelected, validSelectedIds, selectedIds,
                showBatchDeleteConfirm,
            )
        }
        // Keys are prefixed with "hotword_" so an entry id can never collide with the fixed keys
        // such as "tools" or "snippets".
        items(count = filteredEntries.size, key = { "hotword_" + filteredEntries[it].id }) { index ->
            DictionaryEntryItem(
                filteredEntries, index, validSelectedIds, repository, context, appLang,
                isBatchMode, selectedIds, editingEntry, showEditorDialog,
            )
        }
    }

    // A null editingEntry means the dialog is adding a new entry; a non-null one pre-fills it for
    // editing.
    if (showEditorDialog.value) {
        val initial = editingEntry.value
        SharedHotwordEditorDialog(
            initialEntry = initial,
            onSave = { saved ->
                repository.updateSettings { s ->
                    val exists = s.dictionary.any { it.id == saved.id }
                    // Saving is an upsert by id: an existing entry is replaced in place, keeping
                    // its list position, and a new id is appended at the end.
                    s.copy(dictionary = if (exists) s.dictionary.map { if (it.id == saved.id) saved else it } else s.dictionary + saved)
                }
                showEditorDialog.value = false
                editingEntry.value = null
            },
            onDismiss = {
                showEditorDialog.value = false
                editingEntry.value = null
            },
        )
    }
    if (showSnippetDialog.value) {
        val initial = editingSnippet.value
        // Keying remember on the snippet being edited resets the fields whenever a different
        // snippet, or a new one, opens the dialog.
        val title = remember(initial) { mutableStateOf(initial?.title.orEmpty()) }
        val code = remember(initial) { mutableStateOf(initial?.flypyCode.orEmpty()) }
        val voiceTriggers = remember(initial) { mutableStateOf(initial?.voiceTriggers.orEmpty()) }
        val content = remember(initial) { mutableStateOf(initial?.content.orEmpty()) }
        // The code is trimmed and lowercased before it is saved or checked, so "  ;SD " is stored
        // as ";sd".
        val normCode = code.value.trim().lowercase()
        val closeSnippetDialog = {
            showSnippetDialog.value = false
            editingSnippet.value = null
        }
        AlertDialog(
            onDismissRequest = closeSnippetDialog,
            title = { Text(if (initial == null) tr("新增短语", "Add snippet", "新增片語") else tr("编辑短语", "Edit snippet", "編輯片語")) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(value = title.value, onValueChange = { title.value = it }, label = { Text(tr("标题", "Title", "標題")) }, singleLine = true)
                    OutlinedTextField(value = code.value, onValueChange = { code.value = it }, label = { Text(tr("编码（如 ;sd）", "Code (e.g. /sd)", "編碼（如 ;sd）")) }, singleLine = true)
                    OutlinedTextField(value = voiceTriggers.value, onValueChange = { voiceTriggers.value = it }, label = { Text(tr("语音口令（逗号分隔）", "Voice triggers (comma separated)", "語音口令（逗號分隔）")) })
                    OutlinedTextField(value = content.value, onValueChange = { content.value = it }, label = { Text(tr("展开内容", "Text", "展開內容")) }, minLines = 3)
                }
            },
            confirmButton = {
                SnippetEditorDialogContent(
                    title = title,
                    normCode = normCode,
                    voiceTriggers = voiceTriggers,
                    initialSnippet = initial,
                    onSave = { saved ->
                        repository.updateSettings { s ->
                            val exists = s.snippets.any { it.id == saved.id }
                            // Snippet saves use the same upsert by id as hotwords: replace in
                            // place when the id exists, otherwise append.
                            s.copy(snippets = if (exists) s.snippets.map { if (it.id == saved.id) saved else it } else s.snippets + saved)
                        }
                        closeSnippetDialog()
                    },
                    expandedContent = content,
                    canSave = content.value.isNotBlank() && (normCode.isNotEmpty() || voiceTriggers.value.isNotBlank()),
                )
            },
            dismissButton = { TextButton(onClick = closeSnippetDialog) { Text(tr("取消", "Cancel", "取消")) } },
        )
    }
    if (showBatchImportDialog.value) {
        // This state lives only while the dialog is open, so reopening the dialog starts with an
        // empty text box.
        val rawLines = remember { mutableStateOf("") }
        // Terms are compared in lowercase, so "Foo" in the text counts as a duplicate of an
        // existing "foo".
        val existingTerms = dictionary.map { it.term.lowercase() }.toSet()
        // One entry per line: "term" or "term = variant, variant" (":" works too); terms already
        // in the dictionary or repeated in the text are skipped.
        val parsed = rawLines.value.lines()
            .mapNotNull { line ->
                val parts = line.split('=', ':', limit = 2)
                // Splitting with limit 2 cuts only at the first '=' or ':', so "foo = fo: x" gives
                // the term "foo" with the single variant "fo: x".
                val term = parts[0].trim()
                if (term.isEmpty()) {
                    null
                } else {
                    // Both the ASCII comma and the full-width comma separate variants; "foo =
                    // fo，fooo, " becomes "fo, fooo" because blank pieces are dropped.
                    val variants = parts.getOrNull(1).orEmpty().split(',', '，').map { it.trim() }.filter { it.isNotEmpty() }
                    DictionaryEntry(term = term, wrongVariants = variants.joinToString(", "), source = DictionarySource.MANUAL)
                }
            }
            .distinctBy { it.term.lowercase() }
            .filter { it.term.lowercase() !in existingTerms }
        // These are the built-in preset entries whose terms are not yet in the dictionary; they
        // are offered to the dialog body as a separate import choice.
        val missingPresets = DefaultPresets.defaultDictionary().filter { it.term.lowercase() !in existingTerms }
        // The import appends the given entries as they are and closes the dialog; duplicate
        // filtering must already have been done by the caller, as it is for parsed.
        val importEntries: (List<DictionaryEntry>) -> Unit = { entries ->
            repository.updateSettings { s -> s.copy(dictionary = s.dictionary + entries) }
            showBatchImportDialog.value = false
        }
        AlertDialog(
            onDismissRequest = { showBatchImportDialog.value = false },
            title = { Text(tr("批量导入热词", "Batch import hotwords", "批次匯入熱詞")) },
            text = { SharedBatchImportDialogBody(rawLines, parsed, importEntries, missingPresets) },
            confirmButton = {
                TextButton(onClick = { importEntries(parsed) }, enabled = parsed.isNotEmpty()) {
                    Text(tr("导入", "Import", "匯入"))
                }
            },
            dismissButton = { TextButton(onClick = { showBatchImportDialog.value = false }) { Text(tr("取消", "Cancel", "取消")) } },
        )
    }
    // The restore action is passed as a suspend lambda and runs on rimeScope when its dialog is
    // confirmed.
    DictionaryToolsDialogs(rimeScope, showRimeImportDialog, showRestoreConfirmDialog) { restoreDefaultDictionary(context, appLang, showRestoreConfirmDialog) }
    // The title and the deletion both use validSelectedIds, so the number shown is exactly the
    // number of entries removed.
    if (showBatchDeleteConfirm.value) {
        AlertDialog(
            onDismissRequest = { showBatchDeleteConfirm.value = false },
            title = { Text(tr("删除 ${validSelectedIds.size} 个热词？", "Delete ${validSelectedIds.size} hotwords?", "刪除 ${validSelectedIds.size} 個熱詞？")) },
            confirmButton = {
                TextButton(onClick = {
                    repository.deleteDictionaryEntries(validSelectedIds)
                    selectedIds.value = emptySet()
                    isBatchMode.value = false
                    showBatchDeleteConfirm.value = false
                }) { Text(tr("删除", "Delete", "刪除")) }
            },
            dismissButton = { TextButton(onClick = { showBatchDeleteConfirm.value = false }) { Text(tr("取消", "Cancel", "取消")) } },
        )
    }
}

/** The table import and restore-confirm dialogs that the dictionary tools panel's two buttons open. */
@Composable
internal fun DictionaryToolsDialogs(
    rimeScope: CoroutineScope,
    showRimeImportDialog: MutableState<Boolean>,
    showRestoreConfirmDialog: MutableState<Boolean>,
    restore: suspend () -> Unit,
) {
    // The import dialog is given a close callback that clears its flag, which is the only way it
    // leaves composition.
    if (showRimeImportDialog.value) TsvDictionaryImportDialog(rimeScope) { showRimeImportDialog.value = false }
    if (showRestoreConfirmDialog.value) {
        AlertDialog(
            onDismissRequest = { showRestoreConfirmDialog.value = false },
            title = { Text(tr("恢复内置默认词库？", "Restore built-in dictionary?", "恢復內建預設詞庫？")) },
            confirmButton = {
                TextButton(onClick = { rimeScope.launch { restore() } }) {
                    Text(tr("恢复默认", "Restore", "還原預設"))
                }
            },
            dismissButton = { TextButton(onClick = { showRestoreConfirmDialog.value = false }) { Text(tr("取消", "Cancel", "取消")) } },
        )
    }
}

/** The dictionary card's TSV codetable import: main file, optional reverse-lookup file, then Import & Mount. */
@Composable
private fun TsvDictionaryImportDialog(scope: CoroutineScope, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val appLang = LocalAppLanguage.current
    val mimeTypes = arrayOf("text/*", "*/*")
    val mainDictUri = remember { mutableStateOf<Uri?>(null) }
    val mainDictFileName = remember { mutableStateOf("") }
    val dzDictUri = remember { mutableStateOf<Uri?>(null) }
    val dzDictFileName = remember { mutableStateOf("") }
    // isImporting is passed to both file rows and to the import button, so one flag covers the
    // import for all three.
    val isImporting = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    // Choosing a file records its uri and display name; a display name that cannot be resolved is
    // stored as an empty string.
    val mainLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) { mainDictUri.value = uri; mainDictFileName.value = resolveDocumentDisplayName(context, uri).orEmpty() }
    }
    // The reverse-lookup file goes into its own uri and name state, separate from the main file.
    val dzLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) { dzDictUri.value = uri; dzDictFileName.value = resolveDocumentDisplayName(context, uri).orEmpty() }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(tr("导入自定义码表", "Import custom codetable", "匯入自訂碼表")) },
        text = {
            Column {
                RimeDictionaryImportDialogLambda(mainLauncher, mimeTypes, mainDictUri, mainDictFileName, isImporting)(this)
                RimeDictionaryImportDialogContent(dzLauncher, mimeTypes, dzDictUri, dzDictFileName, isImporting)
                // A non-null message set by the import button is shown under the two file rows
                // until it is replaced.
                errorMessage.value?.let { Text(it) }
            }
        },
        confirmButton = {
            RimeImportButtonContent(scope, context, appLang, remember { mutableStateOf("") }, remember { mutableStateOf("") }, onDismiss, mainDictUri, isImporting, errorMessage, dzDictUri)()
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(tr("取消", "Cancel", "取消")) } },
    )
}
