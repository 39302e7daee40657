/*
 * Renders the button that accepts the first-model-ready prompt. On click it hides the prompt,
 * switches the offline config to hybrid mode with the ready model's slot turned on and that model
 * selected, and then shows a localized confirmation toast. The slot of the prompt's model decides
 * which on-switch and selection field change.
 */
package com.elsalin.ime.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.elsalin.core.offline.LocalModelSlot
import com.elsalin.core.offline.OfflineMode
import com.elsalin.ime.data.AppRepository
import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.i18n.AppStrings
import com.elsalin.ime.i18n.tr

@Composable
internal fun EnableHybridModeButton(
    prompt: FirstModelReadyPrompt,
    repository: AppRepository,
    context: Context,
    lang: AppLang,
    firstReadyPrompt: MutableState<FirstModelReadyPrompt?>,
) {
    Button(
        onClick = {
            val model = prompt.model
            firstReadyPrompt.value = null
            repository.updateOfflineConfig { current ->
                when (model.slot) {
                    // For example, an ASR model sets asrSlotOn and selects its own id, while
                    // slmSlotOn and selectedSlmModelId keep their current values.
                    LocalModelSlot.ASR -> current.copy(
                        mode = OfflineMode.HYBRID,
                        asrSlotOn = true,
                        selectedAsrModelId = model.id,
                    )
                    LocalModelSlot.SLM -> current.copy(
                        mode = OfflineMode.HYBRID,
                        slmSlotOn = true,
                        selectedSlmModelId = model.id,
                    )
                }
            }
            Toast.makeText(
                context,
                AppStrings.pick(
                    lang,
                    "✓ 已开启混合模式并启用本机模型",
                    "✓ Enabled Hybrid Mode with local model",
                    "✓ 已開啟混合模式並啟用本機模型",
                ),
                Toast.LENGTH_SHORT,
            ).show()
        },
    ) { Text(tr("立即开启", "Enable Now", "立即開啟")) }
}
