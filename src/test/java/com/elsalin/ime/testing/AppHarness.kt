package com.elsalin.ime.testing

import android.content.Intent
import android.provider.Settings
import android.view.View
import android.view.inputmethod.InputMethodInfo
import android.view.inputmethod.InputMethodManager
import com.elsalin.ime.MainActivity
import com.elsalin.ime.TypeFreeApp
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Starts MainActivity of the real app and walks its screens. */
object AppHarness {
    val app: TypeFreeApp get() = RuntimeEnvironment.getApplication() as TypeFreeApp

    fun launch(intent: Intent? = null): MainActivity =
        (if (intent == null) Robolectric.buildActivity(MainActivity::class.java)
        else Robolectric.buildActivity(MainActivity::class.java, intent)).setup().get()

    /** Consent given and onboarding done, as after a first run. */
    fun pastFirstRun() = app.repository.updateSettings { it.copy(privacyPolicyAccepted = true, onboardingCompleted = true) }

    /** What the user does in system settings: the keyboard is enabled and made the current one. */
    fun enableAndSelectKeyboard() {
        val service = "com.elsalin.ime.ime.TypeFreeInputMethodService"
        shadowOf(app.getSystemService(InputMethodManager::class.java))
            .setEnabledInputMethodInfoList(listOf(InputMethodInfo(app.packageName, service, "TypeFree", null)))
        Settings.Secure.putString(app.contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD, "${app.packageName}/$service")
    }

    /** Clicks through the onboarding stages the way a user who skips the optional parts does. */
    fun finishOnboarding(root: View, log: (List<String>) -> Unit = {}) {
        val order = listOf("Finish", "Got it", "Skip for now", "Apply & continue", "Continue", "Later")
        repeat(20) {
            if (app.repository.settings.value.onboardingCompleted) return
            val texts = ComposeTree.texts(root)
            log(texts)
            order.firstOrNull { label -> texts.any { it.contains(label) } }?.let { ComposeTree.click(root, it) }
            waitUntil(400) { false }
        }
    }

    /** Polls [done] while background coroutines run, idling the main looper between tries. */
    fun waitUntil(timeoutMs: Long = 10_000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            ComposeTree.idle()
            if (done()) return true
            Thread.sleep(50)
        }
        ComposeTree.idle()
        return done()
    }
}
