package com.elsalin.ime.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.elsalin.ime.TypeFreeApp
import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.i18n.AppStrings
import com.elsalin.ime.ime.flypy.FlypyDictionary
import java.io.ByteArrayInputStream

internal class RimeDictionaryImportAction(
    private val context: Context,
    private val appLang: AppLang,
    private val mainDictUri: MutableState<Uri?>,
    private val rawTsvText: MutableState<String>,
    private val dzDictUri: MutableState<Uri?>,
) {
    /**
     * A picked main file wins over pasted text. If neither is given, or the text is blank, an
     * exception is thrown before anything is imported.
     */
    suspend operator fun invoke() {
        // Resolve main dictionary input stream: file URI takes precedence over text input
        val mainStream = mainDictUri.value?.let { uri ->
            context.contentResolver.openInputStream(uri)
                ?: throw IllegalStateException(AppStrings.pick(appLang,
                    "无法读取选中的主词库文件",
                    "Cannot read selected main file",
                    "無法讀取選取的主詞庫檔案"))
        } ?: run {
            val text = rawTsvText.value
            if (text.isBlank()) throw IllegalStateException(AppStrings.pick(appLang,
                "请选择主词库文件或输入文本", "Please select a TSV file or paste text",
                "請選擇主詞庫檔案或輸入文字"))
            ByteArrayInputStream(text.toByteArray(Charsets.UTF_8))
        }

        // The second dictionary is optional. A URI whose stream comes back null is passed on as
        // null; one that cannot be opened closes the main stream and fails.
        val dzStream = try {
            dzDictUri.value?.let { uri -> context.contentResolver.openInputStream(uri) }
        } catch (t: Throwable) {
            mainStream.close()
            throw t
        }

        // Both streams are closed even if the import throws.
        mainStream.use { main ->
            if (dzStream != null) {
                dzStream.use { dz -> FlypyDictionary.importCustomDictionary(context, main, dz) }
            } else {
                FlypyDictionary.importCustomDictionary(context, main, null)
            }
        }

        // Reached only when the import succeeds, so a failed import never triggers a reload.
        TypeFreeApp.instance.reloadFlypyDictionary()
    }
}
