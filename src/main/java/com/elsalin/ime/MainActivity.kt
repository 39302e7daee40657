package com.elsalin.ime

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat
import com.elsalin.ime.bubble.TypeFreeBubbleController
import com.elsalin.ime.data.AppRepository
import com.elsalin.ime.i18n.tr
import com.elsalin.ime.network.AiPipelineEngine
import com.elsalin.ime.pro.ChannelFlavor
import com.elsalin.ime.pro.CnPrivacyConsentGateScreen
import com.elsalin.ime.pro.PrivacyComplianceHelper
import com.elsalin.ime.pro.ProEntitlementManager
import com.elsalin.ime.pro.ProPaywallSheet
import com.elsalin.ime.theme.ThemeJsonCodec
import com.elsalin.ime.theme.ThemeRuntimeResolver
import com.elsalin.ime.ui.AppDestinations
import com.elsalin.ime.ui.components.TypeFreeIcons
import com.elsalin.ime.ui.screens.GeneralSettingsScreen
import com.elsalin.ime.ui.screens.HomeSetupScreen
import com.elsalin.ime.ui.screens.KeyboardStudioScreen
import com.elsalin.ime.ui.screens.OnboardingFlowScreen
import com.elsalin.ime.ui.screens.VoiceAiStudioScreen
import com.elsalin.ime.ui.theme.TypeFreeTheme
import com.elsalin.ime.ui.theme.resolveDarkTheme

/**
 * Navigation state is kept in fields rather than inside setContent, so applyNavigationIntent,
 * onNewIntent and onSaveInstanceState read and write the same state objects the composition
 * observes.
 */
class MainActivity : ComponentActivity() {

    /**
     * Bottom-bar tab, 0 to 3; every write from the UI goes through coerceIn(0, 3).
     */
    private val selectedTabState = mutableIntStateOf(0)
    /**
     * Keyboard studio sub-tab, clamped to 0..3; 3 is the sub-tab chosen by the layout-options
     * shortcuts and by theme-preview links.
     */
    private val keyboardSubTabState = mutableIntStateOf(0)
    /**
     * Voice & AI sub-tab, clamped to 0..2; opening offline models selects 2.
     */
    private val voiceAiSubTabState = mutableIntStateOf(0)
    /**
     * One-shot request for the Voice & AI screen to open offline models; set by
     * onOpenOfflineModels and reset by that screen through onConsumeOpenOfflineModels.
     */
    private val openOfflineModelsState = mutableStateOf(false)
    /**
     * One-shot request for Home to open insights; set by onOpenInsights and reset by Home through
     * onConsumeOpenInsights.
     */
    private val openInsightsState = mutableStateOf(false)
    /** 外部应用通过 typefree://activate?code=... 跳入时置为非空，用于自动打开激活面板 */
    private val pendingActivationCodeState = mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Runs before setContent so the first composition already shows the restored or
        // intent-chosen tab; the bundle is passed so saved indices take part.
        applyNavigationIntent(intent, savedInstanceState)

        // Requires the application to be TypeFreeApp; this cast throws otherwise.
        val app = application as TypeFreeApp
        val repository = app.repository
        val aiEngine = app.aiEngine

        setContent {
            // Collecting settings recomposes the tree on every settings change, which is how the
            // consent and onboarding branches below switch screens.
            val settings by repository.settings.collectAsState()
            val useDark = resolveDarkTheme(settings.themePreference)
            val view = LocalView.current
            // Skipped in edit mode, where the view is rendered by preview tooling rather than
            // inside this activity's window.
            if (!view.isInEditMode) {
                // SideEffect runs after every successful recomposition, so the bar icons follow
                // theme changes: a light theme (useDark false) sets isAppearanceLight… to true and
                // gets dark icons.
                SideEffect {
                    val controller = WindowCompat.getInsetsController(window, view)
                    controller.isAppearanceLightStatusBars = !useDark
                    controller.isAppearanceLightNavigationBars = !useDark
                }
            }
            val base = LocalDensity.current
            // Limits text scaling to 0.85–1.15: a system font scale of 1.3 becomes 1.15, 0.8
            // becomes 0.85 and 1.0 passes unchanged; pixel density is kept.
            val clampedFontScale = base.fontScale.coerceIn(0.85f, 1.15f)
            // The clamped scale is derived from base.fontScale, so these two keys cover every
            // input of the new Density.
            val scaledDensity = remember(base.density, base.fontScale) {
                Density(density = base.density, fontScale = clampedFontScale)
            }
            // Everything below, including sp sizes inside the theme, measures text with the
            // clamped scale.
            CompositionLocalProvider(LocalDensity provides scaledDensity) {
                TypeFreeTheme(
                    themePreference = settings.themePreference,
                    appLanguage = settings.appLanguage,
                ) {
                    // onAgree only writes privacyPolicyAccepted; this branch is left once
                    // isCnPrivacyConsentRequired reports false for the updated settings.
                    if (PrivacyComplianceHelper.isCnPrivacyConsentRequired(settings)) {
                        CnPrivacyConsentGateScreen(
                            onAgree = {
                                repository.updateSettings {
                                    it.copy(privacyPolicyAccepted = true)
                                }
                            },
                            onExit = { finish() },
                        )
                    } else if (!settings.onboardingCompleted) {
                        // This branch is left only when settings.onboardingCompleted becomes true;
                        // onComplete just resets the tab so the scaffold opens on Home.
                        OnboardingFlowScreen(
                            repository = repository,
                            aiEngine = aiEngine,
                            onComplete = {
                                selectedTabState.intValue = 0
                            },
                        )
                    } else {
                        // Reading .intValue and .value here subscribes this composition to the
                        // activity state; each callback writes that state with the same clamping
                        // ranges noted on the fields.
                        TypeFreeMainScaffold(
                            repository = repository,
                            engine = aiEngine,
                            selectedTab = selectedTabState.intValue,
                            keyboardSubTab = keyboardSubTabState.intValue,
                            voiceAiSubTab = voiceAiSubTabState.intValue,
                            openOfflineModels = openOfflineModelsState.value,
                            openInsights = openInsightsState.value,
                            onSelectTab = { idx -> selectedTabState.intValue = idx.coerceIn(0, 3) },
                            onNavigateToVoiceAiSubTab = { idx ->
                                voiceAiSubTabState.intValue = idx.coerceIn(0, 2)
                                selectedTabState.intValue = 2
                            },
                            onOpenOfflineModels = {
                                openOfflineModelsState.value = true
                                voiceAiSubTabState.intValue = 2
                                selectedTabState.intValue = 2
                            },
                            onConsumeOpenOfflineModels = { openOfflineModelsState.value = false },
                            onOpenInsights = {
                                openInsightsState.value = true
                                selectedTabState.intValue = 0
                            },
                            onConsumeOpenInsights = { openInsightsState.value = false },
                            onKeyboardSubTabChanged = { tab ->
                                keyboardSubTabState.intValue = tab.coerceIn(0, 3)
                            },
                            onVoiceAiSubTabChanged = { voiceTab ->
                                voiceAiSubTabState.intValue = voiceTab.coerceIn(0, 2)
                            },
                        )
                        // The sheet is drawn after the scaffold, so it overlays it. It appears
                        // only while a non-blank code is pending and never during consent or
                        // onboarding, so a code from a link waits until the main screen shows.
                        // Dismissing clears the code, which removes the sheet on the next
                        // composition.
                        val pendingCode = pendingActivationCodeState.value
                        if (!pendingCode.isNullOrBlank()) {
                            // The code from the link is pre-filled and submitted without further
                            // user input.
                            ProPaywallSheet(
                                repository = repository,
                                initialActivationCode = pendingCode,
                                autoSubmitInitialCode = true,
                                onDismiss = { pendingActivationCodeState.value = null },
                            )
                        }
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // 通知 Bubble 控制器宿主应用已在前台
        TypeFreeBubbleController.setHostAppInForeground(true)

        // Foreground is reported before this check, so the controller knows the host is visible
        // even while consent is pending.
        val app = application as? TypeFreeApp
        // While consent is still required the bubble service is not synced; after acceptance the
        // sync runs on the next resume.
        if (app != null && PrivacyComplianceHelper.isCnPrivacyConsentRequired(app.repository.settings.value)) {
            return
        }
        // 每次回到前台同步气泡服务
        TypeFreeBubbleController.syncBubbleService(this)
    }

    override fun onPause() {
        // 通知 Bubble 控制器宿主应用已转入后台
        TypeFreeBubbleController.setHostAppInForeground(false)
        // The foreground flag is cleared before super.onPause, so it is already false when the
        // base pause runs.
        super.onPause()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent calls, including after recreation, return this intent,
        // whose link data and extras applyNavigationIntent then strips.
        setIntent(intent)
        // With no bundle, tab resolution starts from the current in-memory indices.
        applyNavigationIntent(intent, null)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Only the three indices survive recreation; the one-shot open flags and a pending
        // activation code are not written to the bundle.
        outState.putInt(KEY_SELECTED_TAB, selectedTabState.intValue)
        outState.putInt(KEY_KEYBOARD_SUBTAB, keyboardSubTabState.intValue)
        outState.putInt(KEY_VOICE_AI_SUBTAB, voiceAiSubTabState.intValue)
    }

    /**
     * A theme-preview link is handled first and returns early, so it takes priority over
     * activation links and tab extras. Otherwise an activation link may set the pending code, and
     * then the extras plus the saved or current indices go through resolveNavigationRoute. Link
     * data and extras are removed after reading, so a recreation that replays getIntent does not
     * apply them twice.
     */
    private fun applyNavigationIntent(intent: Intent?, savedInstanceState: Bundle?) {
        // typefree://theme-preview?t=…&l=…&qr=…：优先于普通 tab 解析
        intent?.data?.let { previewUri ->
            if (previewUri.scheme.equals("typefree", ignoreCase = true) &&
                previewUri.host.equals("theme-preview", ignoreCase = true)
            ) {
                // Missing or blank parameters become empty strings, which the when below treats as
                // absent.
                val tPayload = previewUri.getQueryParameter("t")?.trim().orEmpty()
                val lPayload = previewUri.getQueryParameter("l")?.trim().orEmpty()
                val qrRaw = previewUri.getQueryParameter("qr")?.trim().orEmpty()
                // 清除 data，避免同一链接被重复导入
                intent?.data = null
                // Without a TypeFreeApp repository nothing is imported, but the preview still
                // navigates to keyboard sub-tab 3.
                val appRep = (application as? TypeFreeApp)?.repository
                // Only one payload is imported: t beats l, and qr is read only when both are
                // empty. For example, a link carrying both t and qr installs just the theme.
                when {
                    appRep == null -> Unit
                    tPayload.isNotEmpty() -> {
                        // A payload that fails to decode (null) leaves settings untouched.
                        val tspec = ThemeJsonCodec.decodeThemeFromPayloadOrJson(tPayload)
                        if (tspec != null) {
                            // The install and the activation choice are computed in one transform
                            // and returned as a single settings value.
                            appRep.updateSettings { s ->
                                val custom = ThemeRuntimeResolver.parseInstalledThemes(s.installedCustomThemesJson)
                                // The new theme goes first and replaces any installed theme with
                                // the same id, ignoring case: installed [A, b, C] plus incoming B
                                // gives [B, A, C].
                                val merged = listOf(tspec) + custom.filter { !it.id.equals(tspec.id, ignoreCase = true) }
                                val base = s.copy(
                                    installedCustomThemesJson = ThemeRuntimeResolver.encodeInstalledThemes(merged),
                                )
                                // Entitlements are resolved from the settings after the install,
                                // not from s.
                                val snap = ProEntitlementManager.resolveSnapshot(base)
                                // Full Pro access, or a free-tier or free-id theme, activates it
                                // directly. Otherwise a live trial is attempted, and if that
                                // returns null the theme stays installed with the active theme
                                // unchanged.
                                when {
                                    snap.hasFullProAccess -> base.copy(activeKeyboardThemeId = tspec.id)
                                    tspec.isFreeTier || ProEntitlementManager.isFreeThemeId(tspec.id) ->
                                        base.copy(activeKeyboardThemeId = tspec.id)
                                    else -> ProEntitlementManager.startLiveThemeTrial(
                                        base,
                                        themeId = tspec.id,
                                    ) ?: base
                                }
                            }
                        }
                    }
                    lPayload.isNotEmpty() -> {
                        // Same install-and-activate flow as the theme branch, applied to
                        // installedCustomLayoutsJson and activeCustomLayoutId, with isFreeLayoutId
                        // and a layout trial.
                        val lspec = ThemeJsonCodec.decodeLayoutFromPayloadOrJson(lPayload)
                        if (lspec != null) {
                            appRep.updateSettings { s ->
                                val installed = ThemeRuntimeResolver.parseInstalledLayouts(s.installedCustomLayoutsJson)
                                val merged = listOf(lspec) + installed.filter { !it.id.equals(lspec.id, ignoreCase = true) }
                                val base = s.copy(
                                    installedCustomLayoutsJson = ThemeRuntimeResolver.encodeInstalledLayouts(merged),
                                )
                                val snap = ProEntitlementManager.resolveSnapshot(base)
                                when {
                                    snap.hasFullProAccess -> base.copy(activeCustomLayoutId = lspec.id)
                                    lspec.isFreeTier || ProEntitlementManager.isFreeLayoutId(lspec.id) ->
                                        base.copy(activeCustomLayoutId = lspec.id)
                                    else -> ProEntitlementManager.startLiveThemeTrial(
                                        base,
                                        layoutId = lspec.id,
                                    ) ?: base
                                }
                            }
                        }
                    }
                    else -> {
                    // qr 参数：扫码得到的原始内容，可能是主题或布局
                    val scanner = qrRaw
                    if (scanner.isNotEmpty()) {
                        // Scanned text may hold either kind; the decoded type picks which list it
                        // merges into, and null (unrecognised content) changes nothing.
                        when (val decoded = ThemeJsonCodec.decodeAnyFromClipboardOrScan(scanner)) {
                            is ThemeJsonCodec.DecodedThemeOrLayout.DecodedTheme -> {
                                // Same merge and entitlement flow as a t payload.
                                val spec = decoded.spec
                                appRep.updateSettings { s ->
                                    val custom = ThemeRuntimeResolver.parseInstalledThemes(s.installedCustomThemesJson)
                                    val merged = listOf(spec) + custom.filter { !it.id.equals(spec.id, ignoreCase = true) }
                                    val base = s.copy(
                                        installedCustomThemesJson = ThemeRuntimeResolver.encodeInstalledThemes(merged),
                                    )
                                    val snap = ProEntitlementManager.resolveSnapshot(base)
                                    when {
                                        snap.hasFullProAccess -> base.copy(activeKeyboardThemeId = spec.id)
                                        spec.isFreeTier || ProEntitlementManager.isFreeThemeId(spec.id) -> base.copy(activeKeyboardThemeId = spec.id)
                                        else -> ProEntitlementManager.startLiveThemeTrial(base, themeId = spec.id) ?: base
                                    }
                                }
                            }
                            is ThemeJsonCodec.DecodedThemeOrLayout.DecodedLayout -> {
                                // Same merge and entitlement flow as an l payload.
                                val spec = decoded.spec
                                appRep.updateSettings { s ->
                                    val installed = ThemeRuntimeResolver.parseInstalledLayouts(s.installedCustomLayoutsJson)
                                    val merged = listOf(spec) + installed.filter { !it.id.equals(spec.id, ignoreCase = true) }
                                    val base = s.copy(
                                        installedCustomLayoutsJson = ThemeRuntimeResolver.encodeInstalledLayouts(merged),
                                    )
                                    val snap = ProEntitlementManager.resolveSnapshot(base)
                                    when {
                                        snap.hasFullProAccess -> base.copy(activeCustomLayoutId = spec.id)
                                        spec.isFreeTier || ProEntitlementManager.isFreeLayoutId(spec.id) -> base.copy(activeCustomLayoutId = spec.id)
                                        else -> ProEntitlementManager.startLiveThemeTrial(base, layoutId = spec.id) ?: base
                                    }
                                }
                            }
                            null -> Unit
                        }
                    }
                }
            }
                // 已处理预览 URI，跳过常规 tab 解析
                selectedTabState.intValue = 1
                // Together with tab 1 above, every theme-preview link lands on keyboard sub-tab 3,
                // even when nothing was imported, and returns before activation links and extras
                // are read.
                keyboardSubTabState.intValue = 3
                return
            }
        }

        // typefree://activate?code=... 深度链接：外部应用可一键弹出激活面板
        val cnFlavor = ChannelFlavor.fromCode("cn_direct")
        // Activation links are handled only when shouldShowActivationCodeInput allows it for the
        // flavor decoded from "cn_direct"; otherwise the link data stays on the intent.
        if (ProEntitlementManager.shouldShowActivationCodeInput(cnFlavor)) {
            intent?.data?.let { uri ->
                if (uri.scheme.equals("typefree", ignoreCase = true) &&
                    uri.host.equals("activate", ignoreCase = true)
                ) {
                    // The link is consumed even when code is empty; only a non-empty code opens
                    // the sheet.
                    val code = uri.getQueryParameter("code")?.trim().orEmpty()
                    intent?.data = null
                    if (code.isNotEmpty()) {
                        pendingActivationCodeState.value = code
                    }
                }
            }
        }
        // The extra is read once and removed, so a replayed intent does not force the tab again;
        // null means no tab was requested.
        val externalInitialOpenTab = if (intent?.hasExtra("extra_open_tab") == true) {
            intent.getIntExtra("extra_open_tab", 0).also {
                intent.removeExtra("extra_open_tab")
            }
        } else {
            null
        }

        // The default of 2 applies only if the extra exists with a non-int type, since hasExtra
        // was already checked.
        val externalSettingsSubTab = if (intent?.hasExtra("extra_settings_subtab") == true) {
            intent.getIntExtra(
                "extra_settings_subtab",
                2,
            ).also { intent.removeExtra("extra_settings_subtab") }
        } else {
            null
        }

        // A bundle, present in onCreate after recreation, supplies saved indices, with 0 for any
        // missing key; otherwise the current in-memory values are used, as on a fresh launch or
        // from onNewIntent.
        val stateSelectedTab = savedInstanceState?.getInt(KEY_SELECTED_TAB, 0)
            ?: selectedTabState.intValue
        val stateKeyboardSubTab =
            savedInstanceState?.getInt(KEY_KEYBOARD_SUBTAB, 0)
                ?: keyboardSubTabState.intValue
        val stateVoiceAiSubTab =
            savedInstanceState?.getInt(KEY_VOICE_AI_SUBTAB, 0)
                ?: voiceAiSubTabState.intValue

        // The route combines the extras with the current indices, and its result overwrites all
        // three state fields.
        AppDestinations.resolveNavigationRoute(
            openTabExtra = externalInitialOpenTab,
            settingsSubTabExtra = externalSettingsSubTab,
            currentTab = stateSelectedTab,
            currentKeyboardSubTab = stateKeyboardSubTab,
            currentVoiceAiSubTab = stateVoiceAiSubTab,
        ).let { route ->
            selectedTabState.intValue = route.tab
            keyboardSubTabState.intValue = route.keyboardSubTab
            voiceAiSubTabState.intValue = route.voiceAiSubTab
        }
    }

    /**
     * Bundle keys for the three navigation indices, written in onSaveInstanceState and read in
     * applyNavigationIntent.
     */
    companion object {
        private const val KEY_SELECTED_TAB = "state_selected_tab"
        private const val KEY_KEYBOARD_SUBTAB = "state_keyboard_subtab"
        private const val KEY_VOICE_AI_SUBTAB = "state_voice_ai_subtab"
    }
}

/**
 * Renders whatever indices it receives and reports user choices only through callbacks, so every
 * navigation change passes through the activity's clamping lambdas.
 */
@Composable
private fun TypeFreeMainScaffold(
    repository: AppRepository,
    engine: AiPipelineEngine,
    selectedTab: Int,
    keyboardSubTab: Int,
    voiceAiSubTab: Int,
    openOfflineModels: Boolean,
    openInsights: Boolean = false,
    onSelectTab: (Int) -> Unit,
    onNavigateToVoiceAiSubTab: (Int) -> Unit,
    onOpenOfflineModels: () -> Unit,
    onConsumeOpenOfflineModels: () -> Unit,
    onOpenInsights: () -> Unit = {},
    onConsumeOpenInsights: () -> Unit = {},
    onKeyboardSubTabChanged: (Int) -> Unit,
    onVoiceAiSubTabChanged: (Int) -> Unit
) {
    // Rebuilt on every recomposition; tr picks one of the three label variants for the current
    // language, and each index matches a branch of the when below.
    val navItems = listOf(
        NavTabItem(0, tr("首页", "Home", "首頁"), Icons.Default.Home),
        NavTabItem(1, tr("键盘", "Keyboard", "鍵盤"), TypeFreeIcons.keyboardGrid),
        NavTabItem(2, tr("语音与 AI", "Voice & AI", "語音與 AI"), TypeFreeIcons.voiceWaveform),
        NavTabItem(3, tr("通用", "General", "一般"), TypeFreeIcons.tune)
    )

    Scaffold(
        modifier = Modifier.fillMaxSize(),
        containerColor = MaterialTheme.colorScheme.background,
        bottomBar = {
            Column {
                // A thin outline-coloured rule separating the content from the bar.
                HorizontalDivider(
                    thickness = 0.5.dp,
                    color = MaterialTheme.colorScheme.outline.copy(alpha = 0.55f)
                )
                NavigationBar(
                    containerColor = MaterialTheme.colorScheme.surface,
                    tonalElevation = 0.dp
                ) {
                    // An item is selected when its index equals selectedTab; a tap reports the
                    // index, which onSelectTab clamps to 0..3.
                    navItems.forEach { item ->
                        val selected = selectedTab == item.index
                        NavigationBarItem(
                            selected = selected,
                            onClick = { onSelectTab(item.index) },
                            icon = { Icon(item.icon, item.label, modifier = Modifier.size(22.dp)) },
                            label = {
                                Text(
                                    text = item.label,
                                    style = MaterialTheme.typography.labelSmall,
                                    fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium
                                )
                            },
                            colors = NavigationBarItemDefaults.colors(
                                selectedIconColor = MaterialTheme.colorScheme.primary,
                                selectedTextColor = MaterialTheme.colorScheme.primary,
                                indicatorColor = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.85f),
                                unselectedIconColor = MaterialTheme.colorScheme.onSurfaceVariant,
                                unselectedTextColor = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        )
                    }
                }
            }
        }
    ) { paddingValues ->
        Box(Modifier.fillMaxSize().padding(paddingValues)) {
            // Each tab receives only its own sub-tab and callbacks. Sub-tab indices are held by
            // the activity, so they persist across tab switches and recreation. Any value outside
            // 0..3 falls back to Home without the layout-options shortcut.
            when (selectedTab) {
                // Both the general and the AI shortcuts on Home go to onNavigateToVoiceAiSubTab,
                // which clamps the sub-tab to 0..2 and switches to tab 2. Layout options sets
                // keyboard sub-tab 3 before moving to tab 1, and Home consumes the insights flag.
                0 -> HomeSetupScreen(
                    repository = repository,
                    engine = engine,
                    onSelectTab = onSelectTab,
                    onOpenLayoutOptions = {
                        onKeyboardSubTabChanged(3)
                        onSelectTab(1)
                    },
                    onNavigateToGeneral = onNavigateToVoiceAiSubTab,
                    onNavigateToAi = onNavigateToVoiceAiSubTab,
                    onOpenOfflineModels = onOpenOfflineModels,
                    onboardingOpenInsights = openInsights,
                    onConsumeOnboardingOpenInsights = onConsumeOpenInsights
                )
                // Keyboard sub-tab changes go straight to the activity, clamped to 0..3.
                1 -> KeyboardStudioScreen(
                    repository = repository,
                    selectedSubTab = keyboardSubTab,
                    onSubTabSelected = onKeyboardSubTabChanged
                )
                // Receives the offline-models flag and consumes it. onNavigateToInsights raises
                // the insights flag and moves to Home.
                2 -> VoiceAiStudioScreen(
                    repository = repository,
                    engine = engine,
                    selectedSubTab = voiceAiSubTab,
                    openOfflineModels = openOfflineModels,
                    onConsumeOpenOfflineModels = onConsumeOpenOfflineModels,
                    onNavigateToInsights = onOpenInsights,
                    onSubTabSelected = onVoiceAiSubTabChanged
                )
                // Uses the same layout-options shortcut as Home: keyboard sub-tab 3, then tab 1.
                3 -> GeneralSettingsScreen(
                    repository = repository,
                    onOpenLayoutOptions = {
                        onKeyboardSubTabChanged(3)
                        onSelectTab(1)
                    }
                )
                else -> HomeSetupScreen(
                    repository = repository,
                    engine = engine,
                    onSelectTab = onSelectTab,
                    onNavigateToGeneral = onNavigateToVoiceAiSubTab,
                    onNavigateToAi = onNavigateToVoiceAiSubTab,
                    onOpenOfflineModels = onOpenOfflineModels,
                    onboardingOpenInsights = openInsights,
                    onConsumeOnboardingOpenInsights = onConsumeOpenInsights
                )
            }
        }
    }
}
