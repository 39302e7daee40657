/*
 * Renders the inside of a photo-picking button from two shared Compose states. While
 * isImportingPhoto is true it shows a small white progress ring; otherwise it shows an add icon. A
 * label follows, chosen by whether wallpaperFile is blank. Both values are read inside the
 * composable, so changing either state from outside redraws the content.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.elsalin.ime.i18n.tr

/**
 * 相册选图按钮内容：导入中显示进度圈，否则显示加号；文案随是否已有背景图切换。
 */
class ImportPhotoButtonContentState(
    private val isImportingPhoto: androidx.compose.runtime.MutableState<Boolean>,
    private val wallpaperFile: androidx.compose.runtime.MutableState<String>
) {
    @Composable
    fun RowScope.ImportPhotoButtonContent() {
        if (isImportingPhoto.value) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(15.dp),
                        strokeWidth = 2.dp,
                        color = Color.White
                    )
                    // The ring is 15dp and gets a 6dp gap, while the icon is 16dp and gets a 4dp
                    // gap.
                    Spacer(Modifier.width(6.dp))
                } else {
                    Icon(Icons.Default.Add, null, modifier = Modifier.size(16.dp))
                    Spacer(Modifier.width(4.dp))
                }
            // tr receives the Simplified Chinese, English and Traditional Chinese variants in that
            // order.
            Text(
                if (wallpaperFile.value.isBlank()) {
                    // A blank path, including one made only of spaces, counts as no background
                    // chosen yet, so the label asks the user to pick a photo.
                    tr(
                        "从相册选图做背景（自动取色）",
                        "Pick Photo (Auto Palette)",
                        "從相簿選圖做背景（自動取色）"
                    )
                } else {
                    // Any non-blank path means a background is already set, so the label offers to
                    // change it.
                    tr(
                        "更换相册背景图",
                        "Change Photo",
                        "更換相簿背景圖"
                    )
                },
                fontSize = 12.5.sp
            )
    }
}
