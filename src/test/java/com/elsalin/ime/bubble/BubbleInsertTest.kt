package com.elsalin.ime.bubble

import android.app.Application
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Rect
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityWindowInfo
import android.Manifest
import android.os.Looper
import com.elsalin.ime.TypeFreeApp
import com.elsalin.ime.data.LlmConfig
import com.elsalin.ime.data.SttConfig
import com.elsalin.ime.testing.StandInServer
import com.elsalin.ime.voice.Mic
import com.elsalin.ime.voice.speech
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class BubbleInsertTest {
    private val app = RuntimeEnvironment.getApplication() as TypeFreeApp
    /**
     * JUnit makes a new instance for each test, so each test gets a freshly created service.
     */
    private val service = Robolectric.buildService(TypeFreeAccessibilityService::class.java).create().get()
    private val clipboard get() = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

    /**
     * Fetched once by reflection and reused to seal every node that chatWindowWithField builds.
     */
    private val seal = AccessibilityNodeInfo::class.java.getMethod("setSealed", Boolean::class.javaPrimitiveType)

    /** Another app's window whose bottom node is an editable field holding [text]. */
    private fun chatWindowWithField(text: String, password: Boolean = false): AccessibilityNodeInfo {
        val root = AccessibilityNodeInfo.obtain().apply { packageName = "com.chat.app"; setBoundsInScreen(Rect(0, 0, 1080, 2000)) }
        val field = AccessibilityNodeInfo.obtain().apply {
            packageName = "com.chat.app"
            isEditable = true
            isVisibleToUser = true
            isPassword = password
            setText(text)
            // The caret sits at the end of the text; for "Hi " the selection is 3 to 3.
            setTextSelection(text.length, text.length)
            // The field lies near the bottom of the 1080 by 2000 root, inside the root's bounds.
            setBoundsInScreen(Rect(0, 1800, 1080, 1900))
        }
        shadowOf(root).addChild(field)
        // Nodes handed out by the system are sealed; only sealed nodes may be queried.
        listOf(root, field).forEach { seal.invoke(it, true) }
        val window = AccessibilityWindowInfo.obtain()
        shadowOf(window).setType(AccessibilityWindowInfo.TYPE_APPLICATION)
        shadowOf(window).setRoot(root)
        // This replaces any window set before, so the latest call decides what the service finds.
        shadowOf(service).setWindows(listOf(window))
        return field
    }

    @Test
    fun insertLandsInTheFieldOrIsCopiedAsTheOutcomeSays() {
        chatWindowWithField("Hi ")
        // With no recorded target and kind NONE, the text goes into the visible field.
        assertEquals(BubbleInsertOutcome.INSERTED, service.insertPolishedTextWithOutcome("there.", null, BubbleTargetKind.NONE))

        // The field the recording started on is gone: another target now, the text is copied.
        val other = InputTargetFingerprint("com.other.app", 7, "", 0, 0, 10, 10)
        assertEquals(
            BubbleInsertOutcome.TARGET_MISMATCH_COPIED,
            service.insertPolishedTextWithOutcome("Mismatch.", other, BubbleTargetKind.INFERRED),
        )
        assertEquals("Mismatch.", clipboard.primaryClip!!.getItemAt(0).text.toString())

        chatWindowWithField("", password = true)
        // A password field is not written to; the outcome is the plain copy fallback.
        assertEquals(BubbleInsertOutcome.COPIED_FALLBACK, service.insertPolishedTextWithOutcome("Secret.", null, null))

        shadowOf(service).setWindows(emptyList())
        assertEquals(BubbleInsertOutcome.COPIED_FALLBACK, service.insertPolishedTextWithOutcome("Nowhere.", null, null))
        assertEquals("Nowhere.", clipboard.primaryClip!!.getItemAt(0).text.toString())
    }

    @Test
    fun bubbleServiceFollowsTheSettingAndOverlayPermission() {
        val shadowApp = shadowOf(app as Application)
        // Clears starts left from earlier, so nextStartedService reflects only the calls below.
        shadowApp.clearStartedServices()
        app.repository.updateSettings { it.copy(bubbleEnabled = true) }
        ShadowSettings.setCanDrawOverlays(false)
        TypeFreeBubbleController.syncBubbleService(app)
        assertEquals(null, shadowApp.nextStartedService)
        // When the overlay permission is missing, the bubble setting alone does not start the
        // service, and a stop is issued.
        assertEquals(TypeFreeBubbleService::class.java.name, shadowApp.nextStoppedService?.component?.className)

        ShadowSettings.setCanDrawOverlays(true)
        TypeFreeBubbleController.syncBubbleService(app)
        assertEquals(TypeFreeBubbleService::class.java.name, shadowApp.nextStartedService?.component?.className)

        app.repository.updateSettings { it.copy(bubbleEnabled = false) }
        TypeFreeBubbleController.syncBubbleService(app)
        assertEquals(TypeFreeBubbleService::class.java.name, shadowApp.nextStoppedService?.component?.className)
    }

    @Test
    fun orbTapRecordsAndSecondTapInsertsThePolishedSpeech() = StandInServer("stubs/ai-provider/server.py").use { ai ->
        app.repository.updateSettings {
            it.copy(
                sttConfig = SttConfig(presetId = "custom", baseUrl = "${ai.baseUrl}/v1", model = "whisper-1", language = "en"),
                llmConfig = LlmConfig(presetId = "custom", baseUrl = "${ai.baseUrl}/v1", model = "chat-model"),
                appLanguage = "en",
            )
        }
        // create() does not connect the service, so its connect hook is run by hand; reflection
        // with isAccessible reaches it even though it is not public.
        TypeFreeAccessibilityService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(service)
        var inserted: CharSequence? = null
        // Records the text passed with ACTION_SET_TEXT and returns true so the action counts as
        // performed.
        shadowOf(chatWindowWithField("Hi ")).setOnPerformActionListener { action, args ->
            if (action == AccessibilityNodeInfo.ACTION_SET_TEXT) inserted = args?.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE)
            true
        }
        shadowOf(app as Application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        ShadowSettings.setCanDrawOverlays(true)
        val bubble = Robolectric.buildService(TypeFreeBubbleService::class.java).create().get()
        // The microphone plays synthetic speech of "hello world" into AudioRecord reads.
        val mic = Mic(speech("hello world"))
        ShadowAudioRecord.setSource(mic)
        // The first tap starts recording; the loop below waits until the mic has handed out all
        // its audio.
        bubble.handleBubbleTap()
        val deadline = System.currentTimeMillis() + 60_000
        while (!mic.done) Thread.sleep(20)
        bubble.handleBubbleTap()
        // Runs the main looper until the bubble reaches Feedback or the 60-second deadline passes.
        while (bubble._phase.value !is BubblePhase.Feedback && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertEquals(BubblePhase.Feedback("Inserted", false), bubble._phase.value)
        val text = inserted.toString()
        // The result must keep the existing "Hi " prefix, end with a period and add more than that
        // period; the exact polished wording is not fixed.
        assertTrue(text.length > "Hi .".length && text.startsWith("Hi ") && text.endsWith("."))
    }
}
