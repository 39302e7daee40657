/*
 * A layout check finding: field name, theme audit severity, and message.
 */
package com.elsalin.core.theme

data class LayoutAuditIssue(
    val field: String,
    val severity: ThemeAuditIssue.Severity,
    val message: String,
)
