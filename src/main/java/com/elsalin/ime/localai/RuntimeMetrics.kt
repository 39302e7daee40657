/*
 * Carries one snapshot of runtime state across process boundaries as a Parcelable: loaded model
 * ids, memory use as PSS in KB, latency and throughput figures. writeToParcel and
 * CREATOR.createFromParcel must write and read the same fields in the same order with the same
 * types, so a change to either one has to be mirrored in the other.
 */
package com.elsalin.ime.localai

import android.os.Parcel
import android.os.Parcelable

/** Runtime metrics snapshot. */
data class RuntimeMetrics(
    val protocolVersion: Int = 1,
    val modelGeneration: Long = 0L,
    val loadedAsrModelId: String = "",
    val loadedSlmModelId: String = "",
    val totalPssKb: Int = 0,
    val dalvikPssKb: Int = 0,
    val nativePssKb: Int = 0,
    val lastAsrLatencyMs: Long = 0L,
    val lastSlmTtftMs: Long = 0L,
    val lastSlmTokensPerSec: Float = 0f,
    val activeRequestCount: Int = 0,
    val slmEngineAvailable: Boolean = false,
    val pid: Int = 0,
) : Parcelable {

    /**
     * Divides by 1024 in floating point, so 204800 KB gives 200.0 MB.
     */
    val totalPssMb: Float get() = totalPssKb / 1024f

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<RuntimeMetrics> {
            override fun createFromParcel(source: Parcel) = RuntimeMetrics(
                protocolVersion = source.readInt(),
                modelGeneration = source.readLong(),
                loadedAsrModelId = source.readString() ?: "",
                loadedSlmModelId = source.readString() ?: "",
                totalPssKb = source.readInt(),
                dalvikPssKb = source.readInt(),
                nativePssKb = source.readInt(),
                lastAsrLatencyMs = source.readLong(),
                lastSlmTtftMs = source.readLong(),
                lastSlmTokensPerSec = source.readFloat(),
                activeRequestCount = source.readInt(),
                slmEngineAvailable = source.readByte() != 0.toByte(),
                pid = source.readInt(),
            )

            override fun newArray(size: Int): Array<RuntimeMetrics?> = arrayOfNulls(size)
        }
    }

    /**
     * Returns 0 because the parcel holds only primitives and strings and no file descriptors.
     */
    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(protocolVersion)
        dest.writeLong(modelGeneration)
        dest.writeString(loadedAsrModelId)
        dest.writeString(loadedSlmModelId)
        dest.writeInt(totalPssKb)
        dest.writeInt(dalvikPssKb)
        dest.writeInt(nativePssKb)
        dest.writeLong(lastAsrLatencyMs)
        dest.writeLong(lastSlmTtftMs)
        dest.writeFloat(lastSlmTokensPerSec)
        dest.writeInt(activeRequestCount)
        // Writes 1 for true and 0 for false, which matches the byte check in createFromParcel.
        dest.writeByte(if (slmEngineAvailable) 1 else 0)
        dest.writeInt(pid)
    }
}
