/*
 * Checks the persistence rules of AppRepository against real shared preferences and SecretVault
 * files. Each call to start() builds a new repository on the same files, so a second call reads
 * back what the first one wrote, the way the app would after a restart. All of these repositories
 * share one deviceKey cipher. Passing a fresh JvmAesGcmCipher instead is how a test stands for
 * another install. Tests cover API keys kept out of the public settings JSON, history retention,
 * the clipboard cap and pins, backup merge on import, and daily stats that stay reset.
 */
package com.elsalin.ime.data

import android.content.Context
import com.elsalin.ime.data.stats.FullBackupOptions
import com.elsalin.ime.ui.screens.ApiConfigBackupHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The data rules the settings, history, clipboard, backup and stats jobs rest on, through
 * AppRepository as the app builds it (app prefs and vault files). The vault uses the JVM cipher
 * because the Android keystore does not exist under Robolectric.
 */
@RunWith(RobolectricTestRunner::class)
class DataRulesTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    /**
     * The public settings file that AppRepository writes. Tests read it directly to see what lands
     * in plain text, and write to it to plant raw settings JSON.
     */
    private val prefs get() = ctx.getSharedPreferences(AppRepository.PUBLIC_PREFS_NAME, Context.MODE_PRIVATE)

    /** A fresh repository on the same files: what the app sees after a restart. */
    private val deviceKey = JvmAesGcmCipher()
    private fun start() = AppRepository(ctx, SharedPreferencesKeyValueStore(prefs), SecretVault.fromContext(ctx, deviceKey))

    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000. The 24L makes the product a Long,
     * so multiples such as 10 * day stay Long.
     */
    private val day = 24L * 60 * 60 * 1000

    @Test
    fun settingsSurviveRestartWithKeysOnlyInTheVault() {
        // Both API keys and ordinary settings are changed in one update, so the checks below can
        // tell where each kind of value is stored.
        start().updateSettings {
            it.copy(
                sttConfig = it.sttConfig.copy(apiKey = "sk-stt-123", baseUrl = "http://127.0.0.1:9/v1"),
                llmConfig = it.llmConfig.copy(apiKey = "sk-llm-456", model = "m1"),
                historyRetention = HistoryRetention.DAYS_7,
            )
        }
        val publicJson = prefs.getString(AppRepository.KEY_SETTINGS, null).orEmpty()
        assertFalse(publicJson.contains("sk-stt-123") || publicJson.contains("sk-llm-456"))
        val vaultPrefs = ctx.getSharedPreferences(SecretVault.PREFS_NAME, Context.MODE_PRIVATE)
        // The vault holds the LLM key under KEY_LLM_API_KEY, but not as the plain string.
        assertNotEquals("sk-llm-456", vaultPrefs.getString(SecretVault.KEY_LLM_API_KEY, null))

        // A new repository on the same files and the same deviceKey gets both keys back from the
        // vault and the other fields from the public JSON.
        val after = start().settings.value
        assertEquals("sk-stt-123", after.sttConfig.apiKey)
        assertEquals("sk-llm-456", after.llmConfig.apiKey)
        assertEquals("http://127.0.0.1:9/v1", after.sttConfig.baseUrl)
        assertEquals("m1", after.llmConfig.model)
        assertEquals(HistoryRetention.DAYS_7, after.historyRetention)

        // A key found in plain prefs (older versions) moves into the vault on the next start.
        val gson = com.google.gson.Gson()
        // Rebuilds the older layout: the public JSON is parsed, an API key is put back into
        // llmConfig, and the result is written with commit() so it is on disk before the next
        // start().
        val plain = gson.fromJson(publicJson, AppSettings::class.java).let { it.copy(llmConfig = it.llmConfig.copy(apiKey = "sk-plain-789")) }
        prefs.edit().putString(AppRepository.KEY_SETTINGS, gson.toJson(plain)).commit()
        // The first start after that still returns the key. The next line shows it has left the
        // public JSON, and the third start shows it now lives in the vault.
        assertEquals("sk-plain-789", start().settings.value.llmConfig.apiKey)
        assertFalse(prefs.getString(AppRepository.KEY_SETTINGS, null).orEmpty().contains("sk-plain-789"))
        assertEquals("sk-plain-789", start().settings.value.llmConfig.apiKey)
    }

    @Test
    fun vaultCopiedToAnotherInstallDoesNotOpen() {
        start().updateSettings { it.copy(llmConfig = it.llmConfig.copy(apiKey = "sk-llm-456")) }
        // A new cipher is a different key. The vault cannot be opened, and the LLM key comes back
        // as an empty string instead of making the repository fail.
        val otherInstall = AppRepository(ctx, SharedPreferencesKeyValueStore(prefs), SecretVault.fromContext(ctx, JvmAesGcmCipher()))
        assertEquals("", otherInstall.settings.value.llmConfig.apiKey)
    }

    @Test
    fun liveWriteTurnedOffOnAFreshInstallStaysOff() {
        // The setting is written to storage, so a second repository on the same files sees it as
        // off.
        start().updateSettings { it.copy(liveWriteToEditor = false) }
        assertFalse(start().settings.value.liveWriteToEditor)
    }

    @Test
    fun historyRetentionPrunesOnChangeAndNeverKeepsNothing() {
        val repo = start()
        val now = System.currentTimeMillis()
        // One record is 10 days old and one is half a day old. A DAYS_7 cutoff therefore drops
        // only "old".
        repo.addHistory(HistoryRecord(timestamp = now - 10 * day, polishedText = "old"))
        repo.addHistory(HistoryRecord(timestamp = now - day / 2, polishedText = "recent"))
        assertEquals(2, repo.history.value.size)

        // Changing the retention prunes at once. The next check, on a restarted repository, shows
        // that the pruned list was also saved.
        repo.updateSettings { it.copy(historyRetention = HistoryRetention.DAYS_7) }
        assertEquals(listOf("recent"), repo.history.value.map { it.polishedText })
        assertEquals(listOf("recent"), start().history.value.map { it.polishedText })

        // NEVER clears the list that is there, and the addHistory below is dropped, so nothing is
        // ever stored.
        repo.updateSettings { it.copy(historyRetention = HistoryRetention.NEVER) }
        assertTrue(repo.history.value.isEmpty())
        repo.addHistory(HistoryRecord(polishedText = "not kept"))
        assertTrue(repo.history.value.isEmpty())
    }

    @Test
    fun clipboardCapsUnpinnedKeepsPinnedAndHonoursTheSwitch() {
        val repo = start()
        // The pinned clip is recorded first, at time 1000. The !! is there because
        // recordClipboardText returns null when it ignores a clip, as the check near the end
        // shows.
        val pinned = repo.recordClipboardText("keep me", pinned = true, nowMs = 1_000L)!!
        // This records 205 unpinned clips with rising times 1001..1205.
        for (i in 1..205) repo.recordClipboardText("clip $i", nowMs = 1_000L + i)
        val items = repo.clipboardItems.value
        // 201 is 1 pinned + 200 unpinned. The five oldest clips, "clip 1" to "clip 5", were
        // evicted, and the pinned item stays at the front.
        assertEquals(201, items.size)
        assertEquals(pinned.id, items.first().id)
        assertFalse(items.any { it.text == "clip 5" })

        // Recording the same text again refreshes it instead of adding a second one.
        repo.recordClipboardText("clip 100", nowMs = 9_999L)
        assertEquals(201, repo.clipboardItems.value.size)
        // The refreshed clip takes time 9999, newer than any other, so it moves to index 1, just
        // behind the pinned item, and the count does not change.
        assertEquals("clip 100", repo.clipboardItems.value[1].text)

        // Unpinning the one pinned item lets clearUnpinnedClipboardItems remove every item.
        repo.togglePinClipboardItem(pinned.id)
        repo.clearUnpinnedClipboardItems()
        assertTrue(repo.clipboardItems.value.isEmpty())

        repo.updateSettings { it.copy(clipboardEnabled = false) }
        // With the history switch off, an unpinned clip is refused and null comes back. A pinned
        // clip is still stored, as the restart below shows.
        assertEquals(null, repo.recordClipboardText("ignored"))
        repo.recordClipboardText("pinned anyway", pinned = true)
        assertEquals(listOf("pinned anyway"), start().clipboardItems.value.map { it.text })
    }

    @Test
    fun backupExportImportMergesWithoutDuplicates() {
        val source = start()
        source.addHistory(HistoryRecord(id = "h1", timestamp = 1_700_000_000_000L, polishedText = "first"))
        source.addHistory(HistoryRecord(id = "h2", timestamp = 1_700_000_100_000L, polishedText = "second"))
        source.recordClipboardText("pinned clip", pinned = true)
        source.updateSettings { it.copy(llmConfig = it.llmConfig.copy(apiKey = "sk-backup", model = "backup-model")) }
        // The export is built from source's live state with the default FullBackupOptions, so it
        // carries settings, both history records, stats and the pinned clip.
        val json = ApiConfigBackupHelper.exportFullBackupJson(
            settings = source.settings.value,
            options = FullBackupOptions(),
            history = source.history.value,
            dailyStats = source.dailyStatsStore.listAllRecords(),
            pinnedClipboard = source.clipboardItems.value,
        )
        // This empties the shared files. The target below then starts empty and gets only h1
        // again, so one record overlaps the backup and one does not.
        source.clearHistory(alsoResetStats = true)
        source.clipboardItems.value.forEach { source.deleteClipboardItem(it.id) }

        val target = start()
        target.addHistory(HistoryRecord(id = "h1", timestamp = 1_700_000_000_000L, polishedText = "first"))
        // The import merges into the target repository and returns the settings from the backup in
        // outcome.settings.
        val outcome = ApiConfigBackupHelper.importFullBackupJson(json, target.settings.value, repository = target).getOrThrow()
        assertEquals(1, outcome.mergeSummary.mergedHistoryCount)
        // Only h2 was new, so the count is 1. The merged list is ordered newest first, and h2 has
        // the later timestamp.
        assertEquals(listOf("h2", "h1"), target.history.value.map { it.id })
        assertEquals(listOf("pinned clip"), target.clipboardItems.value.filter { it.isPinned }.map { it.text })
        assertEquals("sk-backup", outcome.settings.llmConfig.apiKey)
        assertEquals("backup-model", outcome.settings.llmConfig.model)

        // Importing the same file again adds nothing.
        val again = ApiConfigBackupHelper.importFullBackupJson(json, target.settings.value, repository = target).getOrThrow()
        // Every id in the backup is already present, so the merge count is 0 and the list stays at
        // two.
        assertEquals(0, again.mergeSummary.mergedHistoryCount)
        assertEquals(2, target.history.value.size)
    }

    @Test
    fun statsRecordAndResetStayResetAfterRestart() {
        val repo = start()
        // One cloud voice run counts as 1 voice run, and "hello world" counts as 11 characters.
        repo.addHistory(HistoryRecord(polishedText = "hello world", durationMs = 1_000L, executionSource = "CLOUD"))
        assertEquals(1, repo.dailyStatsStore.listAllRecords().sumOf { it.voiceCount })
        assertEquals(11, repo.dailyStatsStore.listAllRecords().sumOf { it.voiceChars })

        // Incognito writes history but no stats.
        repo.updateSettings { it.copy(manualIncognitoMode = true) }
        repo.addHistory(HistoryRecord(polishedText = "secret"))
        // The count is still 1: the incognito record was added to history but not to the stats.
        assertEquals(1, repo.dailyStatsStore.listAllRecords().sumOf { it.voiceCount })
        repo.updateSettings { it.copy(manualIncognitoMode = false) }

        // Only stats are reset here; history keeps both records.
        repo.resetDailyStats()
        assertTrue(repo.dailyStatsStore.listAllRecords().isEmpty())
        // flushBlocking returns true once the emptied stats are written, so the restart below
        // reads the reset state.
        assertTrue(repo.dailyStatsStore.flushBlocking())
        // History is still there, but a restart must not refill the stats from it.
        val restarted = start()
        // The two records are "hello world" and "secret". With history still present, a restart
        // must not rebuild stats from it.
        assertEquals(2, restarted.history.value.size)
        assertTrue(restarted.dailyStatsStore.listAllRecords().isEmpty())
    }
}
