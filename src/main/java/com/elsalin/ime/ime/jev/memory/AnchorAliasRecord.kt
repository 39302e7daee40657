/*
 * Value pairing an anchor hash with a session uid and bind time.
 */
package com.elsalin.ime.ime.jev.memory

data class AnchorAliasRecord(
    val anchorHash: String,
    val sessionUid: String,
    val boundAtMs: Long,
)
