/*
 * Draws a small bold caption in the given accent colour. Its wording depends only on isPermPro,
 * and each choice is passed to tr as three localized variants.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.elsalin.ime.i18n.tr

/** Manage / benefits label drawn in the accent colour. */
class GeneralSettingsManageLabel(
    private val isPermPro: Boolean,
    private val accent: Color,
) {
    @Composable
    operator fun invoke() {
        // isPermPro is fixed at construction, so showing the other wording needs a new instance.
        // Nothing here holds state, and every recomposition draws the same text.
        Text(
            if (isPermPro) tr("查看权益", "Benefits", "查看權益")
            else tr("管理 / 兑换", "Manage", "管理"),
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
            style = MaterialTheme.typography.labelSmall,
            color = accent,
            fontWeight = FontWeight.Bold,
        )
    }
}
