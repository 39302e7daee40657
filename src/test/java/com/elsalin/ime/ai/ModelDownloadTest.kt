/*
 * Tests model downloads over HTTPS against stubs/models/server.py, which the companion object
 * starts once for the class. The setup adds a generated certificate, a trust store given through
 * JVM properties, a model tree on disk, responses cut short and one held download. Registry tests
 * call LocalModelRegistry.installModel and read results from its snapshot. The last test drives a
 * download from the Studio UI through WorkManager. The TLS system properties are restored after
 * the class.
 */
package com.elsalin.ime.ai

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.startup.InitializationProvider
import com.elsalin.core.offline.LocalModelInstallStatus
import com.elsalin.ime.TypeFreeApp
import com.elsalin.ime.localai.LocalModelRegistry
import com.elsalin.ime.localai.ModelInstallOutcome
import com.elsalin.ime.testing.StandInServer
import com.elsalin.ime.localai.LocalInferenceEngineRegistry
import com.elsalin.ime.studio.StudioUi
import com.elsalin.ime.testing.ComposeTree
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
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.nio.file.Files
import java.util.Random

/**
 * The https model download (ranged resume, checksum, tar.bz2 unpack, install record) against the
 * models stand-in over TLS: a test certificate for 127.0.0.1, trusted through a test trust store.
 */
@RunWith(RobolectricTestRunner::class)
class ModelDownloadTest {
    private val registry: LocalModelRegistry get() = TypeFreeApp.instance.localModelRegistry
    private val modelId = "asr_zipformer_zh_14m"

    /**
     * Fetches the .sha256 file served next to the archive and keeps the text before the first
     * space; OkHttp's default trust manager reads the trust-store properties set in
     * startTlsModelHost.
     */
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
            // Each call resumes from the part file; a DownloadFailed must leave the record PAUSED
            // with some bytes already kept.
            outcome = registry.installModel(modelId, expectedSha256Override = sha)
            attempts++
            if (outcome is ModelInstallOutcome.DownloadFailed) {
                val paused = registry.snapshot.value.records[modelId]!!
                assertEquals(LocalModelInstallStatus.PAUSED, paused.status)
                assertTrue(paused.downloadedBytes > 0)
            }
        } while (outcome is ModelInstallOutcome.DownloadFailed && attempts < 20)
        // Needing more than one attempt shows that a resume actually took place.
        assertTrue("$attempts $outcome", attempts > 1)
        val success = outcome as ModelInstallOutcome.Success
        val record = registry.snapshot.value.records[modelId]!!
        assertEquals(LocalModelInstallStatus.INSTALLED, record.status)
        assertEquals(sha, record.sha256)
        // tokens.txt comes from the unpacked archive and holds the text written into the served
        // tree.
        assertEquals("tokens", File(success.modelDirPath, "tokens.txt").readText())

        assertTrue(registry.deleteModel(modelId))
        // After deletion a record may remain, but never as INSTALLED, and the directory is gone.
        assertEquals(null, registry.snapshot.value.records[modelId]?.takeIf { it.status == LocalModelInstallStatus.INSTALLED })
        assertFalse(File(success.modelDirPath).exists())
    }

    @Test
    fun checksumMismatchMarksTheDownloadCorrupted() = LocalAiHost.onIo {
        var outcome: ModelInstallOutcome
        var attempts = 0
        do {
            // The expected digest differs from the served file's, so once the download completes
            // verification fails and the record becomes CORRUPTED.
            outcome = registry.installModel(modelId, expectedSha256Override = "0".repeat(64))
        } while (outcome is ModelInstallOutcome.DownloadFailed && ++attempts < 20)
        assertTrue(outcome.toString(), outcome is ModelInstallOutcome.VerificationFailed)
        assertEquals(LocalModelInstallStatus.CORRUPTED, registry.snapshot.value.records[modelId]?.status)
    }

    @Test
    fun aPausedDownloadKeepsItsPartAcrossARestart() = LocalAiHost.onIo {
        // A single attempt, cut short by the server, ends as DownloadFailed with data kept in the
        // part file.
        val outcome = registry.installModel(modelId, expectedSha256Override = servedSha256())
        assertTrue(outcome.toString(), outcome is ModelInstallOutcome.DownloadFailed)
        // The part file sits under noBackupFilesDir/local_models/asr, named after the model id.
        val part = File(TypeFreeApp.instance.noBackupFilesDir, "local_models/asr/$modelId.part")
        val saved = part.length()
        assertTrue(saved > 0)
        // A new registry over the same files, as after the app restarts.
        LocalModelRegistry(TypeFreeApp.instance, TypeFreeApp.instance.localAiClient)
        assertEquals(saved, part.length())
    }

    /** A21: Download on a model card runs ModelDownloadWorker against the stand-in; Cancel stops it, keeping the part to resume. */
    @Test
    @Config(qualifiers = "w411dp-h4000dp")
    fun downloadFromModelCardAndCancel() {
        // Robolectric creates no content providers: the manifest's androidx.startup one starts WorkManager.
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        // Opens Manage models on the Voice & AI tab and clicks the first Download button, which is
        // HELD's card.
        val root = StudioUi.open("Manage models", tab = "Voice & AI")
        ComposeTree.click(root, "Download")
        // The device's part: report a validated internet connection to the callbacks of the CONNECTED constraint.
        val cm = TypeFreeApp.instance.getSystemService(ConnectivityManager::class.java)!!
        // Capabilities with INTERNET and VALIDATED, handed to every registered callback on each
        // poll until HELD is downloading with bytes received.
        val online = ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
        StudioUi.waitFor(what = "download") {
            shadowOf(cm).networkCallbacks.toList().forEach { it.onCapabilitiesChanged(cm.activeNetwork!!, online) }
            registry.snapshot.value.records[HELD]?.let { it.status == LocalModelInstallStatus.DOWNLOADING && it.downloadedBytes > 0 } == true
        }
        StudioUi.frames(root)
        // Cancel must show a toast starting with Cancelled downloading and leave HELD's record
        // PAUSED.
        ComposeTree.click(root, "Cancel")
        StudioUi.waitFor(what = "cancelled") { ShadowToast.getTextOfLatestToast()?.startsWith("Cancelled downloading") == true }
        StudioUi.waitFor(what = "paused") { registry.snapshot.value.records[HELD]?.status == LocalModelInstallStatus.PAUSED }
    }

    companion object {
        /** The port of the catalog's model base URL (surefire's elsalin.offline.modelBaseUrl in pom.xml). */
        private const val PORT = 18443
        /** The first model card's download, which the stand-in stalls after the first bytes. */
        private const val HELD = "asr_sensevoice_small"
        /**
         * Started once in startTlsModelHost and shared by every test in the class.
         */
        private lateinit var server: StandInServer
        /**
         * Values the properties had before setProperty changed them, null when unset, restored in
         * stopTlsModelHost.
         */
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
            // Runs the script to write cert.pem, key.pem and truststore.p12 into tls, passing
            // models.test, and blocks until it finishes.
            ProcessBuilder("sh", File(StandInServer.projectDir, "stubs/make-test-cert.sh").path, tls.path, "models.test")
                .inheritIO().start().waitFor()
            // The served zipformer tree: three epoch-99 ONNX files, a VAD file and tokens.txt,
            // each holding short text.
            val model = File(dir, "root/asr_zipformer_zh_14m").apply { mkdirs() }
            listOf("encoder-epoch-99.onnx", "decoder-epoch-99.onnx", "joiner-epoch-99.onnx", "silero_vad.int8.onnx")
                .forEach { File(model, it).writeText("onnx $it") }
            File(model, "tokens.txt").writeText("tokens")
            // HELD gets 4096 random bytes from Random(1), so its archive has content and is
            // identical on every run.
            File(dir, "root/$HELD").apply { mkdirs() }.resolve("model.onnx").writeBytes(ByteArray(4096).also { Random(1).nextBytes(it) })
            // Serves root with the generated certificate, cuts responses with --cut-after 100,
            // holds HELD's archive and listens on PORT.
            server = StandInServer(
                "stubs/models/server.py", "--root", File(dir, "root").path,
                "--tls", File(tls, "cert.pem").path, File(tls, "key.pem").path, "--cut-after", "100", "--hold", "$HELD.tar.bz2", "--port", PORT.toString(),
            )
            // JSSE reads these for the default trust manager, so HTTPS clients in this JVM trust
            // the generated certificate.
            setProperty("javax.net.ssl.trustStore", File(tls, "truststore.p12").path)
            setProperty("javax.net.ssl.trustStorePassword", "changeit")
        }

        @AfterClass
        @JvmStatic
        fun stopTlsModelHost() {
            server.close()
            // Properties that were unset are cleared, because System.setProperty rejects a null
            // value.
            saved.forEach { (k, v) -> if (v == null) System.clearProperty(k) else System.setProperty(k, v) }
        }
    }
}
