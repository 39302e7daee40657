package com.elsalin.ime.bubble

import android.app.Application
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Rect
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityWindowInfo
import com.elsalin.ime.TypeFreeApp
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class BubbleInsertTest {
    private val app = RuntimeEnvironment.getApplication() as TypeFreeApp
    private val service = Robolectric.buildService(TypeFreeAccessibilityService::class.java).create().get()
    private val clipboard get() = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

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
            setTextSelection(text.length, text.length)
            setBoundsInScreen(Rect(0, 1800, 1080, 1900))
        }
        shadowOf(root).addChild(field)
        // Nodes handed out by the system are sealed; only sealed nodes may be queried.
        listOf(root, field).forEach { seal.invoke(it, true) }
        val window = AccessibilityWindowInfo.obtain()
        shadowOf(window).setType(AccessibilityWindowInfo.TYPE_APPLICATION)
        shadowOf(window).setRoot(root)
        shadowOf(service).setWindows(listOf(window))
        return field
    }

    @Test
    fun insertLandsInTheFieldOrIsCopiedAsTheOutcomeSays() {
        chatWindowWithField("Hi ")
        assertEquals(BubbleInsertOutcome.INSERTED, service.insertPolishedTextWithOutcome("there.", null, BubbleTargetKind.NONE))

        // The field the recording started on is gone: another target now, the text is copied.
        val other = InputTargetFingerprint("com.other.app", 7, "", 0, 0, 10, 10)
        assertEquals(
            BubbleInsertOutcome.TARGET_MISMATCH_COPIED,
            service.insertPolishedTextWithOutcome("Mismatch.", other, BubbleTargetKind.INFERRED),
        )
        assertEquals("Mismatch.", clipboard.primaryClip!!.getItemAt(0).text.toString())

        chatWindowWithField("", password = true)
        assertEquals(BubbleInsertOutcome.COPIED_FALLBACK, service.insertPolishedTextWithOutcome("Secret.", null, null))

        shadowOf(service).setWindows(emptyList())
        assertEquals(BubbleInsertOutcome.COPIED_FALLBACK, service.insertPolishedTextWithOutcome("Nowhere.", null, null))
        assertEquals("Nowhere.", clipboard.primaryClip!!.getItemAt(0).text.toString())
    }

    @Test
    fun bubbleServiceFollowsTheSettingAndOverlayPermission() {
        val shadowApp = shadowOf(app as Application)
        shadowApp.clearStartedServices()
        app.repository.updateSettings { it.copy(bubbleEnabled = true) }
        ShadowSettings.setCanDrawOverlays(false)
        TypeFreeBubbleController.syncBubbleService(app)
        assertEquals(null, shadowApp.nextStartedService)
        assertEquals(TypeFreeBubbleService::class.java.name, shadowApp.nextStoppedService?.component?.className)

        ShadowSettings.setCanDrawOverlays(true)
        TypeFreeBubbleController.syncBubbleService(app)
        assertEquals(TypeFreeBubbleService::class.java.name, shadowApp.nextStartedService?.component?.className)

        app.repository.updateSettings { it.copy(bubbleEnabled = false) }
        TypeFreeBubbleController.syncBubbleService(app)
        assertEquals(TypeFreeBubbleService::class.java.name, shadowApp.nextStoppedService?.component?.className)
    }
}
