/*
 * Supplies the bold emerald text for continuing on the beta; the RowScope receiver means it can
 * only be called where a Row's scope is available.
 */
package com.elsalin.ime.pro

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.elsalin.ime.i18n.tr
import com.elsalin.ime.ui.theme.TypeFreeEmerald

@Composable
fun RowScope.ContinueBetaLabel() {
    Text(
        tr("继续使用早鸟公测版", "Continue Using Beta", "繼續使用早鳥公測版"),
        color = TypeFreeEmerald,
        fontWeight = FontWeight.Bold
    )
}
