/*
 * Renders a text button that closes the first-model-ready prompt by setting the shared prompt
 * state to null, leaving the offline configuration unchanged.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.elsalin.ime.i18n.tr

@Composable
internal fun DismissPromptButton(
    firstReadyPrompt: MutableState<FirstModelReadyPrompt?>,
) {
    TextButton(onClick = { firstReadyPrompt.value = null }) { Text(tr("暂不开启", "Not Now", "暫不開啟")) }
}
