package com.elsalin.ime.privacy

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import kotlin.math.roundToInt

/**
 * 截图打码：把屏幕像素坐标系下的敏感矩形映射到裁剪、缩放后的 Bitmap 上，并绘制实心遮罩块。
 *
 * 换算公式（屏幕像素矩形 → 目标图像素坐标）：
 * ```
 * x0_img = left  * targetWidth / sourceWidth
 * y0_img = (top - cropTopPx) * targetHeight / cropHeight
 * x1_img = right * targetWidth / sourceWidth
 * y1_img = (bottom - cropTopPx) * targetHeight / cropHeight
 * ```
 * 再四周各留 [DEFAULT_SAFETY_PADDING_PX] px padding 兜底，最终用木炭深灰色实心填充，不留底下明文。
 */
object ImagePrivacyGuard {

    /** 木炭深灰色遮罩色 */
    const val CHARCOAL_MASK_COLOR = 0xFF18181B.toInt()

    /** 遮罩块四周额外多涂的安全裕量（px） */
    const val DEFAULT_SAFETY_PADDING_PX = 4

    /**
     * 发送前是否必须丢弃整张截图。
     *
     * chatContextSendScreenshot=false = 截图发送开关关闭 → 一律丢
     * hasHighRiskCredentials=true = 脱敏器识别到高危凭据 → 一律丢
     * [hasPasswordNode]=true = 存在密码输入框 → 丢
     * [isIncognito]=true = 无痕模式 → 丢
     * [isBlacklistedPackage]=true = 黑名单应用 → 丢
     */
    fun shouldDropScreenshot(
        chatContextSendScreenshot: Boolean,
        hasHighRiskCredentials: Boolean,
        hasPasswordNode: Boolean = false,
        isIncognito: Boolean = false,
        isBlacklistedPackage: Boolean = false,
    ): Boolean =
        !chatContextSendScreenshot ||
            hasHighRiskCredentials ||
            hasPasswordNode ||
            isIncognito ||
            isBlacklistedPackage

    /**
     * 把屏幕像素坐标下的矩形列表换算到裁剪、缩放后的 Bitmap 像素坐标，
     * 并应用安全裕量。无效或与裁剪区不重叠的矩形会被跳过，不抛错。
     *
     * @param rawScreenRects   `[[L, T, R, B], ...]`，单位是屏幕像素
     * @param cropTopPx        裁剪区顶部在屏幕上的 Y 偏移（px）
     * @param cropHeightPx     裁剪区高度（px）
     * @param sourceWidthPx    裁剪前源图像宽度（px）
     * @param targetWidthPx    最终图像宽度（px）
     * @param targetHeightPx   最终图像高度（px）
     * @param expandPaddingPx  遮罩块四周放大 padding（px）
     * @return 与输入同结构的列表 [[L, T, R, B], ...]，单位是目标图像像素
     */
    fun computeMaskedRectsOnCroppedBitmap(
        rawScreenRects: List<IntArray>,
        cropTopPx: Int,
        cropHeightPx: Int,
        sourceWidthPx: Int,
        targetWidthPx: Int,
        targetHeightPx: Int,
        expandPaddingPx: Int = DEFAULT_SAFETY_PADDING_PX,
    ): List<IntArray> {
        if (rawScreenRects.isEmpty()) return emptyList()
        // These sizes are divisors below. A zero or negative size returns no masks rather than
        // dividing by zero.
        if (cropHeightPx <= 0 || sourceWidthPx <= 0) return emptyList()
        if (targetWidthPx <= 0 || targetHeightPx <= 0) return emptyList()
        val cropBottomPx = cropTopPx + cropHeightPx
        val scaleX = targetWidthPx.toFloat() / sourceWidthPx.toFloat()
        val scaleY = targetHeightPx.toFloat() / cropHeightPx.toFloat()
        return buildList {
            rawScreenRects.forEach { rect ->
                if (rect.size < 4) return@forEach
                val l = rect[0]; val t = rect[1]; val r = rect[2]; val b = rect[3]
                // Empty or inverted rectangles (right <= left or bottom <= top) are skipped.
                if (r <= l || b <= t) return@forEach
                // 只取与裁剪 Y 区间重叠的部分；不重叠则整段丢弃
                val effectiveTopPhys = t.coerceAtLeast(cropTopPx)
                val effectiveBottomPhys = b.coerceAtMost(cropBottomPx)
                if (effectiveBottomPhys <= effectiveTopPhys) return@forEach
                // X 只夹到源图宽度内（裁剪不切横向）
                val xLeft = l.coerceIn(0, sourceWidthPx)
                val xRight = r.coerceIn(0, sourceWidthPx)
                if (xRight <= xLeft) return@forEach
                // 把屏幕 Y 减去 cropTopPx 换算到裁剪图；再按比例缩到目标分辨率
                val rawXLeft = (xLeft * scaleX).roundToInt()
                val rawYTop = ((effectiveTopPhys - cropTopPx) * scaleY).roundToInt()
                val rawXRight = (xRight * scaleX).roundToInt()
                val rawYBottom = ((effectiveBottomPhys - cropTopPx) * scaleY).roundToInt()
                // Padding is added after scaling, so it is always measured in target pixels. The
                // earlier example becomes [46,0,154,34], with the top clamped at 0.
                val finalXLeft = (rawXLeft - expandPaddingPx).coerceIn(0, targetWidthPx)
                val finalYTop = (rawYTop - expandPaddingPx).coerceIn(0, targetHeightPx)
                val finalXRight = (rawXRight + expandPaddingPx).coerceIn(0, targetWidthPx)
                val finalYBottom = (rawYBottom + expandPaddingPx).coerceIn(0, targetHeightPx)
                // Clamping can collapse a rectangle that lies on the bitmap edge, so it is checked
                // again here.
                if (finalXRight <= finalXLeft || finalYBottom <= finalYTop) return@forEach
                add(intArrayOf(finalXLeft, finalYTop, finalXRight, finalYBottom))
            }
        }
    }

    /**
     * 在 Bitmap 上实心填充遮罩块。source 为 mutable 且 ARGB_8888 时原地修改；
     * 否则 [Bitmap.copy] 出可写副本并 [Bitmap.recycle] 原图，复制失败则抛出 [IllegalStateException]。
     * 调用方应以返回值为最终结果。
     */
    fun applyCharcoalRedactionOnBitmap(
        source: Bitmap,
        maskedBitmapRects: List<IntArray>,
        maskColor: Int = CHARCOAL_MASK_COLOR,
    ): Bitmap {
        if (maskedBitmapRects.isEmpty()) return source
        // Canvas needs a mutable bitmap. Any other config is also copied so that drawing happens
        // on ARGB_8888.
        val mutable = if (source.isMutable && source.config == Bitmap.Config.ARGB_8888) {
            source
        } else {
            val copy = source.copy(Bitmap.Config.ARGB_8888, true)
            // The original is recycled only after a distinct copy exists. If copy fails, an
            // exception is thrown instead of returning an unmasked bitmap.
            if (copy != null && copy != source) {
                runCatching { source.recycle() }
            }
            copy ?: throw IllegalStateException("Could not copy bitmap for redaction")
        }
        val canvas = Canvas(mutable)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.FILL
            color = maskColor
        }
        maskedBitmapRects.forEach { rect ->
            if (rect.size < 4) return@forEach
            canvas.drawRect(
                rect[0].toFloat(),
                rect[1].toFloat(),
                rect[2].toFloat(),
                rect[3].toFloat(),
                paint,
            )
        }
        // This can be a different object from source, and source may already be recycled.
        return mutable
    }
}
