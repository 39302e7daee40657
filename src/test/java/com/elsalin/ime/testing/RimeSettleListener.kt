package com.elsalin.ime.testing

import org.junit.runner.Result
import org.junit.runner.notification.RunListener

/**
 * Every app start deploys Rime in the background. Robolectric deletes its temp folders when the
 * test JVM exits, and a deploy still reading them there aborts the JVM: the run waits for it.
 */
class RimeSettleListener : RunListener() {
    override fun testRunFinished(result: Result) {
        val end = System.currentTimeMillis() + 120_000
        var quiet = 0
        while (quiet < 10 && System.currentTimeMillis() < end) {
            quiet = if (rimeBusy()) 0 else quiet + 1
            Thread.sleep(100)
        }
    }

    private fun rimeBusy() = Thread.getAllStackTraces().any { (thread, trace) ->
        thread != Thread.currentThread() && trace.any { it.className.startsWith("com.elsalin.") && it.className.contains("Rime") }
    }
}
