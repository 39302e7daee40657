/*
 * Opens the main and optional dz dictionary sources, passes them to
 * FlypyDictionary.importCustomDictionary, then asks the app to reload the Flypy dictionary. Each
 * source is a chosen document Uri or, when none is chosen, the pasted text encoded as UTF-8, so a
 * chosen Uri always wins over text. Both streams are closed once the import returns or throws. The
 * reads block, and RimeImportLaunchLambda runs this on Dispatchers.IO.
 */
package com.elsalin.ime.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.elsalin.ime.TypeFreeApp
import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.i18n.AppStrings
import com.elsalin.ime.ime.flypy.FlypyDictionary
import java.io.ByteArrayInputStream
import java.io.InputStream
import kotlin.text.Charsets

internal class RimeImportDictionaryLambda(
    private val context: Context,
    private val appLang: AppLang,
    private val mainDictUri: MutableState<Uri?>,
    private val rawTsvText: MutableState<String>,
    private val dzDictUri: MutableState<Uri?>,
    private val rawDzText: MutableState<String>
) {
    suspend fun invoke() {
        // A Uri that yields a null stream fails with a localized message instead of falling back
        // to the pasted text.
        val mainSource: InputStream = mainDictUri.value?.let { uri ->
            context.contentResolver.openInputStream(uri)
                ?: throw IllegalStateException(
                    AppStrings.pick(
                        appLang,
                        "无法读取选中的主词库文件",
                        "Unable to read selected main dictionary file",
                        "無法讀取選取的主詞庫檔案"
                    )
                )
        } ?: run {
            // With no Uri and blank text there is no main source; the thrown message becomes the
            // error that RimeImportLaunchLambda shows.
            if (rawTsvText.value.isBlank()) {
                throw IllegalStateException(
                    AppStrings.pick(
                        appLang,
                        "请选择主词库文件或输入文本",
                        "Please select a main file or paste TSV text",
                        "請選擇主詞庫檔案或輸入文字"
                    )
                )
            }
            ByteArrayInputStream(rawTsvText.value.toByteArray(Charsets.UTF_8))
        }

        // A selected file takes precedence; a file whose stream comes back null means no dz
        // source at all, and one that cannot be opened closes the main source and fails.
        val dzUri = dzDictUri.value
        val dzSource: InputStream? = if (dzUri != null) {
            try {
                context.contentResolver.openInputStream(dzUri)
            } catch (e: Throwable) {
                // The main stream is already open but the use block below has not started, so it
                // must be closed by hand before rethrowing.
                mainSource.close()
                throw e
            }
        } else if (rawDzText.value.isNotBlank()) {
            ByteArrayInputStream(rawDzText.value.toByteArray(Charsets.UTF_8))
        } else null

        // use closes the main stream, and the nested use closes the dz stream, even when the
        // import throws.
        mainSource.use { mainStream ->
            if (dzSource == null) {
                FlypyDictionary.importCustomDictionary(context, mainStream, null)
            } else {
                dzSource.use { dzStream ->
                    FlypyDictionary.importCustomDictionary(context, mainStream, dzStream)
                }
            }
        }

        // Reached only after a successful import, so a failed import never triggers a reload.
        TypeFreeApp.instance.reloadFlypyDictionary()
    }
}
