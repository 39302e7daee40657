/*
 * Emits one filter chip for each DoublePinyinLayout entry into the caller's FlowRow and highlights
 * the one matching the settings snapshot. Tapping a chip first persists settings that switch to
 * Rime double-pinyin with that layout. It then starts an IO coroutine that hands the layout to the
 * input engine and redeploys Rime data, in that order.
 */
package com.elsalin.ime.ui.screens

import com.elsalin.ime.TypeFreeApp
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import com.elsalin.ime.data.AppRepository
import com.elsalin.ime.data.AppSettings
import com.elsalin.ime.data.DoublePinyinLayout
import com.elsalin.ime.data.InputScheme
import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.i18n.AppStrings
import com.elsalin.ime.ui.theme.TypeFreeEmerald
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SchemeChipsContent(
    private val settings: AppSettings,
    private val lang: AppLang,
    private val repository: AppRepository,
    private val scope: CoroutineScope,
) {
    @Composable
    operator fun FlowRowScope.invoke() {
        DoublePinyinLayout.entries.forEach { layout ->
            val selected = settings.doublePinyinLayout == layout
            var label = AppStrings.doublePinyinLayoutLabel(layout, lang)
            // Layouts that need the extra key are marked with it
            if (layout.usesSemicolonKey) {
                label = "$label (;)"
            }
            FilterChip(
                selected = selected,
                onClick = remember(repository, layout, scope) {
                    {
                        repository.updateSettings {
                            // Picking a layout also turns on Rime, Chinese mode and the
                            // double-pinyin scheme, so tapping a chip while another scheme is
                            // active switches to this one.
                            it.copy(
                                rimeEnabled = true,
                                chineseModeEnabled = true,
                                inputScheme = InputScheme.RIME_DOUBLE_PINYIN_FLYPY,
                                doublePinyinLayout = layout,
                            )
                        }
                        // The job starts after updateSettings returns and runs off the main
                        // thread; setDoublePinyinLayout finishes before deploy because both run
                        // sequentially in one coroutine.
                        scope.launch(Dispatchers.IO) {
                            TypeFreeApp.instance.rimeInputEngine.setDoublePinyinLayout(layout)
                            TypeFreeApp.instance.rimeDataManager.deploy()
                        }
                    }
                },
                label = {
                    Text(
                        label,
                        fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
                    )
                },
                colors = FilterChipDefaults.filterChipColors(
                    selectedContainerColor = TypeFreeEmerald,
                    selectedLabelColor = Color.White,
                ),
            )
        }
    }
}
