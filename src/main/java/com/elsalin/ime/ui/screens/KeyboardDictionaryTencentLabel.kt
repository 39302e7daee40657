/*
 * Renders the medium-weight 12 sp caption for the optional Tencent corpus, passing tr the same
 * three kinds of text.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.elsalin.ime.i18n.tr

@Composable
internal fun RowScope.KeyboardDictionaryTencentLabel(hasTencentIce: Boolean) {
    // When installed, the text states that and offers removal on tap; otherwise it offers the ~17
    // MB add-on.
    Text(
        if (hasTencentIce) tr("已安装腾讯词向量扩展库 · 点击卸载", "Tencent Corpus Installed · Tap to Remove", "已安裝騰訊詞向量擴充庫 · 點擊解除安裝") else tr("可选追加：腾讯词向量扩展库 (tencent · ~17 MB，含海量口语词)", "Optional Add-on: Tencent Colloquial Corpus (~17 MB)", "可選追加：騰訊詞向量擴充庫 (tencent · ~17 MB，含海量口語詞)"),
        fontSize = 12.sp,
        fontWeight = FontWeight.Medium
    )
}
