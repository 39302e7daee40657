/*
 * Renders the bold label text for the keyboard-selection button, in three language variants.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.elsalin.ime.i18n.tr

/**
 * The RowScope receiver restricts it to a Row, such as a Button's content slot.
 */
@Composable
internal fun RowScope.SelectKeyboardButtonLabel() {
    Text(
        tr("调出键盘选择菜单", "Select TypeFree Keyboard", "叫出鍵盤選擇選單"),
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.titleSmall,
    )
}
