/*
 * Wraps the shared preset install section for the Codetable area of advanced settings and adds no
 * layout of its own.
 */
package com.elsalin.ime.ui.screens

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.elsalin.ime.data.AppRepository
import com.elsalin.ime.ime.engine.RimeDataManager

/** Codetable 预置方案安装区（高级设置复用统一预置入口） */
@Composable
internal fun CodetableInstallSection(
    context: Context,
    rimeDataManager: RimeDataManager,
    repository: AppRepository,
    isDeploying: Boolean,
    feedbackMessage: MutableState<Pair<Boolean, String>?>
) {
    // The remembered callback stores ok to msg in feedbackMessage, replacing any earlier message,
    // exactly as the card version does.
    PresetSchemaInstallSection(
        context = context,
        manager = rimeDataManager,
        repository = repository,
        isDeploying = isDeploying,
        onResult = remember {
            { ok: Boolean, msg: String ->
                feedbackMessage.value = ok to msg
            }
        }
    )
}
