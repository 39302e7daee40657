/*
 * Lazy-list row with two buttons that act only by writing shared Compose state. One opens the
 * style editor for a brand-new style, and the other raises the flag that asks to confirm restoring
 * the default styles. The three MutableState holders are passed in, so the screen that owns them
 * decides how the editor and the confirmation react.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.elsalin.ime.data.ToneStyle
import com.elsalin.ime.i18n.tr

internal class StylesActionsItem(
    private val editingStyle: MutableState<ToneStyle?>,
    private val showStyleEditor: MutableState<Boolean>,
    private val showRestoreStylesConfirm: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        val editingStyle = editingStyle
        val showStyleEditor = showStyleEditor
        val showRestoreStylesConfirm = showRestoreStylesConfirm
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Clearing editingStyle before showing the editor opens it empty for a new style
            // instead of on the last one edited; EditStyleClick sets it to an existing style
            // instead.
            Button(
                onClick = {
                    editingStyle.value = null
                    showStyleEditor.value = true
                },
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(12.dp),
            ) {
                Text(tr("新建风格", "New Style", "新增風格"))
            }
            // This button does not reset styles itself; it only sets showRestoreStylesConfirm to
            // true.
            OutlinedButton(
                onClick = { showRestoreStylesConfirm.value = true },
                shape = RoundedCornerShape(12.dp),
            ) {
                Text(tr("恢复默认", "Reset", "恢復默認"))
            }
        }
    }
}
