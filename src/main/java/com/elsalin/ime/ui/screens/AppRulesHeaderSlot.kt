/*
 * Renders the caller's header composable as it is, adding no layout.
 */
package com.elsalin.ime.ui.screens

import androidx.compose.runtime.Composable

// 列表头部 item：直接渲染外部传入的标题槽。
@Composable
internal fun AppRulesHeaderSlot(
    headerSlot: @Composable () -> Unit,
) {
    headerSlot()
}
