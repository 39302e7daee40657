/*
 * Runs Chinese-script ML Kit text recognition on a bitmap and turns each recognized line into a
 * RawScreenTextNode in screen pixels. recognizeViewportNodes hands the bitmap to the shared
 * recognizer and waits for its callback under a timeout. extractNodesFromVisionText walks blocks
 * and lines, and mapOcrLineToScreenNode undoes the scale and crop offset. Timeouts, failures,
 * cancellations and exceptions all yield an empty list rather than an error.
 */
package com.elsalin.ime.bubble

import android.graphics.Bitmap
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions
import kotlin.coroutines.resume
import kotlin.math.roundToInt
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 对截图跑 ML Kit OCR（中文），输出与无障碍视图相同的 [RawScreenTextNode] 结构。
 */
object ViewportOcrExtractor {

    /**
     * When non-null, recognizeViewportNodes returns this list unchanged before checking the bitmap
     * or touching the recognizer.
     */
    @Volatile
    var debugSimulatedOcrNodesForTest: List<RawScreenTextNode>? = null

    /**
     * Created on first use, then reused by every later call.
     */
    internal val recognizer: TextRecognizer by lazy {
        TextRecognition.getClient(ChineseTextRecognizerOptions.Builder().build())
    }

    /**
     * 单条 OCR 行（bitmap 像素系）→ 屏幕像素系节点。
     */
    fun mapOcrLineToScreenNode(
        text: String,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        cropX: Int,
        cropY: Int,
        scaleRatio: Float
    ): RawScreenTextNode? {
        val t = text.trim()
        if (t.isEmpty() || right <= left || bottom <= top) return null
        // A non-finite ratio, or one at or below 0.01, falls back to 1, so the division below
        // can't blow up coordinates.
        val ratio = if (scaleRatio > 0.01f && scaleRatio.isFinite()) scaleRatio else 1f
        // Bitmap coordinates are divided by the ratio, then shifted by the crop origin: left 200,
        // ratio 0.5, cropX 100 gives 100 + 400 = 500.
        val l = cropX + (left / ratio).roundToInt()
        val tp = cropY + (top / ratio).roundToInt()
        val r = cropX + (right / ratio).roundToInt()
        val b = cropY + (bottom / ratio).roundToInt()
        // Rounding can collapse a thin box: left 10, right 11, ratio 4 map to 2.5 and 2.75, and
        // both round to 3, so the line is dropped.
        if (r <= l || b <= tp) return null
        // Arguments are passed positionally in the order top, bottom, left, right after the text.
        return RawScreenTextNode(
            t,
            tp,
            b,
            l,
            r,
            false,
            false,
            "mlkit_ocr_line",
            "android.widget.TextView",
            false,
            true
        )
    }

    // 内部：把任意 [com.google.mlkit.vision.text.Text] 结果提取为 OCR 节点列表（按顶边排序）。
    internal fun extractNodesFromVisionText(
        visionText: Text,
        cropX: Int,
        cropY: Int,
        scaleRatio: Float
    ): List<RawScreenTextNode> {
        val nodes = ArrayList<RawScreenTextNode>(32)
        for (block in visionText.textBlocks) {
            for (line in block.lines) {
                // Lines without a bounding box can't be placed on screen, so they are skipped.
                val box = line.boundingBox ?: continue
                val node = mapOcrLineToScreenNode(
                    text = line.text,
                    left = box.left,
                    top = box.top,
                    right = box.right,
                    bottom = box.bottom,
                    cropX = cropX,
                    cropY = cropY,
                    scaleRatio = scaleRatio
                )
                if (node != null) nodes.add(node)
            }
        }
        // sortedBy is stable, so lines with equal tops keep their block and line order.
        return nodes.sortedBy { it.boundsTop }
    }

    /**
     * 对截图跑 OCR（超时或失败则返回 emptyList）。
     */
    suspend fun recognizeViewportNodes(
        bitmap: Bitmap,
        cropX: Int,
        cropY: Int,
        scaleRatio: Float,
        timeoutMs: Long = 750L
    ): List<RawScreenTextNode> {
        debugSimulatedOcrNodesForTest?.let { return it }
        // A recycled or empty bitmap returns before any image is built.
        if (bitmap.isRecycled || bitmap.width <= 0 || bitmap.height <= 0) return emptyList()
        return runCatching {
            // On timeout this yields null, which the final elvis turns into an empty list.
            withTimeoutOrNull(timeoutMs) {
                suspendCancellableCoroutine { cont ->
                    // 防御 ML Kit SDK 同步抛出的异常，失败时返回 emptyList，而不是 throw 给调用方。
                    runCatching {
                        val image = InputImage.fromBitmap(bitmap, 0)
                        recognizer.process(image)
                            .addOnSuccessListener { visionText ->
                                if (cont.isActive) {
                                    runCatching {
                                        extractNodesFromVisionText(visionText, cropX, cropY, scaleRatio)
                                    }.onSuccess { cont.resume(it) }
                                        .onFailure { cont.resume(emptyList()) }
                                }
                            }
                            .addOnFailureListener {
                                if (cont.isActive) cont.resume(emptyList())
                            }
                            .addOnCanceledListener {
                                if (cont.isActive) cont.resume(emptyList())
                            }
                    }.onFailure {
                        if (cont.isActive) cont.resume(emptyList())
                    }
                }
            }
        }.getOrNull() ?: emptyList()
    }
}
