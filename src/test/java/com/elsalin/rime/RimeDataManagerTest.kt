/*
 * Imports a user pinyin dictionary through RimeDataManager and checks that both the nine-key and
 * the full pinyin schemas serve its entry. The default deployment must reach Ready before the
 * import, and the import returns its own deployment state. The shared rimeBridge is then queried
 * under each schema in turn.
 */
package com.elsalin.rime

import android.app.Application
import com.elsalin.ime.data.DoublePinyinLayout
import com.elsalin.ime.data.InputScheme
import com.elsalin.ime.ime.engine.RimeDataManager
import com.elsalin.ime.ime.engine.RimeDeploymentState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], application = Application::class)
class RimeDataManagerTest {
    @Test
    fun mountedPinyinDictionaryServesFullPinyinAndNineKey() {
        val manager = RimeDataManager(RuntimeEnvironment.getApplication())
        assertTrue(manager.deployDefaultSync(InputScheme.RIME_PINYIN, DoublePinyinLayout.FLYPY) is RimeDeploymentState.Ready)
        // The file's own header name differs from the file name it is mounted under.
        val dict = "---\nname: other\nversion: \"1\"\nsort: by_weight\n...\n齉齉齉\tnang nang nang\t100000\n"
        val (fileName, state) = manager.importPinyinUserDict("My Words.dict.yaml", dict.byteInputStream(), InputScheme.RIME_T9_PINYIN)
        // The space in the uploaded file name becomes an underscore in the stored name.
        assertEquals("My_Words.dict.yaml", fileName)
        assertTrue(state.toString(), state is RimeDeploymentState.Ready)

        val bridge = manager.rimeBridge
        // "6264" is "nang" on a phone keypad, so the digits spell it three times. Clearing the
        // composition after each query leaves the next schema starting empty.
        assertEquals("齉齉齉", bridge.processKeyText("626462646264").candidates.first().text)
        bridge.clearComposition()
        assertTrue(bridge.selectSchema("rime_ice"))
        assertEquals("齉齉齉", bridge.processKeyText("nangnangnang").candidates.first().text)
        bridge.clearComposition()
    }
}
