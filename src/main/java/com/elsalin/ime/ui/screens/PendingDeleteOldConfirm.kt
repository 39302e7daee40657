package com.elsalin.ime.ui.screens

import com.elsalin.core.offline.LocalModelDescriptor

/**
 * 待确认删除旧模型的意图。
 */
internal data class PendingDeleteOldConfirm(
    val targetModel: LocalModelDescriptor,
    val oldModelId: String,
    val oldModelSizeBytes: Long,
    val availableBytes: Long,
    val requiredBytes: Long
)
