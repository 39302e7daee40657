package com.elsalin.ime.ui.screens.insights

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.core.content.FileProvider
import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.i18n.AppStrings
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/** Renders the poster layer into a software bitmap that can be written out. */
internal suspend fun capturePosterBitmap(layer: GraphicsLayer, lang: AppLang): Bitmap {
    val image = layer.toImageBitmap().asAndroidBitmap()
    // Hardware bitmaps cannot be compressed, so a copy in ARGB_8888 is made when needed.
    return if (image.config == Bitmap.Config.HARDWARE) {
        image.copy(Bitmap.Config.ARGB_8888, false)
            ?: throw IOException(AppStrings.pick(lang, "海报渲染失败", "Could not render the poster", "海報渲染失敗"))
    } else {
        image
    }
}

/** Saves the poster as a PNG in Pictures/TypeFree and returns the message to show. */
internal fun savePosterToGallery(context: Context, bitmap: Bitmap, lang: AppLang): String {
    val name = "typefree_poster_${System.currentTimeMillis()}.png"
    val resolver = context.contentResolver
    val values = ContentValues().apply {
        put(MediaStore.Images.Media.DISPLAY_NAME, name)
        put(MediaStore.Images.Media.MIME_TYPE, "image/png")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/TypeFree")
        }
    }
    val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
        ?: throw IOException(AppStrings.pick(lang, "无法写入相册", "Cannot write to the gallery", "無法寫入相簿"))
    val written = resolver.openOutputStream(uri)?.use { out -> bitmap.compress(Bitmap.CompressFormat.PNG, 100, out) } ?: false
    if (!written) {
        resolver.delete(uri, null, null)
        throw IOException(AppStrings.pick(lang, "无法写入相册", "Cannot write to the gallery", "無法寫入相簿"))
    }
    return AppStrings.pick(lang, "✓ 海报已保存到相册", "✓ Poster saved to the gallery", "✓ 海報已儲存到相簿")
}

/** Writes the poster to the app's share cache and returns the file. */
internal fun writePosterToShareCache(context: Context, bitmap: Bitmap): File {
    val dir = File(context.cacheDir, "share").apply { mkdirs() }
    val file = File(dir, "typefree_poster.png")
    FileOutputStream(file).use { out -> bitmap.compress(Bitmap.CompressFormat.PNG, 100, out) }
    return file
}

/** Opens the system share sheet for the cached poster. */
internal fun launchPosterShareIntent(context: Context, file: File, lang: AppLang) {
    val uri = FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file)
    val send = Intent(Intent.ACTION_SEND).apply {
        type = "image/png"
        putExtra(Intent.EXTRA_STREAM, uri)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    val chooser = Intent.createChooser(send, AppStrings.pick(lang, "分享海报", "Share poster", "分享海報"))
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    context.startActivity(chooser)
}
