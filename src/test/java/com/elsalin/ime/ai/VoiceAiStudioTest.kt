package com.elsalin.ime.ai

import com.elsalin.ime.MainActivity
import com.elsalin.ime.TypeFreeApp
import com.elsalin.ime.testing.ComposeTree
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The Voice & AI tab: the copilot and privacy sub-tab and the API providers sub-tab. */
@RunWith(RobolectricTestRunner::class)
class VoiceAiStudioTest {
    private fun assertShows(texts: List<String>, vararg wanted: String) =
        wanted.forEach { w -> assertTrue("$w not in $texts", texts.any { w in it }) }

    @Test
    fun subTabsShowCopilotPrivacyAndProviders() {
        TypeFreeApp.instance.repository.updateSettings { it.copy(appLanguage = "en", privacyPolicyAccepted = true, onboardingCompleted = true) }
        val root = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView
        ComposeTree.click(root, "Voice & AI")
        assertShows(ComposeTree.texts(root), "Enable Jev Copilot", "Relationship Memory & Style Learning", "On-Device Models")
        ComposeTree.click(root, "API")
        assertShows(ComposeTree.texts(root), "Dual-Stage", "Multimodal Direct", "Stage-2 Polish", "Fetch model list")
    }
}
