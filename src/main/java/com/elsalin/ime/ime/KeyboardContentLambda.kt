/*
 * Renders the keyboard by reading each Compose State's current value and passing it to
 * KeyboardScreen. Recomposition follows changes in any of those states.
 */
package com.elsalin.ime.ime

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.elsalin.ime.data.AppSettings
import com.elsalin.ime.data.ClipboardEntry
import com.elsalin.ime.data.ToneStyle
import com.elsalin.ime.theme.ResolvedThemeRuntimeState

internal class KeyboardContentLambda(
    private val activeStyle: ToneStyle,
    private val isAutoMatched: Boolean,
    private val service: TypeFreeInputMethodService,
    private val themeRuntime: ResolvedThemeRuntimeState,
    private val uiState: State<ImeUiState>,
    private val settingsState: State<AppSettings>,
    private val amplitudesState: State<List<Float>>,
    private val elapsedMsState: State<Long>,
    private val didPauseMediaState: State<Boolean>,
    private val clipboardItemsState: State<List<ClipboardEntry>>,
) {
    /**
     * Only this function reads the States, so state changes recompose this wrapper, not the code
     * that builds it.
     */
    @Composable
    operator fun invoke() {
        KeyboardScreen(
            uiState = uiState.value,
            settings = settingsState.value,
            activeStyle = activeStyle,
            fullScreenPeek = isAutoMatched,
            onPeekRatio = remember(service) {
                { service.audioRecorder.amplitudes.value.lastOrNull() ?: 0f }
            },
            peekRatios = amplitudesState.value,
            keyboardHeight = elapsedMsState.value,
            showClipboard = didPauseMediaState.value,
            clipboardEntries = clipboardItemsState.value,
            onAction = remember(service) { service::handleImeUiAction },
            spec = themeRuntime.effectiveLayout,
        )
    }
}
