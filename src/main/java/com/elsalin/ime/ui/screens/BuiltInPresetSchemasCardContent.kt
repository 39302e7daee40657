/*
 * Renders the body of the preset-schema install card: a faint divider above the shared install
 * section. It passes the context, data manager, repository and deploying flag straight through,
 * and turns each install result into an (ok, message) pair stored in the caller's feedback state,
 * which the caller then displays.
 */
package com.elsalin.ime.ui.screens

import android.content.Context
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import com.elsalin.ime.data.AppRepository
import com.elsalin.ime.ime.engine.RimeDataManager

/** 预置方案统一安装入口 */
@Composable
internal fun AnimatedVisibilityScope.BuiltInPresetSchemasCardContent(
    context: Context,
    rimeDataManager: RimeDataManager,
    repository: AppRepository,
    isDeploying: Boolean,
    feedbackMessage: MutableState<Pair<Boolean, String>?>
) {
    // Children are spaced 10 dp apart, so the divider and the install section never touch.
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        HorizontalDivider(
            color = MaterialTheme.colorScheme.outline.copy(alpha = 0.25f)
        )

        // The lambda is remembered, so recomposition passes the same instance. It captures the
        // MutableState object rather than its value, so a failed install still writes false to msg
        // into the caller's state.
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
}
