/*
 * Plans inline autofill suggestion requests for an input method and tracks the chips inflated from
 * the platform's answer. Companion helpers turn keyboard metrics, density and screen width into a
 * size and style plan, which an adapter turns into a platform request. When a response arrives,
 * beginResponseInflation opens a numbered session and lists the expected slot indices. Each
 * onSuggestionInflated call for that session then moves one slot from pending to done and
 * republishes the sorted chips through state. Every session-changing call bumps one shared counter
 * under a single lock, so callbacks that carry an older id are dropped.
 */
package com.elsalin.ime.ime.autofill

import android.content.Context
import android.os.Build
import android.text.InputType
import android.view.inputmethod.InlineSuggestionsRequest
import android.view.inputmethod.InlineSuggestionsResponse
import android.widget.inline.InlineContentView
import com.elsalin.ime.ime.KeyboardMetrics
import java.util.concurrent.Executor
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlin.math.roundToInt

/**
 * Core orchestration layer for Android inline autofill chips.
 *
 * This class is data-oriented and not responsible for platform view inflation.
 * A platform adapter can call [beginResponseInflation] and [onSuggestionInflated]
 * as each [InlineSuggestion] slot is inflated.
 */
class InlineAutofillController {
    companion object {
        const val MIN_SUPPORTED_SDK: Int = Build.VERSION_CODES.R
        const val DEFAULT_MAX_SUGGESTIONS: Int = 6
        const val MAX_SUGGESTIONS_LIMIT: Int = 12

        /** Minimum chip height in pixels when the candidate metrics are very small. */
        const val MIN_CHIP_HEIGHT_PX: Int = 24

        private const val DEFAULT_FALLBACK_SCREEN_WIDTH_DP: Float = 360f

        /** Max chip width as a fraction of the screen width. */
        private const val MAX_CHIP_WIDTH_FRACTION: Float = 0.72f

        /** Max tooltip width as a fraction of the screen width. */
        private const val MAX_TOOLTIP_WIDTH_FRACTION: Float = 0.85f

        /**
         * All three checks must pass: the flag is on, the SDK is at least R (API 30), and the
         * input type is not TYPE_NULL. For example, a TYPE_NULL field on API 33 is rejected, and
         * so is any field on API 29.
         */
        fun isEditorEligible(
            sdkInt: Int,
            inputType: Int,
            inlineAutofillEnabled: Boolean = true,
        ): Boolean {
            if (!inlineAutofillEnabled) return false
            if (sdkInt < MIN_SUPPORTED_SDK) return false
            return inputType != InputType.TYPE_NULL
        }

        /**
         * Scales the candidate chip height to pixels, never below [MIN_CHIP_HEIGHT_PX].
         */
        fun computeChipHeightPx(metrics: KeyboardMetrics, density: Float): Int {
            // Density is floored at 0.75. For example, value 8 at density 1.0 gives 8, which is
            // raised to 24, and value 32 at density 2.0 gives 64.
            val safeDensity = density.coerceAtLeast(0.75f)
            return (metrics.candidateChipHeight.value * safeDensity)
                .roundToInt()
                .coerceAtLeast(MIN_CHIP_HEIGHT_PX)
        }

        /**
         * Pure geometry/style plan for an inline suggestions request.
         */
        fun buildRequestPlan(
            metrics: KeyboardMetrics,
            density: Float,
            screenWidthPx: Int,
            isDarkTheme: Boolean = false,
            maxSuggestionCount: Int = DEFAULT_MAX_SUGGESTIONS,
        ): InlineRequestPlan {
            val safeDensity = density.coerceAtLeast(0.75f)
            // A non-positive width falls back to 360 times density. At density 2.0 that is 720 px,
            // so chips cap at 518 px and tooltips at 612 px.
            val effectiveScreenPx = if (screenWidthPx > 0) {
                screenWidthPx
            } else {
                (DEFAULT_FALLBACK_SCREEN_WIDTH_DP * safeDensity).roundToInt()
            }
            // Clamped into 1..12, so a request of 0 becomes 1 and a request of 20 becomes 12.
            val safeCount = maxSuggestionCount.coerceIn(1, MAX_SUGGESTIONS_LIMIT)
            val chipHeightPx = computeChipHeightPx(metrics, safeDensity)
            // Raising the cap to the chip height keeps maxWidth at or above minWidth, which equals
            // the chip height. On a 20 px screen, 0.72 × 20 ≈ 14 becomes 24.
            val maxChipWidthPx = (effectiveScreenPx * MAX_CHIP_WIDTH_FRACTION)
                .roundToInt()
                .coerceAtLeast(chipHeightPx)
            val tooltipMaxWidthPx = (effectiveScreenPx * MAX_TOOLTIP_WIDTH_FRACTION)
                .roundToInt()
                .coerceAtLeast(chipHeightPx)
            val chipBounds = InlineChipSizeBoundsPx(
                minWidthPx = chipHeightPx,
                maxWidthPx = maxChipWidthPx,
                heightPx = chipHeightPx,
            )
            val tooltipBounds = InlineChipSizeBoundsPx(
                minWidthPx = chipHeightPx,
                maxWidthPx = tooltipMaxWidthPx,
                heightPx = chipHeightPx,
            )
            // regularChipSpecs holds safeCount copies of the same bounds, one per allowed
            // suggestion.
            return InlineRequestPlan(
                maxSuggestionCount = safeCount,
                regularChipSpecs = List(safeCount) { chipBounds },
                tooltipSpec = tooltipBounds,
                styleSpec = JetpackInlineStyleSpec(isDarkTheme = isDarkTheme),
                isDarkTheme = isDarkTheme,
            )
        }
    }

    /**
     * Ids rise by one on every start, finish, clear or new response, and inflation callbacks must
     * match the current id.
     */
    private var activeSessionId: Long = 0L
    /**
     * Slot indices still awaiting an inflation callback; non-empty means hasPendingInflation is
     * true.
     */
    private var pendingSlotIndices: MutableSet<Int> = mutableSetOf()
    /**
     * Successful chips keyed by descriptor index, so a repeat callback for one index replaces the
     * earlier chip.
     */
    private val completedByIndex: MutableMap<Int, InflatedInlineChip> = mutableMapOf()
    /**
     * Guards the id, both collections and writes to _state, so the published state always matches
     * the current session.
     */
    private val lock = Any()

    private val _state = MutableStateFlow(InlineAutofillUiState())
    val state: StateFlow<InlineAutofillUiState> = _state.asStateFlow()

    /**
     * Starts a new editor session and records whether inline autofill applies to it.
     */
    fun onStartInputSession(
        sdkInt: Int,
        inputType: Int,
        inlineAutofillEnabled: Boolean = true,
    ): Long {
        return synchronized(lock) {
            val nextSessionId = activeSessionId + 1
            activeSessionId = nextSessionId
            pendingSlotIndices.clear()
            completedByIndex.clear()
            _state.value = InlineAutofillUiState(
                sessionId = nextSessionId,
                isEligibleEditor = isEditorEligible(
                    sdkInt = sdkInt,
                    inputType = inputType,
                    inlineAutofillEnabled = inlineAutofillEnabled,
                ),
            )
            nextSessionId
        }
    }

    /**
     * Ends the session like onStartInputSession, but resets the state to defaults, so eligibility
     * reads false until the next start.
     */
    fun onFinishInputSession(): Long {
        return synchronized(lock) {
            val nextSessionId = activeSessionId + 1
            activeSessionId = nextSessionId
            pendingSlotIndices.clear()
            completedByIndex.clear()
            _state.value = InlineAutofillUiState(sessionId = nextSessionId)
            nextSessionId
        }
    }

    /** Clears displayed chips while keeping the current editor-session eligibility state. */
    fun clearSuggestions() {
        synchronized(lock) {
            val nextSessionId = activeSessionId + 1
            activeSessionId = nextSessionId
            pendingSlotIndices.clear()
            completedByIndex.clear()
            // Bumping the id makes any in-flight inflation callbacks stale. The copy keeps
            // isEligibleEditor from the session start.
            _state.value = _state.value.copy(
                sessionId = nextSessionId,
                hasPendingInflation = false,
                regularChips = emptyList(),
                pinnedActionChips = emptyList(),
                isDismissedByUser = false,
            )
        }
    }

    fun dismissCurrentSuggestions() {
        synchronized(lock) {
            val current = _state.value
            // Does nothing when there is nothing shown or pending. Set during pending inflation,
            // the flag survives the later onSuggestionInflated copies and hides the chips when
            // they land; a new response or a clear resets it.
            if (current.totalChipCount > 0 || current.hasPendingInflation) {
                _state.value = current.copy(isDismissedByUser = true)
            }
        }
    }

    /**
     * Visibility rule for the inline autofill strip.
     * Composing state always takes precedence.
     */
    fun shouldShowInlineStrip(isComposing: Boolean): Boolean {
        // Even when chips exist and are not dismissed, composing text hides the strip.
        if (isComposing) return false
        return state.value.hasVisibleSuggestions
    }

    /**
     * Builds a semantic plan using current layout metrics and config.
     * Returns null when the editor is not eligible for inline autofill.
     */
    fun createRequestForAdapter(
        sdkInt: Int,
        inputType: Int,
        metrics: KeyboardMetrics,
        density: Float,
        screenWidthPx: Int,
        isDarkTheme: Boolean = false,
        maxSuggestions: Int = DEFAULT_MAX_SUGGESTIONS,
        inlineAutofillEnabled: Boolean = true,
    ): InlineRequestPlan? {
        val eligible = isEditorEligible(
            sdkInt = sdkInt,
            inputType = inputType,
            inlineAutofillEnabled = inlineAutofillEnabled,
        )
        if (!eligible) return null
        return buildRequestPlan(
            metrics = metrics,
            density = density,
            screenWidthPx = screenWidthPx,
            isDarkTheme = isDarkTheme,
            maxSuggestionCount = maxSuggestions,
        )
    }

    /**
     * Creates a platform request through [adapter] when the editor is eligible.
     */
    fun <TRequest, TResponse> createPlatformRequestWithAdapter(
        adapter: InlineAutofillPlatformAdapter<TRequest, TResponse>,
        sdkInt: Int,
        inputType: Int,
        metrics: KeyboardMetrics,
        density: Float,
        screenWidthPx: Int,
        isDarkTheme: Boolean = false,
        maxSuggestions: Int = DEFAULT_MAX_SUGGESTIONS,
        inlineAutofillEnabled: Boolean = true,
    ): TRequest? {
        // Returns null without calling the adapter when the editor fails the eligibility check.
        val plan = createRequestForAdapter(
            sdkInt = sdkInt,
            inputType = inputType,
            metrics = metrics,
            density = density,
            screenWidthPx = screenWidthPx,
            isDarkTheme = isDarkTheme,
            maxSuggestions = maxSuggestions,
            inlineAutofillEnabled = inlineAutofillEnabled,
        ) ?: return null
        return adapter.buildPlatformRequest(plan)
    }

    /** Starts a new inflation session for [descriptors] and returns its session id. */
    fun beginResponseInflation(descriptors: List<InlineSuggestionDescriptor>): Long {
        return synchronized(lock) {
            val nextSessionId = activeSessionId + 1
            activeSessionId = nextSessionId
            pendingSlotIndices.clear()
            completedByIndex.clear()

            // Duplicate descriptor indices collapse into one pending slot, which the first
            // callback for that index clears.
            if (descriptors.isNotEmpty()) {
                descriptors.forEach { pendingSlotIndices += it.index }
                // Eligibility is forced true here, even if the session start marked the editor
                // ineligible.
                _state.value = _state.value.copy(
                    sessionId = nextSessionId,
                    isEligibleEditor = true,
                    hasPendingInflation = true,
                    regularChips = emptyList(),
                    pinnedActionChips = emptyList(),
                    isDismissedByUser = false,
                )
            } else {
                // An empty response still starts a new session and clears any chips, so earlier
                // callbacks go stale and the strip hides.
                _state.value = _state.value.copy(
                    sessionId = nextSessionId,
                    hasPendingInflation = false,
                    regularChips = emptyList(),
                    pinnedActionChips = emptyList(),
                    isDismissedByUser = false,
                )
            }
            nextSessionId
        }
    }

    /**
     * Called by adapter when a suggestion slot is inflated or cancelled.
     * Returns false when the response is stale and should be ignored.
     */
    fun onSuggestionInflated(
        sessionId: Long,
        descriptor: InlineSuggestionDescriptor,
        view: InlineContentView? = null,
        widthPx: Int = 0,
        heightPx: Int = 0,
        inflationSucceeded: Boolean = true,
    ): Boolean {
        synchronized(lock) {
            // A callback from an earlier session, after a clear, finish or newer response, leaves
            // the state unchanged.
            if (sessionId != activeSessionId) {
                return false
            }
            pendingSlotIndices.remove(descriptor.index)
            // A failed or cancelled slot leaves pending but adds no chip. If every slot fails,
            // pending ends with no chips and nothing is visible.
            if (inflationSucceeded) {
                completedByIndex[descriptor.index] = InflatedInlineChip(
                    descriptor = descriptor,
                    view = view,
                    widthPx = widthPx,
                    heightPx = heightPx,
                )
            }

            // Sorting by index makes chip order independent of callback order. For example,
            // callbacks for 2, 0, 1 still yield 0, 1, 2.
            val sortedByIndex = completedByIndex.values.sortedBy { it.descriptor.index }
            val pinned = mutableListOf<InflatedInlineChip>()
            val regular = mutableListOf<InflatedInlineChip>()
            sortedByIndex.forEach { chip ->
                if (chip.descriptor.isPinnedOrAction) pinned += chip else regular += chip
            }

            // copy keeps isEligibleEditor and isDismissedByUser, so a dismissal made mid-inflation
            // stays in force.
            _state.value = _state.value.copy(
                sessionId = sessionId,
                hasPendingInflation = pendingSlotIndices.isNotEmpty(),
                regularChips = regular,
                pinnedActionChips = pinned,
            )
            return true
        }
    }

    /**
     * Builds an API30 request when [inputType] qualifies for inline chips.
     * Returns null on pre-R systems or ineligible fields.
     */
    fun createInlineSuggestionsRequest(
        inputType: Int,
        metrics: KeyboardMetrics,
        density: Float,
        screenWidthPx: Int,
        isDarkTheme: Boolean = false,
        maxSuggestions: Int = DEFAULT_MAX_SUGGESTIONS,
        inlineAutofillEnabled: Boolean = true,
    ): InlineSuggestionsRequest? {
        // Uses the running device's SDK level, so on pre-R devices this always returns null.
        return createPlatformRequestWithAdapter(
            adapter = Android11InlineAutofillAdapter,
            sdkInt = Build.VERSION.SDK_INT,
            inputType = inputType,
            metrics = metrics,
            density = density,
            screenWidthPx = screenWidthPx,
            isDarkTheme = isDarkTheme,
            maxSuggestions = maxSuggestions,
            inlineAutofillEnabled = inlineAutofillEnabled,
        )
    }

    /**
     * Applies a platform response and populates [state] with inflated chips.
     * Returns true when the platform delivered at least one suggestion.
     */
    fun onInlineSuggestionsResponse(
        response: InlineSuggestionsResponse,
        context: Context,
        metrics: KeyboardMetrics,
        density: Float,
        callbackExecutor: Executor = context.mainExecutor,
        zOrderOnTop: Boolean = true,
    ): Boolean {
        // Uses the same density floor and 24 px minimum as the request plan, so inflated chips
        // match the requested height.
        val chipHeightPx = computeChipHeightPx(metrics, density)
        Android11InlineAutofillAdapter.inflateResponseIntoController(
            controller = this,
            response = response,
            context = context,
            chipHeightPx = chipHeightPx,
            callbackExecutor = callbackExecutor,
            zOrderOnTop = zOrderOnTop,
        )
        // Reflects only whether the response listed suggestions. Inflation results reach state
        // later, through onSuggestionInflated.
        return response.inlineSuggestions.isNotEmpty()
    }
}
