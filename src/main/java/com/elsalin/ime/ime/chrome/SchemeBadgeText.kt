/*
 * Labels the input-scheme badge: in English it shows the badge plus Type in Chinese mode and ABC
 * otherwise, and in any other language the badge with the Chinese suffix regardless of mode.
 */
package com.elsalin.ime.ime.chrome

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.ime.ImeUiState

@Composable
internal fun SchemeBadgeText(
    color: Color,
    appLang: AppLang,
    uiState: ImeUiState,
    schemeBadge: String,
) {
    Text(
        text = if (appLang == AppLang.EN) {
            if (uiState.isFlypyChineseMode) "$schemeBadge Type" else "ABC"
        } else {
            "$schemeBadge 打字"
        },
        color = color,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
        maxLines = 1,
    )
}
