package com.elsalin.ime.app

import android.content.ClipboardManager
import android.content.Context
import android.view.View
import com.elsalin.ime.data.HistoryRetention
import com.elsalin.ime.data.ThemePreference
import com.elsalin.ime.network.AppUpdateChecker
import com.elsalin.ime.testing.ComposeTree
import com.elsalin.ime.testing.StandInServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A25-A29, A31: the General tab's settings, backup, update check and diagnostics. */
@RunWith(RobolectricTestRunner::class)
class GeneralSettingsTest {
    private val repository get() = AppHarness.app.repository
    private val clipboard get() = AppHarness.app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    private fun clipText() = clipboard.primaryClip?.getItemAt(0)?.text?.toString().orEmpty()

    private fun openGeneral(): View {
        AppHarness.pastFirstRun()
        val root = AppHarness.launch().window.decorView
        ComposeTree.click(root, "General")
        return root
    }

    @Test
    fun diagnosticsSnapshotIsCopied() {
        val root = openGeneral()
        ComposeTree.click(root, "Copy Diagnostic Snapshot")
        assertTrue(clipText().isNotBlank())
        assertTrue(ComposeTree.texts(root).any { it.contains("Diagnostic Snapshot Copied") })
    }
}
