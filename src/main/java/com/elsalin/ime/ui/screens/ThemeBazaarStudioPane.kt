/*
 * Holds the pure settings transforms that install and apply a theme or layout, plus the Compose
 * pane that drives them. Every user action (Apply, Try, scanned or typed share code, workshop
 * save, key swap) ends in repository.updateSettings with a transform of the current AppSettings.
 * The pane keeps only view state in remember: the catalog, live stats, a shared status line, the
 * share text and QR bitmap, and the workshop and swap flags. The catalog starts from the cached or
 * bundled copy and is replaced by a Git-source fetch or an official sync. liveStats overrides each
 * item's bundled stats by lowercased id.
 */
package com.elsalin.ime.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Bitmap
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.elsalin.core.theme.BuiltinThemeCatalog
import com.elsalin.core.theme.CustomKeyboardLayoutSpec
import com.elsalin.core.theme.KeyboardThemeSpec
import com.elsalin.ime.bazaar.BazaarFetchResult
import com.elsalin.ime.bazaar.BazaarFetchedCatalog
import com.elsalin.ime.bazaar.BazaarMarketStats
import com.elsalin.ime.bazaar.ThemeGitBazaarClient
import com.elsalin.ime.data.AppRepository
import com.elsalin.ime.data.AppSettings
import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.i18n.AppStrings
import com.elsalin.ime.i18n.LocalAppLanguage
import com.elsalin.ime.i18n.tr
import com.elsalin.ime.pro.ProEntitlementManager
import com.elsalin.ime.theme.ThemeJsonCodec
import com.elsalin.ime.theme.ThemeQrBitmapKit
import com.elsalin.ime.theme.ThemeRuntimeResolver
import com.elsalin.ime.theme.rememberThemeQrScanController
import kotlinx.coroutines.launch

/**
 * Installs [spec] first in the installed list (replacing an entry with the same id) and applies
 * it as the deep link does: full Pro or a free item at once, anything else as a live trial; when
 * no trial is left it stays installed and the selection is kept.
 */
internal fun installAndApplyTheme(s: AppSettings, spec: KeyboardThemeSpec): AppSettings {
    // A theme already in this list keeps only the new copy after the filter below, so repeated
    // installs never grow the list.
    val installed = ThemeRuntimeResolver.parseInstalledThemes(s.installedCustomThemesJson)
    // The ids are compared ignoring case, and the new spec goes first. For example, installed [A,
    // b] plus spec B gives [B, A].
    val base = s.copy(installedCustomThemesJson = ThemeRuntimeResolver.encodeInstalledThemes(listOf(spec) + installed.filter { !it.id.equals(spec.id, ignoreCase = true) }))
    return when {
        // The entitlement check runs on base, which already holds the new list. Pro is tested
        // first, so a Pro user never starts a trial, even for a paid theme.
        ProEntitlementManager.resolveSnapshot(base).hasFullProAccess -> base.copy(activeKeyboardThemeId = spec.id)
        // Either the spec's own free flag or the id being on the free list is enough to activate
        // without a trial.
        spec.isFreeTier || ProEntitlementManager.isFreeThemeId(spec.id) -> base.copy(activeKeyboardThemeId = spec.id)
        else -> ProEntitlementManager.startLiveThemeTrial(base, themeId = spec.id) ?: base
    }
}

/** The layout counterpart of [installAndApplyTheme]. */
internal fun installAndApplyLayout(s: AppSettings, spec: CustomKeyboardLayoutSpec): AppSettings {
    val installed = ThemeRuntimeResolver.parseInstalledLayouts(s.installedCustomLayoutsJson)
    // This uses the same case-insensitive replace-and-prepend as themes. The trial branch below
    // passes layoutId instead of themeId to the same trial call.
    val base = s.copy(installedCustomLayoutsJson = ThemeRuntimeResolver.encodeInstalledLayouts(listOf(spec) + installed.filter { !it.id.equals(spec.id, ignoreCase = true) }))
    return when {
        ProEntitlementManager.resolveSnapshot(base).hasFullProAccess -> base.copy(activeCustomLayoutId = spec.id)
        spec.isFreeTier || ProEntitlementManager.isFreeLayoutId(spec.id) -> base.copy(activeCustomLayoutId = spec.id)
        else -> ProEntitlementManager.startLiveThemeTrial(base, layoutId = spec.id) ?: base
    }
}

/** Imports a share code, share link, theme / layout JSON or scanned QR text; false when nothing decodes. */
internal fun importThemeSharePayload(repository: AppRepository, raw: String?): Boolean =
    when (val decoded = ThemeJsonCodec.decodeAnyFromClipboardOrScan(raw)) {
        is ThemeJsonCodec.DecodedThemeOrLayout.DecodedTheme -> { repository.updateSettings { installAndApplyTheme(it, decoded.spec) }; true }
        is ThemeJsonCodec.DecodedThemeOrLayout.DecodedLayout -> { repository.updateSettings { installAndApplyLayout(it, decoded.spec) }; true }
        // When nothing decodes, no settings write happens, so a bad paste leaves the installed
        // lists unchanged.
        null -> false
    }

/**
 * Theme sub-tab: the official or a custom bazaar catalog with stats, apply or trial per theme and
 * layout, share (code, link, QR image) and import (code, camera or gallery QR), the workshop and the
 * two-key swap.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun ThemeBazaarStudioPane(
    repository: AppRepository,
    settings: AppSettings,
    showPaywallForFeature: MutableState<String?>,
) {
    // The context is needed for the bundled catalog, the clipboard, the device hash and the
    // official sync.
    val context = LocalContext.current
    val lang = LocalAppLanguage.current
    val scope = rememberCoroutineScope()
    // This is recomputed on every recomposition from the latest settings and entitlement snapshot.
    // It feeds the frozen-Pro card, the theme that is shared and the layout the swap dialog edits.
    val runtimeState = ThemeRuntimeResolver.resolveRuntimeState(settings, ProEntitlementManager.resolveSnapshot(settings))
    // remember has no keys, so the catalog survives recomposition but is reloaded from cache or
    // bundle each time the pane re-enters composition.
    val catalog = remember { mutableStateOf(ThemeGitBazaarClient.loadCachedOrBundledCatalog(context)) }
    // These are keyed by lowercased item id and stay empty until a sync fills them.
    val liveStats = remember { mutableStateOf<Map<String, BazaarMarketStats>>(emptyMap()) }
    val isRefreshing = remember { mutableStateOf(false) }
    // One status line is shared by fetch progress, fetch errors, scan failures and import results.
    // An empty string hides it.
    val status = remember { mutableStateOf("") }
    val shareText = remember { mutableStateOf("") }
    val customSource = remember { mutableStateOf("") }
    // This stays null until the share button is first pressed, then keeps the last generated QR.
    val shareQr = remember { mutableStateOf<Bitmap?>(null) }
    val showWorkshop = remember { mutableStateOf(false) }
    val showSwap = remember { mutableStateOf(false) }
    // Camera and gallery results go through the same install-and-apply helpers as Apply. A scan
    // error message lands in the shared status line.
    val qrScan = rememberThemeQrScanController(
        onDecoded = { decoded ->
            repository.updateSettings { s ->
                when (decoded) {
                    is ThemeJsonCodec.DecodedThemeOrLayout.DecodedTheme -> installAndApplyTheme(s, decoded.spec)
                    is ThemeJsonCodec.DecodedThemeOrLayout.DecodedLayout -> installAndApplyLayout(s, decoded.spec)
                }
            }
        },
        onScanFailed = { status.value = it },
    )
    // Progress text is set before the coroutine starts, so it shows while the fetch runs. A
    // failure replaces it with the error and keeps the old catalog.
    val fetchSource: (String) -> Unit = { source ->
        status.value = AppStrings.pick(lang, "正在拉取…", "Fetching…", "正在拉取…")
        scope.launch {
            // The fetch runs in the pane's coroutine scope, which is cancelled when the pane
            // leaves composition.
            when (val result = ThemeGitBazaarClient.fetchFromGitSource(source)) {
                is BazaarFetchResult.Success -> {
                    catalog.value = result.catalog
                    status.value = ""
                    // A source is saved only after a successful fetch, and only if the exact
                    // string is not already stored. The saved list then grows the chip row below.
                    repository.updateSettings { s -> if (source in s.bazaarGitSources) s else s.copy(bazaarGitSources = s.bazaarGitSources + source) }
                }
                is BazaarFetchResult.Failure -> status.value = result.message
            }
        }
    }

    // The frozen-Pro card appears only while the runtime state reports a frozen Pro theme name.
    if (runtimeState.frozenProThemeName != null) {
        SettingsGroupCard { ThemeBazaarStudioPaneContent(runtimeState = runtimeState, showPaywallForFeature = showPaywallForFeature) }
    }
    SettingsGroupCard {
        Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
                // The catalog's own source label wins. The fixed title shows only when the catalog
                // is null.
                Text(catalog.value?.sourceLabel ?: tr("主题集市", "Theme Bazaar", "主題集市"), fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                // The flag is raised before launching, which disables the button. The MutableState
                // holders themselves are passed, so the sync routine can write the catalog, stats
                // and flag directly.
                TextButton(onClick = {
                    isRefreshing.value = true
                    scope.launch { syncOfficialBazaar(context, lang, isRefreshing, catalog, liveStats) }
                }, enabled = !isRefreshing.value) { Text(tr("同步官方", "Sync official", "同步官方")) }
            }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // One chip appears per saved source, and tapping it refetches that source.
                settings.bazaarGitSources.forEach { source -> TextButton(onClick = { fetchSource(source) }) { Text(source) } }
            }
            OutlinedTextField(value = customSource.value, onValueChange = { customSource.value = it }, modifier = Modifier.fillMaxWidth(), singleLine = true, label = { Text(tr("自定义来源", "Custom source", "自訂來源")) })
            // The field is trimmed before fetching. The button stays disabled for blank text.
            TextButton(onClick = { fetchSource(customSource.value.trim()) }, enabled = customSource.value.isNotBlank()) { Text(tr("拉取来源", "Fetch source", "拉取來源")) }
            if (status.value.isNotEmpty()) Text(status.value)
            val current = catalog.value
            // Theme rows come first, then layout rows. A null catalog shows no rows.
            current?.themes?.forEach { item ->
                val stats = liveStats.value[item.spec.id.lowercase()] ?: item.stats
                BazaarItemRow(
                    name = if (lang == AppLang.EN) item.spec.nameEn else item.spec.name,
                    stats = stats,
                    isApplied = settings.activeKeyboardThemeId.equals(item.spec.id, ignoreCase = true),
                    onApply = { repository.updateSettings { installAndApplyTheme(it, item.spec) } },
                    onTrial = {
                        repository.updateSettings { s ->
                            val installed = ThemeRuntimeResolver.parseInstalledThemes(s.installedCustomThemesJson)
                            // Trial skips the Pro and free checks of installAndApplyTheme and
                            // always asks for a live trial. If none is granted, the theme is still
                            // installed and the active theme is unchanged.
                            val base = s.copy(installedCustomThemesJson = ThemeRuntimeResolver.encodeInstalledThemes(listOf(item.spec) + installed.filter { !it.id.equals(item.spec.id, ignoreCase = true) }))
                            ProEntitlementManager.startLiveThemeTrial(base, themeId = item.spec.id) ?: base
                        }
                    },
                )
            }
            // Unlike theme rows, Apply here also launches a download report with the device hash.
            // Try sends no report.
            current?.layouts?.forEach { item ->
                BazaarItemRow(
                    name = if (lang == AppLang.EN) item.spec.nameEn else item.spec.name,
                    stats = liveStats.value[item.spec.id.lowercase()] ?: item.stats,
                    isApplied = settings.activeCustomLayoutId.equals(item.spec.id, ignoreCase = true),
                    onApply = {
                        repository.updateSettings { installAndApplyLayout(it, item.spec) }
                        scope.launch { reportLayoutDownload(item.spec, ProEntitlementManager.computeDeviceHash(context)) }
                    },
                    onTrial = {
                        repository.updateSettings { s ->
                            val installed = ThemeRuntimeResolver.parseInstalledLayouts(s.installedCustomLayoutsJson)
                            // This mirrors the theme trial: install with case-insensitive
                            // replacement, then a trial or install only.
                            val base = s.copy(installedCustomLayoutsJson = ThemeRuntimeResolver.encodeInstalledLayouts(listOf(item.spec) + installed.filter { !it.id.equals(item.spec.id, ignoreCase = true) }))
                            ProEntitlementManager.startLiveThemeTrial(base, layoutId = item.spec.id) ?: base
                        }
                    },
                )
            }
        }
    }
    SettingsGroupCard {
        Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(tr("分享与导入", "Share & import", "分享與匯入"), fontWeight = FontWeight.Bold)
            // When no theme resolves, sharing and the workshop fall back to the classic light
            // built-in.
            val theme = runtimeState.effectiveTheme ?: BuiltinThemeCatalog.CLASSIC_LIGHT
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // The clipboard gets the share link under the label "theme". The QR image is built
                // from a separate QR-code string encoding of the same theme.
                TextButton(onClick = {
                    val link = ThemeJsonCodec.encodeThemeShareUri(theme)
                    (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("theme", link))
                    shareQr.value = ThemeQrBitmapKit.encodeQrBitmap(ThemeJsonCodec.encodeThemeQrCodeString(theme))
                }) { Text(tr("分享当前主题", "Share current theme", "分享目前主題")) }
                // The camera and gallery launchers both come from the scan controller, so their
                // results reach the same onDecoded handler.
                TextButton(onClick = qrScan.launchCameraScan) { Text(tr("摄像头扫码", "Camera", "攝影機掃碼")) }
                TextButton(onClick = qrScan.launchGalleryScan) { Text(tr("相册扫码", "Scan QR from gallery", "相簿掃碼")) }
                // This button toggles the workshop, so a second tap hides it again.
                TextButton(onClick = { showWorkshop.value = !showWorkshop.value }) { Text(tr("定制工坊", "Workshop", "定制工坊")) }
                TextButton(onClick = { showSwap.value = true }) { Text(tr("两键互换", "Swap two keys", "兩鍵互換")) }
            }
            // The QR image shows only after a share.
            shareQr.value?.let { QrBitmapImage(it) }
            OutlinedTextField(value = shareText.value, onValueChange = { shareText.value = it }, modifier = Modifier.fillMaxWidth(), maxLines = 3, label = { Text(tr("分享口令或链接", "Share code or link", "分享口令或連結")) })
            // Success clears the status line. Any undecodable text shows the not-recognised
            // message instead.
            TextButton(onClick = {
                status.value = if (importThemeSharePayload(repository, shareText.value.trim())) "" else AppStrings.pick(lang, "无法识别", "Not recognised", "無法識別")
            }, enabled = shareText.value.isNotBlank()) { Text(tr("导入口令", "Import code", "匯入口令")) }
            if (showWorkshop.value) {
                // Live draft changes are ignored here. Only a save installs, applies and then
                // closes the workshop.
                ThemeCustomWorkshopSection(
                    baseTheme = theme,
                    onLiveDraftChanged = {},
                    onSaveAndApplyTheme = { spec ->
                        repository.updateSettings { installAndApplyTheme(it, spec) }
                        showWorkshop.value = false
                    },
                )
            }
        }
    }
    // The dialog edits the current effective layout. A saved swap is installed and applied as a
    // new layout through the layout helper.
    if (showSwap.value) {
        PhoneTwoKeySwapDialog(
            spec = runtimeState.effectiveLayout,
            onDismiss = { showSwap.value = false },
            onSaveSwappedLayout = { spec ->
                repository.updateSettings { installAndApplyLayout(it, spec) }
                showSwap.value = false
            },
        )
    }
}

@Composable
private fun BazaarItemRow(name: String, stats: BazaarMarketStats, isApplied: Boolean, onApply: () -> Unit, onTrial: () -> Unit) {
    // Name and stats take the free width, so the buttons keep their natural size at the end.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(name, fontWeight = FontWeight.SemiBold)
            // The downloads figure goes through the client's compact count formatter. The stars
            // are shown as stored.
            Text("↓ ${ThemeGitBazaarClient.formatCompactCount(stats.downloadsTotal)} · ★ ${stats.stars}")
        }
        // An active item shows only the label, so Try and Apply are offered only for items not in
        // use.
        if (isApplied) {
            Text(tr("✓ 使用中", "✓ Active", "✓ 使用中"))
        } else {
            TextButton(onClick = onTrial) { Text(tr("试戴", "Try", "試戴")) }
            TextButton(onClick = onApply) { Text(tr("应用", "Apply", "套用")) }
        }
    }
}
