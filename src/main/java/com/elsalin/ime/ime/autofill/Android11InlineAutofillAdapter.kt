/*
 * Converts an InlineRequestPlan into a platform inline suggestions request, and converts the
 * platform's response back into descriptors and inflated views for an InlineAutofillController.
 * Requests share one style bundle across every chip size and the tooltip size. Each suggestion is
 * described by toDescriptor using its position in the response. Inflation opens a controller
 * session first, then reports every per-suggestion result under that session id.
 */
package com.elsalin.ime.ime.autofill

import android.content.Context
import android.os.Bundle
import android.os.LocaleList
import android.util.Size
import android.view.inputmethod.InlineSuggestion
import android.view.inputmethod.InlineSuggestionsRequest
import android.view.inputmethod.InlineSuggestionsResponse
import android.widget.inline.InlinePresentationSpec
import java.util.concurrent.Executor

/**
 * Android 11+ (API 30) builder/parser for [android.view.inputmethod.InlineSuggestionsRequest]
 * and [android.view.inputmethod.InlineSuggestionsResponse].
 */
object Android11InlineAutofillAdapter : InlineAutofillPlatformAdapter<
    InlineSuggestionsRequest,
    InlineSuggestionsResponse,
    > {

    /**
     * Puts the version list under the version key, plus a v1 bundle whose only entry is the style
     * marker flag set to true.
     */
    fun buildJetpackV1StyleBundle(styleSpec: JetpackInlineStyleSpec = JetpackInlineStyleSpec()): Bundle =
        Bundle().apply {
            putStringArrayList(
                "androidx.autofill.inline.ui.version:key",
                ArrayList(styleSpec.supportedVersions),
            )
            putBundle(
                "androidx.autofill.inline.ui.version:v1",
                Bundle().apply { putBoolean(styleSpec.styleMarkerKey, true) },
            )
        }

    /**
     * Width may range from minWidthPx to maxWidthPx while height stays fixed; for example, bounds
     * of 40 to 200 wide by 48 high give 40x48 and 200x48.
     */
    fun buildPresentationSpec(
        bounds: InlineChipSizeBoundsPx,
        styleBundle: Bundle,
    ): InlinePresentationSpec =
        InlinePresentationSpec.Builder(
            Size(bounds.minWidthPx, bounds.heightPx),
            Size(bounds.maxWidthPx, bounds.heightPx),
        )
            .setStyle(styleBundle)
            .build()

    override fun buildPlatformRequest(plan: InlineRequestPlan): InlineSuggestionsRequest {
        // One style bundle is built per request and reused for every regular spec and the tooltip
        // spec.
        val styleBundle = buildJetpackV1StyleBundle(plan.styleSpec)
        val regularSpecs = plan.regularChipSpecs.map { buildPresentationSpec(it, styleBundle) }
        val tooltipSpec = buildPresentationSpec(plan.tooltipSpec, styleBundle)

        return InlineSuggestionsRequest.Builder(regularSpecs)
            .setMaxSuggestionCount(plan.maxSuggestionCount)
            .setInlineTooltipPresentationSpec(tooltipSpec)
            .setSupportedLocales(LocaleList.getDefault())
            .build()
    }

    /**
     * Each descriptor's index is the suggestion's position in the response list.
     */
    override fun extractDescriptors(
        response: InlineSuggestionsResponse,
    ): List<InlineSuggestionDescriptor> =
        response.inlineSuggestions.mapIndexed { index, suggestion ->
            suggestion.toDescriptor(index)
        }

    fun inflateResponseIntoController(
        controller: InlineAutofillController,
        response: InlineSuggestionsResponse,
        context: Context,
        chipHeightPx: Int,
        callbackExecutor: Executor = context.mainExecutor,
        zOrderOnTop: Boolean = true,
    ): Long {
        val suggestions = response.inlineSuggestions
        val descriptors = suggestions.mapIndexed { index, suggestion ->
            suggestion.toDescriptor(index)
        }
        // The session opens before any inflation, so callbacks can report under requestId; an
        // empty response still opens a session and returns its id.
        val requestId = controller.beginResponseInflation(descriptors)

        if (suggestions.isEmpty()) {
            return requestId
        }

        val imeSafeWidth = -2
        val maxHeight = chipHeightPx
        // Each callback uses the descriptor captured for its own index, so results are matched by
        // suggestion rather than by arrival order.
        suggestions.forEachIndexed { index, suggestion ->
            val descriptor = descriptors[index]
            suggestion.inflate(
                context,
                Size(imeSafeWidth, maxHeight),
                callbackExecutor,
            ) { view ->
                if (view != null && zOrderOnTop) {
                    // runCatching swallows any failure here, so the controller is still notified
                    // below.
                    runCatching { view.setZOrderedOnTop(true) }
                }
                // A null view is reported as a failed inflation with zero width, and height is
                // always chipHeightPx rather than a measured value.
                controller.onSuggestionInflated(
                    sessionId = requestId,
                    descriptor = descriptor,
                    view = view,
                    widthPx = view?.measuredWidth ?: 0,
                    heightPx = maxHeight,
                    inflationSucceeded = view != null,
                )
            }
        }
        return requestId
    }

    private fun InlineSuggestion.toDescriptor(index: Int): InlineSuggestionDescriptor {
        val compatInfo = info
        // Any type other than the action string, including an unrecognized one, becomes a plain
        // suggestion.
        val kind = when (compatInfo.type) {
            "android:autofill:action" -> InlineSuggestionKind.ACTION
            else -> InlineSuggestionKind.SUGGESTION
        }
        // Unrecognized source strings map to UNKNOWN instead of failing.
        val source = when (compatInfo.source) {
            "android:autofill" ->
                InlineSuggestionSource.AUTOFILL
            "android:platform" ->
                InlineSuggestionSource.PLATFORM
            else -> InlineSuggestionSource.UNKNOWN
        }
        // Null autofill hints become an empty list.
        return InlineSuggestionDescriptor(
            index = index,
            kind = kind,
            source = source,
            isPinned = compatInfo.isPinned,
            autofillHints = compatInfo.autofillHints.orEmpty().toList(),
        )
    }
}
