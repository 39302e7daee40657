package com.elsalin.ime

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
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.elsalin.ime.data.AppRepository
import com.elsalin.ime.i18n.tr
import com.elsalin.ime.network.AiPipelineEngine
import com.elsalin.ime.ui.components.TypeFreeIcons
import com.elsalin.ime.ui.screens.GeneralSettingsScreen
import com.elsalin.ime.ui.screens.HomeSetupScreen
import com.elsalin.ime.ui.screens.KeyboardStudioScreen
import com.elsalin.ime.ui.screens.VoiceAiStudioScreen

/**
 * Stateless shell. The tab, sub-tabs and the one-shot open flags all come from the caller, and
 * every change goes back through the callbacks.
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
    // Each index must match a branch of the when below. The same number is what onSelectTab
    // receives and what selectedTab is compared with.
    val navItems = listOf(
        NavTabItem(0, tr("首页", "Home", "首頁"), Icons.Default.Home),
        NavTabItem(1, tr("键盘", "Keyboard", "鍵盤"), TypeFreeIcons.KeyboardGrid),
        NavTabItem(2, tr("语音与 AI", "Voice & AI", "語音與 AI"), TypeFreeIcons.VoiceWaveform),
        NavTabItem(3, tr("通用", "General", "一般"), TypeFreeIcons.Tune)
    )

    Scaffold(
        modifier = Modifier.fillMaxSize(),
        containerColor = MaterialTheme.colorScheme.background,
        bottomBar = {
            Column {
                HorizontalDivider(
                    thickness = 0.5.dp,
                    color = MaterialTheme.colorScheme.outline.copy(alpha = 0.55f)
                )
                // With zero tonal elevation the bar gets no elevation tint, so the divider above
                // is the only separation from the content.
                NavigationBar(
                    containerColor = MaterialTheme.colorScheme.surface,
                    tonalElevation = 0.dp
                ) {
                    navItems.forEach { item ->
                        val selected = selectedTab == item.index
                        // The label doubles as the icon's content description, so screen readers
                        // announce the localized tab name.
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
            // An index outside 0..3 falls back to the home screen. That fallback passes no
            // onOpenLayoutOptions, so the layout shortcut there uses whatever HomeSetupScreen does
            // without one.
            when (selectedTab) {
                // Home also receives openInsights as a one-shot flag, cleared through
                // onConsumeOpenInsights. The layout shortcut sets keyboard sub-tab 3 and then
                // switches to tab 1, so the keyboard screen opens on it.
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
                1 -> KeyboardStudioScreen(
                    repository = repository,
                    selectedSubTab = keyboardSubTab,
                    onSubTabSelected = onKeyboardSubTabChanged
                )
                // openOfflineModels is a one-shot request. It stays set until the screen calls
                // onConsumeOpenOfflineModels, so it is not replayed on every recomposition.
                2 -> VoiceAiStudioScreen(
                    repository = repository,
                    engine = engine,
                    selectedSubTab = voiceAiSubTab,
                    openOfflineModels = openOfflineModels,
                    onConsumeOpenOfflineModels = onConsumeOpenOfflineModels,
                    onNavigateToInsights = onOpenInsights,
                    onSubTabSelected = onVoiceAiSubTabChanged
                )
                // Same shortcut as on Home. Both must target keyboard sub-tab 3 if that sub-tab's
                // index changes.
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
