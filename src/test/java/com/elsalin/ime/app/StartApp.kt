package com.elsalin.ime.app

import com.elsalin.ime.testing.ComposeTree
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The app's start command: `mvn -B test -Dtest=StartApp` starts the real TypeFreeApp and
 * MainActivity under Robolectric and prints what each screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val app = AppHarness.app
        AppHarness.waitUntil { app.rimeDataManager.isReady }
        println("== TypeFreeApp started: repository, AI engine, librime ${app.rimeDataManager.rimeBridge.version} deployed=${app.rimeDataManager.isReady}")
        val root = AppHarness.launch().window.decorView
        show("consent gate", ComposeTree.texts(root))
    }

    private fun show(step: String, texts: List<String>) {
        println("== $step")
        texts.take(40).forEach { println("   $it") }
        assertTrue("$step shows nothing", texts.isNotEmpty())
    }
}
