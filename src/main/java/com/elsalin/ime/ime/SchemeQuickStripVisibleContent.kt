/*
 * Turns IME state and settings into the arguments of ToolPanelSchemeQuickStrip. Each of the
 * strip's callbacks is mapped to a matching ImeUiAction and sent through onAction.
 */
package com.elsalin.ime.ime

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.elsalin.ime.data.AppSettings
import com.elsalin.ime.data.DoublePinyinLayout
import com.elsalin.ime.data.InputScheme

@Composable
private fun AnimatedVisibilityScope.SchemeQuickStripVisibleContent(
    uiState: ImeUiState,
    settings: AppSettings,
    hasCustomSchema: Boolean,
    customSchemaName: String,
    onAction: (ImeUiAction) -> Unit,
) {
    val activeInputScheme = uiState.activeInputScheme
    val doublePinyinLayout = settings.doublePinyinLayout
    val toolPanelDoublePinyinSubOpen = uiState.isToolPanelDoublePinyinSubOpen
    // Each callback is remembered with onAction as its key. The strip gets the same lambda
    // instance on every recomposition and a new one only when onAction itself changes.
    val onSelectScheme = remember(onAction) { { scheme: InputScheme -> onAction(ImeUiAction.SelectInputScheme(scheme)) } }
    val onSelectLayout = remember(onAction) { { layout: DoublePinyinLayout -> onAction(ImeUiAction.SelectDoublePinyinLayout(layout)) } }
    val onToggleSub = remember(onAction) { { onAction(ImeUiAction.ToggleToolPanelDoublePinyinSub) } }
    ToolPanelSchemeQuickStrip(
        activeInputScheme,
        doublePinyinLayout,
        toolPanelDoublePinyinSubOpen,
        hasCustomSchema,
        customSchemaName,
        onSelectScheme,
        onSelectLayout,
        onToggleSub,
    )
}
