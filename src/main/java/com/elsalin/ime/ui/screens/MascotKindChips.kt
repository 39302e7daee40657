/*
 * Shows one filter chip per listed overhang mascot kind, each with a localized label. A chip is
 * selected when its kind equals the shared mutable state. Clicking a chip writes its kind into
 * that state and then calls the draft-edit callback.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.elsalin.core.theme.OverhangMascotKind
import com.elsalin.ime.i18n.tr

internal class MascotKindChips(
    private val mascotKind: MutableState<OverhangMascotKind>,
    private val onUserEditedDraft: () -> Unit,
) {
    @Composable
    fun FlowRowScope.Content() {
        // The list order sets the chip order on screen. A kind left out of this list cannot be
        // picked here, and if the state holds such a kind, no chip shows as selected.
        listOf(
            OverhangMascotKind.NONE to tr("关闭", "None", "關閉"),
            OverhangMascotKind.PIXEL_CAT to tr("ฅ 像素小猫", "ฅ Pixel Cat", "ฅ 像素小貓"),
            OverhangMascotKind.CYBER_COMBO to tr("⚡ 赛博连击", "⚡ Cyber Sync", "⚡ 賽博連擊"),
            OverhangMascotKind.ZEN_WOODFISH to tr("◉ 功德木鱼", "◉ Zen Woodfish", "◉ 功德木魚"),
            OverhangMascotKind.ZONAI_PULSE to tr("◈ 秘石共鸣", "◈ Relic Pulse", "◈ 秘石共鳴"),
        ).forEach { (kind, label) ->
            FilterChip(
                selected = mascotKind.value == kind,
                onClick = {
                    mascotKind.value = kind
                    onUserEditedDraft()
                },
                label = { Text(label) },
            )
        }
    }
}
