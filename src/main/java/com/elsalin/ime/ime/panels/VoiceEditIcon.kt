/*
 * Draws the voice-pen icon at 19 dp times the given scale, with a tint that depends on palette and
 * selection state.
 */
package com.elsalin.ime.ime.panels

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.elsalin.ime.ime.ImeUiState
import com.elsalin.ime.ui.components.TypeFreeIcons
import com.elsalin.ime.ui.theme.TypeFreeKeyboardPalette

@Composable
internal fun VoiceEditIcon(
    uiState: ImeUiState,
    palette: TypeFreeKeyboardPalette,
    scale: Float,
) {
    Icon(
        imageVector = TypeFreeIcons.voicePen,
        contentDescription = "帮我写 / 语音编辑",
        modifier = Modifier.size((19.dp) * scale),
        tint = if (uiState.hasIgnoredSelection) palette.onPrimaryMic else palette.keyTextPrimary,
    )
}
