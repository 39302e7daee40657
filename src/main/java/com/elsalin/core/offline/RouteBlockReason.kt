/*
 * Five reasons a route may be blocked, as enum constants carrying no data.
 */
package com.elsalin.core.offline

/**
 * 路由被阻塞的原因。
 */
enum class RouteBlockReason {
    SECURE_FIELD,

    OFFLINE_ONLY_UNSUPPORTED_TASK,

    OFFLINE_ONLY_NO_MODEL,

    NO_CLOUD_OR_LOCAL_AVAILABLE,

    LOCAL_MODEL_UNAVAILABLE,
}
