/*
 * Restores the default Rime-Ice data for the input scheme currently set in AppSettings and reports
 * success or failure in a short toast.
 */
package com.elsalin.ime.ui.screens

import android.content.Context
import android.widget.Toast

import com.elsalin.ime.data.AppSettings
import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.i18n.AppStrings
import com.elsalin.ime.ime.engine.RimeDataManager

internal suspend fun restoreDefaultLexicon(
    rimeDataManager: RimeDataManager,
    settings: AppSettings,
    context: Context,
    appLang: AppLang
) {
    // runCatching sends any throw from the restore into the onFailure branch, whose toast embeds
    // the exception message.
    runCatching { rimeDataManager.restoreDefaultRimeData(settings.inputScheme) }
        .onSuccess {
            Toast.makeText(context, AppStrings.pick(appLang, "已恢复默认雾凇词库", "Restored default Rime-Ice lexicon", "已恢復預設霧凇詞庫"), Toast.LENGTH_SHORT).show()
        }
        .onFailure { Toast.makeText(context, AppStrings.pick(appLang, "恢复失败: ${it.message}", "Restore failed: ${it.message}", "恢復失敗: ${it.message}"), Toast.LENGTH_SHORT).show() }
}
