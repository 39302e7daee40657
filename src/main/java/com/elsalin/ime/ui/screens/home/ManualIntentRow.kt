/*
 * Lays out a full-width row of three pills for the dictate, help-write and translate modes, and
 * marks as selected the pill whose mode equals manualIntent. The row holds no state of its own.
 * Each pill only hands its mode to onSelectManualIntent, so the highlight moves only once the
 * caller supplies a new manualIntent.
 */
package com.elsalin.ime.ui.screens.home

import com.elsalin.ime.ui.screens.PlaygroundIntentPill
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.elsalin.ime.data.VoiceIntentMode
import com.elsalin.ime.i18n.tr

@Suppress("FunctionNaming")
internal data class ManualIntentRow(
    val manualIntent: VoiceIntentMode,
    val onSelectManualIntent: (VoiceIntentMode) -> Unit,
    val translateTarget: String,
) {
    @Composable
    operator fun invoke(composer: Composer? = null, changed: Int = 0) {
        // The pills share the row width left after the 4 dp gaps. With weights 1, 1 and 1.25, the
        // translate pill gets 1.25/3.25 of it (about 38%) and each of the others about 31%.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(3.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top,
        ) {
            PlaygroundIntentPill(
                label = tr("口述净写", "Dictate", "口述淨寫"),
                selected = manualIntent == VoiceIntentMode.DICTATE,
                onClick = { onSelectManualIntent(VoiceIntentMode.DICTATE) },
                modifier = Modifier.weight(1f),
            )
            PlaygroundIntentPill(
                label = tr("帮我写", "Help Write", "幫我寫"),
                selected = manualIntent == VoiceIntentMode.HELP_ME_WRITE,
                onClick = { onSelectManualIntent(VoiceIntentMode.HELP_ME_WRITE) },
                modifier = Modifier.weight(1f),
            )
            // translateTarget is inserted as given into all three label variants. It only changes
            // the label text, never the mode that is sent.
            PlaygroundIntentPill(
                label = tr("快译 ($translateTarget)", "Translate ($translateTarget)", "快譯 ($translateTarget)"),
                selected = manualIntent == VoiceIntentMode.TRANSLATE,
                onClick = { onSelectManualIntent(VoiceIntentMode.TRANSLATE) },
                modifier = Modifier.weight(1.25f),
            )
        }
    }
}
