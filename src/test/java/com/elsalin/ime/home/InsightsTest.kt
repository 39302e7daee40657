/*
 * Checks the Home insights card and the share poster. A @Before step seeds one voice run and one
 * token-usage record for both tests. The first test reads the usage lines on screen, resets stats
 * through the confirm dialog, and checks that history survives the reset. The second draws the
 * poster dialog once in native graphics mode, saves it to MediaStore and follows the share chooser
 * intent.
 */
package com.elsalin.ime.home

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.provider.MediaStore
import com.elsalin.ime.MainActivity
import com.elsalin.ime.TypeFreeApp
import com.elsalin.ime.data.HistoryRecord
import com.elsalin.ime.data.stats.TokenUsage
import com.elsalin.ime.testing.ComposeTree
import com.elsalin.ime.testing.AppHarness
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** A8 insights (usage and token numbers, reset stats) and A9 share poster (save to gallery, share), on Home. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h8000dp")
class InsightsTest {
    /**
     * These getters fetch TypeFreeApp.instance on each use, so they follow the application of the
     * current test.
     */
    private val app get() = TypeFreeApp.instance
    private val repo get() = app.repository

    @Before
    fun seed() {
        repo.updateSettings { it.copy(appLanguage = "en", privacyPolicyAccepted = true, onboardingCompleted = true) }
        repo.addHistory(HistoryRecord(polishedText = "hello world", durationMs = 1_000L, executionSource = "CLOUD"))
        repo.dailyStatsStore.recordTokenUsage(TokenUsage(promptTokens = 120L, completionTokens = 30L), "stand-in-model", "DICTATE")
    }

    @Test
    fun insightsShowUsageAndResetStats() {
        val root = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView
        val texts = ComposeTree.texts(root)
        // The usage line is built from the seeded record: 11 chars and 1 voice run.
        assertTrue(texts.toString(), texts.any { it.startsWith("11 chars · 1 voice runs") })
        assertTrue(texts.toString(), texts.any { it.contains("stand-in-model") })

        ComposeTree.click(root, "Reset stats")
        ComposeTree.click(ShadowDialog.getLatestDialog().window!!.decorView, "Confirm & Reset")
        // The reset empties the stats and removes the model line, but keeps the one history
        // record.
        assertTrue(repo.dailyStatsStore.listAllRecords().isEmpty())
        assertTrue(ComposeTree.texts(root).toString(), ComposeTree.texts(root).none { it.contains("stand-in-model") })
        assertEquals(1, repo.history.value.size)
    }

    /**
     * NATIVE graphics mode makes the draw below render real pixels into the bitmap.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun sharePosterSavesToTheGalleryAndShares() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ComposeTree.click(activity.window.decorView, "Share poster")
        val studio = ShadowDialog.getLatestDialog().window!!.decorView
        // One frame, as the screen would draw it: the poster's graphics layer records there.
        studio.draw(Canvas(Bitmap.createBitmap(studio.width, studio.height, Bitmap.Config.ARGB_8888)))
        ComposeTree.click(studio, "Save HD image to gallery")
        assertTrue(AppHarness.waitUntil { ShadowToast.getTextOfLatestToast() == "✓ Poster saved to the gallery" })
        // Exactly one image row in MediaStore shows that the save wrote one file.
        val saved = app.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)!!
        assertEquals(1, saved.use { it.count })

        ComposeTree.click(studio, "Send to other apps")
        var started: Intent? = null
        // nextStartedActivity removes the intent it returns, so the first non-null one is kept in
        // started.
        assertTrue(AppHarness.waitUntil { started = shadowOf(app).nextStartedActivity; started != null })
        assertEquals(Intent.ACTION_CHOOSER, started!!.action)
        // The chooser wraps the SEND intent in EXTRA_INTENT. Its stream uri must end with the
        // poster's file name.
        val send = started!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM, android.net.Uri::class.java).toString().endsWith("typefree_poster.png"))
    }
}
