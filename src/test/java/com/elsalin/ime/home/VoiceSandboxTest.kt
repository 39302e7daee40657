/*
 * Runs the Home screen's dictation flow under Robolectric. Synthesized speech is fed to
 * AudioRecord through a WavMicSource, and the settings aim recognition and the language model at a
 * local StandInServer. The test then clicks through to Stop & process. waitFor polls conditions
 * while idling Compose, so recording stops only after the feed is used up, and the checks run only
 * once history holds a record.
 */
package com.elsalin.ime.home

import android.Manifest
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.elsalin.ime.MainActivity
import com.elsalin.ime.TypeFreeApp
import com.elsalin.ime.audio.WavAudioRecorder
import com.elsalin.ime.data.LlmConfig
import com.elsalin.ime.data.PipelineMode
import com.elsalin.ime.data.SttConfig
import com.elsalin.ime.data.VoiceIntentMode
import com.elsalin.ime.testing.ComposeTree
import com.elsalin.ime.testing.StandInServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioRecord
import java.io.File

/** A6: Home voice sandbox, recorded from the (fed) microphone through the cloud stand-in into history. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h12000dp")
class VoiceSandboxTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun dictateShowsBeforeAfterAndSavesToHistory() {
        // speechWav throws if espeak-ng or sox exits non-zero, so both must be installed.
        val mic = WavMicSource(speechWav("hello world", tmp.root))
        // Every AudioRecord from here on reads this one source, so done reflects what the app's
        // recorder consumed.
        ShadowAudioRecord.setSourceProvider { mic }
        val app = TypeFreeApp.instance
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        StandInServer("stubs/ai-provider/server.py").use { server ->
            val repo = app.repository
            // Settings are saved before MainActivity is built, so its first screen already sees
            // onboarding completed and uses the server's /v1 endpoints.
            repo.updateSettings {
                it.copy(
                    appLanguage = "en", privacyPolicyAccepted = true, onboardingCompleted = true,
                    pipelineMode = PipelineMode.DUAL_STAGE,
                    sttConfig = SttConfig(presetId = "custom", baseUrl = "${server.baseUrl}/v1", model = "whisper-1"),
                    llmConfig = LlmConfig(presetId = "custom", baseUrl = "${server.baseUrl}/v1", model = "stand-in"),
                )
            }
            val root = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView
            // Order matters: Dictate is the last mode chosen, and the record must carry
            // VoiceIntentMode.DICTATE.
            ComposeTree.click(root, "Translate")
            ComposeTree.click(root, "Dictate")
            ComposeTree.click(root, "Start talking")
            // done needs every sample read, lead silence included; stopping earlier would shorten
            // the recording that the size check needs.
            waitFor("speech read") { mic.done }
            ComposeTree.click(root, "Stop & process")
            waitFor("history record") { repo.history.value.isNotEmpty() }
            ComposeTree.idle()

            val record = repo.history.value.first()
            assertEquals(VoiceIntentMode.DICTATE, record.intentMode)
            // The stand-in's recogniser hears espeak's voice loosely, so the words are not checked;
            // the whole second of speech must have been recorded and transcribed.
            assertTrue(record.rawTranscript.isNotBlank() && record.polishedText.isNotBlank())
            // 32,000 bytes are 16,000 16-bit samples, which is one second at 16 samples per
            // millisecond.
            assertTrue(WavAudioRecorder.extractPcmFromWav(File(record.audioFilePath)).size >= 32_000)
            // The record keeps its own copy: the shared last-recording wav is overwritten by the next take.
            assertNotEquals(WavAudioRecorder.getLastRecordingFile(app), File(record.audioFilePath))
            val texts = ComposeTree.texts(root)
            assertTrue("before/after not shown: $texts", texts.contains("Before: ${record.rawTranscript}") && texts.contains("After: ${record.polishedText}"))
            val field = ComposeTree.nodes(root).mapNotNull { it.config.getOrNull(SemanticsProperties.EditableText)?.text }
            assertTrue("result not in the field: $field", record.polishedText in field)
            // scrollHomeTo fires the list's ScrollToIndex action with 5 and idles, so rows further
            // down are in the tree before it is read.
            scrollHomeTo(root, 5)
            assertTrue("not in history: ${ComposeTree.texts(root)}", ComposeTree.texts(root).contains(record.polishedText))
        }
    }

    /**
     * ok is tried before the deadline, so a condition that is already true returns at once; after
     * timeoutMs, check throws IllegalStateException naming what.
     */
    private fun waitFor(what: String, timeoutMs: Long = 60_000, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!ok()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            ComposeTree.idle()
            Thread.sleep(50)
        }
    }
}
