/*
 * Each kind carries its display label, and CoordinatorUiSnapshot defaults its badge to NONE.
 */
package com.elsalin.core.ime.coordinator

/** 候选区徽章语义。 */
enum class CoordinatorModeBadge(val label: String) {
    NONE(""),
    OVERLAY_SYMBOL("符"),
    REVERSE_LOOKUP("反查"),
    DIRECT_COMMAND("直通"),
    SINGLE_CHAR("单"),
    SLASH_SNIPPET("短语"),
}
