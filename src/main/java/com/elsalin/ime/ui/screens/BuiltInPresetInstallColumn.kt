/*
 * Shows a faint divider above the preset install section and records each install result in a
 * shared state as a success flag and message pair. Each new result replaces the one before it. The
 * composable runs only inside an animated-visibility block, so the caller decides when it appears.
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import com.elsalin.ime.data.AppRepository
import com.elsalin.ime.ime.engine.RimeDataManager

/** 预设方案安装区块（分隔线 + 各预装方案安装按钮，安装结果写入反馈消息）。 */
internal class BuiltInPresetInstallColumn(
    private val context: Context, private val manager: RimeDataManager, private val repository: AppRepository, private val isDeploying: Boolean,
    private val state: MutableState<Pair<Boolean, String>?>,
) {
    /**
     * Declared as an extension on AnimatedVisibilityScope, so it can only be invoked from within
     * AnimatedVisibility content.
     */
    @Composable
    fun AnimatedVisibilityScope.invoke() = Column(
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Outline colour at 25% alpha keeps the separator subtle against the surface.
        HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = .25f))
        // isDeploying is passed through unchanged. The callback overwrites state, so an earlier
        // message is lost.
        PresetSchemaInstallSection(context, manager, repository, isDeploying,
            { success: Boolean, msg: String -> state.value = success to msg })
    }
}
