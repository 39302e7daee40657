/*
 * Renders the bold 12 sp caption of the full Rime-Ice lexicon button, passing tr simplified
 * Chinese, English and traditional Chinese texts.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.elsalin.ime.i18n.tr

@Composable
internal fun RowScope.KeyboardDictionaryFullLexiconLabel(
    hasFullIce: Boolean,
    hasExtIce: Boolean
) {
    // Update appears only when both flags are true, so hasFullIce true with hasExtIce false still
    // reads Download.
    Text(
        if (hasFullIce && hasExtIce) tr("更新完整雾凇扩展词库 (base + ext + others · ~16 MB)", "Update Full Rime-Ice Lexicon (~16 MB)", "更新完整霧凇擴充詞庫 (base + ext + others · ~16 MB)") else tr("下载完整雾凇扩展词库 (base + ext + others · ~16 MB)", "Download Full Rime-Ice Lexicon (~16 MB)", "下載完整霧凇擴充詞庫 (base + ext + others · ~16 MB)"),
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold
    )
}
