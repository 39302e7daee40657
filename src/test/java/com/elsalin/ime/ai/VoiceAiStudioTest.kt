package com.elsalin.ime.ai

import android.view.View
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.elsalin.core.offline.LocalModelInstallStatus
import com.elsalin.ime.MainActivity
import com.elsalin.ime.TypeFreeApp
import com.elsalin.ime.data.AppSettings
import com.elsalin.ime.data.LlmConfig
import com.elsalin.ime.data.SttConfig
import com.elsalin.ime.data.UnifiedProviderCatalog
import com.elsalin.ime.data.PipelineMode
import com.elsalin.ime.ime.jev.memory.StyleFeatureKey
import com.elsalin.ime.localai.LocalInferenceEngineRegistry
import com.elsalin.ime.studio.StudioUi
import com.elsalin.ime.testing.ComposeTree
import com.elsalin.ime.testing.StandInServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.io.ByteArrayInputStream

/** The Voice & AI tab: copilot and privacy, the on-device model hub, styles and app rules, the API providers. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h4000dp")
class VoiceAiStudioTest {
    private val app get() = TypeFreeApp.instance
    private lateinit var activity: MainActivity

    private fun assertShows(texts: List<String>, vararg wanted: String) =
        wanted.forEach { w -> assertTrue("$w not in $texts", texts.any { w in it }) }

    private fun open(subTab: String? = null, setup: (AppSettings) -> AppSettings = { it }): View {
        app.repository.updateSettings { setup(it.copy(appLanguage = "en", privacyPolicyAccepted = true, onboardingCompleted = true)) }
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val root = activity.window.decorView
        ComposeTree.click(root, "Voice & AI")
        subTab?.let { ComposeTree.click(root, it) }
        StudioUi.frames(root)
        return root
    }

    @After
    fun resetEngines() = LocalInferenceEngineRegistry.resetDefaults()

    @Test
    fun subTabsShowCopilotPrivacyAndProviders() {
        val root = open()
        assertShows(ComposeTree.texts(root), "Enable Jev Copilot", "Relationship Memory & Style Learning", "On-Device Models")
        ComposeTree.click(root, "API")
        assertShows(ComposeTree.texts(root), "Dual-Stage", "Multimodal Direct", "Stage-2 Polish", "Fetch model list")
        // A23: the pipeline mode chosen on the API sub-tab is saved.
        ComposeTree.click(root, "Multimodal Direct")
        assertEquals(PipelineMode.MULTIMODAL_DIRECT, StudioUi.settings.pipelineMode)
        ComposeTree.click(root, "Dual-Stage")
        assertEquals(PipelineMode.DUAL_STAGE, StudioUi.settings.pipelineMode)
        // A23: a key typed into the provider vault is saved for the provider picked on the routing card.
        val provider = UnifiedProviderCatalog.inferLlmProviderId(StudioUi.settings.llmConfig)
        StudioUi.type(root, "API Key", "vault-key")
        assertEquals("vault-key", StudioUi.settings.providerVault[provider]?.apiKey)
        // A24: the live test runs a sample transform through the chosen provider and shows its output.
        StandInServer("stubs/ai-provider/server.py").use { server ->
            val base = "${server.baseUrl}/openai/v1"
            app.repository.updateSettings { it.copy(llmConfig = LlmConfig(presetId = "custom", baseUrl = base, model = "stub-chat"), sttConfig = SttConfig(presetId = "custom", baseUrl = base)) }
            StudioUi.frames(root)
            ComposeTree.click(root, "Run API test")
            StudioUi.waitFor(what = "API test result") { "The quick brown fox jumps." in ComposeTree.texts(root) }
            // A23: a fetched model list opens the picker; the model tapped there is saved for the slot.
            ComposeTree.click(root, "Fetch model list")
            StudioUi.waitFor(what = "model picker") { ShadowDialog.getLatestDialog()?.isShowing == true }
            ComposeTree.click(StudioUi.dialog(), "stub-whisper")
            assertEquals("stub-whisper", StudioUi.settings.sttConfig.model)
        }
    }

    /** A20: reading the chat asks for consent first (Not Now keeps it off); the memory dialog wipes the learned buckets. */
    @Test
    fun chatContextConsentAndMemoryWipe() {
        val root = open { it.copy(jevCopilotEnabled = true, chatContextReplyEnabled = false, chatContextDisclosureAccepted = false, jevMemoryEnabled = true) }
        ComposeTree.click(root, "Read Visible Chat Context")
        ComposeTree.click(StudioUi.dialog(), "Not Now")
        assertFalse(StudioUi.settings.chatContextReplyEnabled)
        ComposeTree.click(root, "Read Visible Chat Context")
        ComposeTree.click(StudioUi.dialog(), "Agree & Enable")
        assertTrue(StudioUi.settings.chatContextReplyEnabled && StudioUi.settings.chatContextDisclosureAccepted)
        ComposeTree.click(root, "Enable Jev Copilot")
        assertFalse(StudioUi.settings.jevCopilotEnabled)

        val memory = app.repository.jevMemoryRepository
        memory.setBucketFeatureOverride("GRP::work", StyleFeatureKey.entries.first(), true)
        ComposeTree.click(root, "Enable Jev Copilot")
        StudioUi.frames(root)
        ComposeTree.click(root, "Manage ›")
        ComposeTree.click(StudioUi.dialog(), "Wipe All Copilot Memories")
        ComposeTree.click(StudioUi.dialog(), "Shatter")
        assertTrue(memory.listAllBuckets().isEmpty())
    }

    /** Stored memory on without full Pro shows the switch off, and the memory card stays closed. */
    @Test
    fun memoryCardFollowsSwitchWithoutPro() {
        val root = open { it.copy(jevCopilotEnabled = true, jevMemoryEnabled = true, firstInstallEpochMs = System.currentTimeMillis() - 30L * 86_400_000) }
        assertFalse("Manage ›" in ComposeTree.texts(root))
    }

    /** The memory card's counts follow a wipe made in its dialog. */
    @Test
    fun memoryCardCountsFollowAWipe() {
        app.repository.jevMemoryRepository.setBucketFeatureOverride("GRP::work", StyleFeatureKey.entries.first(), true)
        val root = open { it.copy(jevCopilotEnabled = true, jevMemoryEnabled = true) }
        assertShows(ComposeTree.texts(root), "1 style traits")
        ComposeTree.click(root, "Manage ›")
        ComposeTree.click(StudioUi.dialog(), "Wipe All Copilot Memories")
        ComposeTree.click(StudioUi.dialog(), "Shatter")
        ComposeTree.click(ShadowDialog.getShownDialogs().last { it.isShowing }.window!!.decorView, "Done")
        StudioUi.frames(root)
        assertShows(ComposeTree.texts(root), "Learning your phrasing habits on-device")
    }

    /** A21: an imported text model is selected with Use, removed with Uninstall; Clear All empties the store. */
    @Test
    fun offlineModelSelectUninstallAndClearAll() {
        LocalAiHost.bindInProcess()
        val modelId = "slm_core_0_8b"
        val registry = app.localModelRegistry
        val gguf = "GGUF\u0003\u0000\u0000\u0000test model".toByteArray()
        val import = { LocalAiHost.onIo { registry.importLocalSlmFiles(modelId, { ByteArrayInputStream(gguf) }, "qwen.gguf") } }
        import()
        val root = open { it.copy(offlineConfig = it.offlineConfig.copy(selectedSlmModelId = null, slmSlotOn = false)) }
        ComposeTree.click(root, "Manage models")
        StudioUi.frames(root)
        ComposeTree.click(root, "Use")
        assertEquals(modelId, StudioUi.settings.offlineConfig.selectedSlmModelId)
        assertTrue(StudioUi.settings.offlineConfig.slmSlotOn)

        StudioUi.frames(root)
        ComposeTree.click(root, "Uninstall")
        ComposeTree.click(StudioUi.dialog(), "Confirm uninstall")
        StudioUi.waitFor(what = "uninstall") { registry.snapshot.value.records[modelId]?.status != LocalModelInstallStatus.INSTALLED }
        StudioUi.waitFor(what = "selection cleared") { StudioUi.settings.offlineConfig.selectedSlmModelId == null }

        import()
        StudioUi.frames(root)
        ComposeTree.click(root, "Clear All")
        ComposeTree.click(StudioUi.dialog(), "Clean up all")
        StudioUi.waitFor(what = "clear all") { registry.snapshot.value.records.isEmpty() }
        assertNull(registry.getInstalledModelDir(modelId))
    }

    /** A22: a new style is saved from the editor; a style locked from its card becomes the manual style; an app rule is switched off, removed and added again. */
    @Test
    fun toneStyleLockAndAppRuleToggleAndDelete() {
        val root = open("Styles & apps") { it.copy(appAwareToneEnabled = true, selectedManualStyleId = "auto") }
        val styles = StudioUi.settings.styles
        ComposeTree.click(root, "New Style")
        StudioUi.type(StudioUi.dialog(), "Style Name", "Brief")
        StudioUi.type(StudioUi.dialog(), "Style Prompt", "Keep it short.")
        ComposeTree.click(StudioUi.dialog(), "Save")
        assertEquals("Keep it short.", StudioUi.settings.styles.single { it.name == "Brief" }.promptInstruction)
        StudioUi.frames(root)
        assertShows(ComposeTree.texts(root), "Brief")
        ComposeTree.click(root, "Lock Globally")
        assertEquals(styles.first().id, StudioUi.settings.selectedManualStyleId)
        ComposeTree.click(root, "App Rules")
        StudioUi.frames(root)
        val rule = StudioUi.settings.appRules.first()
        // Auto-match drops the manual lock again.
        ComposeTree.click(root, "Auto-Match Active App")
        assertEquals("auto", StudioUi.settings.selectedManualStyleId)
        StudioUi.frames(root)
        val switch = ComposeTree.nodes(root).first { it.config.getOrNull(SemanticsProperties.ToggleableState) != null }
        switch.config[SemanticsActions.OnClick].action?.invoke()
        ComposeTree.idle()
        assertFalse(StudioUi.settings.appRules.first { it.id == rule.id }.enabled)
        ComposeTree.click(root, "Delete")
        assertTrue(StudioUi.settings.appRules.none { it.id == rule.id })
        // A rule added through the dialog, by package name, takes the first style.
        ComposeTree.click(root, "Add app rule")
        ComposeTree.click(StudioUi.dialog(), "Manual Package")
        StudioUi.type(StudioUi.dialog(), "Package name", "com.example.chat")
        ComposeTree.click(StudioUi.dialog(), "Add")
        assertEquals(styles.first().id, StudioUi.settings.appRules.single { it.packageName == "com.example.chat" }.styleId)
    }
}
