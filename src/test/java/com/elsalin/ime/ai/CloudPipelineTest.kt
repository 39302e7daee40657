/*
 * Runs the cloud pipeline over real HTTP against local servers. pointAt points both speech-to-text
 * and chat at one custom base in the shared repository settings, then returns the stored settings
 * for the call under test. The voice, live-test, model-list and probe tests use StandInServer
 * running stubs/ai-provider/server.py. The 400-ladder test starts its own JDK HttpServer to script
 * the errors. The last test calls PromptBuilder directly with no server.
 */
package com.elsalin.ime.ai

import androidx.compose.runtime.mutableStateOf
import com.elsalin.ime.TypeFreeApp
import com.elsalin.ime.data.AppSettings
import com.elsalin.ime.data.DictionaryEntry
import com.elsalin.ime.data.LlmConfig
import com.elsalin.ime.data.ModelCapabilitySlot
import com.elsalin.ime.data.SttConfig
import com.elsalin.ime.data.ToneStyle
import com.elsalin.ime.network.PipelineExecutionResult
import com.elsalin.ime.network.PipelineStage
import com.elsalin.ime.network.PromptBuilder
import com.elsalin.ime.testing.StandInServer
import com.elsalin.ime.ui.screens.runApiTest
import com.elsalin.ime.i18n.AppLang
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.net.InetSocketAddress
import java.util.Collections

/** The cloud pipeline (OpenAI-compatible local bases) through the ai-provider stand-in. */
@RunWith(RobolectricTestRunner::class)
class CloudPipelineTest {
    /**
     * Read through TypeFreeApp.instance each time; the repository and AI engine used by every test
     * hang off it.
     */
    private val app get() = TypeFreeApp.instance

    /**
     * Both configs use presetId custom and the same base, so one server answers both transcription
     * and chat.
     */
    private fun pointAt(base: String): AppSettings {
        app.repository.updateSettings {
            it.copy(
                sttConfig = SttConfig(presetId = "custom", baseUrl = base, model = "stub-whisper"),
                llmConfig = LlmConfig(presetId = "custom", baseUrl = base, model = "stub-chat"),
            )
        }
        return app.repository.settings.value
    }

    @Test
    fun dictationFromSpeechIsTranscribedAndPolishedByStreaming() = StandInServer("stubs/ai-provider/server.py").use { server ->
        val settings = pointAt("${server.baseUrl}/openai/v1")
        val wav = File.createTempFile("speech", ".wav")
        // Synthesizes real speech into a WAV with espeak-ng, so the tool must be on the path;
        // waitFor blocks until the file is written.
        ProcessBuilder("espeak-ng", "-s", "140", "-w", wav.path, "the weather is nice today").start().waitFor()
        val stages = mutableListOf<PipelineStage>()
        val result = runBlocking {
            // After the settings come the style from resolveActiveStyle(null) and three strings;
            // onStageChanged collects every stage the pipeline reports.
            app.aiEngine.processVoiceAudio(
                wav, settings, app.repository.resolveActiveStyle(null).first, "Notes", "", "",
                onStageChanged = { stages += it },
            )
        }.getOrThrow()
        assertTrue(result.rawTranscript, result.rawTranscript.contains("weather"))
        assertTrue(result.finalOutput, result.finalOutput.contains("weather", ignoreCase = true))
        // distinct() folds repeated reports, so this checks the order: transcription first, then
        // polishing.
        assertEquals(listOf(PipelineStage.TRANSCRIBING_STT, PipelineStage.POLISHING_LLM), stages.distinct())
        assertNotNull(result.tokenUsage)
    }

    @Test
    fun apiLiveTestShowsTheSampleTransformAndItsDiagnostics() = StandInServer("stubs/ai-provider/server.py").use { server ->
        val settings = pointAt("${server.baseUrl}/openai/v1")
        // runApiTest writes its outcome into these state holders; error starts non-null so the
        // test can show that a success clears it.
        val busy = mutableStateOf(false)
        val error = mutableStateOf<String?>("old error")
        val result = mutableStateOf<PipelineExecutionResult?>(null)
        runBlocking {
            runApiTest(
                app.repository, app, app.aiEngine, AppLang.EN, busy, error, result,
                mutableStateOf(true), mutableStateOf(true), mutableStateOf(settings),
                mutableStateOf("the quick brown fox jumps"),
            )
        }
        assertNull(error.value)
        // The expected output is the sample capitalized with a final period, and the log must show
        // the POST to chat/completions under the configured base.
        assertEquals("The quick brown fox jumps.", result.value!!.finalOutput)
        assertTrue(result.value!!.diagnosticLog, result.value!!.diagnosticLog.contains("POST ${server.baseUrl}/openai/v1/chat/completions"))
        assertEquals("stub-chat", result.value!!.modelName)
    }

    @Test
    fun apiLiveTestReportsAnUnreachableBase() {
        // The test expects this base to be unreachable: the result stays null and an error message
        // is set.
        val settings = pointAt("http://127.0.0.1:9/openai/v1")
        val error = mutableStateOf<String?>(null)
        val result = mutableStateOf<PipelineExecutionResult?>(null)
        runBlocking {
            runApiTest(
                app.repository, app, app.aiEngine, AppLang.EN, mutableStateOf(false), error, result,
                mutableStateOf(false), mutableStateOf(false), mutableStateOf(settings), mutableStateOf("hello"),
            )
        }
        assertNull(result.value)
        assertNotNull(error.value)
    }

    @Test
    fun modelListsAndLatencyProbesPerRole() = StandInServer("stubs/ai-provider/server.py", "--models", "m-chat,m-asr").use { server ->
        val base = "${server.baseUrl}/openai/v1"
        val models = runBlocking { app.aiEngine.fetchAvailableModels(ModelCapabilitySlot.LLM, base, "") }.getOrThrow()
        assertEquals(listOf("m-chat", "m-asr"), models.map { it.id })
        val probes = runBlocking {
            // Probes run in batches per capability slot; the third batch targets the unreachable
            // base, so only its result fails.
            app.aiEngine.probeModelsBatch(ModelCapabilitySlot.LLM, base, "", listOf("m-chat")) +
                app.aiEngine.probeModelsBatch(ModelCapabilitySlot.STT, base, "", listOf("m-asr")) +
                app.aiEngine.probeModelsBatch(ModelCapabilitySlot.LLM, "http://127.0.0.1:9/openai/v1", "", listOf("gone"))
        }
        assertEquals(listOf(true, true, false), probes.map { it.isSuccess })
    }

    /** A gateway that rejects stream_options and temperature: the HTTP 400 ladder drops both and remembers the first. */
    @Test
    fun http400LadderDropsRejectedParametersAndRemembersStreamOptions() {
        // The handler runs on the server's own threads, so captured request bodies go into a
        // synchronized list.
        val bodies = Collections.synchronizedList(mutableListOf<String>())
        // Port 0 lets the OS pick a free port, which the config later reads from
        // server.address.port.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            val body = ex.requestBody.readBytes().decodeToString()
            bodies += body
            // Any body containing stream_options gets a 400 first, then any containing temperature
            // gets a 400; only a body with neither gets two SSE chunks and [DONE].
            val (code, reply) = when {
                "stream_options" in body -> 400 to """{"error":{"message":"Unrecognized request argument: stream_options"}}"""
                "temperature" in body -> 400 to """{"error":{"message":"Unsupported parameter: temperature"}}"""
                else -> 200 to "data: {\"choices\":[{\"delta\":{\"content\":\"Fine \"}}]}\n\n" +
                    "data: {\"choices\":[{\"delta\":{\"content\":\"answer.\"}}]}\n\ndata: [DONE]\n\n"
            }
            ex.responseHeaders.add("Content-Type", if (code == 200) "text/event-stream" else "application/json")
            val bytes = reply.toByteArray()
            // The response length must be sent before the body is written; closing the stream ends
            // the exchange.
            ex.sendResponseHeaders(code, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
        try {
            val config = LlmConfig(presetId = "custom", baseUrl = "http://127.0.0.1:${server.address.port}/openai/v1", model = "ladder-model")
            val partials = mutableListOf<String>()
            val outcome = app.aiEngine.executeLlmChatWithDiagnostics(config, "sys", "user", onStreamingTextUpdate = { partials += it })
            assertEquals("Fine answer.", outcome.text.trim())
            // Three requests: the first rejected for stream_options, the second for temperature,
            // the third accepted.
            assertEquals(3, bodies.size)
            assertTrue(partials.isNotEmpty())
            // A second call on the same engine; with the rejection remembered, no body carries
            // stream_options again.
            bodies.clear()
            app.aiEngine.executeLlmChatWithDiagnostics(config, "sys", "user", onStreamingTextUpdate = { })
            assertTrue(bodies.none { "stream_options" in it })
        } finally {
            server.stop(0)
        }
    }

    /** Of more entries than the prompt takes, one whose listed variant was heard is kept. */
    @Test
    fun polishPromptKeepsTheEntryWhoseVariantWasHeard() {
        // Eighty filler entries come before the heard one, and the transcript contains kot lin,
        // one of that entry's listed wrong variants.
        val others = (1..80).map { DictionaryEntry(term = "term$it") }
        val heard = DictionaryEntry(term = "Kotlin", wrongVariants = "cotton, kot lin", createdAt = 0L)
        val style = ToneStyle(name = "plain", emoji = "", summary = "", promptInstruction = "")
        val (system, _) = PromptBuilder.buildDictationPrompts("i write kot lin daily", style, "", others + heard, "", false)
        // The system prompt lists the kept entry with its variants in the misheard-as form.
        assertTrue(system.contains("- Kotlin (misheard as: cotton, kot lin)"))
    }
}
