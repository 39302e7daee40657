package com.elsalin.ime.ai

import com.elsalin.core.offline.LocalModelInstallStatus
import com.elsalin.ime.TypeFreeApp
import com.elsalin.ime.localai.LocalModelRegistry
import com.elsalin.ime.localai.ModelInstallOutcome
import com.elsalin.ime.testing.StandInServer
import com.elsalin.ime.localai.LocalInferenceEngineRegistry
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.AfterClass
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowStatFs
import java.io.File
import java.nio.file.Files

/**
 * The https model download (ranged resume, checksum, tar.bz2 unpack, install record) against the
 * models stand-in over TLS: a test certificate for 127.0.0.1, trusted through a test trust store.
 */
@RunWith(RobolectricTestRunner::class)
class ModelDownloadTest {
    private val registry: LocalModelRegistry get() = TypeFreeApp.instance.localModelRegistry
    private val modelId = "asr_zipformer_zh_14m"

    private fun servedSha256(): String = OkHttpClient().newCall(
        Request.Builder().url("https://127.0.0.1:${server.port}/$modelId.tar.bz2.sha256").build()
    ).execute().use { it.body!!.string().substringBefore(' ') }

    @Before
    fun bindServiceAndGiveDiskSpace() {
        LocalAiHost.bindInProcess()
        // Robolectric's StatFs reports 0 free bytes unless told otherwise.
        ShadowStatFs.registerStats(File(TypeFreeApp.instance.noBackupFilesDir, "local_models"), 1_000_000, 1_000_000, 1_000_000)
    }

    @After
    fun resetEngines() = LocalInferenceEngineRegistry.resetDefaults()

    @Test
    fun downloadResumesWithRangeVerifiesUnpacksAndUninstalls() = LocalAiHost.onIo {
        val sha = servedSha256()
        // The server cuts every response short, so each attempt pauses and the next one resumes.
        var attempts = 0
        var outcome: ModelInstallOutcome
        do {
            outcome = registry.installModel(modelId, expectedSha256Override = sha)
            attempts++
            if (outcome is ModelInstallOutcome.DownloadFailed) {
                val paused = registry.snapshot.value.records[modelId]!!
                assertEquals(LocalModelInstallStatus.PAUSED, paused.status)
                assertTrue(paused.downloadedBytes > 0)
            }
        } while (outcome is ModelInstallOutcome.DownloadFailed && attempts < 20)
        assertTrue("$attempts $outcome", attempts > 1)
        val success = outcome as ModelInstallOutcome.Success
        val record = registry.snapshot.value.records[modelId]!!
        assertEquals(LocalModelInstallStatus.INSTALLED, record.status)
        assertEquals(sha, record.sha256)
        assertEquals("tokens", File(success.modelDirPath, "tokens.txt").readText())

        assertTrue(registry.deleteModel(modelId))
        assertEquals(null, registry.snapshot.value.records[modelId]?.takeIf { it.status == LocalModelInstallStatus.INSTALLED })
        assertFalse(File(success.modelDirPath).exists())
    }

    @Test
    fun checksumMismatchMarksTheDownloadCorrupted() = LocalAiHost.onIo {
        var outcome: ModelInstallOutcome
        var attempts = 0
        do {
            outcome = registry.installModel(modelId, expectedSha256Override = "0".repeat(64))
        } while (outcome is ModelInstallOutcome.DownloadFailed && ++attempts < 20)
        assertTrue(outcome.toString(), outcome is ModelInstallOutcome.VerificationFailed)
        assertEquals(LocalModelInstallStatus.CORRUPTED, registry.snapshot.value.records[modelId]?.status)
    }

    companion object {
        /** The port of the catalog's model base URL (surefire's elsalin.offline.modelBaseUrl in pom.xml). */
        private const val PORT = 18443
        private lateinit var server: StandInServer
        private val saved = mutableMapOf<String, String?>()

        private fun setProperty(key: String, value: String) {
            saved[key] = System.getProperty(key)
            System.setProperty(key, value)
        }

        @BeforeClass
        @JvmStatic
        fun startTlsModelHost() {
            val dir = Files.createTempDirectory("models").toFile()
            val tls = File(dir, "tls")
            ProcessBuilder("sh", File(StandInServer.projectDir, "stubs/make-test-cert.sh").path, tls.path, "models.test")
                .inheritIO().start().waitFor()
            val model = File(dir, "root/asr_zipformer_zh_14m").apply { mkdirs() }
            listOf("encoder-epoch-99.onnx", "decoder-epoch-99.onnx", "joiner-epoch-99.onnx", "silero_vad.int8.onnx")
                .forEach { File(model, it).writeText("onnx $it") }
            File(model, "tokens.txt").writeText("tokens")
            server = StandInServer(
                "stubs/models/server.py", "--root", File(dir, "root").path,
                "--tls", File(tls, "cert.pem").path, File(tls, "key.pem").path, "--cut-after", "100", "--port", PORT.toString(),
            )
            setProperty("javax.net.ssl.trustStore", File(tls, "truststore.p12").path)
            setProperty("javax.net.ssl.trustStorePassword", "changeit")
        }

        @AfterClass
        @JvmStatic
        fun stopTlsModelHost() {
            server.close()
            saved.forEach { (k, v) -> if (v == null) System.clearProperty(k) else System.setProperty(k, v) }
        }
    }
}
