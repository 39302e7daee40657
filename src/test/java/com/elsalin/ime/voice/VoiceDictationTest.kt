/*
 * Checks voice input end to end through KeyboardHarness. speak plays synthesized speech into the
 * shadowed microphone, and useStandIn points speech-to-text and the LLM at a StandInServer. Once
 * awaitDone sees the voice phase leave Recording and Processing, each test reads the editor text,
 * the first history record or harness state. The cases cover dictation, app-made rewrites not
 * learned as corrections, arc-gesture translation, ==-prefixed ask-AI, speak-to-edit on a
 * selection and help-me-write presets. The last two tests use the ASR clients directly: Gemini
 * Live fed through a captured WebSocket listener, and a rotating session handing audio to its next
 * connection.
 */
package com.elsalin.ime.voice

import com.elsalin.ime.testing.KeyboardHarness
import com.elsalin.ime.data.DictionarySource
import com.elsalin.ime.data.VoiceIntentMode
import com.elsalin.ime.ime.ImeUiAction
import com.elsalin.ime.ime.KeyboardTabMode
import com.elsalin.ime.ime.VoicePhase
import com.elsalin.ime.ime.panels.HelpWriteChipFilter
import com.elsalin.ime.testing.StandInServer
import com.elsalin.ime.data.SttConfig
import com.elsalin.ime.data.SttProtocol
import com.elsalin.ime.network.asr.GeminiLiveTranscribeClient
import com.elsalin.ime.network.asr.LiveTranscript
import com.elsalin.ime.network.asr.RotatingStreamingAsrSession
import com.elsalin.ime.network.asr.SessionDurationLimit
import com.elsalin.ime.network.asr.StreamingAsrSession
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VoiceDictationTest {
    /** The stand-in LLM hands back the text it was given, tidied: capitalised, closing full stop. */
    private fun tidy(s: String) = s.trim().replaceFirstChar { it.uppercase() } + "."

    /**
     * Both phases must be absent, so the wait ends when recording has stopped and any LLM
     * processing has finished, or after 60 s.
     */
    private fun KeyboardHarness.awaitDone() = waitUntil(60_000) { state.voicePhase !is VoicePhase.Processing && state.voicePhase !is VoicePhase.Recording }

    @Test
    fun holdSpaceSpeakReleaseCommitsPolishedText() = StandInServer("stubs/ai-provider/server.py").use { ai ->
        val kb = KeyboardHarness().start().useStandIn(ai.baseUrl)
        kb.speak("hello world", ImeUiAction.HoldStartInPlaceVoice, ImeUiAction.HoldReleaseInPlaceVoice).awaitDone()
        // The test makes one dictation, so the first history record is that dictation's record.
        val record = kb.app.repository.history.value.first()
        assertTrue(record.rawTranscript.isNotBlank())
        // The committed text must equal the tidied raw transcript, which shows the LLM result
        // reached the editor.
        assertEquals(tidy(record.rawTranscript), kb.text)
        assertEquals(VoiceIntentMode.DICTATE, record.intentMode)
    }

    @Test
    fun textTheAppChangesAfterDictationIsNotLearnedAsACorrection() = StandInServer("stubs/ai-provider/server.py").use { ai ->
        val kb = KeyboardHarness().start().useStandIn(ai.baseUrl) { it.copy(equalEqualAskAiEnabled = false) }
        kb.connection.commitText("ok", 1)
        // Committing "ok" and deleting one character leaves "o" as the user's own last edit before
        // any dictation.
        kb.act(ImeUiAction.Backspace) // the user's last edit comes before the dictation
        kb.speak("hello world", ImeUiAction.HoldStartInPlaceVoice, ImeUiAction.HoldReleaseInPlaceVoice).awaitDone()
        // The app, not the user, then rewrites the words; Enter must not learn that as a correction.
        kb.editText.setText(Regex("[A-Za-z]+").replace(kb.text, "Greetings"))
        kb.act(ImeUiAction.EnterOrNewline)
        // Enter must leave no AUTO_LEARNED dictionary term behind.
        assertEquals(emptyList<String>(), kb.app.repository.settings.value.dictionary.filter { it.source == DictionarySource.AUTO_LEARNED }.map { it.term })
    }

    @Test
    fun arcGestureCommitsTheTranslation() = StandInServer("stubs/ai-provider/server.py").use { ai ->
        val kb = KeyboardHarness().start().useStandIn(ai.baseUrl)
        // A null release keeps the mic held after the audio ends, so the arc gesture below is what
        // ends the recording.
        kb.speak("hello world", ImeUiAction.MicPressDown(VoiceIntentMode.DICTATE), null)
        // Entering the arc, choosing "English" and releasing turns the held dictation into a
        // translation.
        kb.act(ImeUiAction.EnterArcTranslate(false))
            .act(ImeUiAction.UpdateArcTranslate("English", false))
            .act(ImeUiAction.ReleaseArcTranslate)
            .awaitDone()
        val record = kb.app.repository.history.value.first()
        assertEquals(VoiceIntentMode.TRANSLATE, record.intentMode)
        assertEquals("English", record.translateTargetLanguage)
        assertTrue(kb.text.isNotBlank())
        // The editor must hold exactly the record's polished text, meaning the translation and not
        // the raw speech.
        assertEquals(record.polishedText, kb.text)
    }

    @Test
    fun equalEqualEnterAsksAiAndCommitsTheAnswer() = StandInServer("stubs/ai-provider/server.py").use { ai ->
        val kb = KeyboardHarness().start().useStandIn(ai.baseUrl) { it.copy(equalEqualAskAiEnabled = true) }
        // With equalEqualAskAiEnabled, a line beginning with "==" is taken as a question when
        // Enter is pressed, and the prefix is dropped from the query.
        kb.connection.commitText("==what is speech recognition", 1)
        kb.act(ImeUiAction.EnterOrNewline)
        assertEquals("what is speech recognition", kb.state.askAiQuery)
        kb.waitUntil { !kb.state.isAskAiLoading }
        assertEquals(null, kb.state.askAiErrorMessage)
        val answer = kb.state.askAiAnswer
        assertTrue(answer.isNotBlank())
        kb.act(ImeUiAction.CommitAskAiAnswerToEditor)
        // Committing replaces the "==" line, since the editor ends up holding the answer alone.
        assertEquals(answer, kb.text)
    }

    @Test
    fun speakToEditReplacesTheSelection() = StandInServer("stubs/ai-provider/server.py").use { ai ->
        val kb = KeyboardHarness().start().useStandIn(ai.baseUrl)
        kb.connection.commitText("see you tomorrow", 1)
        // With the whole text selected, switching to the voice tab turns speak-to-edit on for that
        // selection.
        kb.editText.selectAll()
        kb.act(ImeUiAction.SelectTab(KeyboardTabMode.VOICE))
        assertTrue(kb.state.isSpeakToEditActive)
        kb.speak("make it formal", ImeUiAction.MicPressDown(VoiceIntentMode.SPEAK_TO_EDIT), ImeUiAction.MicPressUp).awaitDone()
        val record = kb.app.repository.history.value.first()
        assertEquals(VoiceIntentMode.SPEAK_TO_EDIT, record.intentMode)
        // The record keeps the selected text it was asked to edit.
        assertEquals("see you tomorrow", record.originalSelectedText)
        assertTrue(record.polishedText.isNotBlank())
        assertEquals(record.polishedText, kb.text)
    }

    @Test
    fun helpMeWritePresetRewritesTheDraft() = StandInServer("stubs/ai-provider/server.py").use { ai ->
        val kb = KeyboardHarness().start().useStandIn(ai.baseUrl)
        kb.connection.commitText("we meet at noon", 1)
        kb.act(ImeUiAction.OpenHelpMeWrite)
        // The panel offers the draft-rewrite chips when it sees a draft in the editor.
        assertEquals("we meet at noon", kb.state.currentEditorText)
        // The expected text is built from this preset's own instruction, so the check does not
        // rely on fixed wording.
        val preset = HelpWriteChipFilter.draftTransformPresets.first()
        kb.act(ImeUiAction.RunHelpWriteDraftTransform(preset)).awaitDone()
        // The speak-to-edit prompt ends with the instruction, which the stand-in hands back in place of the draft.
        assertEquals(preset.instruction + "。", kb.text)
    }

    /** A Gemini Live message that finalizes one phrase and already carries the next one keeps both. */
    @Test
    fun geminiLiveKeepsTheInterimThatArrivesWithAFinal() {
        var listener: WebSocketListener? = null
        // The fake socket accepts every send and close, and the factory captures the client's
        // listener so the test can push server messages by hand.
        val ws = object : WebSocket {
            override fun request() = Request.Builder().url("https://example.invalid/").build()
            override fun queueSize() = 0L
            override fun send(text: String) = true
            override fun send(bytes: ByteString) = true
            override fun close(code: Int, reason: String?) = true
            override fun cancel() = Unit
        }
        val client = GeminiLiveTranscribeClient(OkHttpClient(), webSocketFactory = { _, l -> listener = l; ws })
        val config = SttConfig(protocol = SttProtocol.GEMINI_LIVE_WS, baseUrl = "wss://example.invalid/live", apiKey = "k")
        val session = client.openSession(config, emptyList())
        // setupComplete is sent first, ahead of any transcription content.
        listener!!.onMessage(ws, """{"setupComplete":{}}""")
        // One message carries both a finalized phrase and an interim one.
        listener!!.onMessage(ws, """{"serverContent":{"inputTranscription":{"text":"今天天气"},"interimInputTranscription":{"text":"很好"}}}""")
        // Finishing within 1.5 s must return the finalized and interim text joined with no
        // separator.
        assertEquals("今天天气很好", runBlocking { session.finishAndAwaitFinal(1500L) }.getOrThrow())
    }

    /** A long dictation that rotates its ASR connection hands the not yet transcribed audio to the next one. */
    @Test
    fun softRotationReplaysUntranscribedAudio() {
        // Fake stores every PCM byte sent to it, and its final result is whatever finalized text
        // the test has put into its transcript.
        class Fake : StreamingAsrSession {
            val sent = ByteArrayOutputStream()
            override val partialText = MutableStateFlow("")
            override val transcript = MutableStateFlow(LiveTranscript())
            override fun sendPcmFrame(pcm16Le: ByteArray) = sent.write(pcm16Le)
            override suspend fun finishAndAwaitFinal(timeoutMs: Long) = Result.success(transcript.value.finalized)
            override fun cancel() = Unit
        }
        val sessions = mutableListOf<Fake>()
        var now = 0L
        // Each created Fake is recorded in sessions, the limit is 10 s, and the clock reads now,
        // so time advances only when the test sets it.
        val rotating = RotatingStreamingAsrSession({ Fake().also { sessions += it } }, SessionDurationLimit(10_000L), clockMs = { now })
        // 640 bytes are 320 16-bit samples, which is 20 ms of audio at 16 kHz.
        rotating.sendPcmFrame(ByteArray(640) { 1 })
        // A finalized transcript with revision 1 marks the first frame as already transcribed.
        sessions[0].transcript.value = LiveTranscript(finalized = "first words", revision = 1L)
        val spoken = ByteArray(640) { 2 }
        // This frame arrives after that transcript, so no connection has transcribed it yet.
        rotating.sendPcmFrame(spoken)
        now = 9_000L // past the soft threshold, with nothing pending on the first connection
        // Syncing at 9 000 ms of a 10 000 ms limit triggers the rotation.
        rotating.syncFromDelegate()
        assertEquals(2, sessions.size)
        // The new connection must receive exactly the second frame and none of the transcribed
        // first one.
        assertArrayEquals(spoken, sessions[1].sent.toByteArray())
    }
}
