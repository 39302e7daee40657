/*
 * Walks the Home floating bubble card from on, through the overlay permission, to the running
 * service and back to off. Along the way it watches bubbleEnabled and the services that the shadow
 * application records as started and stopped.
 */
package com.elsalin.ime.home

import android.provider.Settings
import com.elsalin.ime.MainActivity
import com.elsalin.ime.TypeFreeApp
import com.elsalin.ime.bubble.TypeFreeBubbleService
import com.elsalin.ime.testing.ComposeTree
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSettings

/** A10: the Home floating bubble card turns the bubble on, leads to the permissions, and runs the service once allowed. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h12000dp")
class BubbleCardTest {
    @Test
    fun toggleBubbleAndGrantOverlay() {
        val app = TypeFreeApp.instance
        val repo = app.repository
        // Marking onboarding and the privacy policy as done makes the activity open straight on
        // Home.
        repo.updateSettings { it.copy(appLanguage = "en", privacyPolicyAccepted = true, onboardingCompleted = true) }
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val root = controller.get().window.decorView
        val shadowApp = shadowOf(app)
        // Forgets any services started during launch, so nextStartedService below reflects only
        // the card.
        shadowApp.clearStartedServices()

        // Turning the bubble on shows the overlay permission row. Until that permission is
        // granted, no service starts.
        ComposeTree.click(root, "Floating voice bubble")
        assertTrue(repo.settings.value.bubbleEnabled)
        assertTrue(ComposeTree.texts(root).contains("Display Over Other Apps"))
        // No overlay permission yet: the bubble service is not started.
        assertEquals(null, shadowApp.nextStartedService)

        // "Allow" opens the system screen for the overlay permission.
        ComposeTree.click(root, "Allow")
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowApp.nextStartedActivity.action)
        ShadowSettings.setCanDrawOverlays(true)
        // Pausing and resuming makes the activity check the permission again, and with it granted,
        // the bubble service starts.
        controller.pause().resume()
        ComposeTree.idle()
        assertEquals(TypeFreeBubbleService::class.java.name, shadowApp.nextStartedService.component?.className)

        // A second tap turns the bubble off, stops the service and hides the permission row.
        ComposeTree.click(root, "Floating voice bubble")
        assertFalse(repo.settings.value.bubbleEnabled)
        assertEquals(TypeFreeBubbleService::class.java.name, shadowApp.nextStoppedService.component?.className)
        assertFalse(ComposeTree.texts(root).contains("Display Over Other Apps"))
    }
}
