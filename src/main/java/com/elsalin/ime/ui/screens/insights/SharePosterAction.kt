/*
 * Captures the poster layer to a bitmap, writes it to the share cache and launches a share intent
 * for that file, resetting isExporting on both paths.
 */
package com.elsalin.ime.ui.screens.insights

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.layer.GraphicsLayer

import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.i18n.AppStrings

internal suspend fun sharePosterAction(
    layer: GraphicsLayer,
    lang: AppLang,
    context: Context,
    isExporting: MutableState<Boolean>
) {
    runCatching {
        val bitmap = capturePosterBitmap(layer, lang)
        // The bitmap is recycled once the file is written, before the intent starts, so only the
        // file is kept.
        val file = try {
            writePosterToShareCache(context, bitmap)
        } finally {
            bitmap.recycle()
        }
        launchPosterShareIntent(context, file, lang)
    }.onSuccess {
        isExporting.value = false
    }.onFailure {
        isExporting.value = false
        Toast.makeText(
            context,
            AppStrings.pick(lang, "分享失败：${it.message ?: "请稍后重试"}", "Share failed: ${it.message ?: "Please try again"}", "分享失敗：${it.message ?: "請稍後重試"}"),
            Toast.LENGTH_SHORT
        ).show()
    }
}
