/*
 * Draws the English keyboard chip's label at 12sp, bold only while isEnglishQwertyActive is true
 * and medium weight otherwise.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.elsalin.ime.i18n.tr

class EnglishChipText(
    private val isEnglishQwertyActive: Boolean,
) {
    @Composable
    fun Content() {
        // The text is fixed and comes from tr in three scripts, not from a parameter.
        Text(
            text = tr(
                "英文键盘",
                "English",
                "英文鍵盤",
            ),
            fontSize = 12.sp,
            fontWeight = if (isEnglishQwertyActive) FontWeight.Bold else FontWeight.Medium,
        )
    }
}
