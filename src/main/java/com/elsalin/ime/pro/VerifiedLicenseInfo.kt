/*
 * Holds verified license fields; maxDevices is 1 when it is not supplied.
 */
package com.elsalin.ime.pro

data class VerifiedLicenseInfo(
    val tier: String,
    val channel: String,
    val deviceBinding: String,
    val codeId: String,
    val issuedAtEpochSec: Long,
    val maxDevices: Int = 1
)
