/*
 * Defines four axis groups, each with a one-letter route code and three axis labels. fromRouteCode
 * looks a group up by that code or by enum name.
 */
package com.elsalin.ime.ime.jev.memory

import java.util.Locale

/**
 * 四大轴群（按 E/P/G/B 路由码区分）。
 */
enum class JevAxisGroup(
    val routeCode: String,
    val axisLabels: List<String>,
) {
    PEER_TECH(
        routeCode = "E",
        axisLabels = listOf(
            "同频升维",
            "温和勘误",
            "极客外推",
        ),
    ),
    TKI_GAME(
        routeCode = "P",
        axisLabels = listOf(
            "协同破局",
            "温和设限",
            "升维重构",
        ),
    ),
    GROUP_BYSTANDER(
        routeCode = "G",
        axisLabels = listOf(
            "场外递梗",
            "顺题聊事",
            "幽默转场",
        ),
    ),
    BOTTOM_LINE_LOCKED(
        routeCode = "B",
        axisLabels = listOf(
            "周全给面",
            "松弛直给",
            "锚定闭环",
        ),
    ),
    ;

    companion object {
        fun fromRouteCode(code: String?): JevAxisGroup? {
            if (code.isNullOrBlank()) return null
            // Upper-casing with Locale.ROOT keeps the match independent of the device locale.
            // Example: " e " becomes "E" and gives PEER_TECH, and "tki_game" matches TKI_GAME by
            // name. Null, blank or unknown input returns null, not a default.
            val key = code.trim().uppercase(Locale.ROOT)
            return entries.firstOrNull { it.routeCode == key || it.name == key }
        }
    }
}
