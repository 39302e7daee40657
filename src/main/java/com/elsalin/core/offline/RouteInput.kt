/*
 * Groups a task with offline config, a local model registry snapshot, cloud availability and
 * flags; omitted flags default to networked, non-secure, non-incognito, unthrottled and live-write
 * enabled.
 */
package com.elsalin.core.offline

data class RouteInput(
    val task: AiTask,
    val offline: OfflineModelConfigData,
    val registry: LocalModelRegistrySnapshot,
    val cloud: CloudAvailability,
    val isNetworkAvailable: Boolean = true,
    val isSecureField: Boolean = false,
    val isIncognito: Boolean = false,
    val isThermalThrottled: Boolean = false,
    val liveWriteSettingEnabled: Boolean = true,
)
