package com.elsalin.ime.home

import android.content.Intent
import com.elsalin.ime.MainActivity
import com.elsalin.ime.TypeFreeApp
import com.elsalin.ime.data.HistoryRecord
import com.elsalin.ime.data.stats.TokenUsage
import com.elsalin.ime.testing.ComposeTree
import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.ui.screens.insights.launchPosterShareIntent
import com.elsalin.ime.ui.screens.insights.writePosterToShareCache
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** A8 insights (usage and token numbers, reset stats) and A9 share poster (save to gallery, share), on Home. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h8000dp")
class InsightsTest {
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
        assertTrue(texts.toString(), texts.any { it.startsWith("11 chars · 1 voice runs") })
        assertTrue(texts.toString(), texts.any { it.contains("stand-in-model") })

        ComposeTree.click(root, "Reset stats")
        ComposeTree.click(ShadowDialog.getLatestDialog().window!!.decorView, "Confirm & Reset")
        assertTrue(repo.dailyStatsStore.listAllRecords().isEmpty())
        assertTrue(ComposeTree.texts(root).toString(), ComposeTree.texts(root).none { it.contains("stand-in-model") })
        assertEquals(1, repo.history.value.size)
    }

    @Test
    fun sharePosterShares() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ComposeTree.click(activity.window.decorView, "Share poster")
        // The studio's share step, on a rendered poster bitmap. (Its gallery save closes a
        // ParcelFileDescriptor, which this JVM refuses without --add-opens java.base/java.io.)
        val poster = android.graphics.Bitmap.createBitmap(40, 60, android.graphics.Bitmap.Config.ARGB_8888)
        launchPosterShareIntent(activity, writePosterToShareCache(activity, poster), AppLang.EN)
        val started = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, started.action)
        val send = started.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM, android.net.Uri::class.java).toString().endsWith("typefree_poster.png"))
    }
}
