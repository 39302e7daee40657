/*
 * Holds process-wide bubble state as StateFlows: the focused input snapshot published by the
 * accessibility service, whether that service is connected, whether the bubble service runs, and
 * host-app foreground and forced-preview flags. The writers that the service and bubble service
 * use are internal; the UI-facing ones are public. A disconnect resets the focused input, and
 * leaving the foreground resets the forced preview. It also checks and opens the overlay, audio
 * and accessibility permission screens, and starts or stops the bubble service from the persisted
 * setting.
 */
package com.elsalin.ime.bubble

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.core.content.ContextCompat
import com.elsalin.ime.TypeFreeApp
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object TypeFreeBubbleController {
    private val _focusedInput = MutableStateFlow(FocusedInputSnapshot())
    val focusedInput: StateFlow<FocusedInputSnapshot> = _focusedInput.asStateFlow()

    private val _isAccessibilityConnected = MutableStateFlow(false)
    val isAccessibilityConnected: StateFlow<Boolean> = _isAccessibilityConnected.asStateFlow()

    private val _isBubbleServiceRunning = MutableStateFlow(false)
    val isBubbleServiceRunning: StateFlow<Boolean> = _isBubbleServiceRunning.asStateFlow()

    /** Whether the host app is currently in the foreground. */
    private val _isHostAppInForeground = MutableStateFlow(false)
    val isHostAppInForeground: StateFlow<Boolean> = _isHostAppInForeground.asStateFlow()

    /**
     * Keeps the overlay preview visible; reset whenever the host app leaves the foreground.
     */
    private val _forcePreviewVisible = MutableStateFlow(false)
    val forcePreviewVisible: StateFlow<Boolean> = _forcePreviewVisible.asStateFlow()

    fun setHostAppInForeground(inForeground: Boolean) {
        _isHostAppInForeground.value = inForeground
        // Keeps the forced preview from surviving into the next time the host app is opened.
        if (!inForeground) {
            _forcePreviewVisible.value = false
        }
    }

    internal fun setAccessibilityConnected(connected: Boolean) {
        _isAccessibilityConnected.value = connected
        // Disconnecting publishes an empty snapshot so no stale target outlives the service.
        if (!connected) {
            _focusedInput.value = FocusedInputSnapshot()
        }
    }

    internal fun setBubbleServiceRunning(running: Boolean) {
        _isBubbleServiceRunning.value = running
    }

    internal fun updateFocusedInput(snapshot: FocusedInputSnapshot) {
        _focusedInput.value = snapshot
    }

    fun setForcePreviewVisible(visible: Boolean) {
        _forcePreviewVisible.value = visible
    }

    fun hasRecordAudioPermission(context: Context): Boolean =
        ContextCompat.checkSelfPermission(
            context,
            android.Manifest.permission.RECORD_AUDIO,
        ) == PackageManager.PERMISSION_GRANTED

    fun hasOverlayPermission(context: Context): Boolean = Settings.canDrawOverlays(context)

    fun isAccessibilityEnabledInSettings(context: Context): Boolean {
        // A live connection answers true without reading the secure setting.
        if (_isAccessibilityConnected.value) return true
        return try {
            val expectedComponent =
                ComponentName(context, TypeFreeAccessibilityService::class.java)
            val raw =
                Settings.Secure.getString(
                    context.contentResolver,
                    Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                ) ?: ""
            // The setting holds flattened component names separated by colons. Each one is parsed
            // and compared as a ComponentName, so short and full class-name forms both match. A
            // null setting matches nothing.
            raw.split(':').any { ComponentName.unflattenFromString(it) == expectedComponent }
        } catch (_: Exception) {
            false
        }
    }

    fun openOverlayPermissionSettings(context: Context) {
        try {
            // Tries this package's own overlay screen first. If starting it throws, the general
            // overlay list is opened, and a failure there is not caught.
            val intent = Intent(
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:${context.packageName}"),
            )
            // FLAG_ACTIVITY_NEW_TASK lets a non-activity context, such as the application, start
            // the screen.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        } catch (_: Exception) {
            val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }

    fun openAccessibilitySettings(context: Context) {
        try {
            val intent = Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        } catch (_: Exception) {
        }
    }

    /** Applies the persisted bubble setting to the accessibility service flags and the floating bubble service. */
    fun syncBubbleService(context: Context) {
        // Uses the application context so starting or stopping the service does not hold the
        // caller's context.
        val appContext = context.applicationContext
        val settings = TypeFreeApp.instance.repository.settings.value
        // Flags reach only a service that is already connected; one that connects later applies
        // the setting itself in onServiceConnected.
        TypeFreeAccessibilityService.activeInstance?.syncServiceFlagsForBubbleState(
            bubbleEnabled = settings.bubbleEnabled,
        )
        val intent = Intent(appContext, TypeFreeBubbleService::class.java)
        // The bubble service runs only with the setting on and overlay permission granted;
        // otherwise it is stopped. Failures to start or stop are ignored.
        if (settings.bubbleEnabled && hasOverlayPermission(appContext)) {
            try {
                appContext.startService(intent)
            } catch (_: Exception) {
            }
        } else {
            try {
                appContext.stopService(intent)
            } catch (_: Exception) {
            }
        }
    }
}
