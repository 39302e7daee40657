/*
 * Drives offline models end to end through the :local_ai service that LocalAiHost binds
 * in-process. It covers importing an SLM with a LoRA adapter, routing, generating, transcribing
 * and clearing. Before each test the service is bound, and after each the inference engine
 * registry is reset to its defaults. Calls that reach the service run through onIo, which pumps
 * the main looper so the binding is delivered. Results are read back from registry.snapshot.
 */
package com.elsalin.ime.ai

import com.elsalin.core.offline.AiTask
import com.elsalin.core.offline.AsrRoute
import com.elsalin.core.offline.LocalModelInstallStatus
import com.elsalin.core.offline.LocalModelRecord
import com.elsalin.core.offline.OfflineMode
import com.elsalin.core.offline.TextRoute
import com.elsalin.ime.TypeFreeApp
import com.elsalin.ime.data.LlmConfig
import com.elsalin.ime.data.OfflineModelConfig
import com.elsalin.ime.data.SttConfig
import com.elsalin.ime.ime.HelpWritePromptPreset
import com.elsalin.ime.ime.ImeUiAction
import com.elsalin.ime.ime.VoicePhase
import com.elsalin.ime.localai.GenRequest
import com.elsalin.ime.localai.LocalInferenceEngineRegistry
import com.elsalin.ime.localai.LocalModelRegistry
import com.elsalin.ime.localai.ModelInstallOutcome
import com.elsalin.ime.testing.KeyboardHarness
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayInputStream
import java.io.File
import java.nio.file.Files
import java.security.MessageDigest

/** Offline models and the :local_ai service (bound in-process) with the llama stand-in library. */
@RunWith(RobolectricTestRunner::class)
class LocalAiTest {
    private val app get() = TypeFreeApp.instance
    /**
     * Read through the app each time, so it is the same registry the service and route planner
     * see.
     */
    private val registry: LocalModelRegistry get() = app.localModelRegistry
    private val modelId = "slm_core_0_8b"
    /**
     * Small byte arrays imported as the model and adapter files; the engine used here loads them,
     * unlike the plain-text bytes in the reject test.
     */
    private val model = "GGUF\u0003\u0000\u0000\u0000test model".toByteArray()
    private val lora = "GGUF\u0003\u0000\u0000\u0000test lora".toByteArray()

    @Before
    fun bindLocalAiServiceInProcess() = LocalAiHost.bindInProcess()

    @After
    fun resetEngines() = LocalInferenceEngineRegistry.resetDefaults()

    private fun <T> onIo(block: suspend () -> T): T = LocalAiHost.onIo(block)

    /**
     * Imports the bytes as the SLM for modelId, always with the same adapter named
     * style-lora.gguf; name is varied only to test the extension check.
     */
    private fun importSlm(bytes: ByteArray, name: String = "qwen.gguf") = onIo {
        registry.importLocalSlmFiles(modelId, { ByteArrayInputStream(bytes) }, name, { ByteArrayInputStream(lora) }, "style-lora.gguf")
    }

    @Test
    fun importedGgufWithLoraRoutesTextLocallyGeneratesAndClears() {
        val outcome = importSlm(model) as ModelInstallOutcome.Success
        // The outcome's sha256 must equal the lowercase hex SHA-256 of the model bytes, computed
        // here the same way.
        val sha = MessageDigest.getInstance("SHA-256").digest(model).joinToString("") { "%02x".format(it) }
        assertEquals(sha, outcome.sha256)
        // The adapter is stored in the model directory as lora.gguf, whatever name it was imported
        // under.
        assertTrue(File(outcome.modelDirPath, "lora.gguf").isFile)
        assertEquals(LocalModelInstallStatus.INSTALLED, registry.snapshot.value.records[modelId]?.status)

        // Switches to hybrid with the imported SLM selected, so the dictation text route is local
        // and not the fallback tier.
        app.repository.updateSettings { it.copy(sttConfig = SttConfig(apiKey = "k"), offlineConfig = OfflineModelConfig(mode = OfflineMode.HYBRID, selectedSlmModelId = modelId)) }
        val plan = app.aiEngine.resolveRoutePlan(AiTask.DICTATE, app.repository.settings.value)
        assertEquals(TextRoute.Local(modelId, false), plan.text)

        val tokens = mutableListOf<String>()
        val result = onIo {
            // maxTokens is 32; the callback collects each streamed piece, while the result carries
            // the whole text.
            app.localAiClient.generate(
                GenRequest(modelId, outcome.modelDirPath, "DICTATE", "Polish.", "<text>hello from the local model</text>", maxTokens = 32)
            ) { text, _ -> tokens += text }
        }.getOrThrow()
        assertEquals("Hello from the local model.", result.text.trim())
        assertTrue(tokens.isNotEmpty())

        // Clearing removes every record and deletes the model directory on disk.
        onIo { registry.clearAllModels() }
        assertTrue(registry.snapshot.value.records.isEmpty())
        assertFalse(File(outcome.modelDirPath).exists())
    }

    @Test
    fun offlineOnlyDraftRewriteComesFromTheLocalModelNotTheCloud() {
        importSlm(model)
        // A downloaded speech model (the download itself is ModelDownloadTest's): Offline only needs one for rewrites.
        val asr = "asr_zipformer_zh_14m"
        // Marks a speech model installed directly in the snapshot, with no files behind it.
        registry.updateSnapshot { it.copy(records = it.records + (asr to LocalModelRecord(asr, LocalModelInstallStatus.INSTALLED))) }
        // The cloud LLM points at an unreachable base, so the rewrite can only succeed through the
        // local model.
        val kb = KeyboardHarness().start().settings {
            it.copy(
                llmConfig = LlmConfig(presetId = "custom", baseUrl = "http://127.0.0.1:9/v1", model = "cloud-chat"),
                offlineConfig = OfflineModelConfig(mode = OfflineMode.OFFLINE_ONLY, selectedAsrModelId = asr, selectedSlmModelId = modelId),
            )
        }
        // Text already in the field is the draft that the help-write action rewrites.
        kb.connection.commitText("we meet at noon", 1)
        kb.act(ImeUiAction.RunHelpWriteDraftTransform(HelpWritePromptPreset("t", "t", "make it friendly")))
        // Waits up to 60 s for the voice phase to leave Processing before the field text is read.
        kb.waitUntil(60_000) { kb.state.voicePhase !is VoicePhase.Processing }
        // The llama stand-in answers the local speak-to-edit prompt's last block, the instruction.
        assertEquals("Make it friendly.", kb.text)
    }

    @Test
    fun localAsrTranscribesSpeechThroughTheService() {
        // A temp directory holding encoder, decoder, joiner and tokens files with dummy text gives
        // the ASR engine a model directory to open.
        val dir = Files.createTempDirectory("asr").toFile()
        listOf("encoder.onnx", "decoder.onnx", "joiner.onnx").forEach { File(dir, it).writeText("onnx") }
        File(dir, "tokens.txt").writeText("tokens")
        val wav = File(dir, "speech.wav")
        // Needs espeak-ng on the path, like the cloud voice test.
        ProcessBuilder("espeak-ng", "-s", "140", "-w", wav.path, "the weather is nice today").start().waitFor()
        val text = onIo {
            app.localAiClient.transcribeFile(wav.path, "asr_zipformer_zh_14m", dir.path, emptyList(), "en", false, 0L)
        }.getOrThrow()
        assertTrue(text, text.contains("weather"))
    }

    @Test
    fun importRejectsNonGgufNamesAndFilesTheEngineCannotLoad() {
        // A .bin name fails verification before anything is recorded, so the registry keeps no
        // entry.
        assertTrue(importSlm(model, name = "model.bin") is ModelInstallOutcome.VerificationFailed)
        assertTrue(registry.snapshot.value.records[modelId] == null)

        // A .gguf name with bytes the engine cannot load fails the probe instead, and unlike the
        // name check it leaves a record marked UNSUPPORTED_ON_DEVICE.
        assertTrue(importSlm("not a model".toByteArray()) is ModelInstallOutcome.ProbeFailed)
        assertEquals(LocalModelInstallStatus.UNSUPPORTED_ON_DEVICE, registry.snapshot.value.records[modelId]?.status)
    }

    @Test
    fun routePlanKeepsCloudWhenOffAndBlocksOfflineOnlyWithoutAModel() {
        // The settings are built with API keys but never saved; resolveRoutePlan receives them
        // directly.
        val cloud = app.repository.settings.value.copy(sttConfig = SttConfig(apiKey = "k"), llmConfig = LlmConfig(apiKey = "k"))
        val off = app.aiEngine.resolveRoutePlan(AiTask.DICTATE, cloud)
        assertEquals(TextRoute.Cloud, off.text)
        assertEquals(AsrRoute.Cloud, off.asr)
        // OFFLINE_ONLY with no model selected must forbid egress, and either a block or a raw
        // passthrough is accepted for text.
        val offlineOnly = cloud.copy(offlineConfig = OfflineModelConfig(mode = OfflineMode.OFFLINE_ONLY))
        val plan = app.aiEngine.resolveRoutePlan(AiTask.DICTATE, offlineOnly)
        assertFalse(plan.egressAllowed)
        assertTrue(plan.text is TextRoute.Blocked || plan.text is TextRoute.RawPassthrough)
    }
}
