package com.elsalin.ime.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.elsalin.ime.bubble.TypeFreeBubbleController
import com.elsalin.ime.data.AppRepository
import com.elsalin.ime.data.AppSettings
import com.elsalin.ime.data.HistoryRetention
import com.elsalin.ime.data.ThemePreference
import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.i18n.AppStrings
import com.elsalin.ime.i18n.LocalAppLanguage
import com.elsalin.ime.i18n.tr
import com.elsalin.ime.network.AppUpdateChecker
import com.elsalin.ime.network.UpdateCheckInfo
import com.elsalin.ime.pro.ProAccessTier
import com.elsalin.ime.pro.ProEntitlementManager
import com.elsalin.ime.pro.ProPaywallSheet
import com.elsalin.ime.ui.theme.TypeFreeEmerald
import kotlinx.coroutines.launch

/** The body of the diagnostics card: what the snapshot holds and the copy action. */
@Composable
internal fun DiagnosticCopyFeedbackContent(
    appLang: AppLang,
    context: Context,
    settings: State<AppSettings>,
    diagnosticCopiedFeedback: MutableState<Boolean>,
) {
    Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(AboutDiagnosticsSnapshotHelper.privacyNoticeLabel(appLang), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        TextButton(onClick = {
            val text = AboutDiagnosticsSnapshotHelper.buildSnapshotText(
                settings = settings.value,
                imeEnabled = isSystemImeEnabled(context),
                imeSelected = isSystemImeSelected(context),
                accessibilityEnabled = TypeFreeBubbleController.isAccessibilityEnabledInSettings(context),
            )
            context.copyTextToClipboard("TypeFree Diagnostics", text, AboutDiagnosticsSnapshotHelper.copiedToastLabel(appLang))
            diagnosticCopiedFeedback.value = true
        }) {
            Text(AboutDiagnosticsSnapshotHelper.copyActionLabel(diagnosticCopiedFeedback.value, appLang))
        }
    }
}

/** Shared dialog for the result of an update check. */
@Composable
internal fun SharedAppUpdateDialog(state: SharedUpdateDialogState, isCommercialDirectBuild: Boolean, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val openUrl: (String) -> Unit = { url ->
        runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
    }
    when (state) {
        is SharedUpdateDialogState.UpdateAvailable -> AlertDialog(
            onDismissRequest = onDismiss,
            title = { Text(tr("发现新版本 ${state.info.latestVersion}", "New version ${state.info.latestVersion} available", "發現新版本 ${state.info.latestVersion}")) },
            text = { SharedAppUpdateDialogContent(state.info) },
            confirmButton = { SharedAppUpdateDialogOpenButton(onOpenUrl = openUrl, info = state.info, onDismiss = onDismiss) },
            dismissButton = { SharedAppUpdateDialogCancelButton(onDismiss) },
        )
        is SharedUpdateDialogState.UpToDate -> AlertDialog(
            onDismissRequest = onDismiss,
            title = { Text(tr("已是最新版本", "You're up to date", "已是最新版本")) },
            text = { SharedAppUpdateDialogVersionText(state.info) },
            confirmButton = { SharedAppUpdateDialogDismissButton(onDismiss) },
        )
        is SharedUpdateDialogState.Error -> AlertDialog(
            onDismissRequest = onDismiss,
            title = { Text(tr("检查更新失败", "Update check failed", "檢查更新失敗")) },
            text = { Text(state.message) },
            confirmButton = { SharedAppUpdateDialogFallbackButton(onOpenUrl = openUrl, fallbackReleasesUrl = AppUpdateChecker.resolveReleasesPageUrl(isCommercialDirectBuild), onDismiss = onDismiss) },
        )
    }
}

/**
 * General tab: feel and sound, clipboard, language / theme / history retention, backup, updates,
 * Pro status and diagnostics.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun GeneralSettingsScreen(
    repository: AppRepository,
    onOpenLayoutOptions: () -> Unit,
) {
    val context = LocalContext.current
    val appLang = LocalAppLanguage.current
    val scope = rememberCoroutineScope()
    val settings = repository.settings.collectAsState()
    val clipboardItems = repository.clipboardItems.collectAsState()
    val history = repository.history.collectAsState()
    val proSnapshot = ProEntitlementManager.resolveSnapshot(settings.value)
    val dailyStatsDaysCount = remember(history.value.size) { repository.dailyStatsStore.listAllRecords().size }
    val isPermPro = proSnapshot.tier == ProAccessTier.PERMANENT_PRO

    // Backup state.
    val isBackupBusy = remember { mutableStateOf(false) }
    val backupIsError = remember { mutableStateOf(false) }
    val backupStatusMsg = remember { mutableStateOf("") }
    val backupMemoryPassphrase = remember { mutableStateOf("") }
    val pendingImportJson = remember { mutableStateOf("") }
    val showImportMemorySkipAction = remember { mutableStateOf(false) }
    val includeEncryptedJevMemory = remember { mutableStateOf(false) }
    val includeHistoryBackup = remember { mutableStateOf(true) }
    val includeDailyStatsBackup = remember { mutableStateOf(true) }
    val includePredictionsBackup = remember { mutableStateOf(true) }
    val includePinnedClipboardBackup = remember { mutableStateOf(true) }

    // Update state.
    val isCheckingUpdate = remember { mutableStateOf(false) }
    val availableUpdate = remember { mutableStateOf<UpdateCheckInfo?>(null) }
    val dismissedUpdateTag = remember { mutableStateOf<String?>(null) }
    val updateDialogState = remember { mutableStateOf<SharedUpdateDialogState?>(null) }
    val isCommercialDirectBuild = proSnapshot.isCommercialBuild
    val showPaywall = remember { mutableStateOf(false) }
    val diagnosticCopiedFeedback = remember { mutableStateOf(false) }

    LaunchedEffect(Unit) {
        GeneralSettingsUpdateCheck(
            allowSelfUpdater = true,
            isCommercialDirectBuild = isCommercialDirectBuild,
            settings = settings,
            availableUpdate = availableUpdate,
        )()
    }

    val exportLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
        if (uri != null) {
            scope.launch {
                runFullBackupExport(
                    isBackupBusy, includeEncryptedJevMemory, includeHistoryBackup, includeDailyStatsBackup,
                    includePredictionsBackup, includePinnedClipboardBackup, backupMemoryPassphrase, repository,
                    context, uri, appLang, settings, backupIsError, backupStatusMsg,
                )
            }
        }
    }
    val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) {
            scope.launch {
                importBackupFile(
                    isBackupBusy, context, uri, appLang, scope, backupIsError, backupStatusMsg,
                    backupMemoryPassphrase, pendingImportJson, showImportMemorySkipAction, repository, settings,
                )
            }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        val bannerUpdate = availableUpdate.value?.takeIf { it.latestTag != dismissedUpdateTag.value }
        AnimatedVisibility(visible = bannerUpdate != null) {
            with(GeneralSettingsUpdateBanner(bannerUpdate, dismissedUpdateTag, updateDialogState)) { invoke() }
        }

        // Feel and sound.
        SettingsGroupCard {
            GeneralSettingsCardContent(repository = repository, settings = settings, appLang = appLang, context = context)
        }

        // Clipboard.
        SettingsGroupCard {
            with(GeneralSettingsClipboardContent(clipboardItems, repository, context, appLang, settings)) { Content() }
        }

        // App language, theme and history retention.
        SettingsGroupCard {
            Text(tr("界面语言", "App language", "介面語言"), fontWeight = FontWeight.Bold)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                LanguageOptionChips(normalizedCurrentLang = settings.value.appLanguage, repository = repository, appLang = appLang)
            }
            Text(tr("外观", "Appearance", "外觀"), fontWeight = FontWeight.Bold)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                ThemePreference.entries.forEach { pref ->
                    FilterChip(
                        selected = settings.value.themePreference == pref,
                        onClick = { repository.updateSettings { it.copy(themePreference = pref) } },
                        label = {
                            Text(
                                when (pref) {
                                    ThemePreference.LIGHT -> tr("浅色", "Light", "淺色")
                                    ThemePreference.DARK -> tr("深色", "Dark", "深色")
                                    ThemePreference.SYSTEM -> tr("跟随系统", "System", "跟隨系統")
                                },
                            )
                        },
                    )
                }
            }
            Text(tr("历史记录保留", "Keep history", "歷史記錄保留"), fontWeight = FontWeight.Bold)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                HistoryRetention.entries.forEach { retention ->
                    FilterChip(
                        selected = settings.value.historyRetention == retention,
                        onClick = { repository.updateSettings { it.copy(historyRetention = retention) } },
                        label = {
                            Text(
                                when (retention) {
                                    HistoryRetention.FOREVER -> tr("永久", "Forever", "永久")
                                    HistoryRetention.DAYS_30 -> tr("30 天", "30 days", "30 天")
                                    HistoryRetention.DAYS_7 -> tr("7 天", "7 days", "7 天")
                                    HistoryRetention.HOURS_24 -> tr("24 小时", "24 hours", "24 小時")
                                    HistoryRetention.NEVER -> tr("不保留", "Never", "不保留")
                                },
                            )
                        },
                    )
                }
            }
            OutlinedButton(onClick = onOpenLayoutOptions) {
                Text(tr("键盘布局与主题", "Keyboard layout & themes", "鍵盤佈局與主題"))
            }
        }

        // Backup and restore.
        SettingsGroupCard {
            Text(tr("备份与恢复", "Backup & restore", "備份與還原"), fontWeight = FontWeight.Bold)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                ConfigBackupFilterChips(
                    includeHistory = includeHistoryBackup.value,
                    historyCount = history.value.size,
                    onIncludeHistoryChange = { includeHistoryBackup.value = it },
                    includeDailyStats = includeDailyStatsBackup.value,
                    dailyStatsDaysCount = dailyStatsDaysCount,
                    onIncludeDailyStatsChange = { includeDailyStatsBackup.value = it },
                    includePredictions = includePredictionsBackup.value,
                    onIncludePredictionsChange = { includePredictionsBackup.value = it },
                    includePinnedClipboard = includePinnedClipboardBackup.value,
                    pinnedClipboardCount = clipboardItems.value.count { it.isPinned },
                    onIncludePinnedClipboardChange = { includePinnedClipboardBackup.value = it },
                )
            }
            PreferenceSwitchRow(
                title = tr("包含加密的 Jev 记忆", "Include encrypted Jev memory", "包含加密的 Jev 記憶"),
                subtitle = tr("需要设置口令", "Needs a passphrase", "需要設定口令"),
                checked = includeEncryptedJevMemory.value,
                onCheckedChange = { includeEncryptedJevMemory.value = it },
            )
            if (includeEncryptedJevMemory.value || pendingImportJson.value.isNotEmpty()) {
                OutlinedTextField(
                    value = backupMemoryPassphrase.value,
                    onValueChange = { backupMemoryPassphrase.value = it },
                    label = { Text(tr("备份口令", "Backup passphrase", "備份口令")) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                ConfigBackupFlowButtons(
                    onExportToJsonFile = { exportLauncher.launch("typefree-backup.json") },
                    isBusy = isBackupBusy.value,
                    onImportFromJsonFile = { importLauncher.launch(arrayOf("application/json", "text/plain", "*/*")) },
                    showSkipMemoryImportButton = showImportMemorySkipAction.value,
                    hasPendingFileImport = pendingImportJson.value.isNotEmpty(),
                    onUnlockPendingImport = {
                            executeImportJsonPayload(
                                appLang = appLang,
                                coroutineScope = scope,
                                backupIsError = backupIsError,
                                backupStatusMsg = backupStatusMsg,
                                backupMemoryPassphrase = backupMemoryPassphrase,
                                pendingImportJson = pendingImportJson,
                                showImportMemorySkipAction = showImportMemorySkipAction,
                                isBackupBusy = isBackupBusy,
                                repository = repository,
                                settings = settings,
                                jsonContent = pendingImportJson.value,
                                importMemory = true,
                                skipEncryptedMemory = false,
                            )
                    },
                    memoryPassphrase = backupMemoryPassphrase.value,
                    includeEncryptedJevMemory = includeEncryptedJevMemory.value,
                )
                ConfigBackupOutlinedButtons(
                    onExportFullJsonToClipboard = {
                        scope.launch {
                            copyFullBackup(
                                appLang, context, isBackupBusy, includeEncryptedJevMemory, includeHistoryBackup,
                                includeDailyStatsBackup, includePredictionsBackup, includePinnedClipboardBackup,
                                backupMemoryPassphrase, repository, settings, backupIsError, backupStatusMsg,
                            )
                        }
                    },
                    isBusy = isBackupBusy.value,
                    onImportFromClipboard = {
                        val clip = (context.getSystemService(Context.CLIPBOARD_SERVICE) as? android.content.ClipboardManager)
                            ?.primaryClip?.getItemAt(0)?.coerceToText(context)?.toString().orEmpty()
                            executeImportJsonPayload(
                                appLang = appLang,
                                coroutineScope = scope,
                                backupIsError = backupIsError,
                                backupStatusMsg = backupStatusMsg,
                                backupMemoryPassphrase = backupMemoryPassphrase,
                                pendingImportJson = pendingImportJson,
                                showImportMemorySkipAction = showImportMemorySkipAction,
                                isBackupBusy = isBackupBusy,
                                repository = repository,
                                settings = settings,
                                jsonContent = clip,
                                importMemory = false,
                                skipEncryptedMemory = false,
                            )
                    },
                    onExportRedactedJson = {
                        writeToClipboard(context, "TypeFree Config", ApiConfigBackupHelper.exportSettingsJson(settings.value, includeSecrets = false))
                        backupIsError.value = false
                        backupStatusMsg.value = AppStrings.pick(appLang, "已复制脱敏配置", "Redacted config copied", "已複製去識別化設定")
                    },
                    showSkipMemoryImportButton = showImportMemorySkipAction.value,
                    onImportSkipEncryptedMemory = {
                            executeImportJsonPayload(
                                appLang = appLang,
                                coroutineScope = scope,
                                backupIsError = backupIsError,
                                backupStatusMsg = backupStatusMsg,
                                backupMemoryPassphrase = backupMemoryPassphrase,
                                pendingImportJson = pendingImportJson,
                                showImportMemorySkipAction = showImportMemorySkipAction,
                                isBackupBusy = isBackupBusy,
                                repository = repository,
                                settings = settings,
                                jsonContent = pendingImportJson.value,
                                importMemory = false,
                                skipEncryptedMemory = true,
                            )
                    },
                )
            }
            if (backupStatusMsg.value.isNotEmpty()) {
                Text(
                    backupStatusMsg.value,
                    style = MaterialTheme.typography.bodySmall,
                    color = if (backupIsError.value) MaterialTheme.colorScheme.error else TypeFreeEmerald,
                )
            }
        }

        // Updates.
        SettingsGroupCard {
            Row(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.weight(1f)) { GeneralSettingsUpdateStatusRow(isCheckingUpdate, availableUpdate)() }
                TextButton(
                    enabled = !isCheckingUpdate.value,
                    onClick = {
                        isCheckingUpdate.value = true
                        scope.launch {
                            triggerUpdateCheck(isCommercialDirectBuild, isCheckingUpdate, availableUpdate, updateDialogState)
                        }
                    },
                ) { Text(tr("检查更新", "Check for updates", "檢查更新")) }
            }
        }

        // Pro.
        Card(onClick = { showPaywall.value = true }, modifier = Modifier.fillMaxWidth()) {
            ProStatusCardContent(accent = TypeFreeEmerald, proSnapshot = proSnapshot, isPermPro = isPermPro)
        }

        // Privacy and diagnostics.
        SettingsGroupCard {
            AccountSettingsScreenLambda19.content()
            Text(AboutDiagnosticsSnapshotHelper.sectionHeaderLabel(appLang), fontWeight = FontWeight.Bold)
            AnimatedVisibility(visible = true) {
                DiagnosticCopyFeedbackSurface(appLang, context, settings, diagnosticCopiedFeedback)
            }
        }
    }

    updateDialogState.value?.let { state ->
        SharedAppUpdateDialog(state = state, isCommercialDirectBuild = isCommercialDirectBuild, onDismiss = { updateDialogState.value = null })
    }
    if (showPaywall.value) {
        ProPaywallSheet(repository = repository, onDismiss = { showPaywall.value = false })
    }
}
