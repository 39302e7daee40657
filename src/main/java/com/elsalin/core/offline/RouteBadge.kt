package com.elsalin.core.offline

/**
 * 路由状态徽章。
 */
data class RouteBadge(
    val shortLabel: String,
    val detailedLabel: String,
    /** 路由是否完全离线，无外部网络依赖。 */
    val isPureOffline: Boolean,
    /** 是否为混合路由。 */
    val isHybrid: Boolean,
)
