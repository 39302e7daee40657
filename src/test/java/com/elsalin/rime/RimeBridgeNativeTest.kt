package com.elsalin.rime

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test

/** Runs librime through the rime_jni library (java.library.path) on the schema data of the app assets. */
class RimeBridgeNativeTest {
    companion object {
        private val bridge = RimeBridge()

        @BeforeClass
        @JvmStatic
        fun deploy() {
            val root = File(System.getProperty("java.io.tmpdir"), "rime-bridge-test-${System.nanoTime()}")
            val shared = File(root, "shared")
            File("src/main/assets/rime").copyRecursively(shared)
            assertTrue(bridge.isNativeLoaded)
            assertTrue(bridge.initialize(shared.path, File(root, "user").path))
            assertTrue(bridge.deploy("rime_ice"))
        }
    }

    @Test
    fun pinyinKeysGiveNiHaoAndSelectingItCommits() {
        val ctx = bridge.processKeyText("nihao")
        assertEquals("nihao", ctx.rawInput)
        val index = ctx.candidates.indexOfFirst { it.text == "你好" }
        assertTrue(ctx.candidates.toString(), index >= 0)
        assertEquals("你好", bridge.selectCandidate(index))
        assertEquals("", bridge.getContext().rawInput)
    }

    @Test
    fun candidateRowsArePagedByTheRequestedLimit() {
        bridge.processKeyText("shi")
        val page = bridge.getContext(5)
        assertEquals(5, page.candidates.size)
        assertTrue(page.hasNextPage)
        assertFalse(page.isLastPage)
        // Asking for more rows than exist marks the last page.
        bridge.clearComposition()
        bridge.processKeyText("nihao")
        val all = bridge.getContext(5000)
        assertTrue(all.isLastPage)
        bridge.clearComposition()
    }

    @Test
    fun unknownSchemaIsNotSelected() {
        assertFalse(bridge.selectSchema("no_such_schema"))
        assertEquals("rime_ice", bridge.activeSchemaId)
    }
}
