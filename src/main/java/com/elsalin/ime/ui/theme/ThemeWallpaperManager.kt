/*
 * Imports a picture from a content Uri into app-private storage as a downscaled WebP file, decodes
 * stored files back for display, and derives a keyboard color token set plus a dim factor from the
 * pixels. Import probes the bounds, decodes with a power-of-two sample size, scales to fit
 * 1080×720, writes a "wp_<millis>.webp" file, prunes older files, extracts the palette and seeds
 * the in-memory cache under the new name. Loading checks the small access-ordered cache first and
 * otherwise decodes the file that resolveWallpaperFile accepts, on the IO dispatcher.
 * KeyboardWallpaperLayer reads the cache synchronously on first composition, starts a disk load
 * only on a miss, then draws the image cropped under an optional translucent overlay.
 */
package com.elsalin.ime.ui.theme

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import com.elsalin.core.theme.ThemeColorTokens
import com.elsalin.core.theme.ThemeContrastAuditor
import java.io.File
import java.io.FileOutputStream
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 壁纸文件存取与解码缓存组合器。
 * 1. 导入壁纸：从 Uri 读取原始图片 → 降采样解码 → 质量压缩写入.webp 文件。
 *    对于导入的壁纸文件：降采样至 ≤1080px 宽 + ≤720px 高；压缩质量 82%。
 * 2. 加载壁纸：优先从内存缓存读取；否则从磁盘解码后放入 LRU 内存缓存。
 */
object ThemeWallpaperManager {

    /** 壁纸目录名 */
    private const val DIR_NAME = "theme_wallpapers"

    /** 导入壁纸最大边长 */
    private const val MAX_WIDTH_PX = 1080
    /**
     * Both bounds feed the sample-size loop and the final scale, so for a typical landscape photo
     * the 720 height limit is the one that decides.
     */
    private const val MAX_HEIGHT_PX = 720

    /** 最多保留的导入壁纸文件数（按修改时间淘汰最旧的） */
    private const val MAX_STORED_FILES = 8

    /** 内存缓存 LRU：最近加载的壁纸 Bitmap */
    private val memoryCache: LinkedHashMap<String, ImageBitmap> =
        object : LinkedHashMap<String, ImageBitmap>(4, 0.75f, true) {
            // The map is built with accessOrder = true, so every get moves the entry to the newest
            // end; after each put, once there are three entries the least recently used one is
            // removed, keeping at most two bitmaps.
            override fun removeEldestEntry(
                eldest: MutableMap.MutableEntry<String, ImageBitmap>?,
            ): Boolean = size > 2 // 最多缓存 2 张
        }

    /**
     * 加载壁纸 ImageBitmap（内存缓存命中直接返回，否则解码磁盘文件）。
     *
     * @param context 应用上下文
     * @param fileName 壁纸文件名（如 "wp_123456.webp"）；空字符串返回 null
     * @return 已解码的 ImageBitmap；文件缺失/解码失败返回 null
     */
    suspend fun loadWallpaperBitmap(
        context: Context,
        fileName: String,
    ): ImageBitmap? {
        // A blank name returns null before the cache or disk is touched.
        if (fileName.isBlank()) return null

        // 内存缓存命中
        getCachedBitmap(fileName)?.let { return it }

        return withContext(Dispatchers.IO) {
            // The file is looked up by its sanitized name and cached under file.name, which equals
            // fileName only when fileName already uses the allowed characters, as generated names
            // do.
            val file = resolveWallpaperFile(context, fileName) ?: return@withContext null
            try {
                val options = BitmapFactory.Options().apply {
                    // Full 32-bit color is requested so the displayed image keeps its alpha and
                    // color depth.
                    inPreferredConfig = Bitmap.Config.ARGB_8888
                }
                val bitmap = BitmapFactory.decodeFile(file.absolutePath, options)
                    ?: return@withContext null
                bitmap.asImageBitmap().also { putCachedBitmap(file.name, it) }
            } catch (_: Throwable) {
                // Any Throwable, including an OutOfMemoryError during decode, is turned into a
                // null result.
                null
            }
        }
    }

    /**
     * 从 Uri 导入壁纸：读取 → 降采样解码 → 质量压缩保存为.webp 文件 →
     * 提取提示色与 dimFactor → 返回 [ImportedWallpaperResult]。
     * 失败时返回 null。
     *
     * 处理顺序：
     * 1. inJustDecodeBounds 探测原始尺寸（零 Bitmap 分配）
     * 2. inSampleSize 降采样（2 的幂，以 1080×720 为界）
     * 3. 缩放：将降采样后的 Bitmap 缩至 ≤1080×≤720
     * 4. WEBP_LOSSY 压缩（API 30+）/ WEBP 压缩（更早版本）质量 82%
     * 5. 清理超出 [MAX_STORED_FILES] 的陈旧壁纸
     */
    suspend fun importWallpaperFromUri(
        context: Context,
        uri: Uri,
    ): ImportedWallpaperResult? {
        return withContext(Dispatchers.IO) {
            try {
                // Phase 1: 探测原始尺寸（不加载像素数据）
                val probeOptions = BitmapFactory.Options().apply {
                    // With inJustDecodeBounds the decode allocates no pixels and only fills
                    // outWidth/outHeight; if the stream cannot be opened or is not an image, those
                    // stay non-positive and the import stops.
                    inJustDecodeBounds = true
                }
                context.contentResolver.openInputStream(uri)?.use { stream ->
                    BitmapFactory.decodeStream(stream, null, probeOptions)
                }
                val rawW = probeOptions.outWidth
                val rawH = probeOptions.outHeight
                if (rawW <= 0 || rawH <= 0) return@withContext null

                // Phase 2: 取 2 的幂降采样倍率，直到再减半后宽 <1080 且高 <720
                var sampleSize = 1
                // Example for 4000×3000: 2000≥1080 so 2; then 3000/4=750≥720 so 4; then 500 and
                // 375 are both under the limits, so sampleSize stays 4 and the decode is about
                // 1000×750.
                while (rawW / (sampleSize * 2) >= MAX_WIDTH_PX ||
                    rawH / (sampleSize * 2) >= MAX_HEIGHT_PX
                ) {
                    sampleSize *= 2
                }

                // Phase 3: 降采样解码
                val decodeOptions = BitmapFactory.Options().apply {
                    inSampleSize = sampleSize
                    inPreferredConfig = Bitmap.Config.ARGB_8888
                }
                // The Uri is opened a second time because the probe consumed the first stream.
                val raw = context.contentResolver.openInputStream(uri)?.use { stream ->
                    BitmapFactory.decodeStream(stream, null, decodeOptions)
                } ?: return@withContext null

                // Phase 4: 缩放至 ≤1080×≤720（decoded 可能仍比目标大 1-2 倍）
                val scaleFactor = minOf(
                    MAX_WIDTH_PX.toFloat() / raw.width,
                    MAX_HEIGHT_PX.toFloat() / raw.height,
                ).coerceAtMost(1f)
                // Continuing the example, min(1080/1000, 720/750)=0.96, so 1000×750 becomes
                // 960×720; factors of 0.99 or more skip the resample entirely.
                val scaled = if (scaleFactor < 0.99f) {
                    // Each side is kept at 64 px or more, so a very thin image can keep a side
                    // above its proportional size.
                    val newW = (raw.width * scaleFactor).toInt().coerceAtLeast(64)
                    val newH = (raw.height * scaleFactor).toInt().coerceAtLeast(64)
                    val s = Bitmap.createScaledBitmap(raw, newW, newH, true)
                    // createScaledBitmap can hand back the same instance, so raw is recycled only
                    // when a separate bitmap was created.
                    if (s !== raw) raw.recycle()
                    s
                } else {
                    raw
                }

                // Phase 5: WEBP 压缩保存（API 30+ 用 WEBP_LOSSY，更早版本用 WEBP），质量 82%
                val outputDir = File(context.filesDir, DIR_NAME).apply { mkdirs() }
                // The "wp_" prefix is what pruning matches, and the name uses only characters that
                // resolveWallpaperFile keeps.
                val fileName = "wp_${System.currentTimeMillis()}.webp"
                val destFile = File(outputDir, fileName)

                // WEBP is deprecated from API 30, where WEBP_LOSSY replaces it, hence the
                // suppression.
                @Suppress("DEPRECATION")
                val format = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    Bitmap.CompressFormat.WEBP_LOSSY
                } else {
                    Bitmap.CompressFormat.WEBP
                }
                FileOutputStream(destFile).use { fos ->
                    scaled.compress(format, 82, fos)
                }

                // Phase 6: 清理：只保留最近 MAX_STORED_FILES 张
                outputDir.listFiles()?.let { files ->
                    files.filter { it.isFile && it.name.startsWith("wp_") }
                        .sortedByDescending { it.lastModified() }
                        .drop(MAX_STORED_FILES)
                        .forEach { runCatching { it.delete() } }
                }

                // 从已缩放的 Bitmap 提取提示色并缓存
                val (palette, dimFactor) = extractPaletteFromBitmap(scaled)
                // Seeding the cache lets the first display skip a disk decode; scaled is not
                // recycled because the cache now holds it.
                putCachedBitmap(fileName, scaled.asImageBitmap())
                ImportedWallpaperResult(fileName, palette, dimFactor)
            } catch (_: Throwable) {
                // A failure after the file was written leaves that file on disk; only the result
                // becomes null.
                null
            }
        }
    }

    /**
     * 从指定文件名获取磁盘上的壁纸[File]。
     * 文件名会去掉路径部分并只保留安全字符；文件不存在或大小不符时返回 null。
     */
    fun resolveWallpaperFile(context: Context, rawFileName: String?): File? {
        // Keeps only the text after the last / or \, strips characters outside letters, digits,
        // dot, underscore and hyphen, and caps at 64 chars, so "../x/wp_1.webp" becomes
        // "wp_1.webp" and null becomes empty.
        val name = rawFileName?.substringAfterLast('/')?.substringAfterLast('\\')
            ?.replace(Regex("[^a-zA-Z0-9._-]"), "")
            ?.take(64)
            .orEmpty()
        if (name.isBlank()) return null
        val dir = File(context.filesDir, DIR_NAME)
        val file = File(dir, name)
        if (!file.exists() || !file.isFile) return null
        // 安全：文件大小限制 64 B ~ 4 MB
        if (file.length() !in 64..4_000_000) return null
        return file
    }

    /**
     * Synchronized on the object because an access-ordered LinkedHashMap reorders itself on get,
     * so reads mutate the map too.
     */
    @Synchronized
    fun getCachedBitmap(fileName: String): ImageBitmap? = memoryCache[fileName]

    @Synchronized
    private fun putCachedBitmap(fileName: String, bitmap: ImageBitmap) {
        memoryCache[fileName] = bitmap
    }

    // ── 提示色提取 ──────────────────────────────────────────────

    /**
     * 从已解码壁纸 Bitmap 中提取一套候选配色与 dimFactor。
     *
     * 策略：缩放到 40×40 采样 → 按平均亮度判定浅/深壁纸 → 选出最鲜艳像素作主色 →
     * 依据平均色生成 surface 层级 → 最后调用 [ThemeContrastAuditor.ensureReadableTokens] 校正可读性。
     */
    fun extractPaletteFromBitmap(bitmap: Bitmap): Pair<ThemeColorTokens, Float> {
        // The image is squashed to 40×40 regardless of aspect ratio, giving 1600 samples.
        val sampled = Bitmap.createScaledBitmap(bitmap, 40, 40, true)
        val pixels = IntArray(40 * 40)
        sampled.getPixels(pixels, 0, 40, 0, 0, 40, 40)
        // The sample is recycled only when it is a new bitmap, so the caller's bitmap stays
        // usable.
        if (sampled !== bitmap) sampled.recycle()

        // 统计平均 RGB
        var r = 0L; var g = 0L; var b = 0L
        // Always 1600, so the averages below never divide by zero.
        val count = pixels.size.toLong()
        // 找出最鲜艳像素作为主色；没有合格像素时保留默认主色
        var bestVibrance = -1f
        // Fallback accent used when no pixel has a channel spread above 24.
        var bestR = 16; var bestG = 185; var bestB = 129

        for (px in pixels) {
            // Channels are taken from the packed ARGB int; alpha is ignored.
            val pr = (px ushr 16) and 0xFF
            val pg = (px ushr 8) and 0xFF
            val pb = px and 0xFF
            r += pr; g += pg; b += pb

            // 颜色饱和度（避免灰色低饱和像素作为主色）
            val max = maxOf(pr, pb, pg).toFloat()
            val min = minOf(pr, pb, pg).toFloat()
            // HSV-style saturation; near-black pixels with max ≤ 1 count as 0.
            val saturation = if (max <= 1f) 0f else (max - min) / max
            // 亮度越接近 0.55 权重越高（压低过亮/过暗的像素）
            val luminance = (0.299f * pr + 0.587f * pg + 0.114f * pb) / 255f
            // Example: pure red (255,0,0) has saturation 1 and luminance 0.299, so benefit is
            // 1×(1−0.251)=0.749.
            val benefit = saturation * (1f - abs(luminance - 0.55f))
            // The strict comparison keeps the earliest pixel on ties, and grey pixels with spread
            // ≤ 24 never qualify.
            if (benefit > bestVibrance && max - min > 24f) {
                bestVibrance = benefit
                bestR = pr; bestG = pg; bestB = pb
            }
        }

        // Integer division of the channel sums; the clamp keeps each value a valid byte.
        val avgR = (r / count).toInt().coerceIn(0, 255)
        val avgG = (g / count).toInt().coerceIn(0, 255)
        val avgB = (b / count).toInt().coerceIn(0, 255)
        val avgColor = 0xFF000000L or (avgR.toLong() shl 16) or (avgG.toLong() shl 8) or avgB.toLong()
        val avgLum = ThemeContrastAuditor.relativeLuminance(avgColor)
        // An average luminance above 0.62 selects the light token set and the lighter dim factor.
        val isLightWallpaper = avgLum > 0.62

        // 根据壁纸亮度决定 dimFactor：亮壁纸 → 0.25，暗壁纸 → 0.38
        val dimFactor = if (isLightWallpaper) 0.25f else 0.38f

        // 构建主对比 token（跟随壁纸亮度自动切换浅/深面板）
        val accentColor = 0xFF000000L or (bestR.toLong() shl 16) or (bestG.toLong() shl 8) or bestB.toLong()
        val accentLum = ThemeContrastAuditor.relativeLuminance(accentColor)
        // A brighter accent gets near-black text, a darker one white text.
        val accentOnColor = if (accentLum > 0.38) 0xFF141519L else 0xFFFFFFFFL  // 亮主色配深字，深主色配白字

        val tokens = if (isLightWallpaper) {
            // Each blend moves the average color the given fraction toward a fixed neutral, so the
            // surfaces keep a tint of the wallpaper.
            val baseBg = blendRgb(avgColor, 0xFFF5F6F8L, 0.55f)
            val panelBg = blendRgb(avgColor, 0xFFE2E5ECL, 0.7f)
            ThemeColorTokens(
                isDark = false,
                keyboardCanvas = baseBg,
                keyboardCanvasBottom = blendRgb(baseBg, 0xFFE5E7EEL, 0.4f),
                keyCapBg = 0xFFFFFFFFL,
                keyCapSecondaryBg = panelBg,
                keyCapPressedBg = panelBg,
                accentKeyBg = accentColor,
                accentKeyText = accentOnColor,
                keyBorder = blendRgb(accentColor, 0xFFD4D6DEL, 0.72f),
                keyShadow = 0xFF9CA3AFL,
                keyPopupBg = 0xFFFFFFFFL,
                keyTextPrimary = 0xFF141519L,
                keyTextMuted = 0xFF4B5563L,
                capsuleTrackBg = 0xFFF8FAFCL,
                capsuleSelectedBg = blendRgb(accentColor, 0xFFFFFFFFL, 0.78f),
                pulseHaloColor = accentColor,
                cardElevatedBg = 0xFFFFFFFFL,
                candidateHighlightBg = accentColor,
            ).let { ThemeContrastAuditor.ensureReadableTokens(it) }
        } else {
            // The dark set pulls the average toward dark neutrals by 62–68%, keeping only a faint
            // tint.
            val baseBg = blendRgb(avgColor, 0xFF111318L, 0.62f)
            val inputBg = blendRgb(avgColor, 0xFF22252FL, 0.68f)
            val surfaceBg = blendRgb(avgColor, 0xFF2D313EL, 0.68f)
            ThemeColorTokens(
                isDark = true,
                keyboardCanvas = baseBg,
                keyboardCanvasBottom = blendRgb(baseBg, 0xFF0B0C10L, 0.45f),
                keyCapBg = inputBg,
                keyCapSecondaryBg = surfaceBg,
                keyCapPressedBg = blendRgb(accentColor, surfaceBg, 0.65f),
                accentKeyBg = accentColor,
                accentKeyText = accentOnColor,
                keyBorder = blendRgb(accentColor, 0xFF4B5563L, 0.62f),
                keyShadow = 0xFF060709L,
                keyPopupBg = 0xFF2A2E3BL,
                keyTextPrimary = 0xFFF8FAFCL,
                keyTextMuted = 0xFFCBD5E1L,
                capsuleTrackBg = 0xFF1A1D26L,
                capsuleSelectedBg = blendRgb(accentColor, 0xFF222632L, 0.68f),
                pulseHaloColor = accentColor,
                cardElevatedBg = 0xFF1E222CL,
                candidateHighlightBg = accentColor,
            ).let { ThemeContrastAuditor.ensureReadableTokens(it) }
        }
        // ensureReadableTokens has already adjusted whichever set was built.
        return tokens to dimFactor
    }

    /** 按 ratio 比例线性混合两个颜色（结果不透明） */
    private fun blendRgb(
        baseColor: Long,
        targetColor: Long,
        ratio: Float,
    ): Long {
        // The ratio is clamped, so 0 returns the base color and 1 the target; blending black and
        // white at 0.5 gives 127.5 truncated to 127 per channel, 0xFF7F7F7F.
        val t = ratio.coerceIn(0f, 1f)
        val inv = 1f - t
        val baseR = (baseColor ushr 16) and 0xFF
        val baseG = (baseColor ushr 8) and 0xFF
        val baseB = baseColor and 0xFF
        val srcR = (targetColor ushr 16) and 0xFF
        val srcG = (targetColor ushr 8) and 0xFF
        val srcB = targetColor and 0xFF
        val r = (baseR * inv + srcR * t).toInt().coerceIn(0, 255)
        val g = (baseG * inv + srcG * t).toInt().coerceIn(0, 255)
        val b = (baseB * inv + srcB * t).toInt().coerceIn(0, 255)
        return 0xFF000000L or (r.toLong() shl 16) or (g.toLong() shl 8) or b.toLong()
    }
}

@Composable
fun KeyboardWallpaperLayer(
    palette: TypeFreeKeyboardPalette,
    modifier: Modifier = Modifier
) {
    // A blank path draws nothing at all.
    if (palette.wallpaperLocalPath.isBlank()) return

    val context = LocalContext.current
    // The state is recreated whenever the path changes and starts from the cache, so a cached
    // wallpaper shows on the first frame.
    val wallpaper = remember(palette.wallpaperLocalPath) {
        mutableStateOf(ThemeWallpaperManager.getCachedBitmap(palette.wallpaperLocalPath))
    }

    // Keyed on the same path, so a pending load is cancelled when the path changes; on a cache hit
    // no load is started.
    LaunchedEffect(palette.wallpaperLocalPath) {
        if (wallpaper.value == null) {
            wallpaper.value = ThemeWallpaperManager.loadWallpaperBitmap(
                context = context,
                fileName = palette.wallpaperLocalPath
            )
        }
    }

    // Until a load succeeds, and after a failed load, nothing is drawn.
    val bitmap = wallpaper.value ?: return
    // The overlay alpha is clamped to 0–0.85 so the wallpaper is never fully hidden.
    val dimColor = if (palette.isDark) {
        Color.Black.copy(alpha = palette.wallpaperDimAlpha.coerceIn(0f, 0.85f))
    } else {
        Color.White.copy(alpha = palette.wallpaperDimAlpha.coerceIn(0f, 0.85f))
    }

    Box(modifier = modifier) {
        Image(
            bitmap = bitmap,
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = Modifier.fillMaxSize()
        )
        // The test uses the unclamped value, so an alpha of 0.01 or less, negative included, draws
        // no overlay.
        if (palette.wallpaperDimAlpha > 0.01f) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(dimColor)
            )
        }
    }
}
