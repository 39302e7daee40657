/*
 * Drives MainActivity under Robolectric and reads its Compose semantics tree to check the consent
 * gate, first-run onboarding, the home setup wizard, Pro status and paywall, theme share links and
 * licence activation. Each test either starts from a fresh install through AppHarness.launch or
 * skips the first run with AppHarness.pastFirstRun. It then clicks labelled nodes and asserts on
 * the shown texts and on the saved settings. Tests that must see the activity re-read system state
 * build their own controller, so they can call pause().resume() as a return from system settings
 * would. The private type helper fills a text field that it finds by its label.
 */
package com.elsalin.ime.app

import com.elsalin.ime.testing.AppHarness
import android.Manifest
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.View
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.AnnotatedString
import com.elsalin.ime.MainActivity
import com.elsalin.ime.data.AppRepository
import com.elsalin.ime.data.InputScheme
import com.elsalin.ime.pro.LicenseActivationResult
import com.elsalin.ime.pro.ProAccessTier
import com.elsalin.ime.pro.ProEntitlementManager
import com.elsalin.ime.testing.ComposeTree
import com.elsalin.ime.testing.StandInServer
import com.elsalin.core.theme.BuiltinThemeCatalog
import com.elsalin.ime.theme.ThemeJsonCodec
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** A1-A5, A30: the app's start, consent gate, onboarding, tabs, home setup wizard, deep links and Pro. */
@RunWith(RobolectricTestRunner::class)
class MainActivityFlowTest {
    /**
     * A getter rather than a stored value, so each read goes through AppHarness.app at the moment
     * of use.
     */
    private val repository get() = AppHarness.app.repository

    @Test
    fun decliningConsentClosesTheActivityAndSavesNothing() {
        val activity = AppHarness.launch()
        ComposeTree.click(activity.window.decorView, "Disagree and exit")
        assertTrue(activity.isFinishing)
        // Declining must leave the consent flag unset, so the gate shows again on the next start.
        assertFalse(repository.settings.value.privacyPolicyAccepted)
    }

    @Test
    fun firstRunAgreesThenOnboardsThroughACloudKeyCheckToTheTabs() {
        shadowOf(AppHarness.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        StandInServer("stubs/ai-provider/server.py").use { server ->
            val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
            val root = controller.get().window.decorView
            ComposeTree.click(root, "Agree and continue")
            // Read through a separately built AppRepository over the same application, so the
            // check does not rest on the shared repository instance.
            assertTrue("agree saved", AppRepository(AppHarness.app).settings.value.privacyPolicyAccepted)
            ComposeTree.click(root, "Enable")
            // Only the intent action is checked; the system screen is never shown, so the next
            // line enables and selects the keyboard directly.
            assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, shadowOf(controller.get()).nextStartedActivity.action)
            AppHarness.enableAndSelectKeyboard()
            // Pausing and resuming makes the activity read the keyboard state again, as when the
            // user comes back from system settings.
            controller.pause().resume()
            ComposeTree.click(root, "Got it")
            ComposeTree.click(root, "Double pinyin")
            ComposeTree.click(root, "Apply & continue")
            // waitUntil's result is asserted, so a timeout fails here instead of at a later, less
            // clear step.
            assertTrue(AppHarness.waitUntil { "Pinyin dictionary packs" in ComposeTree.texts(root) })
            assertEquals(InputScheme.RIME_DOUBLE_PINYIN_FLYPY, repository.settings.value.inputScheme)
            // Untick the default packs (nothing to download), one at a time as a user does.
            repeat(4) {
                // Each pass clicks the first switch that is still On; when fewer than four are on,
                // firstOrNull yields null and that pass does nothing.
                ComposeTree.nodes(root).firstOrNull { it.config.getOrNull(SemanticsProperties.ToggleableState) == ToggleableState.On }
                    ?.let { it.config[SemanticsActions.OnClick].action?.invoke() }
            }
            // About 0.0 MB confirms that every pack was unticked.
            assertTrue(ComposeTree.texts(root).any { it.startsWith("About 0.0 MB selected") })
            ComposeTree.click(root, "Continue")
            ComposeTree.click(root, "Cloud API")
            ComposeTree.click(root, "自定义 / 聚合网关")
            type(root, "Base URL", "${server.baseUrl}/v1")
            // This succeeds only because RECORD_AUDIO was granted at the start of the test.
            ComposeTree.click(root, "Allow Mic & Verify Key")
            assertTrue(AppHarness.waitUntil { "Voice is ready: hold the mic and speak." in ComposeTree.texts(root) })
            ComposeTree.click(root, "Finish")
            assertTrue(repository.settings.value.onboardingCompleted)
            val texts = ComposeTree.texts(root)
            // All set up: the setup wizard is folded to its ready bar.
            assertTrue(texts.toString(), texts.containsAll(listOf("Home", "Keyboard", "Voice & AI", "General")) && texts.any { it.startsWith("Ready · ") })
        }
        // A second launch must skip both the consent gate and the numbered onboarding steps, which
        // shows that both were saved.
        val again = ComposeTree.texts(AppHarness.launch().window.decorView)
        assertFalse(again.any { it == "Agree and continue" || it.startsWith("Step 1") })
    }

    @Test
    fun homeSetupWizardRereadsMicAndKeyboardOnReturn() {
        AppHarness.pastFirstRun()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val root = controller.get().window.decorView
        // On a fresh past-first-run state, no step is done and the mic step is listed.
        assertTrue(ComposeTree.texts(root).containsAll(listOf("0 / 3", "Grant Microphone Permission")))
        AppHarness.enableAndSelectKeyboard()
        controller.pause().resume()
        // Enabling and selecting the keyboard counts as two of the three steps.
        assertTrue(ComposeTree.texts(root).containsAll(listOf("2 / 3", "TypeFree is your active keyboard")))
        shadowOf(AppHarness.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        controller.pause().resume()
        // The mic step leaves the list; the count stays on the three numbered steps (AI not set up).
        val texts = ComposeTree.texts(root)
        assertTrue(texts.contains("2 / 3") && "Grant Microphone Permission" !in texts && "Done" !in texts)
    }

    @Test
    fun proStatusFollowsTheEarlyBirdWindowAndOpensThePaywall() {
        AppHarness.pastFirstRun()
        val root = AppHarness.launch().window.decorView
        ComposeTree.click(root, "General")
        assertTrue(ComposeTree.texts(root).any { it.contains("Early-Bird Beta (14d left)") })
        // 15 days of 86_400_000 ms each puts the install date one day past the 14-day early-bird
        // window; the L keeps the product in Long.
        repository.updateSettings { it.copy(firstInstallEpochMs = System.currentTimeMillis() - 15 * 86_400_000L) }
        assertTrue(AppHarness.waitUntil { ComposeTree.texts(root).any { it.contains("One-Time Unlock") } })
        ComposeTree.click(root, "One-Time Unlock")
        // The paywall is shown as a dialog, so its texts are read from that dialog's decor view.
        val sheet = ShadowDialog.getLatestDialog().window!!.decorView
        assertTrue(ComposeTree.texts(sheet).containsAll(listOf("FREE", "Have a license code? Redeem now", "Activate")))
    }

    @Test
    fun themePreviewLinkImportsAFreeThemeAndOpensTheKeyboardTab() {
        AppHarness.pastFirstRun()
        // A built-in theme is copied under a new id and marked free-tier, so it is not already
        // installed.
        val spec = BuiltinThemeCatalog.ALL_BUILTIN_THEMES.first().copy(id = "shared_free_theme", isFreeTier = true)
        val link = Intent(Intent.ACTION_VIEW, Uri.parse(ThemeJsonCodec.encodeThemeShareUri(spec)))
        val activity = AppHarness.launch(link)
        val settings = repository.settings.value
        assertEquals("shared_free_theme", settings.activeKeyboardThemeId)
        assertTrue(settings.installedCustomThemesJson.contains("shared_free_theme"))
        // The link must be cleared from the activity's intent once it has been handled.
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

    private fun type(root: View, label: String, text: String) {
        // Collects a node's own text and, recursively, the text of all its children, because a
        // field's label can sit in a child node.
        fun texts(n: SemanticsNode): List<String> =
            n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + n.children.flatMap { texts(it) }
        // first throws when no editable node carries the label, which fails the test at the typing
        // step.
        val field = ComposeTree.nodes(root).first { it.config.getOrNull(SemanticsActions.SetText) != null && label in texts(it) }
        field.config[SemanticsActions.SetText].action?.invoke(AnnotatedString(text))
        // Lets Compose apply the new text before the caller reads the tree or the settings.
        ComposeTree.idle()
    }
}
