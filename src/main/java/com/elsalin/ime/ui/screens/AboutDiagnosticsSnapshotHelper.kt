/*
 * Supplies the About screen's diagnostics snapshot and its labels. buildExtraState puts the IME,
 * accessibility and feature flags into an ordered map and then merges in the logger's runtime
 * state. buildSnapshotText passes that map, the app version and a device summary to
 * ImeDiagnosticLogger.exportSnapshot. Each label function hands AppStrings.pick three text
 * variants along with the given lang.
 */
package com.elsalin.ime.ui.screens

import android.os.Build
import com.elsalin.ime.data.AppSettings
import com.elsalin.ime.diagnostics.ImeDiagnosticLogger
import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.i18n.AppStrings

object AboutDiagnosticsSnapshotHelper {

    const val DEFAULT_EXPANDED = false

    fun buildExtraState(
        settings: AppSettings,
        imeEnabled: Boolean,
        imeSelected: Boolean,
        accessibilityEnabled: Boolean
    ): Map<String, String> {
        // linkedMapOf keeps insertion order, so these flags iterate ahead of the logger's entries.
        val base = linkedMapOf(
            "imeEnabled" to imeEnabled.toString(),
            "imeSelected" to imeSelected.toString(),
            "a11yEnabled" to accessibilityEnabled.toString(),
            "bubbleEnabled" to settings.bubbleEnabled.toString(),
            "jevEnabled" to settings.jevCopilotEnabled.toString()
        )
        // The logger's entries are added after the flags, so any key they share replaces the value
        // set above.
        base.putAll(ImeDiagnosticLogger.snapshotRuntimeState())
        return base
    }

    /**
     * Omitted defaults are evaluated on each call; the device line reads the Build manufacturer,
     * model, release and SDK level.
     */
    fun buildSnapshotText(
        settings: AppSettings,
        imeEnabled: Boolean,
        imeSelected: Boolean,
        accessibilityEnabled: Boolean,
        appVersion: String = "3.9.6 (89)",
        deviceSummary: String = "${Build.MANUFACTURER} ${Build.MODEL} | Android ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})"
    ): String = ImeDiagnosticLogger.exportSnapshot(
        appVersion,
        deviceSummary,
        buildExtraState(settings, imeEnabled, imeSelected, accessibilityEnabled)
    )

    fun sectionHeaderLabel(lang: AppLang): String = AppStrings.pick(
        lang,
        "高级排障与运行快照",
        "Troubleshooting & Diagnostics",
        "進階排障與執行快照"
    )

    /**
     * copied selects the confirmation text instead of the plain action text.
     */
    fun copyActionLabel(copied: Boolean, lang: AppLang): String {
        return if (copied) {
            AppStrings.pick(lang, "✓ 已复制运行诊断快照", "✓ Diagnostic Snapshot Copied", "✓ 已複製執行診斷快照")
        } else {
            AppStrings.pick(lang, "复制运行诊断快照", "Copy Diagnostic Snapshot", "複製執行診斷快照")
        }
    }

    fun privacyNoticeLabel(lang: AppLang): String = AppStrings.pick(
        lang,
        "仅含最近窗口显隐、无障碍状态与耗时，绝不记录任何打字或聊天内容",
        "Contains recent window/accessibility states & timings only — never records typed or chat text",
        "僅含最近視窗顯隱、無障礙狀態與耗時，絕不記錄任何打字或聊天內容"
    )

    fun copiedToastLabel(lang: AppLang): String = AppStrings.pick(
        lang,
        "✓ 已复制运行诊断快照（零隐私正文）",
        "✓ Diagnostic snapshot copied (Zero-PII)",
        "✓ 已複製執行診斷快照（零隱私正文）"
    )
}
