/*
 * Connects Codetable user-phrase editing to the shared editor section, turning state holders into
 * plain values and a callback that stores results in the caller's feedback state.
 */
package com.elsalin.ime.ui.screens

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.elsalin.ime.ime.engine.RimeDataManager
import com.elsalin.ime.ime.engine.RimeDeploymentState

/** 用户词条查看与编辑（Codetable） */
@Composable
internal fun CodetableUserPhraseEditor(
    context: Context,
    rimeDataManager: RimeDataManager,
    schemaId: String,
    rimeDeployState: RimeDeploymentState,
    metadataVersion: State<Long>,
    isDeploying: Boolean,
    feedbackMessage: MutableState<Pair<Boolean, String>?>
) {
    // Reading .value here subscribes this composable to the version, so a bump recomposes it and
    // the editor receives the new number.
    val metadataVersionValue = metadataVersion.value
    // onResult is remembered so that its identity stays stable across recompositions.
    UserPhraseEditorSection(
        context = context,
        manager = rimeDataManager,
        schemaId = schemaId,
        deployState = rimeDeployState,
        metadataVersion = metadataVersionValue,
        isDeploying = isDeploying,
        onResult = remember {
            { ok: Boolean, msg: String ->
                feedbackMessage.value = ok to msg
            }
        }
    )
}
