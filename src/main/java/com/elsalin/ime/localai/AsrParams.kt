/*
 * Carries everything needed to start one streaming recognition run and moves it through a Parcel.
 * On write, hotwords go through sanitizedHotwords: each is trimmed, blanks are dropped, only the
 * first 64 are kept, and each is cut to at most 128 UTF-8 bytes. On read, CREATOR must take fields
 * in exactly the order writeToParcel wrote them. A round trip can therefore return different
 * hotwords, an empty language replaced by "zh", or a non-positive sample rate replaced by 16000.
 */
package com.elsalin.ime.localai

import android.os.Parcel
import android.os.Parcelable

/**
 * ASR 推理启动参数承载对象。
 *
 * 启动一轮流式识别所需的全量入参：
 *  - [modelId] / [modelDirPath]：本轮实际加载的模型标识与落盘目录绝对路径
 *  - [languageHint]：语言提示（默认 `zh`；反序列化时空串回落为 `zh`）
 *  - [hotwords]：热词表（序列化时经 [sanitizedHotwords] 规整）
 *  - [sampleRateHz]：输入 PCM 采样率（默认 16kHz；反序列化时非正值回落为 16kHz）
 *  - [incognito]：隐身模式标志
 *  - [expectedGeneration]：调用方快照的切换世代号
 *  - [priority]：优先级（默认 100）
 */
data class AsrParams(
    val modelId: String,
    val modelDirPath: String,
    val languageHint: String = "zh",
    val hotwords: List<String> = emptyList(),
    val sampleRateHz: Int = 16_000,
    val incognito: Boolean = false,
    /** 调用方快照的切换世代号；未知时填 0L。 */
    val expectedGeneration: Long = 0L,
    val priority: Int = 100,
) : Parcelable {

    /**
     * 热词规整。
     *
     * 自动 trim 首尾空白；去除空串；硬上限 64 条 / 单条截断到 ≤128 字节（UTF-8）。
     */
    val sanitizedHotwords: List<String>
        get() = hotwords
            .asSequence()
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .take(64)
            .map { truncateUtf8Bytes(it, 128).first }
            .toList()

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(modelId)
        dest.writeString(modelDirPath)
        dest.writeString(languageHint)
        // The cleaned list is written, so ["  foo ", ""] arrives as ["foo"].
        dest.writeStringList(sanitizedHotwords)
        dest.writeInt(sampleRateHz)
        // Written as 1 or 0 because the reader treats any nonzero byte as true.
        dest.writeByte(if (incognito) 1 else 0)
        dest.writeLong(expectedGeneration)
        dest.writeInt(priority)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<AsrParams> = object : Parcelable.Creator<AsrParams> {
            // A field added here must be added at the same position in writeToParcel, or every
            // later read is misaligned.
            override fun createFromParcel(source: Parcel): AsrParams {
                val modelId = source.readString().orEmpty()
                val modelDirPath = source.readString().orEmpty()
                val languageHint = source.readString().orEmpty().ifEmpty { "zh" }
                val hotwords = ArrayList<String>()
                source.readStringList(hotwords)
                // A 0 or negative rate, such as -1, becomes 16_000.
                val sampleRateHz = source.readInt().takeIf { it > 0 } ?: 16_000
                val incognito = source.readByte() != 0.toByte()
                val expectedGeneration = source.readLong()
                // Unlike the sample rate, priority is taken exactly as written, with no range
                // check.
                val priority = source.readInt()
                return AsrParams(
                    modelId = modelId,
                    modelDirPath = modelDirPath,
                    languageHint = languageHint,
                    hotwords = hotwords,
                    sampleRateHz = sampleRateHz,
                    incognito = incognito,
                    expectedGeneration = expectedGeneration,
                    priority = priority,
                )
            }

            override fun newArray(size: Int): Array<AsrParams?> = arrayOfNulls(size)
        }
    }
}
