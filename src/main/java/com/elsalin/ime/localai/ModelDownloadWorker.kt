/*
 * Runs one offline-model install through the app's local model registry as WorkManager work while
 * keeping a foreground download notification current. enqueueDownload builds a unique,
 * network-constrained, expedited request carrying the model id and a delete-old flag. doWork reads
 * those inputs, enters the foreground, and launches a collector on the registry snapshot. The
 * collector turns DOWNLOADING and VERIFYING records into throttled progress data and notification
 * updates. It then awaits installModel, cancels the collector, and maps each ModelInstallOutcome
 * to a Result whose output carries an outcome type and, for failures, a reason.
 */
package com.elsalin.ime.localai

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.ForegroundInfo
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf

import com.elsalin.core.offline.LocalModelInstallStatus
import com.elsalin.core.offline.OfflineModelCatalog
import com.elsalin.ime.TypeFreeApp

import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * Downloads offline models via WorkManager with a foreground notification.
 */
class ModelDownloadWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

    /**
     * Supplies the notification WorkManager shows before doWork reports anything. The display name
     * falls back from the catalog entry to the raw id, then to a fixed label when the id is blank.
     * A percent of -1 makes the bar indeterminate.
     */
    override suspend fun getForegroundInfo(): ForegroundInfo {
        val modelId = inputData.getString(KEY_MODEL_ID).orEmpty()
        val displayName = OfflineModelCatalog.findById(modelId)?.displayName ?: modelId.ifBlank { "离线模型" }
        return createForegroundInfo(modelId, displayName, -1, "正在连接安全 HTTPS 下载源…")
    }

    override suspend fun doWork(): Result {
        // The id is trimmed, so a whitespace-only id counts as missing. That case fails at once,
        // without a model id in the output, because there is none to report.
        val modelId = inputData.getString(KEY_MODEL_ID)?.trim().orEmpty()
        if (modelId.isEmpty()) {
            return Result.failure(
                workDataOf(
                    KEY_OUTCOME_TYPE to OUTCOME_DOWNLOAD_FAILED,
                    KEY_ERROR_REASON to "缺少目标模型 ID",
                ),
            )
        }
        // Defaults to false, so unless the enqueuer opted in, installModel can stop with
        // NeedsDeleteOldConfirmation instead of removing the existing model.
        val allowDeleteExistingFirst = inputData.getBoolean(KEY_ALLOW_DELETE_OLD, false)
        val displayName = OfflineModelCatalog.findById(modelId)?.displayName ?: modelId
        // runCatching turns an exception from reaching the app singleton into null. Both cases
        // fail the work before it ever enters the foreground.
        val registry = runCatching { TypeFreeApp.instance.localModelRegistry }.getOrNull()
            ?: return Result.failure(
                workDataOf(
                    KEY_MODEL_ID to modelId,
                    KEY_OUTCOME_TYPE to OUTCOME_DOWNLOAD_FAILED,
                    KEY_ERROR_REASON to "本机模型注册表未初始化",
                ),
            )

        // A failing initial setForeground is only logged, and the install still proceeds without
        // the foreground notification.
        try {
            setForeground(createForegroundInfo(modelId, displayName, 0, "正在准备下载…"))
        } catch (t: Throwable) {
            LocalAiLog.w("ModelDownloadWorker setForeground initial call skipped: ${t.message}")
        }

        return try {
            // coroutineScope waits for every child, so the collector runs alongside installModel.
            // If the collector were not cancelled in the finally block, this scope would stay open
            // for as long as the snapshot flow keeps collecting.
            val outcome = coroutineScope {
                // These locals are read and written only inside the collector and remember the
                // last update actually emitted; they drive the throttle below.
                var lastNotifyAt = 0L
                var lastPercent = -1
                var lastStatus: LocalModelInstallStatus? = null
                val progressJob = launch {
                    registry.snapshot.collect { snapshot ->
                        val record = snapshot.records[modelId] ?: return@collect
                        if (
                            record.status != LocalModelInstallStatus.DOWNLOADING &&
                            record.status != LocalModelInstallStatus.VERIFYING
                        ) {
                            return@collect
                        }
                        // Clamping the total to at least 1 avoids division by zero when the size
                        // is still unknown. With a total of 0 and 1000 bytes downloaded,
                        // 1000*100/1 is clamped to 100.
                        val total = record.totalBytes.coerceAtLeast(1L)
                        // Verification reports 100. Otherwise the percent is integer division,
                        // e.g. 52428800 of 209715200 bytes gives 5242880000/209715200 = 25.
                        val percent = if (record.status == LocalModelInstallStatus.VERIFYING) {
                            100
                        } else {
                            ((record.downloadedBytes * 100L) / total).toInt().coerceIn(0, 100)
                        }
                        val now = System.currentTimeMillis()
                        // Example at 450 ms throttle: the status is unchanged and the percent
                        // moves 25→26 only 300 ms after the last update, so it is dropped. A jump
                        // to 100 passes regardless of time, and any status change always passes.
                        val statusChanged = record.status != lastStatus
                        val percentChanged = percent != lastPercent
                        // Skip unchanged updates, and throttle changed percentages unless the download just finished.
                        if (!statusChanged && (!percentChanged || (now - lastNotifyAt < NOTIFY_THROTTLE_MS && percent != 100))) {
                            return@collect
                        }
                        // State updates only when something is emitted, so the throttle window is
                        // measured from the last emitted update, not from the last snapshot.
                        lastNotifyAt = now
                        lastPercent = percent
                        lastStatus = record.status

                        // The verifying phase shows a fixed text, while downloading shows
                        // downloaded/total sizes plus the percent.
                        val detail = when (record.status) {
                            LocalModelInstallStatus.VERIFYING ->
                                "正在 SHA-256 校验、解压与探活…"
                            else -> {
                                val done = formatShortSize(record.downloadedBytes)
                                val totalLabel = formatShortSize(record.totalBytes)
                                "已下载 $done / $totalLabel ($percent%)"
                            }
                        }
                        try {
                            // Publishes progress to observers of this work's WorkInfo progress
                            // data, using the same keys that the companion exposes.
                            setProgress(
                                workDataOf(
                                    KEY_MODEL_ID to modelId,
                                    KEY_PROGRESS_PERCENT to percent,
                                    KEY_DOWNLOADED_BYTES to record.downloadedBytes,
                                    KEY_TOTAL_BYTES to record.totalBytes,
                                ),
                            )
                        } catch (_: Throwable) {
                            // Progress reporting is best-effort; the notification still updates.
                        }
                        // Although the progress data says 100 during verification, the
                        // notification bar switches to indeterminate because the remaining steps
                        // have no byte count.
                        val notificationPercent = if (record.status == LocalModelInstallStatus.VERIFYING) {
                            -1
                        } else {
                            percent
                        }
                        try {
                            setForeground(
                                createForegroundInfo(
                                    modelId = modelId,
                                    displayName = displayName,
                                    progressPercent = notificationPercent,
                                    statusText = detail,
                                ),
                            )
                        } catch (_: Throwable) {
                            // Notification updates are best-effort.
                        }
                    }
                }
                try {
                    // Suspends until the install finishes, and its outcome becomes the value of
                    // coroutineScope.
                    registry.installModel(
                        modelId = modelId,
                        confirmDeleteOldBeforeDownload = allowDeleteExistingFirst,
                    )
                } finally {
                    // Runs even if installModel throws or is cancelled, so the collector never
                    // outlives the install.
                    progressJob.cancel()
                }
            }

            // No branch returns Result.retry, so WorkManager never retries a failed install.
            // Observers distinguish the cases through the outcome type key.
            when (outcome) {
                is ModelInstallOutcome.Success -> {
                    Result.success(
                        workDataOf(
                            KEY_MODEL_ID to modelId,
                            KEY_OUTCOME_TYPE to OUTCOME_SUCCESS,
                        ),
                    )
                }
                is ModelInstallOutcome.NeedsDeleteOldConfirmation -> {
                    Result.failure(
                        workDataOf(
                            KEY_MODEL_ID to modelId,
                            KEY_OUTCOME_TYPE to OUTCOME_NEEDS_DELETE_OLD,
                            KEY_ERROR_REASON to "需要先删除同槽位旧模型以腾出存储空间",
                        ),
                    )
                }
                is ModelInstallOutcome.InsufficientDiskSpace -> {
                    // The reason embeds formatted sizes, e.g. 1610612736 required shows as 1.50 GB
                    // and 314572800 available as 300 MB.
                    Result.failure(
                        workDataOf(
                            KEY_MODEL_ID to modelId,
                            KEY_OUTCOME_TYPE to OUTCOME_INSUFFICIENT_DISK,
                            KEY_ERROR_REASON to
                                "可用存储空间不足（需要 ${formatShortSize(outcome.requiredBytes)}，当前仅剩 ${formatShortSize(
                                    outcome.availableBytes,
                                )}）",
                        ),
                    )
                }
                is ModelInstallOutcome.DownloadFailed -> {
                    Result.failure(
                        workDataOf(
                            KEY_MODEL_ID to modelId,
                            KEY_OUTCOME_TYPE to OUTCOME_DOWNLOAD_FAILED,
                            KEY_ERROR_REASON to outcome.reason,
                        ),
                    )
                }
                is ModelInstallOutcome.VerificationFailed -> {
                    Result.failure(
                        workDataOf(
                            KEY_MODEL_ID to modelId,
                            KEY_OUTCOME_TYPE to OUTCOME_VERIFICATION_FAILED,
                            KEY_ERROR_REASON to outcome.reason,
                        ),
                    )
                }
                is ModelInstallOutcome.ProbeFailed -> {
                    Result.failure(
                        workDataOf(
                            KEY_MODEL_ID to modelId,
                            KEY_OUTCOME_TYPE to OUTCOME_PROBE_FAILED,
                            KEY_ERROR_REASON to outcome.reason,
                        ),
                    )
                }
            }
        } catch (cause: CancellationException) {
            // Cancellation is logged and rethrown rather than turned into a failure Result, so the
            // work ends as cancelled. The coroutine cancellation exception is this same JDK type.
            LocalAiLog.i("ModelDownloadWorker cancelled for $modelId")
            throw cause
        } catch (throwable: Throwable) {
            // Any other exception becomes a DOWNLOAD_FAILED result, using its message or a fixed
            // fallback when the message is null.
            LocalAiLog.e("ModelDownloadWorker unexpected error for $modelId", throwable)
            Result.failure(
                workDataOf(
                    KEY_MODEL_ID to modelId,
                    KEY_OUTCOME_TYPE to OUTCOME_DOWNLOAD_FAILED,
                    KEY_ERROR_REASON to (throwable.message ?: "模型下载异常中断"),
                ),
            )
        }
    }

    /**
     * Rebuilt on every emitted update, so the channel check and the cancel intent are repeated
     * each time.
     */
    private fun createForegroundInfo(
        modelId: String,
        displayName: String,
        progressPercent: Int,
        statusText: String,
    ): ForegroundInfo {
        ensureNotificationChannel(applicationContext)
        val workManager = WorkManager.getInstance(applicationContext)
        // The Cancel action fires WorkManager's cancel intent for this work id, which reaches
        // doWork as the CancellationException handled above.
        val cancelIntent = workManager.createCancelPendingIntent(id)
        // Negative percents mean indeterminate, and coerceIn keeps the determinate value within
        // the 0..100 bar range.
        val indeterminate = progressPercent < 0
        val normalizedProgress = progressPercent.coerceIn(0, 100)
        val notification = NotificationCompat.Builder(applicationContext, NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle("正在下载 $displayName")
            .setContentText(statusText)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setProgress(100, normalizedProgress, indeterminate)
            .addAction(
                android.R.drawable.ic_menu_close_clear_cancel,
                "取消",
                cancelIntent,
            )
            .build()
        // Masking keeps the low 12 bits, 0..4095, so ids span 34100..38195. A hashCode of 0x12345
        // gives 0x345 = 837, so the id is 34937. The same model always reuses its id, so updates
        // replace the notification, while two models can collide.
        val notificationId = NOTIFICATION_ID_BASE + (modelId.hashCode() and 0x0fff)
        // From API 29 the foreground info declares the data-sync service type. Older releases use
        // the two-argument form.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ForegroundInfo(
                notificationId,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC,
            )
        } else {
            ForegroundInfo(notificationId, notification)
        }
    }

    companion object {
        const val TAG_MODEL_DOWNLOAD = "typefree_model_download"
        /** Added to requests enqueued on API 34+. */
        const val TAG_USER_INITIATED_DATA_TRANSFER = "typefree_user_initiated_data_transfer"
        const val KEY_MODEL_ID = "model_id"
        const val KEY_ALLOW_DELETE_OLD = "allow_delete_existing_first"
        /**
         * Written to the output of every Result that doWork returns, holding one of the OUTCOME_
         * values below.
         */
        const val KEY_OUTCOME_TYPE = "outcome_type"
        const val KEY_ERROR_REASON = "error_reason"
        const val KEY_PROGRESS_PERCENT = "progress_percent"
        const val KEY_DOWNLOADED_BYTES = "downloaded_bytes"
        const val KEY_TOTAL_BYTES = "total_bytes"
        const val KEY_USER_INITIATED = "user_initiated_transfer"

        const val OUTCOME_SUCCESS = "SUCCESS"
        const val OUTCOME_NEEDS_DELETE_OLD = "NEEDS_DELETE_OLD"
        const val OUTCOME_INSUFFICIENT_DISK = "INSUFFICIENT_DISK"
        const val OUTCOME_DOWNLOAD_FAILED = "DOWNLOAD_FAILED"
        const val OUTCOME_VERIFICATION_FAILED = "VERIFICATION_FAILED"
        const val OUTCOME_PROBE_FAILED = "PROBE_FAILED"

        const val NOTIFICATION_CHANNEL_ID = "typefree_offline_model_downloads"
        private const val NOTIFICATION_CHANNEL_NAME = "离线模型下载"
        private const val NOTIFICATION_ID_BASE = 34100
        /**
         * Minimum gap between percent-only notification updates; status changes and 100% ignore
         * it.
         */
        private const val NOTIFY_THROTTLE_MS = 450L

        /**
         * Serves both as the unique work name and as a per-model tag, so enqueue and cancel
         * address the same work.
         */
        fun uniqueWorkName(modelId: String): String = "typefree_model_dl_$modelId"

        fun enqueueDownload(
            context: Context,
            modelId: String,
            allowDeleteExistingFirst: Boolean = false,
        ): UUID {
            // On API 34+ this only adds a tag and an input flag; constraints, expedited policy and
            // uniqueness are identical on every API level.
            val userInitiated = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
            // Expedited work falls back to ordinary work when the expedited quota is exhausted
            // instead of being rejected. Running only needs a connected network.
            val requestBuilder = OneTimeWorkRequestBuilder<ModelDownloadWorker>()
                .setInputData(
                    workDataOf(
                        KEY_MODEL_ID to modelId,
                        KEY_ALLOW_DELETE_OLD to allowDeleteExistingFirst,
                        KEY_USER_INITIATED to userInitiated,
                    ),
                )
                .setConstraints(constraints)
                .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                .addTag(TAG_MODEL_DOWNLOAD)
                .addTag(uniqueWorkName(modelId))
            if (userInitiated) {
                requestBuilder.addTag(TAG_USER_INITIATED_DATA_TRANSFER)
            }
            val request = requestBuilder.build()
            // REPLACE cancels any pending or running download for the same model before starting
            // this request, so a re-enqueue restarts the work.
            WorkManager.getInstance(context.applicationContext).enqueueUniqueWork(
                uniqueWorkName(modelId),
                ExistingWorkPolicy.REPLACE,
                request,
            )
            // The caller can use this id to observe the work's progress and outcome.
            return request.id
        }

        /**
         * Cancels by unique name, so it works without the UUID returned by enqueueDownload.
         */
        fun cancelDownload(context: Context, modelId: String) {
            WorkManager.getInstance(context.applicationContext).cancelUniqueWork(
                uniqueWorkName(modelId),
            )
        }

        /**
         * Creates the low-importance, badge-free channel only when it is absent. If the
         * notification service is unavailable, it silently skips this step.
         */
        private fun ensureNotificationChannel(context: Context) {
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
                ?: return
            if (manager.getNotificationChannel(NOTIFICATION_CHANNEL_ID) != null) return
            val channel = NotificationChannel(
                NOTIFICATION_CHANNEL_ID,
                NOTIFICATION_CHANNEL_NAME,
                NotificationManager.IMPORTANCE_LOW,
            ).apply {
                description = "离线语音与文本模型后台断点下载进度通知"
                setShowBadge(false)
            }
            manager.createNotificationChannel(channel)
        }

        /**
         * Uses binary units. Negative input clamps to 0, GB shows two decimals, MB is rounded, and
         * KB uses integer division. For example, 1536 gives 1 KB, 5500000 gives 5 MB, and
         * 3221225472 gives 3.00 GB.
         */
        internal fun formatShortSize(bytes: Long): String {
            val safe = bytes.coerceAtLeast(0L)
            return when {
                safe >= 1024L * 1024L * 1024L ->
                    String.format(Locale.US, "%.2f GB", safe / (1024.0 * 1024.0 * 1024.0))
                safe >= 1024L * 1024L -> String.format(Locale.US, "%.0f MB", safe / (1024.0 * 1024.0))
                else -> "${safe / 1024} KB"
            }
        }
    }
}
