/*
 * Tracks which input field is focused in other apps, publishes a snapshot of it to
 * TypeFreeBubbleController, and writes polished text into that field through SET_TEXT, then PASTE,
 * then the clipboard. The companion functions reach the connected service through activeInstance,
 * which onServiceConnected sets and disconnect clears. Each capture path reads the active window's
 * nodes and passes them through isCaptureAllowed first. It then locates the chat input box, which
 * bounds both the extracted region and the screenshot crop, and may OCR that crop. Focus tracking
 * depends on the event types and flags set by syncServiceFlagsForBubbleState. The two suspend
 * extensions at the end run refresh and insertion on a caller-supplied Handler and resume the
 * coroutine with the result.
 */
package com.elsalin.ime.bubble

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.AccessibilityServiceInfo
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.view.Display
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityWindowInfo
import com.elsalin.ime.TypeFreeApp
import com.elsalin.ime.data.AppSettings
import com.elsalin.ime.privacy.RedactionSession
import java.io.ByteArrayOutputStream
import java.util.ArrayDeque
import kotlin.math.roundToInt
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.resume

/**
 * Accessibility service behind the floating bubble and the chat-context capture: it tracks the
 * focused input of other apps, inserts polished text into it (or copies it as the fallback), and
 * reads the chat viewport (node tree, screenshot, OCR) for the keyboard.
 */
class TypeFreeAccessibilityService : AccessibilityService() {

    companion object {
        @Volatile
        var activeInstance: TypeFreeAccessibilityService? = null
            private set

        /** Replaces the live node tree in captures when set (tests). */
        @Volatile
        var debugSimulatedNodesForTest: List<RawScreenTextNode>? = null

        /**
         * snapshotOf keeps only the last 200 characters before the cursor; a cursor at 500 yields
         * characters 300 to 499.
         */
        private const val BEFORE_CURSOR_MAX_CHARS = 200
        /**
         * A wider crop is scaled down. A 1080 px crop gets scale 720/1080 ≈ 0.667, while a 600 px
         * crop stays at scale 1.
         */
        private const val SCREENSHOT_MAX_WIDTH = 720
        /**
         * Once this wait for the screenshot callback passes, captureCroppedScreenshot returns null
         * and the capture continues with accessibility nodes only.
         */
        private const val SCREENSHOT_TIMEOUT_MS = 1500L

        /**
         * Reads the chat on screen from the node tree. Returns an empty context when the service is
         * not connected or the capture gate refuses.
         */
        fun captureChatContextIfAvailable(
            packageName: String?,
            appName: String,
            settings: AppSettings,
            isIncognitoMode: Boolean,
            hasSensitiveEditorContext: Boolean,
            ignoreChatContextForThisTurn: Boolean,
            allowFullScreenViewport: Boolean,
        ): CapturedChatContext {
            // A null package becomes an empty string, and the returned context always carries that
            // value.
            val pkg = packageName.orEmpty()
            val simulated = debugSimulatedNodesForTest
            val service = activeInstance
            // Simulated nodes make this path work without a connected service. An empty context is
            // returned only when both the service and the simulation are absent.
            if (simulated == null && service == null) return CapturedChatContext(packageName = pkg, appName = appName)
            // With simulated nodes, the active package is set to the requested package itself
            // instead of being read from the active window.
            val activePackage = if (simulated != null) pkg else service?.activeWindowPackage().orEmpty()
            val nodes = simulated ?: service?.collectActiveWindowNodes().orEmpty()
            // The password-node check runs on the same node list that would be extracted. A
            // refusal returns an empty context before any extraction runs.
            if (!isCaptureAllowed(settings, isIncognitoMode, hasSensitiveEditorContext, ignoreChatContextForThisTurn, activePackage, pkg, nodes)) {
                return CapturedChatContext(packageName = pkg, appName = appName)
            }
            // A fixed 1080×2400 screen is assumed only when simulated nodes are used without a
            // connected service.
            val (screenW, screenH) = service?.screenSize() ?: (1080 to 2400)
            // -1 means no acceptable input box was found. allowFullScreenViewport picks the looser
            // of the two bottom limits.
            val inputTop = findInputBoxTop(nodes, screenH, allowFullScreenViewport)
            // context is null in the simulated, service-less case.
            return ChatScreenContextExtractor.extractChatContext(
                nodes = nodes,
                screenWidth = screenW,
                screenHeight = screenH,
                inputBoxTop = inputTop,
                packageName = pkg,
                appName = appName,
                context = service,
            )
        }

        /**
         * Captures the chat viewport: node tree plus (API 30+) a cropped screenshot that is OCR'd and
         * merged with the nodes and with [clientMessages]. An empty outcome when unavailable.
         */
        suspend fun captureChatViewportOutcomeIfAvailable(
            packageName: String?,
            settings: AppSettings,
            isIncognitoMode: Boolean,
            hasSensitiveEditorContext: Boolean,
            ignoreChatContextForThisTurn: Boolean,
            allowLivePermissionPrompt: Boolean,
            clientMessages: List<String>,
            redactionSession: RedactionSession?,
            hasStableOffsets: Boolean,
        ): ViewportCaptureOutcome {
            // Unlike the node-only capture, this path needs the service even when simulated nodes
            // are set. The screen size and the screenshot both come from it.
            val pkg = packageName.orEmpty()
            val service = activeInstance
            if (service == null) {
                // The settings prompt happens only here, on the missing-service path; a refused
                // capture below does not prompt.
                promptAccessibilityIfAllowed(settings, allowLivePermissionPrompt)
                return ViewportCaptureOutcome()
            }
            val simulated = debugSimulatedNodesForTest
            val activePackage = if (simulated != null) pkg else service.activeWindowPackage()
            val a11yNodes = simulated ?: service.collectActiveWindowNodes()
            if (!isCaptureAllowed(settings, isIncognitoMode, hasSensitiveEditorContext, ignoreChatContextForThisTurn, activePackage, pkg, a11yNodes)) {
                return ViewportCaptureOutcome()
            }
            val (screenW, screenH) = service.screenSize()
            // hasStableOffsets serves as allowFullScreenViewport both here and for the crop, so
            // the input box limit and the crop region agree.
            val inputTop = findInputBoxTop(a11yNodes, screenH, hasStableOffsets)
            // shot is null below API 30, on timeout, on any failure, or when the crop is empty.
            // ocrNodes is then empty and only accessibility nodes are merged.
            val shot = service.captureCroppedScreenshot(inputTop, hasStableOffsets)
            val ocrNodes = shot?.let {
                // The bitmap is a possibly scaled sub-region of the screen, so its crop offset and
                // scale ratio are passed along with it.
                ViewportOcrExtractor.recognizeViewportNodes(it.bitmap, it.cropX, it.cropY, it.scaleRatio)
            }.orEmpty()
            // Extraction runs on the merged accessibility and OCR nodes, not on the raw tree
            // alone.
            val ctx = ChatScreenContextExtractor.extractChatContext(
                nodes = ChatScreenContextExtractor.mergeCoordinateNodes(a11yNodes, ocrNodes),
                screenWidth = screenW,
                screenHeight = screenH,
                inputBoxTop = inputTop,
                packageName = pkg,
                appName = TypeFreeApp.instance.repository.resolveAppName(pkg),
                context = service,
            )
            // Messages supplied by the client are merged with the messages formatted from the
            // screen.
            val merged = ChatScreenContextExtractor.mergeAccessibilityAndOcrMessages(clientMessages, ctx.formattedMessages)
            // The caller's session wins only if it has strictly more redactions and the extracted
            // session saw no high-risk credentials. Caller 3 against extracted 1 keeps the
            // caller's session. A tie, or any high-risk flag in the extracted session, keeps the
            // extracted one.
            val session = if (redactionSession != null && redactionSession.redactionCount > ctx.redactionSession.redactionCount &&
                !ctx.redactionSession.hasHighRiskCredentials
            ) {
                redactionSession
            } else {
                ctx.redactionSession
            }
            // The JPEG is withheld when sending screenshots is off or the chosen session holds
            // high-risk credentials. Width and height then report 0 as well.
            val jpeg = if (settings.chatContextSendScreenshot && !session.hasHighRiskCredentials) shot?.jpegBase64.orEmpty() else ""
            // Sizes are read before the bitmap is recycled. This function is the bitmap's last
            // user, so it is recycled here whether or not the JPEG is sent.
            val shotWidth = shot?.bitmap?.width ?: 0
            val shotHeight = shot?.bitmap?.height ?: 0
            shot?.bitmap?.recycle()
            return ViewportCaptureOutcome(
                screenshotJpegBase64 = jpeg,
                width = if (jpeg.isNotEmpty()) shotWidth else 0,
                height = if (jpeg.isNotEmpty()) shotHeight else 0,
                mergedMessages = merged,
                redactionSession = session,
                topology = ChatScreenContextExtractor.inferTopologyFromFormattedMessages(merged, ctx.topology),
                rawHeaderNodes = ctx.rawHeaderNodes,
                screenWidth = screenW,
                screenHeight = screenH,
            )
        }

        /** Screenshot of the chat region as (JPEG Base64, width, height); nulls when unavailable. */
        suspend fun captureChatScreenshotIfAvailable(
            packageName: String?,
            settings: AppSettings,
            isIncognitoMode: Boolean,
            hasSensitiveEditorContext: Boolean,
            ignoreChatContextForThisTurn: Boolean,
            allowLivePermissionPrompt: Boolean,
        ): Triple<String?, Int?, Int?> {
            // Every early exit returns this all-null triple.
            val none = Triple<String?, Int?, Int?>(null, null, null)
            val service = activeInstance
            if (service == null) {
                promptAccessibilityIfAllowed(settings, allowLivePermissionPrompt)
                return none
            }
            // The setting is checked before any tree walk, so nothing is scanned when screenshots
            // are off.
            if (!settings.chatContextSendScreenshot) return none
            val pkg = packageName.orEmpty()
            // Simulated nodes replace both the node list and the active package, the same as in
            // the other capture paths.
            val nodes = debugSimulatedNodesForTest ?: service.collectActiveWindowNodes()
            val activePackage = if (debugSimulatedNodesForTest != null) pkg else service.activeWindowPackage()
            if (!isCaptureAllowed(settings, isIncognitoMode, hasSensitiveEditorContext, ignoreChatContextForThisTurn, activePackage, pkg, nodes)) {
                return none
            }
            val (_, screenH) = service.screenSize()
            // This path always uses the safe (non-full-screen) limit, for the input box and for
            // the crop alike.
            val shot = service.captureCroppedScreenshot(findInputBoxTop(nodes, screenH, false), false) ?: return none
            // The bitmap is recycled after its size is read, so only the Base64 string and the
            // numbers leave this function.
            val result = Triple<String?, Int?, Int?>(shot.jpegBase64, shot.bitmap.width, shot.bitmap.height)
            shot.bitmap.recycle()
            return result
        }

        /**
         * Capture is allowed if either shouldAllowChatContextCapture or
         * shouldAllowJevContextCapture agrees. Both receive identical inputs, including whether
         * any visible password node is on screen.
         */
        private fun isCaptureAllowed(
            settings: AppSettings,
            isIncognitoMode: Boolean,
            hasSensitiveEditorContext: Boolean,
            ignoreChatContextForThisTurn: Boolean,
            activePackage: String,
            targetPackage: String,
            nodes: List<RawScreenTextNode>,
        ): Boolean {
            val hasPasswordNode = ChatScreenContextExtractor.hasAnyVisiblePasswordNode(nodes)
            return ChatScreenContextExtractor.shouldAllowChatContextCapture(
                settings, isIncognitoMode, hasSensitiveEditorContext, ignoreChatContextForThisTurn,
                activePackage, targetPackage, hasPasswordNode,
            ) || ChatScreenContextExtractor.shouldAllowJevContextCapture(
                settings, isIncognitoMode, hasSensitiveEditorContext, ignoreChatContextForThisTurn,
                activePackage, targetPackage, hasPasswordNode,
            )
        }

        /** Opens the accessibility settings when the caller allows a live prompt and chat context is on. */
        private fun promptAccessibilityIfAllowed(settings: AppSettings, allowLivePermissionPrompt: Boolean) {
            if (allowLivePermissionPrompt && settings.chatContextReplyEnabled) {
                // The controller swallows any exception from starting the settings activity.
                TypeFreeBubbleController.openAccessibilitySettings(TypeFreeApp.instance)
            }
        }

        /** Top of the lowest visible editable node (the chat input box), or -1. */
        private fun findInputBoxTop(nodes: List<RawScreenTextNode>, screenHeight: Int, allowFullScreenViewport: Boolean): Int {
            // The chosen ratio is multiplied by screenHeight to get the deepest allowed input box
            // top.
            val limit = if (allowFullScreenViewport) {
                ChatScreenContextExtractor.MAX_FULL_SCREEN_PEEK_BOTTOM_RATIO
            } else {
                ChatScreenContextExtractor.MAX_SAFE_VIEWPORT_BOTTOM_RATIO
            }
            // Zero-height or hidden editable nodes are ignored. The greatest top wins and is kept
            // only within the limit. A non-positive screenHeight skips the limit check, and no
            // match yields -1.
            return nodes
                .filter { it.isVisibleToUser && it.isEditable && it.boundsBottom > it.boundsTop }
                .maxOfOrNull { it.boundsTop }
                ?.takeIf { screenHeight <= 0 || it <= screenHeight * limit }
                ?: -1
        }
    }

    /**
     * Holds the scaled bitmap, where the crop began on the full screenshot, the scale applied, and
     * the same image as JPEG Base64. Whoever receives it must recycle the bitmap.
     */
    private class CroppedShot(
        val bitmap: Bitmap,
        val cropX: Int,
        val cropY: Int,
        val scaleRatio: Float,
        val jpegBase64: String,
    )

    /**
     * Mirrors the last value given to syncServiceFlagsForBubbleState. onAccessibilityEvent ignores
     * every event while it is false.
     */
    private var bubbleEnabled = false

    override fun onServiceConnected() {
        super.onServiceConnected()
        // Set first, so the companion capture functions can use the service as soon as it
        // connects.
        activeInstance = this
        TypeFreeBubbleController.setAccessibilityConnected(true)
        // The persisted setting is applied here because syncBubbleService only reaches a service
        // that was already connected when it ran.
        syncServiceFlagsForBubbleState(TypeFreeApp.instance.repository.settings.value.bubbleEnabled)
        // The first refresh looks only at the focused node, and any exception is dropped.
        runCatching { refreshFocusedInputState(allowMultiWindowScan = false) }
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        // Window-state events still arrive while the bubble is off, so this guard is what stops
        // refreshes then.
        if (!bubbleEnabled || event == null) return
        when (event.eventType) {
            // These events trigger only the cheap focus-based lookup; the multi-window scan is
            // left to insertion and to explicit refresh calls.
            AccessibilityEvent.TYPE_VIEW_FOCUSED,
            AccessibilityEvent.TYPE_VIEW_TEXT_SELECTION_CHANGED,
            AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED,
            AccessibilityEvent.TYPE_WINDOWS_CHANGED,
            -> runCatching { refreshFocusedInputState(allowMultiWindowScan = false) }
        }
    }

    override fun onInterrupt() = Unit

    override fun onUnbind(intent: Intent?): Boolean {
        disconnect()
        return super.onUnbind(intent)
    }

    override fun onDestroy() {
        disconnect()
        super.onDestroy()
    }

    /**
     * disconnect may run from both onUnbind and onDestroy.
     */
    private fun disconnect() {
        // The identity check keeps an older instance being torn down from clearing a newer
        // instance's registration; a second call does nothing.
        if (activeInstance === this) {
            activeInstance = null
            TypeFreeBubbleController.setAccessibilityConnected(false)
        }
    }

    /**
     * With the bubble on, the service listens to focus and window events and reads interactive
     * windows to keep the focused input fresh; with it off, only window-state events remain.
     */
    fun syncServiceFlagsForBubbleState(bubbleEnabled: Boolean) {
        // This is stored before the serviceInfo null check, so event filtering follows the setting
        // even if the flags cannot be applied.
        this.bubbleEnabled = bubbleEnabled
        val info = serviceInfo ?: return
        if (bubbleEnabled) {
            info.eventTypes = AccessibilityEvent.TYPE_VIEW_FOCUSED or
                AccessibilityEvent.TYPE_VIEW_TEXT_SELECTION_CHANGED or
                AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED or
                AccessibilityEvent.TYPE_WINDOWS_CHANGED
            // FLAG_RETRIEVE_INTERACTIVE_WINDOWS is needed for findTarget's windows list, and
            // FLAG_REPORT_VIEW_IDS for viewIdResourceName in fingerprints and collected nodes.
            info.flags = info.flags or AccessibilityServiceInfo.FLAG_RETRIEVE_INTERACTIVE_WINDOWS or
                AccessibilityServiceInfo.FLAG_REPORT_VIEW_IDS
        } else {
            info.eventTypes = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED
            // Only the interactive-windows flag is cleared; FLAG_REPORT_VIEW_IDS stays set once
            // added.
            info.flags = info.flags and AccessibilityServiceInfo.FLAG_RETRIEVE_INTERACTIVE_WINDOWS.inv()
        }
        // Reassigning serviceInfo is what hands the changed event types and flags to the system.
        serviceInfo = info
        if (!bubbleEnabled) {
            // Clears the last published target so the controller does not keep a field from before
            // the bubble was turned off.
            TypeFreeBubbleController.updateFocusedInput(FocusedInputSnapshot())
        }
    }

    /** Reads the current input target, publishes it to the controller and returns it. */
    fun refreshFocusedInputState(allowMultiWindowScan: Boolean): FocusedInputSnapshot {
        // A missing target still publishes an empty snapshot, replacing whatever was published
        // before.
        val target = findTarget(allowMultiWindowScan)
        val snapshot = target?.let { (node, kind) -> snapshotOf(node, kind) } ?: FocusedInputSnapshot()
        TypeFreeBubbleController.updateFocusedInput(snapshot)
        return snapshot
    }

    /**
     * Puts [polishedText] into the current input target in place of its selection. When the
     * target no longer matches [expectedFingerprint] the text is copied instead; when there is no
     * target, it is a password field, or the write fails, it is copied as the fallback.
     */
    fun insertPolishedTextWithOutcome(
        polishedText: String,
        expectedFingerprint: InputTargetFingerprint?,
        expectedTargetKind: BubbleTargetKind?,
    ): BubbleInsertOutcome {
        // Insertion always allows the multi-window scan, so an unfocused input of the topmost app
        // window can still be a target.
        val target = findTarget(allowMultiWindowScan = true)
        if (target == null) {
            TypeFreeBubbleController.updateFocusedInput(FocusedInputSnapshot())
            copyToClipboard(polishedText)
            return BubbleInsertOutcome.COPIED_FALLBACK
        }
        val (node, kind) = target
        val snapshot = snapshotOf(node, kind)
        TypeFreeBubbleController.updateFocusedInput(snapshot)
        // Password fields are never written to; the text only goes to the clipboard.
        if (snapshot.isSensitivePassword) {
            copyToClipboard(polishedText)
            return BubbleInsertOutcome.COPIED_FALLBACK
        }
        // The fingerprint is compared only when a real target kind (not NONE) was expected and a
        // fingerprint was given. With kind NONE or a null fingerprint, any found target is
        // accepted.
        val expectedTarget = expectedTargetKind != null && expectedTargetKind != BubbleTargetKind.NONE
        if (expectedTarget && expectedFingerprint != null && !expectedFingerprint.matches(snapshot.targetFingerprint)) {
            copyToClipboard(polishedText)
            return BubbleInsertOutcome.TARGET_MISMATCH_COPIED
        }
        // An inferred node is not focused, so it is focused and clicked before writing. The
        // results of both actions are not checked.
        if (kind == BubbleTargetKind.INFERRED) {
            node.performAction(AccessibilityNodeInfo.ACTION_FOCUS)
            node.performAction(AccessibilityNodeInfo.ACTION_CLICK)
        }
        val current = currentText(node)
        // An out-of-range start falls back to the end of the text, and an end outside
        // start..length falls back to start. On "hello", start -1 appends at 5, and start 1 with
        // end 3 gives "h" + text + "lo".
        val start = node.textSelectionStart.takeIf { it in 0..current.length } ?: current.length
        val end = node.textSelectionEnd.takeIf { it in start..current.length } ?: start
        val newText = current.substring(0, start) + polishedText + current.substring(end)
        val args = Bundle().apply {
            putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, newText)
        }
        if (node.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, args)) {
            // The cursor lands right after the inserted text: start 1 with "Hi" puts it at 3. The
            // SET_SELECTION result is ignored.
            val cursor = start + polishedText.length
            node.performAction(
                AccessibilityNodeInfo.ACTION_SET_SELECTION,
                Bundle().apply {
                    putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_START_INT, cursor)
                    putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_END_INT, cursor)
                },
            )
            return BubbleInsertOutcome.INSERTED
        }
        // Some fields refuse SET_TEXT but accept a paste of the clipboard.
        copyToClipboard(polishedText)
        // PASTE success counts as INSERTED; in either case the text stays on the clipboard.
        return if (node.performAction(AccessibilityNodeInfo.ACTION_PASTE)) {
            BubbleInsertOutcome.INSERTED
        } else {
            BubbleInsertOutcome.COPIED_FALLBACK
        }
    }

    private fun copyToClipboard(text: String) {
        // A missing clipboard service or a throwing setPrimaryClip ends the copy without any error
        // reaching the caller.
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return
        runCatching { clipboard.setPrimaryClip(ClipData.newPlainText("TypeFree", text)) }
    }

    /** The node's text, or "" while it only shows its hint. */
    private fun currentText(node: AccessibilityNodeInfo): String {
        // Without this check, a field showing its placeholder would report the hint as its
        // content, and insertion would splice text into the hint.
        if (node.isShowingHintText) return ""
        return node.text?.toString().orEmpty()
    }

    /**
     * The focused editable node of another app (FOCUSED); with [allowMultiWindowScan], also the
     * focused or, failing that, the lowest visible editable node of the topmost app window
     * (INFERRED when not focused).
     */
    private fun findTarget(allowMultiWindowScan: Boolean): Pair<AccessibilityNodeInfo, BubbleTargetKind>? {
        // The input-focused node counts only if it is editable and belongs to another package, so
        // this app's own windows are never chosen here.
        findFocus(AccessibilityNodeInfo.FOCUS_INPUT)
            ?.takeIf { it.isEditable && it.packageName?.toString() != packageName }
            ?.let { return it to BubbleTargetKind.FOCUSED }
        if (!allowMultiWindowScan) return null
        // A throwing or empty windows list gives no candidates. Application windows are then
        // visited from the highest layer down.
        val appWindows = runCatching { windows }.getOrNull().orEmpty()
            .filter { it.type == AccessibilityWindowInfo.TYPE_APPLICATION }
            .sortedWith(WindowLayerDescendingComparator())
        for (window in appWindows) {
            val root = window.root ?: continue
            // Windows whose root belongs to this app are skipped.
            if (root.packageName?.toString() == packageName) continue
            root.findFocus(AccessibilityNodeInfo.FOCUS_INPUT)
                ?.takeIf { it.isEditable }
                ?.let { return it to BubbleTargetKind.FOCUSED }
            // A breadth-first walk keeps the visible editable node with the greatest top, which is
            // the lowest one on screen. Because the test is strict, the first node found wins a
            // tie.
            var lowest: AccessibilityNodeInfo? = null
            var lowestTop = Int.MIN_VALUE
            val rect = Rect()
            val queue = ArrayDeque<AccessibilityNodeInfo>().apply { add(root) }
            while (queue.isNotEmpty()) {
                val node = queue.removeFirst()
                if (node.isEditable && node.isVisibleToUser) {
                    node.getBoundsInScreen(rect)
                    if (rect.top > lowestTop) {
                        lowestTop = rect.top
                        lowest = node
                    }
                }
                // Every child is queued, even under non-editable nodes, so nested inputs are
                // reached.
                for (i in 0 until node.childCount) node.getChild(i)?.let(queue::add)
            }
            // The first window with any candidate wins; lower windows are not searched.
            if (lowest != null) return lowest to BubbleTargetKind.INFERRED
        }
        return null
    }

    private fun snapshotOf(node: AccessibilityNodeInfo, kind: BubbleTargetKind): FocusedInputSnapshot {
        val rect = Rect().also { node.getBoundsInScreen(it) }
        val pkg = node.packageName?.toString().orEmpty()
        val isPassword = node.isPassword
        // A password field's text is never read, so its selection and before-cursor text are
        // always empty.
        val text = if (isPassword) "" else currentText(node)
        val start = node.textSelectionStart
        val end = node.textSelectionEnd
        // The selected text is taken only when both ends are in range. For "hello" with 1..3 it
        // gives "el", with "h" before the cursor.
        val selected = if (start in 0..text.length && end in start..text.length) text.substring(start, end) else ""
        // An invalid start keeps the whole text as before-cursor text, which is then cut to the
        // last BEFORE_CURSOR_MAX_CHARS characters.
        val before = if (start in 0..text.length) text.substring(0, start) else text
        return FocusedInputSnapshot(
            hasEditableFocus = kind == BubbleTargetKind.FOCUSED,
            targetKind = kind,
            targetFingerprint = InputTargetFingerprint(
                packageName = pkg,
                windowId = node.windowId,
                viewIdResourceName = node.viewIdResourceName.orEmpty(),
                boundsLeft = rect.left,
                boundsTop = rect.top,
                boundsRight = rect.right,
                boundsBottom = rect.bottom,
            ),
            isSensitivePassword = isPassword,
            packageName = pkg,
            inputType = node.inputType,
            selectedText = selected,
            surroundingBeforeCursor = before.takeLast(BEFORE_CURSOR_MAX_CHARS),
        )
    }

    /**
     * Any failure or null root gives an empty package name.
     */
    private fun activeWindowPackage(): String =
        runCatching { rootInActiveWindow?.packageName?.toString() }.getOrNull().orEmpty()

    private fun screenSize(): Pair<Int, Int> {
        val metrics = resources.displayMetrics
        return metrics.widthPixels to metrics.heightPixels
    }

    /** Text-bearing and image nodes of the active window, top to bottom, in screen pixels. */
    private fun collectActiveWindowNodes(): List<RawScreenTextNode> {
        // No readable active root gives an empty list.
        val root = runCatching { rootInActiveWindow }.getOrNull() ?: return emptyList()
        val out = ArrayList<RawScreenTextNode>(64)
        val rect = Rect()
        val queue = ArrayDeque<AccessibilityNodeInfo>().apply { add(root) }
        while (queue.isNotEmpty()) {
            val node = queue.removeFirst()
            // Children are queued before the filter, so the subtrees of skipped nodes are still
            // visited.
            for (i in 0 until node.childCount) node.getChild(i)?.let(queue::add)
            val className = node.className?.toString().orEmpty()
            // Visible text is preferred, and contentDescription is used only when text is null.
            val text = (node.text ?: node.contentDescription)?.toString().orEmpty()
            // A node is kept if it has non-blank text, is editable, is a password field, or has a
            // class name containing "Image". Everything else is dropped.
            if (text.isBlank() && !node.isEditable && !node.isPassword && !className.contains("Image", ignoreCase = true)) continue
            node.getBoundsInScreen(rect)
            out += RawScreenTextNode(
                text = if (node.isPassword) "" else text,
                boundsTop = rect.top,
                boundsBottom = rect.bottom,
                boundsLeft = rect.left,
                boundsRight = rect.right,
                isEditable = node.isEditable,
                isClickable = node.isClickable,
                viewIdResourceName = node.viewIdResourceName.orEmpty(),
                className = className,
                isPassword = node.isPassword,
                isVisibleToUser = node.isVisibleToUser,
            )
        }
        // The list is sorted by top edge, so callers get screen order rather than tree order.
        return out.sortedWith(BoundsTopComparator())
    }

    /**
     * Takes a screenshot (API 30+), crops it to the chat region above [inputBoxTop], scales it to
     * at most [SCREENSHOT_MAX_WIDTH] wide and encodes it as JPEG Base64.
     */
    private suspend fun captureCroppedScreenshot(inputBoxTop: Int, allowFullScreenViewport: Boolean): CroppedShot? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return null
        // A slow or failed screenshot gives null instead of blocking the capture.
        val full = withTimeoutOrNull(SCREENSHOT_TIMEOUT_MS) { takeScreenshotBitmap() } ?: return null
        return runCatching {
            val crop = ChatScreenContextExtractor.computeChatRegionCropRect(
                full.width,
                full.height,
                inputBoxTop,
                allowFullScreenViewport,
            )
            // The crop is destructured as x, y, width and height on the full screenshot.
            val (cropX, cropY, cropW, cropH) = crop.toList()
            // An empty crop returns null, and full is still recycled below.
            if (cropW <= 0 || cropH <= 0) return@runCatching null
            val scale = if (cropW > SCREENSHOT_MAX_WIDTH) SCREENSHOT_MAX_WIDTH.toFloat() / cropW else 1f
            // The height is clamped so the crop cannot run past the bitmap's bottom edge.
            val cropped = Bitmap.createBitmap(full, cropX, cropY, cropW, cropH.coerceAtMost(full.height - cropY))
            // createScaledBitmap may return its input, so cropped is recycled only when a new
            // bitmap was made.
            val scaled = if (scale < 1f) {
                Bitmap.createScaledBitmap(cropped, (cropW * scale).roundToInt(), (cropped.height * scale).roundToInt(), true)
                    .also { if (it !== cropped) cropped.recycle() }
            } else {
                cropped
            }
            val bytes = ByteArrayOutputStream().use { out ->
                scaled.compress(Bitmap.CompressFormat.JPEG, 80, out)
                out.toByteArray()
            }
            CroppedShot(scaled, cropX, cropY, scale, Base64.encodeToString(bytes, Base64.NO_WRAP))
        }.getOrNull().also { if (it?.bitmap !== full) full.recycle() }
    }

    /**
     * Turns the callback API into a coroutine. Every resume is guarded by isActive, so a late
     * callback after cancellation is ignored.
     */
    private suspend fun takeScreenshotBitmap(): Bitmap? = suspendCancellableCoroutine { cont ->
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            cont.resume(null)
            return@suspendCancellableCoroutine
        }
        runCatching {
            takeScreenshot(
                Display.DEFAULT_DISPLAY,
                mainExecutor,
                object : TakeScreenshotCallback {
                    override fun onSuccess(screenshot: ScreenshotResult) {
                        val bitmap = runCatching {
                            // The wrapped hardware bitmap is copied to a software ARGB_8888
                            // bitmap, so the result no longer depends on the buffer that use
                            // closes.
                            screenshot.hardwareBuffer.use { buffer ->
                                Bitmap.wrapHardwareBuffer(buffer, screenshot.colorSpace)
                                    ?.copy(Bitmap.Config.ARGB_8888, false)
                            }
                        }.getOrNull()
                        if (cont.isActive) cont.resume(bitmap)
                    }

                    override fun onFailure(errorCode: Int) {
                        if (cont.isActive) cont.resume(null)
                    }
                },
            )
        }.onFailure { if (cont.isActive) cont.resume(null) }
    }
}

/**
 * Runs polished text insertion on [handler] and suspends until it finishes, falling back to
 * [BubbleInsertOutcome.COPIED_FALLBACK] when the insertion throws.
 */
suspend fun TypeFreeAccessibilityService.insertPolishedTextAsync(
    handler: Handler,
    polishedText: String,
    expectedFingerprint: InputTargetFingerprint?,
    expectedTargetKind: BubbleTargetKind?,
): BubbleInsertOutcome = suspendCancellableCoroutine { cont ->
    val runnable =
        Runnable {
            // Any exception from insertion becomes COPIED_FALLBACK, even though the clipboard may
            // not have been written.
            val outcome =
                runCatching {
                    insertPolishedTextWithOutcome(
                        polishedText = polishedText,
                        expectedFingerprint = expectedFingerprint,
                        expectedTargetKind = expectedTargetKind,
                    )
                }.getOrElse { BubbleInsertOutcome.COPIED_FALLBACK }
            // The runnable may finish after the caller was cancelled, so the result is then
            // dropped.
            if (cont.isActive) {
                cont.resume(outcome)
            }
        }
    // Posting runs insertion on the handler's thread. Cancellation removes the runnable only if it
    // has not started yet.
    handler.post(runnable)
    cont.invokeOnCancellation { handler.removeCallbacks(runnable) }
}

/**
 * Runs the refresh on the handler's thread. If it throws, the controller's last published snapshot
 * is returned instead of an empty one.
 */
suspend fun TypeFreeAccessibilityService.refreshFocusedInputStateAsync(
    handler: Handler,
    allowMultiWindowScan: Boolean,
): FocusedInputSnapshot = suspendCancellableCoroutine { cont ->
    val runnable =
        Runnable {
            val snapshot =
                runCatching { refreshFocusedInputState(allowMultiWindowScan = allowMultiWindowScan) }
                    .getOrElse { TypeFreeBubbleController.focusedInput.value }
            if (cont.isActive) {
                cont.resume(snapshot)
            }
        }
    handler.post(runnable)
    cont.invokeOnCancellation { handler.removeCallbacks(runnable) }
}
