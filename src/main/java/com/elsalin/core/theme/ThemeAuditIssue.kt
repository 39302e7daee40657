/*
 * Describes one problem on a named field, graded ERROR or WARNING, with optional measured
 * contrast.
 */
package com.elsalin.core.theme

data class ThemeAuditIssue(
    val field: String,
    val severity: Severity,
    val message: String,
    val measuredContrast: Double? = null,
) {
    enum class Severity { ERROR, WARNING }
}
