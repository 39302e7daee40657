/*
 * Bridges ShadowRulesSection to the shared feedback state. The schema, deployment state and
 * metadata version pass through unchanged, and each reported result overwrites feedbackMessage
 * with a success-flag and message pair.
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
fun CodetableShadowRulesHost(
    context: Context,
    manager: RimeDataManager,
    schemaId: String,
    deployState: RimeDeploymentState,
    metadataVersion: Long,
    feedbackMessage: MutableState<Pair<Boolean, String>?>
) {
    // Each result replaces any earlier message. The remembered callback stays the same instance
    // and so keeps writing to the first feedbackMessage it captured.
    val onResult: (Boolean, String) -> Unit = remember {
        { isSuccess, msg -> feedbackMessage.value = isSuccess to msg }
    }
    ShadowRulesSection(
        context = context,
        manager = manager,
        schemaId = schemaId,
        deployState = deployState,
        metadataVersion = metadataVersion,
        onResult = onResult
    )
}
