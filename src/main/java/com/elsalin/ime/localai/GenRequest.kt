/*
 * Holds one generation request and keeps only the prompt text that has passed through
 * enforceGenPromptBudget with a 65536-byte limit. The budget is applied in the constructor. Every
 * later read goes through the budgeted pair: the prompt getters, copy, equals, hashCode and the
 * Parcel writer. writeToParcel and CREATOR must list the same fields in the same order. A request
 * rebuilt from a Parcel or from copy runs the budget again on text that has already been budgeted.
 */
package com.elsalin.ime.localai

import android.os.Parcel
import android.os.Parcelable

/**
 * 생성 요청. 총 프롬프트 바이트 <= 64 KiB 로 잘라냄.
 *
 * `wasTruncated` 로 호출자가 사후 감사(audit) 가능.
 *
 * `Parcelable` — 프로세스 간 전달을 위해 `Parcel` 로 마샬된다.
 */
class GenRequest(
    val modelId: String,
    val modelDirPath: String,
    val taskName: String,
    systemPrompt: String,
    userPrompt: String,
    val maxTokens: Int = 256,
    val temperature: Float = 0.2f,
    val priority: Int = 60,
    val incognito: Boolean = false,
    val expectedGeneration: Long = 0L,
    val promptTemplateVersion: Int = 1,
) : Parcelable {

    /**
     * Computed once at construction. The raw systemPrompt and userPrompt parameters are not kept
     * as properties, so the text before the budget cannot be read back later.
     */
    private val budgeted: TruncatedPromptPair =
        enforceGenPromptBudget(systemPrompt, userPrompt, 65536)

    /**
     * Reads the budgeted text, not the constructor argument, so equality, hashing and the Parcel
     * all see the same budgeted value.
     */
    val systemPrompt: String get() = budgeted.systemPrompt
    val userPrompt: String get() = budgeted.userPrompt
    val totalPromptBytes: Int get() = budgeted.totalBytes
    val wasTruncated: Boolean get() = budgeted.wasTruncated

    /**
     * Written by hand because this is a plain class and not a data class. The prompt defaults are
     * the budgeted strings, so an unchanged copy feeds them back through the budget.
     */
    fun copy(
        modelId: String = this.modelId,
        modelDirPath: String = this.modelDirPath,
        taskName: String = this.taskName,
        systemPrompt: String = this.systemPrompt,
        userPrompt: String = this.userPrompt,
        maxTokens: Int = this.maxTokens,
        temperature: Float = this.temperature,
        priority: Int = this.priority,
        incognito: Boolean = this.incognito,
        expectedGeneration: Long = this.expectedGeneration,
        promptTemplateVersion: Int = this.promptTemplateVersion,
    ): GenRequest = GenRequest(
        modelId = modelId,
        modelDirPath = modelDirPath,
        taskName = taskName,
        systemPrompt = systemPrompt,
        userPrompt = userPrompt,
        maxTokens = maxTokens,
        temperature = temperature,
        priority = priority,
        incognito = incognito,
        expectedGeneration = expectedGeneration,
        promptTemplateVersion = promptTemplateVersion,
    )

    /**
     * The write order is a contract with createFromParcel. Moving, adding or removing a field on
     * only one side shifts every later read into the wrong field.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(modelId)
        dest.writeString(modelDirPath)
        dest.writeString(taskName)
        dest.writeString(systemPrompt)
        dest.writeString(userPrompt)
        dest.writeInt(maxTokens)
        dest.writeFloat(temperature)
        dest.writeInt(priority)
        // The Boolean is written as a byte, 1 or 0, and read back as true for any non-zero byte.
        dest.writeByte(if (incognito) 1 else 0)
        dest.writeLong(expectedGeneration)
        dest.writeInt(promptTemplateVersion)
    }

    /**
     * Zero because no file descriptors are written.
     */
    override fun describeContents(): Int = 0

    /**
     * Compares the budgeted prompts. Two requests whose raw prompts differ but come out of the
     * budget identical are equal.
     */
    override fun equals(other: Any?): Boolean =
        this === other || (other is GenRequest &&
            modelId == other.modelId &&
            modelDirPath == other.modelDirPath &&
            taskName == other.taskName &&
            systemPrompt == other.systemPrompt &&
            userPrompt == other.userPrompt &&
            maxTokens == other.maxTokens &&
            temperature == other.temperature &&
            priority == other.priority &&
            incognito == other.incognito &&
            expectedGeneration == other.expectedGeneration &&
            promptTemplateVersion == other.promptTemplateVersion)

    /**
     * Uses the same fields as equals, combined with the usual multiply-by-31 fold, so that equal
     * requests hash alike.
     */
    override fun hashCode(): Int {
        var r = modelId.hashCode()
        r = 31 * r + modelDirPath.hashCode()
        r = 31 * r + taskName.hashCode()
        r = 31 * r + systemPrompt.hashCode()
        r = 31 * r + userPrompt.hashCode()
        r = 31 * r + maxTokens
        r = 31 * r + temperature.hashCode()
        r = 31 * r + priority
        r = 31 * r + incognito.hashCode()
        r = 31 * r + expectedGeneration.hashCode()
        r = 31 * r + promptTemplateVersion
        return r
    }

    /**
     * Logs the prompt byte count and the truncation flag but never the prompt text.
     */
    override fun toString(): String =
        "GenRequest(modelId='$modelId', task='$taskName', promptBytes=$totalPromptBytes" +
            ", wasTruncated=$wasTruncated, maxTokens=$maxTokens, priority=$priority" +
            ", incognito=$incognito, expectedGeneration=$expectedGeneration" +
            ", templateV=$promptTemplateVersion)"

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<GenRequest> =
            object : Parcelable.Creator<GenRequest> {
                // A null string read from the Parcel becomes "". The prompts go back through the
                // constructor, so the receiving side applies the budget again.
                override fun createFromParcel(source: Parcel): GenRequest = GenRequest(
                    modelId = source.readString() ?: "",
                    modelDirPath = source.readString() ?: "",
                    taskName = source.readString() ?: "",
                    systemPrompt = source.readString() ?: "",
                    userPrompt = source.readString() ?: "",
                    maxTokens = source.readInt(),
                    temperature = source.readFloat(),
                    priority = source.readInt(),
                    incognito = source.readByte() != 0.toByte(),
                    expectedGeneration = source.readLong(),
                    promptTemplateVersion = source.readInt(),
                )

                // Returns an array of nulls of the requested size.
                override fun newArray(size: Int): Array<GenRequest?> = arrayOfNulls(size)
            }
    }
}
