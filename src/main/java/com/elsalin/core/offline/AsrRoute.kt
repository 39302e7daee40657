/*
 * Closed set of ASR routes: a local model by id, cloud, or none.
 */
package com.elsalin.core.offline

sealed interface AsrRoute {
    data class Local(val modelId: String) : AsrRoute
    data object Cloud : AsrRoute
    data object None : AsrRoute
}
