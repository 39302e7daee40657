/*
 * Hosts a Compose keyboard inside an InputMethodService by acting as its own lifecycle, view model
 * store and saved-state owner, and by attaching those owners to the decor view and the ComposeView
 * input view. The lifecycle reaches STARTED in onCreate, moves to RESUMED when the window is
 * shown, drops back to CREATED when it is hidden, and ends DESTROYED in onDestroy. Insets
 * dispatches and layout changes on the decor and input views all lead to
 * recomputeSystemBottomInset. That method combines compat and platform insets with view geometry
 * through KeyboardMetrics and publishes the result on two StateFlows. Each geometry change also
 * repaints the navigation bar and a backdrop strip in the decor FrameLayout, then notifies
 * subclasses through two open hooks.
 */
package com.elsalin.ime.ime

import android.graphics.Color
import android.inputmethodservice.InputMethodService
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.FrameLayout

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.lifecycle.setViewTreeViewModelStoreOwner
import androidx.savedstate.SavedStateRegistry
import androidx.savedstate.SavedStateRegistryController
import androidx.savedstate.SavedStateRegistryOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner

import com.elsalin.ime.diagnostics.ImeDiagnosticLogger

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import kotlin.math.max
import kotlin.math.roundToInt

// The IME needs to render Compose UI without moving into an Activity, so it
// supplies the lifecycle, view model store, and saved-state owners that
// ComposeView expects from a normal host.
abstract class ComposeInputMethodService :
    InputMethodService(),
    LifecycleOwner,
    ViewModelStoreOwner,
    SavedStateRegistryOwner {
    // Lifecycle is driven manually from the separate onCreate, onWindowShown,
    // onWindowHidden, and onDestroy callbacks.
    private val lifecycleRegistry = LifecycleRegistry(this)

    /**
     * Cleared in onDestroy after the lifecycle reaches DESTROYED, so its view models last as long
     * as the service instance.
     */
    private val store = ViewModelStore()
    /**
     * Restored with a null bundle in onCreate before any lifecycle event, so saved state never
     * carries over to a new service instance.
     */
    private val savedStateRegistryController = SavedStateRegistryController.create(this)
    /**
     * Effective bottom inset in pixels, copied from the geometry's effectiveBottomInsetPx; each
     * recompute also passes it back to KeyboardMetrics as currentInsetPx.
     */
    private val _decorSystemBottomInsetPx = MutableStateFlow(0)
    val decorSystemBottomInsetPx: StateFlow<Int> = _decorSystemBottomInsetPx.asStateFlow()
    /**
     * Last computed geometry; comparing a new result against it gates every flow update, hook call
     * and navigation bar repaint.
     */
    private val _decorBottomInsetGeometry = MutableStateFlow(ImeBottomInsetGeometry())
    val decorBottomInsetGeometry: StateFlow<ImeBottomInsetGeometry> = _decorBottomInsetGeometry.asStateFlow()
    /**
     * Colour and icon style last requested through syncSoftInputNavigationBarAppearance; they are
     * applied again on every geometry change.
     */
    private var navBarColorArgb: Int = DEFAULT_LIGHT_NAV_BAR_COLOR_ARGB
    private var navBarLightIcons: Boolean = true
    /**
     * Views that currently carry insetGeometryLayoutListener, kept so the listener can be moved
     * when either view is replaced and removed in onDestroy.
     */
    private var attachedInsetsDecorView: View? = null
    private var attachedLayoutInputView: View? = null
    /**
     * The ComposeView returned from onCreateInputView; its height and its bottom relative to the
     * decor feed the overlap calculation.
     */
    private var currentInputView: View? = null
    /**
     * The last resolved raw inset. When no insets can be read at all it is returned, but only
     * after a real insets dispatch has been seen.
     */
    private var lastRawDecorBottomInsetPx: Int = 0
    private var hasObservedInsetsCallback: Boolean = false
    /**
     * Coloured strip behind the navigation bar, created on demand in
     * applySoftInputNavigationBarAppearance.
     */
    private var navBarBackdropView: View? = null
    private var navBarBackdropHiddenForPeek: Boolean = false

    /**
     * The listener ignores its arguments and always reads the service's current decor view, so one
     * instance serves both the decor and the input view. A layout pass carries no insets object,
     * so the root insets are read instead.
     */
    private val insetGeometryLayoutListener: View.OnLayoutChangeListener =
        View.OnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            // Recompute the visible overlap inset whenever either the decor view or
            // the input view changes bounds.
            window?.window?.decorView?.let { decorView ->
                recomputeSystemBottomInset(
                    incomingCompatInsets = null,
                    rawRootInsets = decorView.rootWindowInsets,
                    decorView = decorView,
                )
            }
        }

    // Reads the bottom inset directly from the raw platform insets, including
    // system overlays on API 34+.
    private fun extractPlatformOverlayBottomPx(raw: WindowInsets?): Int {
        // Null insets, and API levels below 30 that lack typed getInsets, both give 0 here, which
        // leaves the compat value to decide.
        if (raw == null) return 0
        return if (Build.VERSION.SDK_INT >= 34) {
            raw
                .getInsets(
                    android.view.WindowInsets.Type.systemBars() or
                        android.view.WindowInsets.Type.systemOverlays(),
                ).bottom
        } else if (Build.VERSION.SDK_INT >= 30) {
            raw.getInsets(android.view.WindowInsets.Type.systemBars()).bottom
        } else {
            0
        }
    }

    /**
     * Takes the larger of two bottom insets: the compat system bars plus display cutout, and the
     * platform system bars plus overlays. A real dispatch is preferred. Otherwise compat insets
     * are rebuilt from the root insets or read from ViewCompat, and with nothing available the
     * cache is used. Example: a 48 px compat bar and a 63 px platform overlay resolve to 63.
     */
    private fun resolveRawDecorBottomInsetPx(
        incomingCompatInsets: WindowInsetsCompat?,
        rawRootInsets: WindowInsets?,
        decorView: View,
    ): Int {
        if (incomingCompatInsets != null) {
            val compatInset =
                incomingCompatInsets
                    .getInsets(
                        WindowInsetsCompat.Type.systemBars() or
                            WindowInsetsCompat.Type.displayCutout(),
                    ).bottom
            // The platform object behind the dispatched insets is preferred so that both numbers
            // come from the same dispatch; the root insets are used only when that conversion
            // yields null.
            val resolvedRawRootInsets = incomingCompatInsets.toWindowInsets() ?: rawRootInsets
            val platformOverlayBottom = extractPlatformOverlayBottomPx(resolvedRawRootInsets).coerceAtLeast(0)
            val resolved = max(compatInset, platformOverlayBottom)
            lastRawDecorBottomInsetPx = resolved
            // Marks that the cache now holds a value from a genuine dispatch, so the no-insets
            // fallback below returns it rather than 0.
            hasObservedInsetsCallback = true
            return resolved
        }

        val fallbackCompatInsets =
            rawRootInsets?.let { WindowInsetsCompat.toWindowInsetsCompat(it, decorView) }
                ?: ViewCompat.getRootWindowInsets(decorView)
        // Before the first dispatch, having no insets available gives 0 rather than a cached
        // number from a layout pass.
        if (fallbackCompatInsets == null && rawRootInsets == null) {
            return lastRawDecorBottomInsetPx.takeIf { hasObservedInsetsCallback } ?: 0
        }
        val compatInset =
            fallbackCompatInsets
                ?.getInsets(
                    WindowInsetsCompat.Type.systemBars() or
                        WindowInsetsCompat.Type.displayCutout(),
                )?.bottom ?: 0
        val platformOverlayBottom = extractPlatformOverlayBottomPx(rawRootInsets).coerceAtLeast(0)
        // Results from layout passes also refresh the cache, but they do not set
        // hasObservedInsetsCallback.
        return max(compatInset, platformOverlayBottom).also { lastRawDecorBottomInsetPx = it }
    }

    // Converts the target's bottom edge through parent offsets and scroll
    // positions into the decor-root coordinate space used by decor insets.
    private fun computeLayoutBottomRelativeToDecor(
        target: View,
        decorView: View,
    ): Int? {
        // A view that is detached, not yet laid out or zero in height gives null, which the caller
        // reports to KeyboardMetrics as an invalid layout.
        if (!target.isAttachedToWindow || !target.isLaidOut || target.height <= 0) return null

        var top = target.top
        var current = target.parent as? View
        var iterations = 0

        // Adds each ancestor's top minus its vertical scroll until the decor view is reached. The
        // walk stops after 24 steps, and if it ends anywhere other than the decor the result is
        // null. Example: a 300 px view at top 0 whose parent sits at top 1200 directly under the
        // decor gives 1200 + 300 = 1500.
        while (current != null && current !== decorView && iterations < 24) {
            top += current.top - current.scrollY
            current = current.parent as? View
            iterations += 1
        }

        return if (current === decorView) top + target.height else null
    }

    /**
     * Bottom of the full display bounds on API 30 and above; older levels, a missing service and
     * any thrown exception all give 0.
     */
    private fun resolveScreenBottomPx(): Int {
        if (Build.VERSION.SDK_INT < 30) return 0
        return runCatching {
            getSystemService(WindowManager::class.java)
                ?.maximumWindowMetrics
                ?.bounds
                ?.bottom
                ?: 0
        }.getOrDefault(0)
    }

    /**
     * Gathers the raw inset, the input view's decor-relative bottom and height, the decor window's
     * on-screen bottom and the screen bottom, then lets KeyboardMetrics derive the geometry.
     * Nothing is published unless that geometry differs from the previous one, so repeated layout
     * callbacks with equal results cause no further work.
     */
    private fun recomputeSystemBottomInset(
        incomingCompatInsets: WindowInsetsCompat?,
        rawRootInsets: WindowInsets?,
        decorView: View,
    ) {
        val rawDecorBottomPx =
            resolveRawDecorBottomInsetPx(
                incomingCompatInsets = incomingCompatInsets,
                rawRootInsets = rawRootInsets,
                decorView = decorView,
            )
        val inputView = currentInputView
        val layoutBottomPx =
            inputView
                ?.let { view -> computeLayoutBottomRelativeToDecor(target = view, decorView = decorView) }

        val decorWindowBottomPx =
            if (decorView.isAttachedToWindow && decorView.isLaidOut && decorView.height > 0) {
                val location = IntArray(2)
                decorView.getLocationOnScreen(location)
                // Subtracting the translation gives the laid-out top rather than the animated
                // position. For example, screen y 900 with translationY 100 gives 800, and a 1400
                // px decor then ends at 2200.
                val renderedTopOnScreen = location[1] - decorView.translationY.roundToInt()
                (renderedTopOnScreen + decorView.height).coerceAtLeast(0)
            } else {
                // 0 stands for an unknown window bottom while the decor is not laid out.
                0
            }

        var geometry =
            KeyboardMetrics.resolveDecorOverlapBottomInset(
                rawDecorBottomInsetPx = rawDecorBottomPx,
                decorHeightPx = decorView.height,
                inputBottomInWindowPx = layoutBottomPx ?: 0,
                inputHeightPx = inputView?.height ?: 0,
                inputLaidOut = layoutBottomPx != null,
                decorBottomOnScreenPx = decorWindowBottomPx,
                screenBottomPx = resolveScreenBottomPx(),
                previousEffectiveBottomInsetPx = _decorSystemBottomInsetPx.value,
            )
        // Both flows are updated before diagnostics, the navigation bar repaint and the hooks, so
        // the backdrop height and subclasses read the new geometry. The geometry hook fires on any
        // field change, while the inset hook fires only when the effective pixel value itself
        // changes.
        if (_decorBottomInsetGeometry.value != geometry) {
            val previousEffectivePx = _decorSystemBottomInsetPx.value
            _decorBottomInsetGeometry.value = geometry
            _decorSystemBottomInsetPx.value = geometry.effectiveBottomInsetPx
            ImeDiagnosticLogger.updateRuntimeState(geometry.toDiagnosticStateMap())
            applySoftInputNavigationBarAppearance()
            onDecorSystemBottomInsetGeometryChanged(geometry)
            if (previousEffectivePx != geometry.effectiveBottomInsetPx) {
                onDecorSystemBottomInsetChanged(geometry.effectiveBottomInsetPx)
            }
        }
    }

    /**
     * Does nothing by default; when it runs, both flows already hold the new geometry.
     */
    protected open fun onDecorSystemBottomInsetGeometryChanged(geometry: ImeBottomInsetGeometry) {}

    /**
     * Does nothing by default; it receives only effective-inset changes.
     */
    protected open fun onDecorSystemBottomInsetChanged(bottomPx: Int) {}

    /**
     * Records the colours a subclass wants behind the navigation bar and repaints. A repeated call
     * with identical values returns early only once a backdrop view exists, so the first call
     * always paints. hideBackdropForPeek makes the bar transparent and is also passed to the
     * backdrop height calculation.
     */
    protected fun syncSoftInputNavigationBarAppearance(
        backgroundColorArgb: Int,
        isLightBackground: Boolean,
        hideBackdropForPeek: Boolean = false,
    ) {
        val unchanged =
            navBarColorArgb == backgroundColorArgb &&
                navBarLightIcons == isLightBackground &&
                navBarBackdropHiddenForPeek == hideBackdropForPeek
        navBarColorArgb = backgroundColorArgb
        navBarLightIcons = isLightBackground
        navBarBackdropHiddenForPeek = hideBackdropForPeek
        if (unchanged && navBarBackdropView != null) return
        applySoftInputNavigationBarAppearance()
    }

    private fun applySoftInputNavigationBarAppearance() {
        // Returns without effect until the IME window and its decor exist; the stored values are
        // applied on a later call.
        val window = this.window?.window ?: return
        val decorView = window.decorView ?: return
        // While the backdrop is hidden for a peek, the navigation bar is made transparent.
        val effectiveNavBarColor = if (navBarBackdropHiddenForPeek) Color.TRANSPARENT else navBarColorArgb
        // The window calls are wrapped so that a failure here still lets the backdrop update below
        // run. Contrast enforcement is turned off on API 29 and above so the chosen colour shows
        // as set.
        runCatching {
            window.navigationBarColor = effectiveNavBarColor
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                window.isNavigationBarContrastEnforced = false
            }
            WindowCompat.getInsetsController(window, decorView).isAppearanceLightNavigationBars = navBarLightIcons
        }

        // Opaque bottom strip painted in the IME window; its height comes from
        // KeyboardMetrics.resolveNavBarBackdropHeightPx().
        val backdropHeightPx =
            KeyboardMetrics.resolveNavBarBackdropHeightPx(
                geometry = _decorBottomInsetGeometry.value,
                isFullScreenPeekCapturing = navBarBackdropHiddenForPeek,
            )
        (decorView as? FrameLayout)?.let { root ->
            if (backdropHeightPx <= 0) {
                // A zero height hides the existing strip instead of removing it, so it can be
                // shown again without being added back.
                navBarBackdropView?.visibility = View.GONE
            } else {
                runCatching {
                    // The stored view is reused only while it is still a child of the current
                    // decor. Otherwise a new non-interactive view is inserted at index 0, below
                    // the keyboard content, anchored to the bottom.
                    val backdrop =
                        navBarBackdropView?.takeIf { it.parent === root } ?: View(this).also {
                            it.isClickable = false
                            it.isFocusable = false
                            it.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                            root.addView(
                                it,
                                0,
                                FrameLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    backdropHeightPx,
                                    Gravity.BOTTOM,
                                ),
                            )
                            navBarBackdropView = it
                        }
                    val layoutParams =
                        backdrop.layoutParams as? FrameLayout.LayoutParams
                            ?: FrameLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                backdropHeightPx,
                                Gravity.BOTTOM,
                            )
                    // Layout params are reassigned only on a real change, because assigning them
                    // requests a new layout of the decor.
                    if (layoutParams.height != backdropHeightPx || layoutParams.gravity != Gravity.BOTTOM) {
                        layoutParams.height = backdropHeightPx
                        layoutParams.gravity = Gravity.BOTTOM
                        backdrop.layoutParams = layoutParams
                    }
                    // The strip keeps the requested colour even while the bar itself is
                    // transparent for a peek.
                    backdrop.setBackgroundColor(navBarColorArgb)
                    if (backdrop.visibility != View.VISIBLE) backdrop.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Rewires listeners only when the decor or input view instance has changed, then forces a
     * recompute from the current root insets. It runs from onCreateInputView, onStartInputView and
     * onWindowShown, so a replaced view is picked up at any of them.
     */
    protected fun installSoftInputWindowInsetsBridge() {
        val window = this.window?.window ?: return
        applySoftInputNavigationBarAppearance()
        window.decorView?.let { decorView ->
            if (attachedInsetsDecorView !== decorView) {
                attachedInsetsDecorView?.removeOnLayoutChangeListener(insetGeometryLayoutListener)
                attachedInsetsDecorView = decorView
                decorView.addOnLayoutChangeListener(insetGeometryLayoutListener)
                // Each dispatch is recomputed first and then passed on unchanged to the default
                // handling, so child views still receive the insets.
                ViewCompat.setOnApplyWindowInsetsListener(decorView) { view, insets ->
                    recomputeSystemBottomInset(
                        incomingCompatInsets = insets,
                        rawRootInsets = view.rootWindowInsets,
                        decorView = view,
                    )
                    ViewCompat.onApplyWindowInsets(view, insets)
                }
            }
            val activeLayoutInputView = currentInputView
            // The input view can be recreated, so the listener follows whichever view is current
            // and is removed from the old one.
            if (attachedLayoutInputView !== activeLayoutInputView) {
                attachedLayoutInputView?.removeOnLayoutChangeListener(insetGeometryLayoutListener)
                attachedLayoutInputView = activeLayoutInputView
                activeLayoutInputView?.addOnLayoutChangeListener(insetGeometryLayoutListener)
            }
            recomputeSystemBottomInset(
                incomingCompatInsets = null,
                rawRootInsets = decorView.rootWindowInsets,
                decorView = decorView,
            )
        }
    }

    override val lifecycle: Lifecycle
        get() = lifecycleRegistry

    override val viewModelStore: ViewModelStore
        get() = store

    override val savedStateRegistry: SavedStateRegistry
        get() = savedStateRegistryController.savedStateRegistry

    /**
     * Sets the three owners on the decor view when a window exists, and on an optional target
     * view. Repeating the call only sets the same owners again, which is why several callbacks
     * make it.
     */
    protected fun attachViewTreeOwners(targetView: View? = null) {
        val window = this.window?.window
        if (window != null) {
            val decorView = window.decorView
            if (decorView != null) {
                decorView.setViewTreeLifecycleOwner(this)
                decorView.setViewTreeViewModelStoreOwner(this)
                decorView.setViewTreeSavedStateRegistryOwner(this)
            }
        }
        targetView?.let {
            it.setViewTreeLifecycleOwner(this)
            it.setViewTreeViewModelStoreOwner(this)
            it.setViewTreeSavedStateRegistryOwner(this)
        }
    }

    @Composable
    protected abstract fun KeyboardContent()

    /**
     * The saved-state registry is restored before ON_CREATE, as SavedStateRegistryController
     * requires. The lifecycle then waits at STARTED until the window is shown.
     */
    override fun onCreate() {
        super.onCreate()
        savedStateRegistryController.performRestore(null)
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START)
        attachViewTreeOwners()
    }

    override fun onInitializeInterface() {
        super.onInitializeInterface()
        attachViewTreeOwners()
    }

    /**
     * Fullscreen extract mode is always declined, so the Compose input view is the only UI.
     */
    override fun onEvaluateFullscreenMode(): Boolean = false

    /**
     * The parent evaluation still runs, but its result is ignored and the input view is always
     * requested.
     */
    override fun onEvaluateInputViewShown(): Boolean {
        super.onEvaluateInputViewShown()
        return true
    }

    override fun onCreateInputView(): View {
        attachViewTreeOwners()
        // WRAP_CONTENT height lets the Compose content decide the keyboard height. The composition
        // is disposed when the service lifecycle is destroyed or the view is replaced, not when the
        // view detaches, so hiding the keyboard keeps its state.
        (currentInputView as? ComposeView)?.let { previousView ->
            previousView.setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindow)
            previousView.disposeComposition()
        }
        return ComposeView(this).also { view ->
            view.layoutParams =
                android.view.ViewGroup.LayoutParams(
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                    android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                )
            attachViewTreeOwners(targetView = view)
            view.setViewCompositionStrategy(
                ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed,
            )
            view.setContent {
                KeyboardContent()
            }
            // Stored before the bridge below runs, so the layout listener can be attached to this
            // view.
            currentInputView = view
        }.also {
            installSoftInputWindowInsetsBridge()
        }
    }

    override fun onStartInputView(
        info: EditorInfo?,
        restarting: Boolean,
    ) {
        super.onStartInputView(info, restarting)
        attachViewTreeOwners()
        installSoftInputWindowInsetsBridge()
    }

    override fun onWindowShown() {
        super.onWindowShown()
        attachViewTreeOwners()
        installSoftInputWindowInsetsBridge()
        // requestApplyInsets asks for a fresh dispatch. The posted recompute runs on a later
        // main-thread turn, once the view is more likely to be placed, and is skipped if the decor
        // has detached by then.
        window?.window?.decorView?.let { decorView ->
            decorView.requestApplyInsets()
            decorView.post {
                if (decorView.isAttachedToWindow) {
                    recomputeSystemBottomInset(
                        incomingCompatInsets = null,
                        rawRootInsets = decorView.rootWindowInsets,
                        decorView = decorView,
                    )
                }
            }
        }
        // A destroyed registry is left alone because it cannot move back. Moving from CREATED
        // straight to RESUMED also passes through STARTED.
        if (lifecycleRegistry.currentState != Lifecycle.State.DESTROYED &&
            lifecycleRegistry.currentState != Lifecycle.State.RESUMED
        ) {
            lifecycleRegistry.currentState = Lifecycle.State.RESUMED
        }
    }

    override fun onWindowHidden() {
        super.onWindowHidden()
        // Dropping to CREATED stops work tied to STARTED or RESUMED while the keyboard is hidden;
        // the next onWindowShown resumes it.
        if (lifecycleRegistry.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            lifecycleRegistry.currentState = Lifecycle.State.CREATED
        }
    }

    override fun onDestroy() {
        // Listeners and the backdrop are detached before ON_DESTROY disposes the composition, and
        // the view model store is cleared afterward.
        attachedInsetsDecorView?.removeOnLayoutChangeListener(insetGeometryLayoutListener)
        attachedLayoutInputView?.removeOnLayoutChangeListener(insetGeometryLayoutListener)
        navBarBackdropView?.let { backdropView -> (backdropView.parent as? ViewGroup)?.removeView(backdropView) }
        navBarBackdropView = null
        attachedInsetsDecorView = null
        attachedLayoutInputView = null
        currentInputView = null
        if (lifecycleRegistry.currentState != Lifecycle.State.DESTROYED) {
            lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        }
        store.clear()
        super.onDestroy()
    }

    companion object {
        /**
         * Starting colour for the navigation bar and backdrop until a subclass calls
         * syncSoftInputNavigationBarAppearance.
         */
        private const val DEFAULT_LIGHT_NAV_BAR_COLOR_ARGB = 0xFFF0F1F4.toInt()
    }
}
