/*
 * Captures the poster layer to a bitmap, saves it to the gallery and reports the result in a short
 * toast, clearing isExporting on success and on failure.
 */
package com.elsalin.ime.ui.screens.insights

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.layer.GraphicsLayer

import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.i18n.AppStrings

internal suspend fun savePosterAction(
    layer: GraphicsLayer,
    lang: AppLang,
    context: Context,
    isExporting: MutableState<Boolean>
) {
    runCatching {
        val bitmap = capturePosterBitmap(layer, lang)
        // The finally recycles the bitmap whether saving succeeds or throws, and runCatching still
        // routes any throw to onFailure.
        try {
            savePosterToGallery(context, bitmap, lang)
        } finally {
            bitmap.recycle()
        }
    }.onSuccess { message ->
        isExporting.value = false
        // The toast text is the string that savePosterToGallery returned.
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }.onFailure {
        isExporting.value = false
        // Falls back to a try-again hint when the exception has no message.
        Toast.makeText(
            context,
            AppStrings.pick(lang, "保存失败：${it.message ?: "请稍后重试"}", "Save failed: ${it.message ?: "Please try again"}", "儲存失敗：${it.message ?: "請稍後重試"}"),
            Toast.LENGTH_SHORT
        ).show()
    }
}
