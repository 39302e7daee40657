/*
 * Starts the real TypeFreeApp under Robolectric and polls every 100 ms until its RimeDataManager
 * reports Ready. The test fails at once on Error and otherwise gives up at a 120 s deadline. It
 * then types n-i-h-a-o into rimeInputEngine and selects 你好, retrying until the selection commits
 * that text.
 */
package com.elsalin.rime

import com.elsalin.ime.TypeFreeApp
import com.elsalin.ime.ime.engine.EngineResult
import com.elsalin.ime.ime.engine.KeyInput
import com.elsalin.ime.ime.engine.RimeDeploymentState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The app starts, deploys Rime from its assets in the background, and its engine types 你好. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class RimeTypingTest {
    @Test
    fun appDeploysRimeAndPinyinKeysCommitNiHao() {
        val app = RuntimeEnvironment.getApplication() as TypeFreeApp
        // One deadline bounds both the deployment wait and the typing retries together.
        val deadline = System.currentTimeMillis() + 120_000
        while (app.rimeDataManager.deploymentState.value !is RimeDeploymentState.Ready &&
            System.currentTimeMillis() < deadline
        ) {
            assertTrue(
                app.rimeDataManager.deploymentState.value.toString(),
                app.rimeDataManager.deploymentState.value !is RimeDeploymentState.Error,
            )
            Thread.sleep(100)
        }
        assertTrue(app.rimeDataManager.isReady())

        // The background start applies the scheme to the engine right after Ready; typing is
        // retried until that has settled.
        val engine = app.rimeInputEngine
        var result: EngineResult = EngineResult.Consumed
        var candidates = emptyList<String>()
        while (result != EngineResult.Commit("你好") && System.currentTimeMillis() < deadline) {
            // Clearing before each attempt keeps keys from an earlier pass out of the composition,
            // so each try starts from nihao alone.
            engine.clear()
            "nihao".forEach { engine.onKey(KeyInput.CharKey(it)) }
            candidates = engine.state.value.candidates.map { it.text }
            if ("你好" in candidates) result = engine.select(candidates.indexOf("你好"))
        }
        assertTrue(candidates.toString(), "你好" in candidates)
        assertEquals(EngineResult.Commit("你好"), result)
    }
}
