package com.elsalin.rime

import android.app.Application
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Runs librime through the rime_jni library (java.library.path) on the app's schema assets.
 * Robolectric keeps the bridge in the same class loader as the app tests, which load the library too.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], application = Application::class)
class RimeBridgeNativeTest {
    private val bridge = RimeBridge()

    @Before
    fun deploy() {
        val root = File(System.getProperty("java.io.tmpdir"), "rime-bridge-test-${System.nanoTime()}")
        val shared = File(root, "shared")
        File("src/main/assets/rime").copyRecursively(shared)
        assertTrue(bridge.isNativeLoaded)
        assertTrue(bridge.initialize(shared.path, File(root, "user").path))
        assertTrue(bridge.deploy("t9"))
    }

    @Test
    fun candidateRowsSplitIntoTextAndCommentAndArePaged() {
        bridge.processKeyText("64426")
        val page = bridge.getContext(5)
        assertEquals(5, page.candidates.size)
        assertEquals(RimeCandidate("你好", "ni hao"), page.candidates.first())
        assertTrue(page.hasNextPage)
        assertFalse(page.isLastPage)
        // A limit below one still asks for one row.
        assertEquals(1, bridge.getContext(0).candidates.size)
        // More rows than exist: everything comes back as the last page.
        val all = bridge.getContext(100_000)
        assertTrue(all.candidates.size > 5)
        assertTrue(all.isLastPage)
        assertFalse(all.hasNextPage)
    }

    @Test
    fun partialSelectionCommitsNothingUntilTheInputIsUsedUp() {
        bridge.processKeyText("64426")
        val ni = bridge.getContext(100).candidates.indexOfFirst { it.text == "你" }
        assertNull(bridge.selectCandidate(ni))
        val rest = bridge.getContext(100)
        assertTrue(rest.preedit, rest.preedit.startsWith("你"))
        val hao = rest.candidates.indexOfFirst { it.text == "好" }
        assertEquals("你好", bridge.selectCandidate(hao))
        assertEquals("", bridge.getContext().rawInput)
    }

    @Test
    fun unknownSchemaIsNotSelected() {
        assertFalse(bridge.selectSchema("no_such_schema"))
        assertEquals("t9", bridge.activeSchemaId)
    }
}
