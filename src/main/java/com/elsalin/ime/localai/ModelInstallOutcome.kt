/*
 * Represents each terminal result of a local model install as one case of a sealed interface, so
 * an exhaustive when must handle all six; every case carries modelId plus what its UI feedback
 * needs, such as byte counts for disk space or a reason string for failures.
 */
package com.elsalin.ime.localai

/**
 * 本地模型安装结果——区分 6 种终态。
 *
 * - Success：安装成功
 * - InsufficientDiskSpace：空间不足
 * - NeedsDeleteOldConfirmation：空间不足但可删除旧模型；需用户确认
 * - DownloadFailed：下载失败
 * - VerificationFailed：校验失败
 * - ProbeFailed：probe 失败
 *
 * 调用方按 outcome 决定 UI 反馈；不应将 outcome 简化为单一 exception。
 */
sealed interface ModelInstallOutcome {

    data class Success(
        val modelId: String,
        val modelDirPath: String,
        val sha256: String,
        val generation: Long,
        /** 被替换的旧模型 ID；可为空 */
        val replacedModelId: String? = null,
    ) : ModelInstallOutcome

    data class InsufficientDiskSpace(
        val modelId: String,
        val availableBytes: Long,
        val requiredBytes: Long,
    ) : ModelInstallOutcome

    /**
     * Reports free and required bytes alongside the old model's size, so the caller has the
     * numbers to weigh removing oldModelId before asking the user.
     */
    data class NeedsDeleteOldConfirmation(
        val modelId: String,
        val oldModelId: String,
        val oldModelSizeBytes: Long,
        val availableBytes: Long,
        val requiredBytes: Long,
    ) : ModelInstallOutcome

    data class DownloadFailed(
        val modelId: String,
        val reason: String,
    ) : ModelInstallOutcome

    data class VerificationFailed(
        val modelId: String,
        val reason: String,
    ) : ModelInstallOutcome

    data class ProbeFailed(
        val modelId: String,
        val reason: String,
        /** probe 失败后保留的旧模型 ID；可为空 */
        val keptOldModelId: String?,
    ) : ModelInstallOutcome

}
