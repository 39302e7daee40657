/*
 * Describes the engine's deployment lifecycle as a closed set: idle, deploying with progress,
 * ready with dictionary and schema details, or failed with a message.
 */
package com.elsalin.ime.ime.engine

sealed interface RimeDeploymentState {
    data object Idle : RimeDeploymentState

    data class Deploying(val progress: Float, val message: String) : RimeDeploymentState

    /**
     * Only wordCount, hasFullRimeIce and activeSchemaId are required; the rest default to null,
     * zero or false.
     */
    data class Ready(
        val wordCount: Int,
        val hasFullRimeIce: Boolean,
        val activeSchemaId: String,
        val customSchemaName: String? = null,
        val deployDurationMs: Long = 0,
        val hasExtRimeIce: Boolean = false,
        val hasTencentRimeIce: Boolean = false,
        val activeGrammarModelId: String? = null,
    ) : RimeDeploymentState

    data class Error(val message: String) : RimeDeploymentState
}
