package com.elsalin.ime.voice

import android.Manifest
import android.app.Activity
import android.app.Application
import android.os.Binder
import android.os.IBinder
import android.os.Looper
import android.text.InputType
import android.view.inputmethod.BaseInputConnection
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputMethod
import android.widget.EditText
import com.elsalin.ime.TypeFreeApp
import com.elsalin.ime.audio.WavAudioRecorder
import com.elsalin.ime.data.AppSettings
import com.elsalin.ime.data.LlmConfig
import com.elsalin.ime.data.SttConfig
import com.elsalin.ime.ime.ImeUiAction
import com.elsalin.ime.ime.ImeUiState
import com.elsalin.ime.ime.TypeFreeInputMethodService
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

/**
 * The keyboard service bound to an EditText (as in the keyboard tests' harness), with a microphone
 * that plays espeak-ng speech into AudioRecord in real time and the AI settings on a stand-in.
 */
class VoiceHarness {
    val app: TypeFreeApp = RuntimeEnvironment.getApplication() as TypeFreeApp
    val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val editText: EditText = EditText(activity).also { activity.setContentView(it); it.requestFocus() }
    val service: TypeFreeInputMethodService =
        Robolectric.buildService(TypeFreeInputMethodService::class.java).create().get()
    private val inputMethod = service.onCreateInputMethodInterface() as InputMethod

    init {
        // Robolectric has no display area for InputMethod.attachToken; its last step is SoftInputWindow.setToken.
        service.window.javaClass.getDeclaredMethod("setToken", IBinder::class.java)
            .apply { isAccessible = true }.invoke(service.window, Binder())
    }
    lateinit var connection: InputConnection
        private set
    private var lastSel = 0 to 0

    val text: String get() = editText.text.toString()
    val state: ImeUiState get() = service.stateFlow.value

    fun start(inputType: Int = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE): VoiceHarness {
        shadowOf(app as Application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        editText.inputType = inputType
        val info = EditorInfo()
        connection = editText.onCreateInputConnection(info)!!
        info.packageName = app.packageName
        info.fieldId = editText.id
        inputMethod.startInput(connection, info)
        // Showing the IME window keeps the looper busy for ever here; onStartInputView is what showWindow would call.
        service.onStartInputView(info, false)
        idle()
        return this
    }

    /** Points speech-to-text and the LLM at the ai-provider stand-in (a local base needs no key). */
    fun useStandIn(baseUrl: String, transform: (AppSettings) -> AppSettings = { it }): VoiceHarness = settings {
        transform(
            it.copy(
                sttConfig = SttConfig(presetId = "custom", baseUrl = "$baseUrl/v1", model = "whisper-1", language = "en"),
                llmConfig = LlmConfig(presetId = "custom", baseUrl = "$baseUrl/v1", model = "chat-model"),
                appLanguage = "en",
            ),
        )
    }

    fun act(action: ImeUiAction): VoiceHarness {
        service.handleImeUiAction(action)
        idle()
        return this
    }

    fun settings(transform: (AppSettings) -> AppSettings): VoiceHarness {
        app.repository.updateSettings(transform)
        idle()
        return this
    }

    fun idle() {
        shadowOf(Looper.getMainLooper()).idle()
        val e = editText.text
        val sel = editText.selectionStart to editText.selectionEnd
        if (sel != lastSel) {
            service.onUpdateSelection(
                lastSel.first, lastSel.second, sel.first, sel.second,
                BaseInputConnection.getComposingSpanStart(e), BaseInputConnection.getComposingSpanEnd(e),
            )
            lastSel = sel
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    fun waitUntil(timeoutMs: Long = 60_000, condition: () -> Boolean): Boolean {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            idle()
            if (condition()) return true
            Thread.sleep(20)
        }
        idle()
        return condition()
    }

    /** Holds the mic while [words] are spoken into it, then releases: returns once all was played. */
    fun speak(words: String, press: ImeUiAction, release: ImeUiAction?): VoiceHarness {
        val mic = Mic(speech(words))
        ShadowAudioRecord.setSource(mic)
        act(press)
        waitUntil { mic.done }
        if (release != null) act(release)
        return this
    }

    /** Plays the samples at 16 kHz in real time (AudioRecord.read blocks), then silence. */
    class Mic(private val samples: ShortArray) : ShadowAudioRecord.AudioRecordSource {
        @Volatile private var pos = 0
        val done: Boolean get() = pos >= samples.size

        override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
            Thread.sleep(sizeInShorts * 1000L / WavAudioRecorder.SAMPLE_RATE)
            for (i in 0 until sizeInShorts) audioData[offsetInShorts + i] = if (pos < samples.size) samples[pos++] else 0
            return sizeInShorts
        }
    }

    companion object {
        /** espeak-ng speech resampled by sox to 16 kHz mono, padded with 0.4 s of silence on both sides. */
        fun speech(words: String): ShortArray {
            val raw = File.createTempFile("say", ".wav")
            val wav = File.createTempFile("say16k", ".wav")
            run("espeak-ng", "-w", raw.path, words)
            run("sox", raw.path, "-r", "16000", "-c", "1", "-b", "16", wav.path)
            val pcm = WavAudioRecorder.extractPcmFromWav(wav)
            raw.delete(); wav.delete()
            val pad = WavAudioRecorder.SAMPLE_RATE * 4 / 10
            val out = ShortArray(pad + pcm.size / 2 + pad)
            ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(out, pad, pcm.size / 2)
            return out
        }

        private fun run(vararg cmd: String) {
            val p = ProcessBuilder(*cmd).redirectErrorStream(true).start()
            p.inputStream.readBytes()
            check(p.waitFor() == 0) { "${cmd[0]} failed" }
        }
    }
}
