package com.elsalin.ime.theme

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri

import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.EncodeHintType
import com.google.zxing.LuminanceSource
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.GlobalHistogramBinarizer
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

import java.io.File

import kotlin.math.max
import kotlin.math.min

/**
 * 主题分享二维码：大模块渲染、适当白边（quiet zone），便于扫码 App 对焦识别；解码侧支持 TRY_HARDER + 裁剪多策略。
 */
object ThemeQrBitmapKit {

    fun encodeQrBitmap(
        payload: String,
        sizePx: Int = 560,
        quietZoneModules: Int = 3,
    ): Bitmap? {
        val content = payload.trim()
        if (content.isEmpty()) return null
        // Encoding errors, such as a payload too long for one code, yield null.
        return runCatching {
            val hints = mapOf(
                EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.L,
                EncodeHintType.MARGIN to quietZoneModules,
                EncodeHintType.CHARACTER_SET to "UTF-8",
            )
            val matrix = QRCodeWriter().encode(
                content,
                BarcodeFormat.QR_CODE,
                sizePx,
                sizePx,
                hints,
            )
            val w = matrix.width
            val h = matrix.height
            val pixels = IntArray(w * h)
            for (y in 0 until h) {
                val off = y * w
                for (x in 0 until w) {
                    // Set modules are opaque black and the rest opaque white.
                    pixels[off + x] = if (matrix.get(x, y)) 0xFF000000.toInt() else 0xFFFFFFFF.toInt()
                }
            }
            Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply {
                setPixels(pixels, 0, w, 0, 0, w, h)
            }
        }.getOrNull()
    }

    private val DECODE_HINTS: Map<DecodeHintType, Any> =
        mapOf(
            DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE),
            DecodeHintType.TRY_HARDER to true,
            // 偏白/偏黑底二维码；不启用 PURE_BARCODE 以便仍可处理有白边的截图
            DecodeHintType.ALSO_INVERTED to true,
            DecodeHintType.CHARACTER_SET to "UTF-8",
        )

    fun decodeQrTextFromBitmap(bitmap: Bitmap): String? {
        val bmp = normalizeBitmapForScan(bitmap)
        val w = bmp.width
        val h = bmp.height
        // Anything under 16 px is rejected before any crop math runs.
        if (w < 16 || h < 16) return null
        val pixels = IntArray(w * h)
        bmp.getPixels(pixels, 0, w, 0, 0, w, h)
        val primary = RGBLuminanceSource(w, h, pixels)
        // 裁剪区域：left, top, width, height
        val crops = buildList {
            add(intArrayOf(0, 0, w, h))
            // Below 160 px only the full frame is tried. The extra crops cover the centre 72%,
            // then the bottom-right, bottom-left, top-right and top-left regions.
            if (w >= 160 && h >= 160) {
                add(
                    intArrayOf(
                        (w * 0.14f).toInt(),
                        (h * 0.14f).toInt(),
                        (w * 0.72f).toInt(),
                        (h * 0.72f).toInt(),
                    ),
                )
                add(
                    intArrayOf(
                        (w * 0.48f).toInt(),
                        (h * 0.38f).toInt(),
                        (w * 0.52f).toInt(),
                        (h * 0.62f).toInt(),
                    ),
                )
                add(
                    intArrayOf(
                        0,
                        (h * 0.38f).toInt(),
                        (w * 0.56f).toInt(),
                        (h * 0.62f).toInt(),
                    ),
                )
                add(
                    intArrayOf(
                        (w * 0.44f).toInt(),
                        0,
                        (w * 0.56f).toInt(),
                        (h * 0.62f).toInt(),
                    ),
                )
                add(
                    intArrayOf(
                        0,
                        0,
                        (w * 0.56f).toInt(),
                        (h * 0.62f).toInt(),
                    ),
                )
            }
        }
        val reader = MultiFormatReader()
        reader.setHints(DECODE_HINTS)
        for (crop in crops) {
            // w and h are at least 16, so w - 8 >= 8 and each coerceIn range is valid. Every crop
            // stays inside the image and is at least 8 px per side. For w = 200, crop 2 gives cx =
            // 96 and cw = 104, ending exactly at 200.
            val cx = crop[0].coerceIn(0, w - 8)
            val cy = crop[1].coerceIn(0, h - 8)
            val cw = crop[2].coerceIn(8, w - cx)
            val ch = crop[3].coerceIn(8, h - cy)
            val src: LuminanceSource =
                if (cx == 0 && cy == 0 && cw == w && ch == h) primary else primary.crop(cx, cy, cw, ch)
            val text = tryDecodeWithAllBinarizers(reader, src)
            if (text != null) {
                return text
            }
        }
        return null
    }

    fun decodeQrTextFromUri(context: Context, uri: Uri): String? {
        return runCatching {
            val probe = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            // The bounds probe consumes the stream, so the URI is opened again for the real
            // decode.
            context.contentResolver.openInputStream(uri)?.use { stream ->
                BitmapFactory.decodeStream(stream, null, probe)
            }
            // A failed probe leaves the size at zero or negative, so it returns null.
            if (probe.outWidth <= 0 || probe.outHeight <= 0) return@runCatching null
            val largest = max(probe.outWidth, probe.outHeight)
            var sample = 1
            // The sample stays a power of two. Halving stops once the next step would drop below
            // 2000 px. For 5000 px the sample is 2, giving about 2500 px, which
            // normalizeBitmapForScan then scales to 2000.
            while (largest / (sample * 2) >= 2000) {
                sample *= 2
            }
            val opts = BitmapFactory.Options().apply {
                inSampleSize = sample
                inPreferredConfig = Bitmap.Config.ARGB_8888
            }
            val bmp = context.contentResolver.openInputStream(uri)?.use { stream ->
                BitmapFactory.decodeStream(stream, null, opts)
            } ?: return@runCatching null
            try {
                decodeQrTextFromBitmap(bmp)
            } finally {
                // The bitmap is recycled even if decoding throws.
                bmp.recycle()
            }
        }.getOrNull()
    }

    /** 已落地为本地文件的二维码。 */
    fun decodeQrTextFromFile(file: File): String? {
        if (!file.isFile) return null
        return runCatching {
            val probe = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(file.absolutePath, probe)
            val largest = max(probe.outWidth, probe.outHeight)
            if (largest <= 0) return@runCatching null
            var sample = 1
            while (largest / (sample * 2) >= 2000) {
                sample *= 2
            }
            val opts = BitmapFactory.Options().apply {
                inSampleSize = sample
                inPreferredConfig = Bitmap.Config.ARGB_8888
            }
            val bmp = BitmapFactory.decodeFile(file.absolutePath, opts) ?: return@runCatching null
            try {
                decodeQrTextFromBitmap(bmp)
            } finally {
                bmp.recycle()
            }
        }.getOrNull()
    }

    private fun normalizeBitmapForScan(src: Bitmap): Bitmap {
        val maxDim = max(src.width, src.height)
        val minDim = min(src.width, src.height)
        // Big images are shrunk to 2000 px on the long side, so 3000x1500 becomes 2000x1000. The
        // floor of 32 keeps very thin images from collapsing to zero width.
        if (maxDim > 2200) {
            val scale = 2000f / maxDim
            return Bitmap.createScaledBitmap(
                src,
                (src.width * scale).toInt().coerceAtLeast(32),
                (src.height * scale).toInt().coerceAtLeast(32),
                true,
            )
        }
        // Small images are doubled with filtering off, which keeps module edges hard. 200x200
        // becomes 400x400.
        if (minDim in 16..240) {
            return Bitmap.createScaledBitmap(src, src.width * 2, src.height * 2, false)
        }
        // RGBLuminanceSource is fed ARGB_8888 pixels via getPixels, so other configs are copied.
        return if (src.config == Bitmap.Config.ARGB_8888) {
            src
        } else {
            src.copy(Bitmap.Config.ARGB_8888, false)!!
        }
    }

    private fun tryDecodeWithAllBinarizers(reader: MultiFormatReader, src: LuminanceSource): String? {
        val h1 =
            runCatching { reader.decodeWithState(BinaryBitmap(HybridBinarizer(src))).text }
                .getOrNull()
                ?.takeIf { it.isNotBlank() }
        if (h1 != null) {
            // Reset after every attempt so the next binarizer or crop starts without state from
            // the previous one. The hints are set only once.
            reader.reset()
            return h1.trim()
        }
        reader.reset()
        val g2 =
            runCatching { reader.decodeWithState(BinaryBitmap(GlobalHistogramBinarizer(src))).text }
                .getOrNull()
                ?.takeIf { it.isNotBlank() }
        if (g2 != null) {
            reader.reset()
            return g2.trim()
        }
        reader.reset()
        return null
    }

    fun decodeQrTextFromYPlane(yBytes: ByteArray, width: Int, height: Int): String? {
        // The Y plane must hold at least width * height bytes, one luminance byte per pixel.
        if (width < 32 || height < 32 || yBytes.size < width * height) return null
        val reader = MultiFormatReader()
        reader.setHints(DECODE_HINTS)
        // 先试中心 72% 区域，失败再试整帧
        val cropW = (width * 0.72f).toInt().coerceAtLeast(32)
        val cropH = (height * 0.72f).toInt().coerceAtLeast(32)
        val left = ((width - cropW) / 2).coerceAtLeast(0)
        val top = ((height - cropH) / 2).coerceAtLeast(0)
        val center = tryDecodeWithAllBinarizers(
            reader,
            PlanarYUVLuminanceSource(yBytes, width, height, left, top, cropW, cropH, false),
        )
        if (center != null) {
            return center
        }
        return tryDecodeWithAllBinarizers(
            reader,
            PlanarYUVLuminanceSource(yBytes, width, height, 0, 0, width, height, false),
        )
    }
}
