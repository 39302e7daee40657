/*
 * Runs the reply copilot end to end through KeyboardHarness against a StandInServer AI provider.
 * chatOnScreen feeds a Robolectric accessibility service a hand-built chat tree, and
 * keyboardInChat opens the keyboard in that chat's input box. The copilot reads that tree into the
 * captured chat context and returns strategy cards. It works in the background, so tests wait on
 * harness state with awaitCards or waitUntil before they assert. The last two tests skip the
 * keyboard: one drives JevDraftSession on an in-memory editor, and the other runs OCR on a drawn
 * bitmap.
 */
package com.elsalin.ime.voice

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.os.Looper
import android.text.InputType
import android.view.accessibility.AccessibilityNodeInfo
import android.view.inputmethod.EditorInfo
import com.elsalin.ime.bubble.TypeFreeAccessibilityService
import com.elsalin.ime.bubble.ViewportOcrExtractor
import com.elsalin.ime.data.VoiceIntentMode
import com.elsalin.ime.ime.ImeUiAction
import com.elsalin.ime.ime.jev.InMemoryDraftEditorTarget
import com.elsalin.ime.ime.jev.JevDraftSession
import com.elsalin.ime.ime.jev.memory.PrivateRelationTag
import com.elsalin.ime.testing.KeyboardHarness
import com.elsalin.ime.testing.StandInServer
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class ReplyCopilotTest {
    /**
     * setSealed is looked up by reflection so built nodes can be sealed like framework-supplied
     * ones; a sealed node rejects setters, so sealing has to come after every child is added.
     */
    private val seal = AccessibilityNodeInfo::class.java.getMethod("setSealed", Boolean::class.javaPrimitiveType)

    /** Connects the accessibility service, showing a chat of [pkg] whose bottom node is the input box. */
    private fun chatOnScreen(pkg: String, vararg incoming: String) {
        val a11y = Robolectric.buildService(TypeFreeAccessibilityService::class.java).create().get()
        // onServiceConnected is protected on AccessibilityService, so reflection with isAccessible
        // runs the setup the system would run on binding.
        TypeFreeAccessibilityService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(a11y)
        // Bounds are fractions of the configured display, so at w360dp-h800dp-xxhdpi (density 3) w
        // is 1080 and h is 2400.
        val m = a11y.resources.displayMetrics
        val w = m.widthPixels
        val h = m.heightPixels
        fun node(text: String, l: Int, t: Int, r: Int, b: Int, editable: Boolean = false) = AccessibilityNodeInfo.obtain().apply {
            packageName = pkg
            isVisibleToUser = true
            isEditable = editable
            className = if (editable) "android.widget.EditText" else "android.widget.TextView"
            setText(text)
            setBoundsInScreen(Rect(l, t, r, b))
        }
        // The root has empty text and covers the whole screen, acting only as the parent of the
        // message and input nodes.
        val root = node("", 0, 0, w, h)
        // Message i starts 10% of the height lower than the one before, from 30% down, and is h/20
        // tall. At h = 2400 the first spans 720..840 and the second 960..1080. The editable box
        // spans 2040..2208, so it is the lowest node.
        val children = incoming.mapIndexed { i, text -> node(text, w / 20, h * (3 + i) / 10, w * 6 / 10, h * (3 + i) / 10 + h / 20) } +
            node("", w / 20, h * 85 / 100, w * 19 / 20, h * 92 / 100, editable = true)
        children.forEach { shadowOf(root).addChild(it) }
        (children + root).forEach { seal.invoke(it, true) }
        // The sealed tree becomes what the shadowed service returns as the root of the active
        // window.
        shadowOf(a11y).setRootInActiveWindow(root)
    }

    /** The keyboard opened in a chat app's input box (the app's own package is never read), the chat on screen. */
    private fun keyboardInChat(baseUrl: String, accepted: Boolean): KeyboardHarness {
        // One flag sets both the disclosure acceptance and chat-context replies, while the copilot
        // itself is switched on in every case.
        val kb = KeyboardHarness().start().useStandIn(baseUrl) {
            it.copy(chatContextDisclosureAccepted = accepted, chatContextReplyEnabled = accepted, jevCopilotEnabled = true)
        }
        // The editor's package matches the one chatOnScreen builds the tree under.
        kb.service.onStartInputView(EditorInfo().apply { packageName = "com.chat.app"; inputType = InputType.TYPE_CLASS_TEXT }, false)
        chatOnScreen("com.chat.app", "Are you coming to the party tonight", "It starts at eight")
        return kb
    }

    /**
     * && binds tighter than ||, so an error ends the 60 s wait even while loading; callers then
     * assert the error is null.
     */
    private fun KeyboardHarness.awaitCards() =
        waitUntil(60_000) { state.jevCopilotResult != null && !state.isJevLoading || state.jevErrorMessage != null }

    @Test
    @Config(qualifiers = "w360dp-h800dp-xxhdpi")
    fun copilotTurnsTheChatIntoCardsAndTheChosenCardIntoTheDraft() = StandInServer("stubs/ai-provider/server.py").use { ai ->
        val kb = keyboardInChat(ai.baseUrl, accepted = true)
        kb.act(ImeUiAction.OpenJevCopilot).awaitCards()
        assertNull(kb.state.jevErrorMessage)
        assertTrue(kb.state.capturedChatContext.formattedMessages.joinToString().contains("It starts at eight"))
        val cards = kb.state.jevCopilotResult!!.options
        assertTrue(cards.isNotEmpty())
        // Choosing card 0 writes its replyText into the editor and records index 0 as selected.
        kb.act(ImeUiAction.SelectJevStrategyCard(0))
        assertEquals(cards[0].replyText, kb.text)
        assertEquals(0, kb.state.selectedJevStrategyIndex)

        // Speaking in the copilot gives its bottom line and new cards; the speech is not dictated.
        kb.speak("say yes", ImeUiAction.MicPressDown(VoiceIntentMode.JEV_COPILOT), ImeUiAction.MicPressUp)
        kb.waitUntil(60_000) { kb.state.jevUserBottomLine.isNotBlank() && !kb.state.isJevLoading || kb.state.jevErrorMessage != null }
        assertNull(kb.state.jevErrorMessage)
        assertEquals(cards[0].replyText, kb.text)
        // New cards clear the selection to -1 while the editor keeps the text chosen earlier.
        assertEquals(-1, kb.state.selectedJevStrategyIndex)
    }

    @Test
    @Config(qualifiers = "w360dp-h800dp-xxhdpi")
    fun theNextChatOpensWithNoRelationFromThePreviousOne() = StandInServer("stubs/ai-provider/server.py").use { ai ->
        val kb = keyboardInChat(ai.baseUrl, accepted = true)
        kb.act(ImeUiAction.OpenJevCopilot).awaitCards()
        // A relation tag and a note chip are set in the first chat so the second chat can show
        // they were not carried over.
        kb.act(ImeUiAction.SelectJevPrivateRelation(PrivateRelationTag.SUPERIOR_ELDER)).act(ImeUiAction.AppendJevNoteQuickChip("dentist"))
        kb.act(ImeUiAction.CloseSubPanel)
        // Starting input in another package with a new chat on screen is what counts as the next
        // chat here.
        kb.service.onStartInputView(EditorInfo().apply { packageName = "com.other.chat"; inputType = InputType.TYPE_CLASS_TEXT }, false)
        chatOnScreen("com.other.chat", "Lunch on Friday")
        kb.act(ImeUiAction.OpenJevCopilot).awaitCards()
        assertNull(kb.state.jevErrorMessage)
        assertEquals(PrivateRelationTag.UNSET, kb.state.jevPrivateRelationTag)
        assertEquals("", kb.state.jevCustomRelationNote)
    }

    @Test
    @Config(qualifiers = "w360dp-h800dp-xxhdpi")
    fun closingTheCopilotRightAwayLeavesNoCardsBehind() = StandInServer("stubs/ai-provider/server.py").use { ai ->
        val kb = keyboardInChat(ai.baseUrl, accepted = true)
        kb.act(ImeUiAction.OpenJevCopilot).act(ImeUiAction.CloseSubPanel)
        // waitUntil yields false when its condition never holds within 5 s, so neither a result
        // nor a loading state may appear after the immediate close.
        assertFalse(kb.waitUntil(5_000) { kb.state.jevCopilotResult != null || kb.state.isJevLoading })
    }

    @Test
    @Config(qualifiers = "w360dp-h800dp-xxhdpi")
    fun chatIsReadOnlyAfterTheDisclosureAndNeverInIncognito() = StandInServer("stubs/ai-provider/server.py").use { ai ->
        val kb = keyboardInChat(ai.baseUrl, accepted = false)
        kb.act(ImeUiAction.OpenJevCopilot)
        // Without acceptance, opening the copilot only raises the disclosure prompt and reads
        // nothing from the screen.
        assertTrue(kb.state.showChatContextDisclosurePrompt)
        assertFalse(kb.state.capturedChatContext.hasContext)

        kb.act(ImeUiAction.AcceptChatContextDisclosure).awaitCards()
        assertTrue(kb.state.capturedChatContext.hasContext)
        assertNull(kb.state.jevErrorMessage)

        kb.act(ImeUiAction.CloseSubPanel).act(ImeUiAction.ToggleManualIncognito).act(ImeUiAction.OpenJevCopilot)
        // With manual incognito on, reopening the copilot must leave the captured context empty
        // within 10 s.
        assertTrue(kb.waitUntil(10_000) { !kb.state.capturedChatContext.hasContext })
    }

    @Test
    @Config(qualifiers = "w360dp-h800dp-xxhdpi")
    fun fullScreenPeekRereadsTheChatThenRunsTheCopilot() = StandInServer("stubs/ai-provider/server.py").use { ai ->
        val kb = keyboardInChat(ai.baseUrl, accepted = true)
        kb.act(ImeUiAction.OpenJevCopilot).awaitCards()
        // A third message is added after the first capture, so finding it later proves the peek
        // read the screen again.
        chatOnScreen("com.chat.app", "Are you coming to the party tonight", "It starts at eight", "Bring some snacks")
        kb.act(ImeUiAction.TriggerFullScreenPeekCapture)
        assertTrue(kb.state.isFullScreenPeekCapturing)
        // The peek waits a moment (main-thread delays) before it reads the screen again.
        val deadline = System.currentTimeMillis() + 30_000
        while (kb.state.isFullScreenPeekCapturing && System.currentTimeMillis() < deadline) {
            // idleFor advances Robolectric's main-looper clock by 100 ms and runs the delayed
            // tasks now due. The sleep lets background threads progress, and the loop stops at a
            // 30 s wall-clock deadline.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
        assertTrue(kb.state.capturedChatContext.formattedMessages.joinToString().contains("Bring some snacks"))
        kb.awaitCards()
        assertNull(kb.state.jevErrorMessage)
    }

    @Test
    fun choosingAnotherCardKeepsTheUsersOwnTextThatMatchesTheDraft() {
        val editor = InMemoryDraftEditorTarget("Sure")
        val session = JevDraftSession()
        // The editor already holds "Sure", which equals card 0, so applying card 1 keeps that text
        // and appends the new card directly after it with no separator.
        session.applyStrategyCard(editor, 0, "Sure")
        session.applyStrategyCard(editor, 1, "See you at eight")
        assertEquals("SureSee you at eight", editor.getFullEditorText())
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun screenshotOcrGivesScreenNodesThroughTheCropAndScale() {
        val shot = Bitmap.createBitmap(900, 200, Bitmap.Config.ARGB_8888)
        Canvas(shot).apply {
            drawColor(Color.WHITE)
            // The baseline is at y = 90 and the text size is 56, so the glyph tops land roughly
            // 40..60 pixels down and the text starts near x = 20.
            drawText("See you at noon", 20f, 90f, Paint().apply { color = Color.BLACK; textSize = 56f; isAntiAlias = true })
        }
        // Mapping is screen = offset + pixel / 0.5, so a glyph top at pixel 50 reports 300 + 100 =
        // 400 and a left edge at 20 reports 100 + 40 = 140.
        val nodes = runBlocking { ViewportOcrExtractor.recognizeViewportNodes(shot, 100, 300, 0.5f, timeoutMs = 20_000) }
        assertEquals(listOf("See you at noon"), nodes.map { it.text })
        // Bitmap pixels are scaled back by 1/0.5 and shifted by the crop origin.
        val n = nodes.single()
        assertTrue(n.boundsTop in 300 + 2 * 40..300 + 2 * 60)
        assertTrue(n.boundsLeft in 100 + 2 * 10..100 + 2 * 30)
    }
}
