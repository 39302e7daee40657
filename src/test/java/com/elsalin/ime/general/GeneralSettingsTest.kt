/*
 * Drives MainActivity's General tab through ComposeTree's semantics helpers. Each test checks that
 * a control writes the matching AppRepository setting, or has a visible side effect: a vibration,
 * a clipboard clip, a stream through the content resolver, a dialog or a started activity. Every
 * test starts with openGeneral, which skips the first run, launches the activity, opens the tab
 * and waits for the update banner from the silent check. Before any test runs, the companion
 * object makes a certificate and a hosts file and points the JVM's name resolution and trust store
 * at them. That way the update check's fixed https host reaches a local TLS server started from
 * stubs/bazaar/server.py.
 */
package com.elsalin.ime.general

import android.app.Activity
import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.PersistableBundle
import android.os.Vibrator
import android.view.View
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.elsalin.ime.MainActivity
import com.elsalin.ime.data.HapticPreset
import com.elsalin.ime.data.HistoryRecord
import com.elsalin.ime.data.HistoryRetention
import com.elsalin.ime.data.ThemePreference
import com.elsalin.ime.network.AppUpdateChecker
import com.elsalin.ime.testing.AppHarness
import com.elsalin.ime.testing.ComposeTree
import com.elsalin.ime.testing.KeyboardHarness
import com.elsalin.ime.testing.StandInServer
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import java.time.Duration

/** A25-A29, A31: the General tab's settings, backup, update check and diagnostics. */
@RunWith(RobolectricTestRunner::class)
class GeneralSettingsTest {
    /**
     * These getters read AppHarness.app on each use, so each test sees the repository and
     * clipboard of its own application.
     */
    private val repository get() = AppHarness.app.repository
    private val settings get() = repository.settings.value
    private val clipboard get() = AppHarness.app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    /**
     * Gives the text of the first item of the primary clip, or an empty string when there is no
     * clip.
     */
    private fun clipText() = clipboard.primaryClip?.getItemAt(0)?.text?.toString().orEmpty()
    /**
     * Set only by openGeneral. answerDocumentPicker and the update test read it, so they must run
     * after openGeneral.
     */
    private lateinit var activity: MainActivity

    /**
     * Each step after the click waits for the update banner, so no check is left running when a
     * test ends.
     */
    private fun openGeneral(): View {
        AppHarness.pastFirstRun()
        activity = AppHarness.launch()
        val root = activity.window.decorView
        ComposeTree.click(root, "General")
        // The tab's silent update check reaches the release stand-in (then its cache): wait for its
        // banner, so no check is still running on the main dispatcher when the test ends.
        waitFor("update banner") { ComposeTree.texts(root).any { it.startsWith("New version 10.0.0") } }
        return root
    }

    /**
     * Polls for up to 10 seconds and fails with a message that names what never happened.
     */
    private fun waitFor(what: String, ok: () -> Boolean) = assertTrue("timed out: $what", AppHarness.waitUntil(10_000, ok))

    @Test
    fun hapticPresetAndSoundsAreSavedAndPreviewed() {
        val root = openGeneral()
        ComposeTree.click(root, "Haptic & Sound Fine-Tuning")
        ComposeTree.click(root, "Strong\nHeavy")
        assertEquals(HapticPreset.STRONG, settings.hapticPreset)
        val vibrator = AppHarness.app.getSystemService(Vibrator::class.java)
        // A non-null attribute from the last vibration proves that tapping the preset also played
        // it.
        assertNotNull("preset tap did not vibrate", shadowOf(vibrator).vibrationAttributesFromLastVibration)
        ComposeTree.click(root, "Key & Mic Sounds")
        // The tap turns interactionSounds off, and the hint about enabling sounds then appears.
        assertFalse(settings.interactionSounds)
        assertTrue(ComposeTree.texts(root).contains("Enable sounds above"))
    }

    @Test
    fun clipboardHistorySwitchAndClearKeepPinned() {
        // One pinned clip and one unpinned clip, so the clear button counts only the unpinned one,
        // as "Clear (1)".
        repository.recordClipboardText("pinned phrase", pinned = true)
        repository.recordClipboardText("one-off clip")
        // A password manager's copy, marked sensitive: the keyboard does not take it into history.
        val secret = ClipData.newPlainText("pw", "hunter2")
        // The EXTRA_IS_SENSITIVE flag in the clip description's extras marks the clip as
        // sensitive.
        secret.description.extras = PersistableBundle().apply { putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true) }
        clipboard.setPrimaryClip(secret)
        // Starting the keyboard gives it the chance to read the current primary clip. The check
        // below shows the sensitive text was not stored.
        KeyboardHarness().start()
        assertFalse(repository.clipboardItems.value.any { it.text == "hunter2" })
        val root = openGeneral()
        // Turning history off does not stop clearing: the unpinned clip goes and the pinned one
        // stays.
        ComposeTree.click(root, "Save Clipboard History")
        assertFalse(settings.clipboardEnabled)
        ComposeTree.click(root, "Clear (1)")
        assertEquals(listOf("pinned phrase"), repository.clipboardItems.value.map { it.text })
    }

    @Test
    fun languageThemeAndRetentionApply() {
        val day = 86_400_000L
        // A record 10 days old and one from now, so the 7-day choice below keeps only "new".
        repository.addHistory(HistoryRecord(timestamp = System.currentTimeMillis() - 10 * day, polishedText = "old"))
        repository.addHistory(HistoryRecord(polishedText = "new"))
        val root = openGeneral()
        ComposeTree.click(root, "Dark")
        assertEquals(ThemePreference.DARK, settings.themePreference)
        ComposeTree.click(root, "7 days")
        assertEquals(HistoryRetention.DAYS_7, settings.historyRetention)
        assertEquals(listOf("new"), repository.history.value.map { it.polishedText })
        // After the language switch the screen's labels are in Simplified Chinese, checked through
        // one heading.
        ComposeTree.click(root, "简体中文")
        assertTrue(ComposeTree.texts(root).contains("界面语言"))
    }

    @Test
    fun backupRoundTripsThroughClipboardAndFileWithModuleFilter() {
        repository.addHistory(HistoryRecord(polishedText = "kept in backup"))
        repository.updateSettings { it.copy(keySoundVolume = 33) }
        val root = openGeneral()
        ComposeTree.click(root, "Export to Clipboard")
        // The export finishes asynchronously. backupFormatVersion appearing on the clipboard marks
        // the backup JSON as written.
        waitFor("clipboard backup") { "backupFormatVersion" in clipText() }
        assertTrue("historyRecords" in clipText())
        // The volume is moved away from 33, so an import that restores 33 can be seen.
        repository.updateSettings { it.copy(keySoundVolume = 90) }
        ComposeTree.click(root, "Import from Clipboard")
        waitFor("setting restored from clipboard") { settings.keySoundVolume == 33 }

        // File export without the history module, then import from that file.
        ComposeTree.click(root, "History (1)")
        val uri = Uri.parse("content://test.docs/backup.json")
        val file = ByteArrayOutputStream()
        // Everything the app writes to this uri is captured in file.
        shadowOf(AppHarness.app.contentResolver).registerOutputStream(uri, file)
        ComposeTree.click(root, "Export Full .json File")
        // The export opens a document picker, and the test answers it with the uri, as if a user
        // had chosen that file.
        answerDocumentPicker(uri)
        waitFor("file written") { "backupFormatVersion" in file.toString() }
        assertFalse("historyRecords" in file.toString())
        repository.updateSettings { it.copy(keySoundVolume = 90) }
        // The import reads back the exact bytes the export wrote.
        shadowOf(AppHarness.app.contentResolver).registerInputStream(uri, ByteArrayInputStream(file.toByteArray()))
        ComposeTree.click(root, "Import .json")
        answerDocumentPicker(uri)
        waitFor("setting restored from file") { settings.keySoundVolume == 33 }
    }

    @Test
    fun encryptedMemoryBackupIsRefusedWithoutItsPassphrase() {
        val root = openGeneral()
        // Turning this on shows the passphrase field, which typePassphrase fills.
        ComposeTree.click(root, "Include encrypted Jev memory")
        typePassphrase(root, "s3cret")
        ComposeTree.click(root, "Export to Clipboard")
        waitFor("encrypted backup") { "jevMemoryArchive" in clipText() }
        // The backup holds the memory archive, but not the passphrase in plain text.
        assertFalse("s3cret" in clipText())
        repository.updateSettings { it.copy(keySoundVolume = 12) }
        ComposeTree.click(root, "Import from Clipboard")
        // Without the passphrase the whole import is refused, so the volume stays at 12.
        waitFor("refused without passphrase") { ComposeTree.texts(root).any { it.startsWith("Import failed") } }
        assertEquals(12, settings.keySoundVolume)
        typePassphrase(root, "s3cret")
        ComposeTree.click(root, "Unlock & Import")
        waitFor("unlocked import") { ComposeTree.texts(root).contains("✓ Backup imported") }
        // 50 is the volume that was exported, since this test changed nothing before exporting.
        assertEquals(50, settings.keySoundVolume)
    }

    @Test
    fun updateCheckShowsTheReleaseFromTheStandIn() {
        val root = openGeneral()
        // Release host stopped: the check stays in flight; then killed: the check fails.
        val host = ProcessHandle.current().children().filter { "bazaar" in it.info().commandLine().orElse("") }.findFirst().get()
        // SIGSTOP freezes the server, so the request hangs and the "Checking…" state stays on
        // screen long enough to be read.
        ProcessBuilder("kill", "-STOP", "${host.pid()}").start().waitFor()
        // Frames only as the clock moves: the check's spinner would otherwise keep idle() busy to its end.
        ShadowChoreographer.setPaused(true)
        ComposeTree.click(root, "Check for updates")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        val checking = ComposeTree.texts(root).contains("Checking…")
        // Killing the server makes the pending check fail, which leads to the error dialog.
        host.destroyForcibly()
        ShadowChoreographer.setPaused(false)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) // the frame left waiting
        assertTrue(checking)
        waitFor("error dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        // The error dialog's button starts an activity on
        // AppUpdateChecker.OFFICIAL_DOWNLOAD_PAGE_URL.
        ComposeTree.click(ShadowDialog.getLatestDialog().window!!.decorView, "Open Releases")
        // This build is the commercial one: its releases page is the download page.
        assertEquals(AppUpdateChecker.OFFICIAL_DOWNLOAD_PAGE_URL, shadowOf(activity).nextStartedActivity.dataString)
        // A new server replaces the killed one and takes over releaseHost, so the second check
        // succeeds.
        serveReleases()
        ComposeTree.click(root, "Check for updates")
        waitFor("update dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        val texts = ComposeTree.texts(ShadowDialog.getLatestDialog().window!!.decorView)
        // The dialog names the release tag the server was started with.
        assertTrue("no stand-in release in $texts", texts.contains("New version 10.0.0 available"))
        assertTrue(ComposeTree.texts(root).contains("Update v10.0.0"))
    }

    @Test
    fun diagnosticsSnapshotIsCopied() {
        val root = openGeneral()
        ComposeTree.click(root, "Copy Diagnostic Snapshot")
        // The snapshot must put some non-blank text on the clipboard.
        assertTrue(clipText().isNotBlank())
        assertTrue(ComposeTree.texts(root).any { it.contains("Diagnostic Snapshot Copied") })
    }

    private fun answerDocumentPicker(uri: Uri) {
        // Takes the picker intent the activity launched, then returns RESULT_OK with the uri as
        // data to that same request.
        val started = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
        ComposeTree.idle()
    }

    private fun typePassphrase(root: View, text: String) {
        // Takes the first node that accepts SetText, so the passphrase field must be the first
        // editable field on the tab.
        val field = ComposeTree.nodes(root).first { it.config.getOrNull(SemanticsActions.SetText) != null }
        field.config[SemanticsActions.SetText].action?.invoke(AnnotatedString(text))
        ComposeTree.idle()
    }

    companion object {
        private lateinit var releaseHost: StandInServer
        private lateinit var certDir: File

        /** The update check asks a fixed https host: map it to the bazaar stand-in on 127.0.0.1:443. */
        @BeforeClass
        @JvmStatic
        fun startReleaseHost() {
            // The temporary directory is kept in certDir because serveReleases builds its
            // certificate paths from it.
            val dir = Files.createTempDirectory("release").toFile().also { certDir = it }
            val host = "api.github.com"
            // The script gets the directory and the host name. The lines below then use cert.pem,
            // key.pem and truststore.p12 from that directory.
            ProcessBuilder("sh", File(StandInServer.projectDir, "stubs/make-test-cert.sh").path, dir.path, host).inheritIO().start().waitFor()
            File(dir, "hosts").writeText("127.0.0.1 $host\n")
            // jdk.net.hosts.file makes the JDK resolver look names up in this file instead of DNS,
            // so the fixed host maps to the local machine.
            System.setProperty("jdk.net.hosts.file", File(dir, "hosts").path)
            // The JVM then trusts the certificate made above for TLS.
            System.setProperty("javax.net.ssl.trustStore", File(dir, "truststore.p12").path)
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
            serveReleases()
        }

        private fun serveReleases() {
            // Port 443 is the default https port that the check connects to.
            releaseHost = StandInServer("stubs/bazaar/server.py", "--tls", "$certDir/cert.pem", "$certDir/key.pem", "--port", "443", "--release-tag", "v10.0.0")
        }

        @AfterClass
        @JvmStatic
        fun stopReleaseHost() = releaseHost.close()
    }
}
