/*
 * Supplies the placeholder for the code input: a sample code when the Xiaohe schema flag is set,
 * otherwise a generic prompt.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.elsalin.ime.i18n.tr

internal class SchemaCodeHint(
    private val isXiaoheSchema: Boolean,
) {
    @Composable
    operator fun invoke() = Text(
        if (isXiaoheSchema) {
            // The sample code is identical in all three language variants.
            tr("如：uupb", "e.g. uupb", "如：uupb")
        } else {
            tr("输入当前方案对应的编码", "Enter code for this schema", "輸入目前方案對應的編碼")
        }
    )
}
