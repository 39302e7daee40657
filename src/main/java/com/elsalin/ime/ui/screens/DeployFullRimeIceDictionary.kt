/*
 * Downloads the full Rime-Ice dictionary through RimeDataManager and tells the user the outcome in
 * a long toast in the chosen app language. A Ready result shows its word count, and every other
 * outcome ends in the failure toast. The function suspends, so it must be called from a coroutine.
 */
package com.elsalin.ime.ui.screens

import android.content.Context
import android.widget.Toast

import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.i18n.AppStrings
import com.elsalin.ime.ime.engine.RimeDataManager
import com.elsalin.ime.ime.engine.RimeDeploymentState

internal suspend fun deployFullRimeIceDictionary(
    rimeDataManager: RimeDataManager,
    context: Context,
    appLang: AppLang
) {
    try {
        // Suspends until the download finishes and yields a RimeDeploymentState, or throws, which
        // also leads to the catch below.
        val result = rimeDataManager.downloadFullRimeIceDictionary()
        // Any result other than Ready, including Error, is reported through the failure toast.
        if (result !is RimeDeploymentState.Ready) throw IllegalStateException((result as? RimeDeploymentState.Error)?.message)
        // The throw above smart-casts result to Ready here, which is what makes wordCount
        // readable.
        val count = result.wordCount
        Toast.makeText(
            context,
            AppStrings.pick(
                lang = appLang,
                zhCn = "✓ 完整雾凇扩展词库已部署 ($count 词条)",
                en = "✓ Full Rime-Ice lexicon deployed ($count entries)",
                zhTw = "✓ 完整霧凇擴充詞庫已部署 ($count 詞條)"
            ),
            Toast.LENGTH_LONG
        ).show()
    } catch (e: Exception) {
        // Download exceptions and non-Ready results land here; a null message falls back to a
        // network hint.
        Toast.makeText(
            context,
            AppStrings.pick(
                lang = appLang,
                zhCn = "雾凇词库下载失败: ${e.message ?: "请检查网络"}",
                en = "Rime-Ice download failed: ${e.message ?: "Check network"}",
                zhTw = "霧凇詞庫下載失敗: ${e.message ?: "請檢查網路"}"
            ),
            Toast.LENGTH_LONG
        ).show()
    }
}
