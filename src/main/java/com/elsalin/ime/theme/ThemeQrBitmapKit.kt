/*
 * Encodes theme or layout payload strings into black-and-white QR bitmaps and reads QR text back
 * from bitmaps, content URIs, files and raw camera luminance planes with ZXing. Image inputs are
 * downsampled, normalized to ARGB_8888, then tried against a list of crop rectangles, each with a
 * hybrid and then a global-histogram binarizer; the first non-blank text wins. A Compose
 * controller chooses between a live Camera2 scanner dialog, the system photo picker and a system
 * camera capture, and sends decoded text through ThemeJsonCodec.decodeAnyFromClipboardOrScan to
 * the success or failure callback. The live dialog owns a QrCameraHolder that keeps the device,
 * session, reader and background thread, and releases them before each new session and when the
 * dialog leaves composition.
 */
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
import android.Manifest
import android.content.pm.PackageManager
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.media.ImageReader
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.SystemClock
import android.util.Size
import android.view.Surface
import android.view.TextureView
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.elsalin.ime.i18n.tr
import com.elsalin.ime.ui.theme.TypeFreeEmerald
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.launch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 主题分享二维码：大模块渲染、适当白边（quiet zone），便于扫码 App 对焦识别；解码侧支持 TRY_HARDER + 裁剪多策略。
 */
object ThemeQrBitmapKit {

    /**
     * Returns null for blank input, and also when the encoder throws, because runCatching turns
     * any exception into null. Level L leaves the most room for data in a given symbol, and MARGIN
     * is counted in modules, not pixels.
     */
    fun encodeQrBitmap(
        payload: String,
        sizePx: Int = 560,
        quietZoneModules: Int = 3,
    ): Bitmap? {
        // Leading and trailing whitespace is never encoded, so a payload that is only spaces
        // returns null.
        val content = payload.trim()
        if (content.isEmpty()) return null
        return runCatching {
            val hints = mapOf(
                EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.L,
                EncodeHintType.MARGIN to quietZoneModules,
                EncodeHintType.CHARACTER_SET to "UTF-8",
            )
            // The bit matrix can be larger than sizePx when the symbol plus quiet zone needs more
            // pixels, so the size is read back from the matrix instead of assuming sizePx.
            val matrix = QRCodeWriter().encode(
                content,
                BarcodeFormat.QR_CODE,
                sizePx,
                sizePx,
                hints,
            )
            val w = matrix.width
            val h = matrix.height
            // Pixels are row-major, so with w = 560 the module bit at x = 3, y = 2 lands at index
            // 2 * 560 + 3 = 1123.
            val pixels = IntArray(w * h)
            for (y in 0 until h) {
                val off = y * w
                for (x in 0 until w) {
                    // Set modules become opaque black and all others opaque white; the hex
                    // literals exceed Int range as Longs, so toInt keeps their bit pattern.
                    pixels[off + x] = if (matrix.get(x, y)) 0xFF000000.toInt() else 0xFFFFFFFF.toInt()
                }
            }
            // ARGB_8888 matches the packed 32-bit colour ints that setPixels copies in.
            Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply {
                setPixels(pixels, 0, w, 0, 0, w, h)
            }
        }.getOrNull()
    }

    /**
     * One shared immutable hint map is applied to every reader. Limiting formats to QR_CODE skips
     * other symbologies, and TRY_HARDER trades speed for a more thorough search.
     */
    private val DECODE_HINTS: Map<DecodeHintType, Any> =
        mapOf(
            DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE),
            DecodeHintType.TRY_HARDER to true,
            // 偏白/偏黑底二维码；不启用 PURE_BARCODE 以便仍可处理有白边的截图
            DecodeHintType.ALSO_INVERTED to true,
            DecodeHintType.CHARACTER_SET to "UTF-8",
        )

    /**
     * Tries each crop in order and returns the first trimmed, non-blank text, or null when every
     * crop and binarizer fails. The caller's bitmap is not recycled here.
     */
    fun decodeQrTextFromBitmap(bitmap: Bitmap): String? {
        val bmp = normalizeBitmapForScan(bitmap)
        val w = bmp.width
        val h = bmp.height
        // Normalization doubles sides from 16 to 240, so only images with a side under 16 are
        // rejected here.
        if (w < 16 || h < 16) return null
        val pixels = IntArray(w * h)
        bmp.getPixels(pixels, 0, w, 0, 0, w, h)
        // The full-image source is built once; every other crop is a view cut from it.
        val primary = RGBLuminanceSource(w, h, pixels)
        // 裁剪区域：left, top, width, height
        val crops = buildList {
            // The full frame is always tried first; the five partial crops are only added when
            // both sides are at least 160 px.
            add(intArrayOf(0, 0, w, h))
            // Centre 72% crop: for a 1000 x 800 image it starts at 140, 112 and spans 720 x 576.
            if (w >= 160 && h >= 160) {
                add(
                    intArrayOf(
                        (w * 0.14f).toInt(),
                        (h * 0.14f).toInt(),
                        (w * 0.72f).toInt(),
                        (h * 0.72f).toInt(),
                    ),
                )
                // Lower-right region; 0.48 + 0.52 and 0.38 + 0.62 both reach the right and bottom
                // edges, e.g. left 480 and width 520 when w = 1000.
                add(
                    intArrayOf(
                        (w * 0.48f).toInt(),
                        (h * 0.38f).toInt(),
                        (w * 0.52f).toInt(),
                        (h * 0.62f).toInt(),
                    ),
                )
                // Lower-left region, anchored at the left edge and covering 56% of the width.
                add(
                    intArrayOf(
                        0,
                        (h * 0.38f).toInt(),
                        (w * 0.56f).toInt(),
                        (h * 0.62f).toInt(),
                    ),
                )
                // Upper-right region; 0.44 + 0.56 reaches the right edge.
                add(
                    intArrayOf(
                        (w * 0.44f).toInt(),
                        0,
                        (w * 0.56f).toInt(),
                        (h * 0.62f).toInt(),
                    ),
                )
                // Upper-left region, the last one tried before giving up.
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
        // A single reader serves every crop; tryDecodeWithAllBinarizers resets it after each
        // attempt so state does not carry over.
        val reader = MultiFormatReader()
        reader.setHints(DECODE_HINTS)
        for (crop in crops) {
            // Clamping keeps each crop inside the image and at least 8 px per side; since cx is at
            // most w - 8, the range for cw is never empty.
            val cx = crop[0].coerceIn(0, w - 8)
            val cy = crop[1].coerceIn(0, h - 8)
            val cw = crop[2].coerceIn(8, w - cx)
            val ch = crop[3].coerceIn(8, h - cy)
            // An unclamped full-frame crop reuses the primary source instead of building a copy.
            val src: LuminanceSource =
                if (cx == 0 && cy == 0 && cw == w && ch == h) primary else primary.crop(cx, cy, cw, ch)
            val text = tryDecodeWithAllBinarizers(reader, src)
            if (text != null) {
                return text
            }
        }
        return null
    }

    /**
     * Opens the URI twice, first reading only bounds and then decoding pixels, because the first
     * stream is consumed. Any exception, including a missing or unreadable URI, returns null.
     */
    fun decodeQrTextFromUri(context: Context, uri: Uri): String? {
        return runCatching {
            val probe = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            context.contentResolver.openInputStream(uri)?.use { stream ->
                BitmapFactory.decodeStream(stream, null, probe)
            }
            // Covers a null stream, where nothing was decoded, and an undecodable image, where
            // BitmapFactory leaves the bounds unset.
            if (probe.outWidth <= 0 || probe.outHeight <= 0) return@runCatching null
            val largest = max(probe.outWidth, probe.outHeight)
            var sample = 1
            // Doubles the power-of-two sample while half of the long side is still at least 2000:
            // 6000 px gives sample 2 (about 3000 px), 4000 px gives 2 (2000 px) and 3999 px stays
            // at 1.
            while (largest / (sample * 2) >= 2000) {
                sample *= 2
            }
            val opts = BitmapFactory.Options().apply {
                inSampleSize = sample
                // ARGB_8888 is only a preference to BitmapFactory; normalizeBitmapForScan copies
                // when the result differs.
                inPreferredConfig = Bitmap.Config.ARGB_8888
            }
            val bmp = context.contentResolver.openInputStream(uri)?.use { stream ->
                BitmapFactory.decodeStream(stream, null, opts)
            } ?: return@runCatching null
            // This method owns the decoded bitmap, so it is recycled whether decoding returns
            // text, null or throws.
            try {
                decodeQrTextFromBitmap(bmp)
            } finally {
                bmp.recycle()
            }
        }.getOrNull()
    }

    /** 已落地为本地文件的二维码。 */
    fun decodeQrTextFromFile(file: File): String? {
        // Missing paths and directories return null before anything is decoded.
        if (!file.isFile) return null
        return runCatching {
            val probe = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(file.absolutePath, probe)
            val largest = max(probe.outWidth, probe.outHeight)
            // A file BitmapFactory cannot read leaves negative bounds, which this check turns into
            // null.
            if (largest <= 0) return@runCatching null
            var sample = 1
            // Same sampling rule as decodeQrTextFromUri, so files and URIs of equal size reach the
            // decoder at the same resolution.
            while (largest / (sample * 2) >= 2000) {
                sample *= 2
            }
            val opts = BitmapFactory.Options().apply {
                inSampleSize = sample
                inPreferredConfig = Bitmap.Config.ARGB_8888
            }
            // The file is not deleted here; decodeQrTextFromCapture handles deletion for camera
            // captures.
            val bmp = BitmapFactory.decodeFile(file.absolutePath, opts) ?: return@runCatching null
            try {
                decodeQrTextFromBitmap(bmp)
            } finally {
                bmp.recycle()
            }
        }.getOrNull()
    }

    /**
     * Picks one of three cases in order: shrink very large images, enlarge small ones, or make
     * sure the config is ARGB_8888. The large case is checked first, so a 3000 x 100 image is
     * shrunk and never doubled.
     */
    private fun normalizeBitmapForScan(src: Bitmap): Bitmap {
        val maxDim = max(src.width, src.height)
        val minDim = min(src.width, src.height)
        // Images from 2001 to 2200 px on the long side pass through unscaled; above that, e.g.
        // 4400 x 2000, scale 2000/4400 gives 2000 x 909.
        if (maxDim > 2200) {
            val scale = 2000f / maxDim
            return Bitmap.createScaledBitmap(
                src,
                (src.width * scale).toInt().coerceAtLeast(32),
                (src.height * scale).toInt().coerceAtLeast(32),
                true,
            )
        }
        // Doubling without filtering keeps module edges hard, e.g. 200 x 150 becomes 400 x 300.
        if (minDim in 16..240) {
            return Bitmap.createScaledBitmap(src, src.width * 2, src.height * 2, false)
        }
        return if (src.config == Bitmap.Config.ARGB_8888) {
            src
        } else {
            // Converts other configs so getPixels yields the colour ints RGBLuminanceSource reads.
            src.copy(Bitmap.Config.ARGB_8888, false)!!
        }
    }

    /**
     * Tries the hybrid binarizer, which thresholds locally and copes with uneven light, then the
     * global histogram one. Decode exceptions and blank results both count as failure, and the
     * reader is reset after every attempt.
     */
    private fun tryDecodeWithAllBinarizers(reader: MultiFormatReader, src: LuminanceSource): String? {
        val h1 =
            runCatching { reader.decodeWithState(BinaryBitmap(HybridBinarizer(src))).text }
                .getOrNull()
                ?.takeIf { it.isNotBlank() }
        if (h1 != null) {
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

    /**
     * Expects a packed luminance array with row stride equal to width; frames under 32 px on a
     * side or buffers shorter than width * height return null. A fresh reader is built for each
     * call.
     */
    fun decodeQrTextFromYPlane(yBytes: ByteArray, width: Int, height: Int): String? {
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
        // The full frame is only decoded when the centre crop found nothing, which doubles the
        // work for frames without a code.
        return tryDecodeWithAllBinarizers(
            reader,
            PlanarYUVLuminanceSource(yBytes, width, height, 0, 0, width, height, false),
        )
    }
}

/**
 * 解码拍照生成的文件，无论成功与否都会删除该文件。
 */
internal fun decodeQrTextFromCapture(file: File): String? =
    try {
        // Deletion runs in finally, so the capture is removed even if decoding throws; a failed
        // delete is ignored.
        ThemeQrBitmapKit.decodeQrTextFromFile(file)
    } finally {
        runCatching { file.delete() }
    }

/**
 * Builds the launchers and state for every scan path and returns a controller whose two entry
 * points start the live or gallery flow. All results pass through handleRawQrString or the
 * dialog's own decoding before reaching the caller.
 */
@Composable
internal fun rememberThemeQrScanController(
    onDecoded: (ThemeJsonCodec.DecodedThemeOrLayout) -> Unit,
    onScanFailed: (String) -> Unit,
): ThemeQrScanController {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // rememberUpdatedState lets launcher callbacks and the remembered controller, which capture
    // these once, still call the newest callbacks.
    val latestDecoded by rememberUpdatedState(onDecoded)
    val latestError by rememberUpdatedState(onScanFailed)
    // Holds the capture file between launching the camera and receiving its result.
    var pendingPhoto by remember { mutableStateOf<File?>(null) }
    var showScanner by remember { mutableStateOf(false) }

    // Blank input gets a not-found message; text that ThemeJsonCodec rejects gets an
    // invalid-content message; anything else goes to onDecoded.
    fun handleRawQrString(raw: String?) {
        if (raw.isNullOrBlank()) {
            latestError("未在画面中识别到二维码，请将二维码放大或改用相册原图")
            return
        }
        val decoded = ThemeJsonCodec.decodeAnyFromClipboardOrScan(raw)
        if (decoded == null) {
            latestError("二维码内容不是有效的 TypeFree 皮肤或配列（支持 TF2:/TFL2: 离线码与唤醒链接）")
        } else {
            latestDecoded(decoded)
        }
    }

    val cameraLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { success ->
            val file = pendingPhoto
            // Cleared before checking success, so a later result never reuses an earlier file.
            pendingPhoto = null
            if (success && file != null) {
                scope.launch {
                    // Decoding runs on the Default dispatcher; handleRawQrString then runs back in
                    // the composition's scope.
                    val raw = withContext(Dispatchers.Default) { decodeQrTextFromCapture(file) }
                    handleRawQrString(raw)
                }
            }
        }
    val galleryLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
            if (uri == null) return@rememberLauncherForActivityResult
            scope.launch {
                val raw = withContext(Dispatchers.Default) { ThemeQrBitmapKit.decodeQrTextFromUri(context, uri) }
                handleRawQrString(raw)
            }
        }

    // Writes to a timestamped file under cache/qr_scans and hands the camera app a FileProvider
    // URI. getUriForFile throws when no provider with that authority is configured, and any such
    // failure shows the camera error.
    fun launchSystemCameraFallback() {
        runCatching {
            val dir = File(context.cacheDir, "qr_scans").apply { mkdirs() }
            val file = File(dir, "tf_qr_${System.currentTimeMillis()}.jpg")
            // Set before launching so the result callback can find the file.
            pendingPhoto = file
            val uri =
                FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
            cameraLauncher.launch(uri)
        }.onFailure {
            latestError("无法唤起相机，请使用「相册选图识码」选择截图或预览图")
        }
    }

    // Each dialog callback clears showScanner first, which removes the dialog and makes its
    // DisposableEffect release the camera.
    if (showScanner) {
        LiveCameraQrScannerDialog(
            onDecoded = {
                showScanner = false
                latestDecoded(it)
            },
            onOpenGallery = {
                showScanner = false
                galleryLauncher.launch(
                    PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly),
                )
            },
            onFallbackPhotoCapture = {
                showScanner = false
                launchSystemCameraFallback()
            },
            onDismiss = { showScanner = false },
        )
    }

    val permissionLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) {
                showScanner = true
            } else {
                // If permission is denied, the app falls back to picking an image from the
                // gallery instead of the live preview.
                galleryLauncher.launch(
                    PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly),
                )
            }
        }

    // Keyed on context, so the controller and its lambdas are rebuilt only when the context
    // changes; they write the same remembered state holder.
    return remember(context) {
        ThemeQrScanController(
            launchCameraScan = {
                val granted = ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.CAMERA,
                ) == PackageManager.PERMISSION_GRANTED
                if (granted) {
                    // With permission already granted the live scanner opens directly; otherwise
                    // the permission result decides.
                    showScanner = true
                } else {
                    permissionLauncher.launch(Manifest.permission.CAMERA)
                }
            },
            launchGalleryScan = {
                galleryLauncher.launch(
                    PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly),
                )
            },
        )
    }
}

/**
 * 应用内实时相机扫码器：使用 TextureView 预览并对连续帧进行识别，
 * 可直接对准电脑屏幕或他人手机上的二维码扫码。
 */
@Composable
private fun LiveCameraQrScannerDialog(
    onDismiss: () -> Unit,
    onDecoded: (ThemeJsonCodec.DecodedThemeOrLayout) -> Unit,
    onOpenGallery: () -> Unit,
    onFallbackPhotoCapture: () -> Unit,
) {
    // Camera callbacks arrive on a background thread, so results and fallbacks are posted through
    // mainHandler before touching Compose state.
    val context = LocalContext.current
    val latestDecoded by rememberUpdatedState(onDecoded)
    val latestFallback by rememberUpdatedState(onFallbackPhotoCapture)
    var torchOn by remember { mutableStateOf(false) }
    var errorHintText by remember { mutableStateOf<String?>(null) }
    val mainHandler = remember { Handler(Looper.getMainLooper()) }

    // Makes sure onDecoded fires only once per dialog instance; once set, later frames are closed
    // unprocessed.
    val delivered = remember { AtomicBoolean(false) }
    val cameraHolder = remember { QrCameraHolder() }

    // Leaving composition closes the camera, session, reader and thread.
    DisposableEffect(Unit) {
        onDispose { cameraHolder.releaseAll() }
    }

    /**
     * 根据传感器方向与预览尺寸修正 TextureView 的缩放，实现居中裁切，避免预览画面被拉伸或变形。
     */
    fun applyCenterCropTransform(
        view: TextureView,
        viewWidth: Int,
        viewHeight: Int,
    ) {
        // Reads the preview size and orientation stored by startCameraSession. With sensor 90
        // degrees a 1280 x 960 buffer counts as 960 x 1280; in a 1080 x 2340 view scaleW = 1.125
        // and scaleH = 1.828, so x is stretched by 1.625 and y stays 1, around the view centre.
        if (viewWidth <= 0 || viewHeight <= 0) return
        val s = cameraHolder.previewSize
        val rotation = cameraHolder.sensorOrientation
        val rotated = rotation == 90 || rotation == 270
        val cameraW = if (rotated) s.height.toFloat() else s.width.toFloat()
        val cameraH = if (rotated) s.width.toFloat() else s.height.toFloat()
        if (cameraW <= 0f || cameraH <= 0f) return

        // 根据缩放比例求解足以填满容器的最小缩放因子（CenterCrop策略）
        val scaleW = viewWidth.toFloat() / cameraW
        val scaleH = viewHeight.toFloat() / cameraH
        val maxScale = maxOf(scaleW, scaleH)

        val matrix = Matrix()
        // TextureView first stretches the buffer to fill the view; this matrix only corrects the
        // aspect ratio, so the larger scale wins and the overflow is cropped.
        matrix.setScale(maxScale / scaleW, maxScale / scaleH, viewWidth / 2f, viewHeight / 2f)
        view.setTransform(matrix)
    }

    /**
     * 动态启动硬件相机流并缩放、适配画面，支持灵敏连帧扫码检测。
     */
    fun startCameraSession(
        view: TextureView,
        texture: SurfaceTexture,
        width: Int,
        height: Int,
    ) {
        // Releases any earlier session first, so a repeated surface callback does not leave a
        // second camera or thread open.
        cameraHolder.releaseAll()

        // Every failure before the camera opens switches to the system photo capture.
        val manager = context.getSystemService(Context.CAMERA_SERVICE) as? CameraManager
        if (manager == null) {
            latestFallback()
            return
        }

        // Prefers a back-facing camera, falls back to the first listed one, and treats an empty
        // list or an exception as failure.
        val cameraId = runCatching {
            manager.cameraIdList.firstOrNull { id ->
                val chars = manager.getCameraCharacteristics(id)
                chars.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK
            } ?: manager.cameraIdList.firstOrNull()
        }.getOrNull() ?: run {
            latestFallback()
            return
        }

        val chars = runCatching { manager.getCameraCharacteristics(cameraId) }.getOrNull()
        // Without characteristics the orientation defaults to 90, the same as the holder default.
        val orientation = chars?.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 90
        cameraHolder.sensorOrientation = orientation

        // 优化预览尺寸（在 960~1920 x 720~1440 区间内取面积最接近 1280x960 的尺寸）
        val streamConfig = chars?.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
        val previewSizes = streamConfig?.getOutputSizes(SurfaceTexture::class.java)?.toList().orEmpty()
        // Picks the size in range whose area is closest to 1228800; if none fits, the largest
        // output, and with no configuration map 1280 x 720.
        val targetPreview = previewSizes.filter { it.width in 960..1920 && it.height in 720..1440 }
            .minByOrNull { kotlin.math.abs(it.width * it.height - 1280 * 960) }
            ?: previewSizes.maxByOrNull { it.width * it.height }
            ?: Size(1280, 720)
        // Stored before the transform is posted, since applyCenterCropTransform reads it.
        cameraHolder.previewSize = targetPreview

        // 优化图像解析尺寸（在 800~1600 x 600~1200 区间内取面积最接近 1280x720 的尺寸）
        val analysisSizes = streamConfig?.getOutputSizes(ImageFormat.YUV_420_888)?.toList().orEmpty()
        // Analysis target area is 921600; if no YUV size fits the range, the preview size is used.
        val targetAnalysis = analysisSizes.filter { it.width in 800..1600 && it.height in 600..1200 }
            .minByOrNull { kotlin.math.abs(it.width * it.height - 1280 * 720) }
            ?: targetPreview

        // 预先告诉 TextureView 预览缓冲区的分辨率尺寸
        texture.setDefaultBufferSize(targetPreview.width, targetPreview.height)

        // 触发初始预览中心裁切
        handler@ run {
            // Applies the transform on the main thread using the size the surface callback
            // reported.
            mainHandler.post {
                applyCenterCropTransform(view, width, height)
            }
        }

        // 开启后台线程处理相机请求
        val cameraThread = HandlerThread("TfLiveQrThread").apply { start() }
        // Camera callbacks, frame analysis and repeating requests all run on this thread; the
        // holder keeps it so releaseAll can quit it.
        val bh = Handler(cameraThread.looper)
        cameraHolder.thread = cameraThread
        cameraHolder.bgHandler = bh

        // 流控锁定，防止多帧压栈
        val inFlight = AtomicBoolean(false)
        // Only touched by the listener, which always runs on the camera thread.
        var lastProcessTime = 0L

        // maxImages is 2; acquireLatestImage drops older frames, so a slow decode skips frames
        // rather than queuing them.
        val reader = ImageReader.newInstance(
            targetAnalysis.width,
            targetAnalysis.height,
            ImageFormat.YUV_420_888,
            2,
        )
        cameraHolder.imageReader = reader

        reader.setOnImageAvailableListener({ r ->
            val image = runCatching { r.acquireLatestImage() }.getOrNull()
            if (image == null) return@setOnImageAvailableListener

            val now = SystemClock.elapsedRealtime()
            // Skips when a result was already delivered, a frame is in flight, or under 85 ms
            // passed since the last decode, capping decoding near 11 frames per second. Frames at
            // 0, 40 and 90 ms decode the first and third.
            if (delivered.get() || !inFlight.compareAndSet(false, true) || now - lastProcessTime < 85L) {
                image.close()
                // If the compare-and-set claimed the flag but the time check failed, the flag is
                // put back so the next frame is not blocked.
                if (now - lastProcessTime < 85L) inFlight.set(false)
                return@setOnImageAvailableListener
            }
            lastProcessTime = now

            runCatching {
                // Plane 0 of YUV_420_888 is luminance, and its pixel stride is always 1, so only
                // the row stride can add padding.
                val yPlane = image.planes[0]
                val yBuffer = yPlane.buffer
                val w = image.width
                val h = image.height
                val rowStride = yPlane.rowStride

                val yData = ByteArray(w * h)
                if (rowStride == w) {
                    // Clamped to what the buffer holds, so a short buffer leaves the tail of yData
                    // zero instead of throwing.
                    yBuffer.get(yData, 0, minOf(w * h, yBuffer.remaining()))
                } else {
                    // Copy rows avoiding padding
                    for (row in 0 until h) {
                        val offset = row * rowStride
                        // The last row can be shorter than rowStride, so offsets past the limit
                        // stop the copy and len is clamped.
                        if (offset >= yBuffer.limit()) break
                        yBuffer.position(offset)
                        val len = minOf(w, yBuffer.remaining())
                        yBuffer.get(yData, row * w, len)
                    }
                }

                val text = ThemeQrBitmapKit.decodeQrTextFromYPlane(yData, w, h)
                if (!text.isNullOrBlank()) {
                    val decoded = ThemeJsonCodec.decodeAnyFromClipboardOrScan(text)
                    // compareAndSet makes the first valid theme win; a QR that is not a theme or
                    // layout only shows a hint while scanning continues.
                    if (decoded != null && delivered.compareAndSet(false, true)) {
                        mainHandler.post { latestDecoded(decoded) }
                    } else if (decoded == null) {
                        mainHandler.post {
                            errorHintText = "已扫到普通二维码，请对准 TypeFree 皮肤或配列专属二维码"
                        }
                    }
                }
            }
            // Runs even if decoding threw inside runCatching, so each acquired image is closed and
            // the flag cleared.
            runCatching { image.close() }
            inFlight.set(false)
        }, bh)

        // Callbacks arrive on the camera thread; exceptions from openCamera, such as a missing
        // permission, fall back to photo capture.
        runCatching {
            manager.openCamera(
                cameraId,
                object : CameraDevice.StateCallback() {
                    override fun onOpened(camera: CameraDevice) {
                        // Stored at once so releaseAll closes the device even if session setup
                        // fails below.
                        cameraHolder.device = camera
                        try {
                            // 构建原生预览Surface
                            val surface = Surface(texture)
                            val previewBuilder = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW).apply {
                                addTarget(surface)
                                // Both targets get every repeating frame, so the preview and the
                                // analyser see the same images.
                                addTarget(reader.surface)
                                set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO)
                                set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
                                // Applies a torch state chosen before the session was ready.
                                if (cameraHolder.isTorchEnabled) {
                                    set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH)
                                }
                            }
                            // Kept so updateTorch can change the flash mode and resend the
                            // request.
                            cameraHolder.previewBuilder = previewBuilder
                            // 建立多目标（Preview + ImageReader）会话
                            camera.createCaptureSession(
                                listOf(surface, reader.surface),
                                object : CameraCaptureSession.StateCallback() {
                                    override fun onConfigured(session: CameraCaptureSession) {
                                        // Stored before starting the repeating request, so
                                        // updateTorch can reach it.
                                        cameraHolder.session = session
                                        runCatching {
                                            session.setRepeatingRequest(
                                                previewBuilder.build(),
                                                null,
                                                bh,
                                            )
                                        }.onFailure {
                                            // Posted to the main thread because the fallback
                                            // changes Compose state and launches an activity.
                                            mainHandler.post { latestFallback() }
                                        }
                                    }
                                    override fun onConfigureFailed(session: CameraCaptureSession) {
                                        mainHandler.post { latestFallback() }
                                    }
                                },
                                bh,
                            )
                        } catch (ex: Throwable) {
                            mainHandler.post { latestFallback() }
                        }
                    }
                    // A disconnect only closes the device; no fallback is shown.
                    override fun onDisconnected(camera: CameraDevice) {
                        runCatching { camera.close() }
                    }
                    // A device error closes the device and switches to photo capture.
                    override fun onError(camera: CameraDevice, error: Int) {
                        runCatching { camera.close() }
                        mainHandler.post { latestFallback() }
                    }
                },
                bh,
            )
        }.onFailure {
            mainHandler.post { latestFallback() }
        }
    }

    // decorFitsSystemWindows false lets the preview draw behind the system bars; the status and
    // navigation bar paddings below keep the controls clear.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        )
    ) {
        Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
            // The factory runs once; the camera starts when the texture's surface becomes
            // available.
            AndroidView(
                modifier = Modifier.fillMaxSize(),
                factory = { ctx ->
                    TextureView(ctx).apply {
                        surfaceTextureListener = object : TextureView.SurfaceTextureListener {
                            override fun onSurfaceTextureAvailable(
                                surface: SurfaceTexture,
                                width: Int,
                                height: Int,
                            ) {
                                // Passes the view itself so the crop transform can be applied to
                                // it.
                                startCameraSession(
                                    view = this@apply,
                                    texture = surface,
                                    width = width,
                                    height = height,
                                )
                            }

                            override fun onSurfaceTextureSizeChanged(
                                surface: SurfaceTexture,
                                width: Int,
                                height: Int,
                            ) {
                                // Uses the stored preview size with the new view size.
                                applyCenterCropTransform(this@apply, width, height)
                            }

                            override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
                                // Returning true lets TextureView release the SurfaceTexture; the
                                // camera itself is released by the DisposableEffect.
                                return true
                            }

                            override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}
                        }
                    }
                }
            )

            // 扫描引导框（绿色取景框）
            Canvas(modifier = Modifier.size(256.dp).align(Alignment.Center)) {
                // 绘制半透明圆角边框
                drawRoundRect(
                    color = Color.White.copy(alpha = 0.25f),
                    cornerRadius = CornerRadius(24.dp.toPx()),
                    style = Stroke(width = 1.5.dp.toPx())
                )

                // 强化翠绿色四角高亮切口（长 32dp，粗 4dp）
                val cornerPx = 32.dp.toPx()
                // Decoding does not read this frame; decodeQrTextFromYPlane crops 72% of the
                // analysis image on its own.
                val strokeWidthPx = 4.dp.toPx()
                val w = size.width
                val h = size.height

                // 左上
                drawLine(TypeFreeEmerald, Offset(0f, cornerPx), Offset(0f, 0f), strokeWidthPx)
                drawLine(TypeFreeEmerald, Offset(0f, 0f), Offset(cornerPx, 0f), strokeWidthPx)
                // 右上
                drawLine(TypeFreeEmerald, Offset(w - cornerPx, 0f), Offset(w, 0f), strokeWidthPx)
                drawLine(TypeFreeEmerald, Offset(w, 0f), Offset(w, cornerPx), strokeWidthPx)
                // 左下
                drawLine(TypeFreeEmerald, Offset(0f, h - cornerPx), Offset(0f, h), strokeWidthPx)
                drawLine(TypeFreeEmerald, Offset(0f, h), Offset(cornerPx, h), strokeWidthPx)
                // 右下
                drawLine(TypeFreeEmerald, Offset(w - cornerPx, h), Offset(w, h), strokeWidthPx)
                // Bottom-right vertical stroke, ending at the same corner as the stroke above.
                drawLine(TypeFreeEmerald, Offset(w, h - cornerPx), Offset(w, h), strokeWidthPx)
            }

            // 顶层状态栏层
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .statusBarsPadding()
                    .padding(horizontal = 16.dp, vertical = 14.dp)
                    .align(Alignment.TopCenter),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // 取消 / 关闭按钮
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(20.dp))
                        .background(Color.Black.copy(alpha = 0.58f))
                        .clickable(onClick = onDismiss)
                        .padding(horizontal = 14.dp, vertical = 8.dp),
                ) {
                    Text(
                        text = tr("✕ 关闭", "✕ Close", "✕ 關閉"),
                        color = Color.White,
                        fontSize = 13.5.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }

                Text(
                    text = tr("扫码填入皮肤/配列", "Scan Theme / Layout QR", "掃碼填入皮膚/配列"),
                    color = Color.White,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                )

                // 闪光灯补光开关
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(20.dp))
                        .background(
                            if (torchOn) TypeFreeEmerald else Color.Black.copy(alpha = 0.58f)
                        )
                        .clickable {
                            // The state flips first so the button style updates; updateTorch
                            // stores the flag even when no session exists yet.
                            torchOn = !torchOn
                            cameraHolder.updateTorch(torchOn)
                        }
                        .padding(horizontal = 14.dp, vertical = 8.dp),
                ) {
                    // The dark text colour keeps the label readable on the emerald background
                    // shown when the torch is on.
                    Text(
                        text = if (torchOn) tr("🔦 已开", "🔦 On", "🔦 已開") else tr("🔦 补光", "🔦 Torch", "🔦 補光"),
                        color = if (torchOn) Color(0xFF042F2E) else Color.White,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }

            // 底部提示和快捷按钮
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .navigationBarsPadding()
                    .padding(horizontal = 20.dp, vertical = 28.dp)
                    .align(Alignment.BottomCenter),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // After a non-theme QR is read the hint replaces the guide text; nothing in the
                // dialog sets it back.
                Text(
                    text = errorHintText ?: tr(
                        "将电脑屏幕或他人手机上的 TF2:/TFL2: 二维码移入框内即可自动识别",
                        "Align TF2:/TFL2: QR code inside the frame for instant offline scan",
                        "將電腦螢幕或他人手機上的 TF2:/TFL2: 二維碼移入框內即可自動識別",
                    ),
                    color = if (errorHintText != null) Color(0xFFFDE047) else Color.White.copy(alpha = 0.9f),
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(16.dp))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // onOpenGallery closes the scanner before the picker opens.
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(22.dp))
                            .background(Color.White.copy(alpha = 0.18f))
                            .clickable(onClick = onOpenGallery)
                            .padding(horizontal = 18.dp, vertical = 10.dp),
                    ) {
                        Text(
                            text = tr("🖼 相册选图识码", "🖼 Pick from Gallery", "🖼 相簿選圖識碼"),
                            color = Color.White,
                            fontSize = 13.5.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }

                    // 快捷兜底高清拍照备用按钮
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(22.dp))
                            .background(Color.White.copy(alpha = 0.14f))
                            .clickable(onClick = onFallbackPhotoCapture)
                            .padding(horizontal = 16.dp, vertical = 10.dp),
                    ) {
                        // This button leads to launchSystemCameraFallback through the controller.
                        Text(
                            text = tr("📷 高清拍照识码", "📷 Hi-Res Capture", "📷 高清拍照識碼"),
                            color = Color.White.copy(alpha = 0.88f),
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Medium,
                        )
                    }
                }
            }
        }
    }
}

/**
 * 管理与持有系统 Camera2 API 相关的生命周期与线程状态。
 */
private class QrCameraHolder {
    /**
     * Set in onOpened, so it stays null until the camera opens.
     */
    var device: CameraDevice? = null
    var session: CameraCaptureSession? = null
    var previewBuilder: CaptureRequest.Builder? = null
    var imageReader: ImageReader? = null
    var thread: HandlerThread? = null
    var bgHandler: Handler? = null
    /**
     * Default used by the crop transform until startCameraSession chooses a size.
     */
    var previewSize: Size = Size(1280, 720)
    /**
     * Only 90 and 270 swap width and height in the crop transform.
     */
    var sensorOrientation: Int = 90
    /**
     * Read when the first preview request is built, so a toggle made before the session opens
     * still applies.
     */
    var isTorchEnabled: Boolean = false

    /**
     * Always records the flag; the request is resent only once a handler, session and builder all
     * exist.
     */
    fun updateTorch(enable: Boolean) {
        isTorchEnabled = enable
        val handler = bgHandler ?: return
        val sess = session ?: return
        val builder = previewBuilder ?: return
        // 在当前预览请求上切换闪光灯模式并重新下发
        runCatching {
            builder.set(
                CaptureRequest.FLASH_MODE,
                if (enable) CaptureRequest.FLASH_MODE_TORCH else CaptureRequest.FLASH_MODE_OFF,
            )
            // Replaces the running repeating request, so the flash change applies to the next
            // frames.
            sess.setRepeatingRequest(builder.build(), null, handler)
        }
    }

    /**
     * Stops and closes the session before the device, then the reader and thread; each step is
     * wrapped so one failure does not skip the rest. Nulling the fields makes a second call do
     * nothing and makes updateTorch return early.
     */
    fun releaseAll() {
        runCatching { session?.stopRepeating() }
        runCatching { session?.close() }
        session = null
        previewBuilder = null
        runCatching { device?.close() }
        device = null
        runCatching { imageReader?.close() }
        imageReader = null
        // quitSafely lets messages already due finish before the looper stops.
        thread?.quitSafely()
        thread = null
        bgHandler = null
    }
}
