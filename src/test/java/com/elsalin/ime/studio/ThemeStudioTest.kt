/*
 * Exercises themes end to end: custom bazaar sources served by a local Python server, premium
 * gating by install age, share code, link and QR round trips, workshop saving, key swapping and
 * offline sync. Tests mix UI driving through StudioUi with direct calls to ThemeJsonCodec,
 * ThemeRuntimeResolver and screen functions. Premium access is set through firstInstallEpochMs:
 * one day ago is inside the early-bird window and thirty days ago is outside it, as the fallback
 * assertions show.
 */
package com.elsalin.ime.studio

import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import com.elsalin.core.theme.BuiltinLayoutCatalog
import com.elsalin.core.theme.BuiltinThemeCatalog
import com.elsalin.ime.bazaar.BazaarFetchedCatalog
import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.pro.ProEntitlementManager
import com.elsalin.ime.testing.AppHarness
import com.elsalin.ime.testing.ComposeTree
import com.elsalin.ime.testing.StandInServer
import com.elsalin.ime.theme.ThemeJsonCodec
import com.elsalin.ime.theme.ThemeJsonCodec.DecodedThemeOrLayout
import com.elsalin.ime.theme.ThemeQrBitmapKit
import com.elsalin.ime.theme.ThemeRuntimeResolver
import com.elsalin.ime.ui.screens.ImportAndCustomSourceDialogAnimatedContent
import com.elsalin.ime.ui.screens.importThemeSharePayload
import com.elsalin.ime.ui.screens.syncOfficialBazaar
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h4000dp")
class ThemeStudioTest {
    /**
     * Milliseconds in a day: 24 × 3,600,000 = 86,400,000.
     */
    private val day = 24L * 3600_000L
    /**
     * The premium theme whose effective result changes with install age.
     */
    private val premium = BuiltinThemeCatalog.MECHA_CYBER_NEON

    /** A17: a custom source on the bazaar stand-in lists its themes with stats; Apply installs one. */
    @Test
    fun bazaarCustomSourceApplyAndTrial() = StandInServer("stubs/bazaar/server.py").use { server ->
        val root = StudioUi.open("Themes") { it.copy(firstInstallEpochMs = System.currentTimeMillis() - day) }
        // The server was started on port 0 and printed the port it got, which baseUrl carries.
        StudioUi.type(root, "Custom source", server.baseUrl)
        ComposeTree.click(root, "Fetch source")
        StudioUi.waitFor(what = "stand-in catalog") { "Dusk Slate" in ComposeTree.texts(root) }
        // Stats from the server's catalog show up in rows whose text starts with "↓ 120".
        assertTrue(ComposeTree.texts(root).any { it.startsWith("↓ 120") })
        // Fetching also saves the source, so bazaarGitSources holds exactly this URL.
        assertEquals(listOf(server.baseUrl), StudioUi.settings.bazaarGitSources)
        ComposeTree.click(root, "Apply")
        // Inside the early-bird window the premium catalog theme is applied at once.
        assertEquals("dusk-slate", StudioUi.settings.activeKeyboardThemeId)
        // Applying both makes the theme active and adds it to the installed custom themes.
        assertTrue(ThemeRuntimeResolver.parseInstalledThemes(StudioUi.settings.installedCustomThemesJson).any { it.id == "dusk-slate" })
    }

    /** A17: the import sheet's custom Git repo field fetches the repo's catalog from the stand-in on Fetch. */
    @Test
    fun importSheetFetchesCustomRepo() = StandInServer("stubs/bazaar/server.py").use { server ->
        var fetched: Pair<String, BazaarFetchedCatalog>? = null
        // Three separate states the dialog reads and writes: repo URL, busy flag and status
        // message.
        val (repo, busy, status) = Triple(mutableStateOf(server.baseUrl), mutableStateOf(false), mutableStateOf<String?>(null))
        val activity = AppHarness.launch()
        activity.setContent {
            // The callback records source and catalog; the wait below also ends on a status
            // message, so a failed fetch shows as an assertion failure rather than a timeout.
            ImportAndCustomSourceDialogAnimatedContent(mutableStateOf(""), {}, repo, emptyList(), busy, rememberCoroutineScope(), { s, c -> fetched = s to c }, {}, status)
        }
        ComposeTree.click(activity.window.decorView, "Fetch")
        StudioUi.waitFor(what = "stand-in catalog") { fetched != null || status.value != null }
        assertEquals(server.baseUrl, fetched?.first)
        assertTrue(fetched!!.second.themes.any { it.spec.id == "dusk-slate" })
    }

    /** Outside the early-bird window a premium theme falls back to the free baseline and the studio shows the frozen banner. */
    @Test
    fun premiumThemeFallsBackOutsideEarlyBird() {
        // Thirty days back places the install outside the window; resolution is called directly
        // with the entitlement snapshot built from the same settings.
        val old = StudioUi.settings.copy(firstInstallEpochMs = System.currentTimeMillis() - 30 * day, activeKeyboardThemeId = premium.id)
        val frozen = ThemeRuntimeResolver.resolveRuntimeState(old, ProEntitlementManager.resolveSnapshot(old))
        // The fallback follows darkness: a dark premium theme falls back to OBSIDIAN_DARK, a light
        // one to CLASSIC_LIGHT.
        assertEquals(if (premium.colors.isDark) BuiltinThemeCatalog.OBSIDIAN_DARK.id else BuiltinThemeCatalog.CLASSIC_LIGHT.id, frozen.effectiveTheme?.id)
        // The premium name is kept for the frozen banner.
        assertEquals(premium.name, frozen.frozenProThemeName)
        val fresh = old.copy(firstInstallEpochMs = System.currentTimeMillis() - day)
        // The same settings with a one-day-old install resolve to the premium theme itself.
        assertEquals(premium.id, ThemeRuntimeResolver.resolveRuntimeState(fresh, ProEntitlementManager.resolveSnapshot(fresh)).effectiveTheme?.id)

        val root = StudioUi.open("Themes") { it.copy(firstInstallEpochMs = old.firstInstallEpochMs, activeKeyboardThemeId = premium.id) }
        // The banner names the saved premium theme.
        assertTrue(ComposeTree.texts(root).any { it.contains("Saved Pro config '${premium.name}'") })
    }

    /** A18: share code, link and QR image round trips; applying an imported premium theme outside the window starts a trial. */
    @Test
    fun shareCodeLinkAndQrRoundTrips() {
        // Plain JSON must round-trip id, colors and candidate style.
        val json = ThemeJsonCodec.encodeThemeJson(premium)
        val fromJson = ThemeJsonCodec.decodeThemeSafe(json)!!
        assertEquals(premium.id, fromJson.id)
        assertEquals(premium.colors, fromJson.colors)
        assertEquals(premium.candidateStyle, fromJson.candidateStyle)

        val link = ThemeJsonCodec.encodeThemeShareUri(premium)
        assertEquals(premium.colors, (ThemeJsonCodec.decodeAnyFromClipboardOrScan(link) as DecodedThemeOrLayout.DecodedTheme).spec.colors)
        val layout = BuiltinLayoutCatalog.STANDARD_26_TEMPLATE
        val layoutBack = ThemeJsonCodec.decodeAnyFromClipboardOrScan(ThemeJsonCodec.encodeLayoutShareUri(layout))
        assertEquals(layout.id, (layoutBack as DecodedThemeOrLayout.DecodedLayout).spec.id)
        // A malformed link decodes to null instead of throwing.
        assertNull(ThemeJsonCodec.decodeAnyFromClipboardOrScan("typefree://theme-preview?t=not-base64-at-all"))

        val code = ThemeJsonCodec.encodeThemeQrCodeString(premium)
        // The QR bitmap must decode to exactly the encoded string.
        val scanned = ThemeQrBitmapKit.decodeQrTextFromBitmap(ThemeQrBitmapKit.encodeQrBitmap(code)!!)
        assertEquals(code, scanned)
        assertEquals(premium.colors, ThemeJsonCodec.decodeThemeFromPayloadOrJson(scanned)!!.colors)

        // Outside the window with a free theme active, so the import below cannot switch to the
        // premium theme.
        StudioUi.repository.updateSettings { it.copy(firstInstallEpochMs = System.currentTimeMillis() - 30 * day, activeKeyboardThemeId = "classic_light") }
        // The import succeeds yet keeps the active theme and records the premium theme as a trial
        // preview.
        assertTrue(importThemeSharePayload(StudioUi.repository, scanned))
        assertEquals("classic_light", StudioUi.settings.activeKeyboardThemeId)
        assertEquals(premium.id, StudioUi.settings.themeTrialPreviewId)
        // Text that is no theme payload is rejected with false.
        assertFalse(importThemeSharePayload(StudioUi.repository, "just some clipboard text here"))
    }

    /** A19: the workshop saves a custom copy of the current theme and applies it; the two-key swap saves and applies a layout. */
    @Test
    fun workshopSaveAndTwoKeySwap() {
        val root = StudioUi.open("Themes") { it.copy(firstInstallEpochMs = System.currentTimeMillis() - day, activeKeyboardThemeId = premium.id) }
        ComposeTree.click(root, "Workshop")
        // Save & Apply makes a new theme with a new id and "Custom" in its name, copying the
        // current colors.
        ComposeTree.click(root, "Save & Apply")
        val applied = ThemeRuntimeResolver.findTheme(StudioUi.settings, StudioUi.settings.activeKeyboardThemeId)!!
        assertTrue(applied.id != premium.id && applied.name.contains("Custom"))
        assertEquals(premium.colors.keyTextPrimary, applied.colors.keyTextPrimary)

        ComposeTree.click(root, "Swap two keys")
        val dialog = StudioUi.dialog()
        // Picking Q then W makes one swap, which the counter text reports.
        ComposeTree.click(dialog, "Q")
        ComposeTree.click(dialog, "W")
        assertTrue("Swapped 1 time(s)" in ComposeTree.texts(dialog))
        ComposeTree.click(dialog, "Save")
        // The saved layout becomes active with an id starting "user_swap_".
        val layout = ThemeRuntimeResolver.findLayout(StudioUi.settings, StudioUi.settings.activeCustomLayoutId)!!
        assertTrue(layout.id.startsWith("user_swap_"))
    }

    /** Sync official with the bazaar unreachable: nothing came back, so no "Synced" toast. */
    @Test
    fun syncOfficialOfflineDoesNotClaimSuccess() = runBlocking {
        // Starts true so the test can show sync clears it even when nothing was fetched; no toast
        // at all means no success claim.
        val refreshing = mutableStateOf(true)
        syncOfficialBazaar(AppHarness.app, AppLang.EN, refreshing, mutableStateOf(null), mutableStateOf(emptyMap()))
        assertFalse(refreshing.value)
        assertNull(ShadowToast.getTextOfLatestToast())
    }
}
