package com.elsalin.ime.ui.theme

import com.elsalin.core.theme.ThemeColorTokens

/** 匯入桌布的解析結果：檔名、擷取出的色彩 token 與建議的暗化透明度。 */
data class ImportedWallpaperResult(
    val fileName: String,
    val extractedTokens: ThemeColorTokens,
    val suggestedDimAlpha: Float,
)
