package com.elsalin.ime

import androidx.compose.ui.graphics.vector.ImageVector

/** 导航标签项的数据模型。 */
data class NavTabItem(
    val index: Int,
    val label: String,
    val icon: ImageVector,
)
