/*
 * Sealed, so a when over it must cover every case: local model, cloud, multimodal fallback, raw
 * passthrough, or blocked with a reason.
 */
package com.elsalin.core.offline

sealed interface TextRoute {
    data class Local(val modelId: String, val isFallbackTier: Boolean) : TextRoute
    data object Cloud : TextRoute
    data object CloudMultimodalTextFallback : TextRoute
    data object RawPassthrough : TextRoute
    data class Blocked(val reason: RouteBlockReason) : TextRoute
}
