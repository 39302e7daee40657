package com.elsalin.core.offline

/**
 * 就绪（readiness）状态的三态。
 */
sealed interface ReadinessState {
    /** 已就绪。 */
    data class Ready(val badge: RouteBadge) : ReadinessState

    /** 降级：仅输出原始结果，附提示信息。 */
    data class DegradedRawOnly(val badge: RouteBadge, val message: String) : ReadinessState

    /** 未就绪，附原因。 */
    data class NotReady(val reason: String) : ReadinessState
}
