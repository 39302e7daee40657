package com.elsalin.ime.ime

/** T9 键帽弹窗预览：标签及其在根布局中的位置 */
internal data class T9PopupPreview(
    val token: Long,
    val label: String,
    val centerXInRootPx: Float,
    val keyTopInRootPx: Float,
)
