package com.elsalin.ime.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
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
import com.elsalin.ime.theme.ThemeRuntimeResolver
import com.elsalin.ime.ui.AppDestinations
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import com.elsalin.ime.ime.engine.RimeDataManager

/** 用户词条计数；失败时返回 0 */
suspend fun countUserPhrases(manager: RimeDataManager, schemaIdForCount: String): Int =
    runCatching {
        val editor = manager.getUserPhraseEditor(schemaIdForCount)
        // Totals both listPhrases(true) and listPhrases(false); a throw from either yields 0.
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
    val settingsState = repository.settings.collectAsState()
    val settings = settingsState.value
    val manager = TypeFreeApp.instance.rimeDataManager
    val rimeDeployState = manager.deploymentState.collectAsState()
    val ready = rimeDeployState.value as? RimeDeploymentState.Ready
    val showCheatSheetDialog = remember { mutableStateOf(false) }
    val showPaywallForFeature = remember { mutableStateOf<String?>(null) }

    val pinyinUserDictPickerLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) {
            scope.launch {
                importPinyinUserDict(context, uri, appLang, manager, resolveDocumentDisplayName(context, uri) ?: "user_dict.txt", settings)
            }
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
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 4.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            when (selectedSubTab) {
                AppDestinations.SUBTAB_KB_GESTURE -> KeyGestureCustomizerCard(repository = repository, settings = settings)
                AppDestinations.SUBTAB_KB_DICT -> {
                    SettingsGroupCard {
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
                    VoiceHotwordsCardContent(repository = repository, isDark = settings.themePreference == ThemePreference.DARK, settings = settingsState)
                }
                AppDestinations.SUBTAB_KB_THEME_BAZAAR -> ThemeBazaarStudioPaneContent(
                    runtimeState = ThemeRuntimeResolver.resolveRuntimeState(settings, ProEntitlementManager.resolveSnapshot(settings)),
                    showPaywallForFeature = showPaywallForFeature,
                )
                else -> SettingsGroupCard {
                    val scheme = settings.inputScheme
                    KeyboardSchemeAndLayoutPaneContent(
                        isEnglishQwertyActive = settings.englishOnlyInput,
                        settings = settings,
                        isolationKind = when (scheme) {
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
            }
        }
    }
    showPaywallForFeature.value?.let { feature ->
        ProPaywallSheet(repository = repository, source = feature, onDismiss = { showPaywallForFeature.value = null })
    }
}
