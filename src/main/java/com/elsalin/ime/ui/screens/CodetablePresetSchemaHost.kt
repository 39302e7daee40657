/*
 * Bridges PresetSchemaInstallSection to the screen's shared feedback state by turning each
 * reported outcome into a success-flag and message pair.
 */
package com.elsalin.ime.ui.screens

import android.content.Context

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.elsalin.ime.data.AppRepository
import com.elsalin.ime.ime.engine.RimeDataManager

import kotlin.Pair

@Composable
fun CodetablePresetSchemaHost(
    context: Context,
    manager: RimeDataManager,
    repository: AppRepository,
    isDeploying: Boolean,
    feedbackMessage: MutableState<Pair<Boolean, String>?>
) {
    // Keyless remember keeps one callback across recompositions, bound to the first
    // feedbackMessage passed in, so a later, different state object would not receive results.
    val onResult: (Boolean, String) -> Unit = remember {
        { isSuccess, msg -> feedbackMessage.value = isSuccess to msg }
    }
    PresetSchemaInstallSection(
        context = context,
        manager = manager,
        repository = repository,
        isDeploying = isDeploying,
        onResult = onResult
    )
}
