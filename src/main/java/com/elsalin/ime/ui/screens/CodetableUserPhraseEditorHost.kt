/*
 * Bridges UserPhraseEditorSection to the shared feedback state. It forwards the schema, deployment
 * state, deploying flag and metadata version as given, and stores each reported result in
 * feedbackMessage as a success-flag and message pair.
 */
package com.elsalin.ime.ui.screens

import android.content.Context

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.elsalin.ime.ime.engine.RimeDataManager
import com.elsalin.ime.ime.engine.RimeDeploymentState

import kotlin.Pair

@Composable
fun CodetableUserPhraseEditorHost(
    context: Context,
    manager: RimeDataManager,
    schemaId: String,
    deployState: RimeDeploymentState,
    isDeploying: Boolean,
    metadataVersion: Long,
    feedbackMessage: MutableState<Pair<Boolean, String>?>
) {
    // Keyless remember makes one lambda for the life of this composable, so results always go to
    // the feedbackMessage captured on first composition and replace any earlier message.
    val onResult: (Boolean, String) -> Unit = remember {
        { isSuccess, msg -> feedbackMessage.value = isSuccess to msg }
    }
    UserPhraseEditorSection(
        context = context,
        manager = manager,
        schemaId = schemaId,
        deployState = deployState,
        metadataVersion = metadataVersion,
        isDeploying = isDeploying,
        onResult = onResult
    )
}
