package com.elsalin.ime.app

import com.elsalin.ime.testing.AppHarness
import com.elsalin.ime.testing.ComposeTree
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The app's start command: `mvn -B test -Dtest=StartApp` starts the real TypeFreeApp and
 * MainActivity under Robolectric and prints what each screen shows: the consent gate, the
 * onboarding stages, the main scaffold and its Keyboard tab.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val app = AppHarness.app
        AppHarness.waitUntil { app.rimeDataManager.isReady }
        println("== TypeFreeApp started: repository, AI engine, librime ${app.rimeDataManager.rimeBridge.version} deployed=${app.rimeDataManager.isReady}")
        AppHarness.enableAndSelectKeyboard()
        val root = AppHarness.launch().window.decorView
        show("consent gate", ComposeTree.texts(root))
        ComposeTree.click(root, "Agree and continue")
        AppHarness.finishOnboarding(root) { show("onboarding: ${it.first()}", it) }
        show("main scaffold (Home)", ComposeTree.texts(root))
        ComposeTree.click(root, "Keyboard")
        show("Keyboard tab", ComposeTree.texts(root))
    }

    private fun show(step: String, texts: List<String>) {
        println("== $step")
        texts.take(40).forEach { println("   $it") }
        assertTrue("$step shows nothing", texts.isNotEmpty())
    }
}
