/*
 * Imports an image Uri as a photo wallpaper through ThemeWallpaperManager and copies the result
 * into the caller's theme draft state. The importing flag is cleared as soon as the import call
 * returns, on both success and failure. On a non-null result it sets the wallpaper file, extracted
 * color tokens, suggested dim and candidate border color. It may also rename the draft, then calls
 * onUserEditedDraft and shows a success toast. On a null result it only shows an error toast and
 * leaves every draft field unchanged.
 */
package com.elsalin.ime.ui.screens

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.elsalin.core.theme.ThemeColorTokens
import com.elsalin.core.theme.ThemeContrastAuditor
import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.i18n.AppStrings
import com.elsalin.ime.ui.theme.ThemeWallpaperManager

internal suspend fun importPhotoWallpaper(
    context: Context,
    uri: Uri,
    lang: AppLang,
    onUserEditedDraft: () -> Unit,
    isImportingPhoto: MutableState<Boolean>,
    wallpaperFile: MutableState<String>,
    workingColors: MutableState<ThemeColorTokens>,
    wallpaperDim: MutableFloatState,
    keyCapAlpha: MutableFloatState,
    candBorderArgb: MutableLongState,
    customHexInput: MutableState<String>,
    customName: MutableState<String>,
) {
    val result = ThemeWallpaperManager.importWallpaperFromUri(context, uri)
    isImportingPhoto.value = false
    if (result != null) {
        wallpaperFile.value = result.fileName
        workingColors.value = result.extractedTokens
        wallpaperDim.value = result.suggestedDimAlpha
        // Only key-cap alpha above 0.85 is lowered, and it drops to 0.52. For example, 0.9 becomes
        // 0.52, while 0.85 and 0.8 stay as they are.
        if (keyCapAlpha.value > 0.85f) keyCapAlpha.value = 0.52f
        candBorderArgb.value = result.extractedTokens.accentKeyBg
        // This reads the border value set on the line above, so the hex text field shows the same
        // color as the new candidate border.
        customHexInput.value = ThemeContrastAuditor.formatHexColor(candBorderArgb.value)
        // Rename only when the current name doesn't already mention a photo wallpaper.
        if (!customName.value.contains("壁纸") &&
            !customName.value.contains("Photo", ignoreCase = true)
        ) {
            customName.value = AppStrings.pick(
                lang,
                "我的相册壁纸皮肤",
                "My Photo Theme",
                "我的相簿桌布皮膚",
            )
        }
        // This runs after every draft field has been written, so the callback sees the complete
        // imported draft.
        onUserEditedDraft()
        Toast.makeText(
            context,
            AppStrings.pick(
                lang,
                "✓ 已导入相册图片并自动提取主题色盘",
                "✓ Photo imported & palette extracted",
                "✓ 已匯入相簿圖片並自動擷取色盤",
            ),
            Toast.LENGTH_SHORT,
        ).show()
    } else {
        Toast.makeText(
            context,
            AppStrings.pick(
                lang,
                "无法读取所选图片，请换一张重试",
                "Failed to read selected image",
                "無法讀取所選圖片，請換一張重試",
            ),
            Toast.LENGTH_SHORT,
        ).show()
    }
}
