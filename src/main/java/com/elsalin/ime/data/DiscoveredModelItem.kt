/*
 * Describes one discovered model: only id is required, and the other fields default to empty or
 * false.
 */
package com.elsalin.ime.data

data class DiscoveredModelItem(
    val id: String,
    val displayName: String = "",
    val ownedBy: String = "",
    val isRecommended: Boolean = false,
    val badge: String = ""
)
