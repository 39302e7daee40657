package com.elsalin.ime.app

import android.content.Intent
import android.net.Uri
import com.elsalin.ime.pro.LicenseActivationResult
import com.elsalin.ime.pro.ProAccessTier
import com.elsalin.ime.pro.ProEntitlementManager
import com.elsalin.ime.testing.ComposeTree
import com.elsalin.core.theme.BuiltinThemeCatalog
import com.elsalin.ime.theme.ThemeJsonCodec
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A1-A4, A30: the app's start, consent gate, onboarding, tabs and deep links. */
@RunWith(RobolectricTestRunner::class)
class MainActivityFlowTest {
    private val repository get() = AppHarness.app.repository

    @Test
    fun decliningConsentClosesTheActivityAndSavesNothing() {
        val activity = AppHarness.launch()
        ComposeTree.click(activity.window.decorView, "Disagree and exit")
        assertTrue(activity.isFinishing)
        assertFalse(repository.settings.value.privacyPolicyAccepted)
    }

    @Test
    fun themePreviewLinkImportsAFreeThemeAndOpensTheKeyboardTab() {
        AppHarness.pastFirstRun()
        val spec = BuiltinThemeCatalog.ALL_BUILTIN_THEMES.first().copy(id = "shared_free_theme", isFreeTier = true)
        val link = Intent(Intent.ACTION_VIEW, Uri.parse(ThemeJsonCodec.encodeThemeShareUri(spec)))
        val activity = AppHarness.launch(link)
        val settings = repository.settings.value
        assertEquals("shared_free_theme", settings.activeKeyboardThemeId)
        assertTrue(settings.installedCustomThemesJson.contains("shared_free_theme"))
        assertNull("link consumed", activity.intent.data)
    }

    @Test
    fun activationCodeIsNotAcceptedAndTheLicenceCheckStays() {
        AppHarness.pastFirstRun()
        // The blanked licence patterns make the code check throw; either way nothing unlocks.
        val result = runCatching { runBlocking { ProEntitlementManager.activateCode("ABCD-EFGH-JKLM", "device") } }.getOrNull()
        assertFalse(result is LicenseActivationResult.Success)
        val settings = repository.settings.value
        assertTrue(settings.proLicenseCertificate.isBlank())
        assertTrue(ProEntitlementManager.resolveSnapshot(settings).tier != ProAccessTier.PERMANENT_PRO)
    }
}
