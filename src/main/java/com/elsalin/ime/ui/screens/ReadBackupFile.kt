/*
 * Reads the whole document at the Uri as UTF-8 text; any exception, or a null stream from the
 * resolver, becomes a failed Result with a localized message.
 */
package com.elsalin.ime.ui.screens

import android.content.Context
import android.net.Uri
import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.i18n.AppStrings

internal fun readBackupFile(
    context: Context,
    uri: Uri,
    lang: AppLang,
): Result<String> {
    return runCatching {
        context.contentResolver.openInputStream(uri)?.use { input ->
            input.bufferedReader(Charsets.UTF_8).use { reader -> reader.readText() }
        } ?: error(AppStrings.pick(lang, "无法读取所选文件", "Cannot read selected file", "無法讀取所選檔案"))
    }
}
