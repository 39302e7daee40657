/*
 * Starts a full Rime Ice dictionary download through the app's data manager and reports the
 * outcome in a long Toast in the chosen language. A Ready result shows its word count. Any other
 * result or exception shows a failure text.
 */
package com.elsalin.ime.ui.screens

import android.content.Context
import android.widget.Toast

import com.elsalin.ime.TypeFreeApp
import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.i18n.AppStrings
import com.elsalin.ime.ime.engine.RimeDeploymentState

internal suspend fun downloadFullRimeIceDictionaryAndNotify(
    context: Context,
    appLang: AppLang,
) {
    // The exception thrown below for a non-Ready state lands in the catch along with errors from
    // the download itself.
    try {
        val app = TypeFreeApp.instance
        val state = app.rimeDataManager.downloadFullRimeIceDictionary()
        // Any state other than Ready, including Error, is reported through the failure toast.
        if (state !is RimeDeploymentState.Ready) throw IllegalStateException((state as? RimeDeploymentState.Error)?.message)
        // The Ready check above smart-casts state, which makes wordCount available.
        val count = state.wordCount
        Toast.makeText(
            context,
            AppStrings.pick(
                appLang,
                "✓ 完整雾凇拼音词库已部署 ($count 词条)",
                "✓ Full Rime Ice dictionary deployed ($count words)",
                "✓ 完整霧凇拼音詞庫已部署 ($count 詞條)",
            ),
            Toast.LENGTH_LONG,
        ).show()
    } catch (e: Exception) {
        // Used when the exception has no message, for example when the state is neither Ready nor
        // Error, which leaves the cast and the message null.
        val checkNetwork = AppStrings.pick(appLang, "请检查网络", "Check network", "請檢查網路")
        Toast.makeText(
            context,
            AppStrings.pick(
                appLang,
                "雾凇词库下载失败: " + (e.message ?: checkNetwork),
                "Rime Ice download failed: " + (e.message ?: checkNetwork),
                "霧凇詞庫下載失敗: " + (e.message ?: checkNetwork),
            ),
            Toast.LENGTH_LONG,
        ).show()
    }
}
