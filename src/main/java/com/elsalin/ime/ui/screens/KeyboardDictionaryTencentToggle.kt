/*
 * Toggles the Tencent corpus extension through RimeDataManager: an installed corpus is removed and
 * a missing one is downloaded. Each outcome, success or exception, ends in a toast worded by
 * AppStrings.pick for the app language.
 */
package com.elsalin.ime.ui.screens

import android.content.Context
import android.widget.Toast

import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.i18n.AppStrings
import com.elsalin.ime.ime.engine.RimeDataManager
import com.elsalin.ime.ime.engine.RimeDeploymentState

internal suspend fun toggleTencentCorpus(
    hasTencentIce: Boolean,
    rimeDataManager: RimeDataManager,
    context: Context,
    appLang: AppLang
) {
    try {
        // The flag alone picks the direction; nothing here rechecks the installed state.
        if (hasTencentIce) {
            rimeDataManager.removeTencentRimeIceDictionary()
            Toast.makeText(context, AppStrings.pick(appLang, "已卸载腾讯词向量扩展库", "Removed Tencent corpus extension", "已解除安裝騰訊詞向量擴充庫"), Toast.LENGTH_SHORT).show()
        } else {
            val state = rimeDataManager.downloadTencentRimeIceDictionary()
            // Any state other than Ready gives a count of 0, so the toast then reads 0 entries.
            val count = (state as? RimeDeploymentState.Ready)?.wordCount ?: 0
            Toast.makeText(context, AppStrings.pick(appLang, "✓ 腾讯词向量扩展库已部署 ($count 词条)", "✓ Tencent corpus deployed ($count entries)", "✓ 騰訊詞向量擴充庫已部署 ($count 詞條)"), Toast.LENGTH_LONG).show()
        }
    } catch (e: Exception) {
        // A null exception message becomes a check-network hint.
        val zhMsg = "腾讯词库操作失败: ${e.message ?: "请检查网络"}"
        val enMsg = "Tencent corpus failed: ${e.message ?: "Check network"}"
        Toast.makeText(context, AppStrings.pick(appLang, zhMsg, enMsg, "騰訊詞庫操作失敗: ${e.message ?: "請檢查網路"}"), Toast.LENGTH_LONG).show()
    }
}
