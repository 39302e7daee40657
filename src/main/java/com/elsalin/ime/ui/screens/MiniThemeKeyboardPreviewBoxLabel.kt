/*
 * Renders the tiny caption on a mini theme keyboard preview: a fixed photo label when the theme
 * has a wallpaper image, otherwise the short sound pack name that soundPackShortLabel gives for
 * the spec's sound pack and language.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elsalin.core.theme.KeyboardThemeSpec
import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.i18n.tr
import com.elsalin.ime.ui.theme.TypeFreeKeyboardPalette

/**
 * Shared text setting that turns off the platform's extra font padding, so the 8 sp caption keeps
 * to its 9 sp line height without added space above and below.
 */
internal val miniLabelPlatform = PlatformTextStyle(includeFontPadding = false)

@Composable
internal fun MiniThemeKeyboardPreviewBoxLabel(spec: KeyboardThemeSpec, lang: AppLang, palette: TypeFreeKeyboardPalette) {
    val label =
        when {
            // The wallpaper check comes first; a path made only of whitespace counts as no
            // wallpaper, so that theme falls through to the sound pack label.
            spec.wallpaperLocalPath.isNotBlank() ->
                tr(zhCn = "图片", en = "Photo", zhHant = "圖片")
            else -> soundPackShortLabel(spec.soundPackId, lang)
        }
    Text(
        label,
        modifier = Modifier.padding(horizontal = 4.dp, vertical = 1.5.dp),
        style = TextStyle(
            color = palette.keyCapSecondaryText,
            fontSize = 8.sp,
            lineHeight = 9.sp,
            fontWeight = FontWeight.SemiBold,
            platformStyle = miniLabelPlatform,
        ),
    )
}
