/*
 * Holds the outcome of activating a license: either a certificate with its verified info and seat
 * counts, or a failure message.
 */
package com.elsalin.ime.pro

sealed class LicenseActivationResult {
    data class Success(
        val certificate: String,
        val info: VerifiedLicenseInfo,
        val usedDevices: Int = 1,
        val maxDevices: Int = info.maxDevices
    ) : LicenseActivationResult()
    data class Failure(val message: String) : LicenseActivationResult()
}
