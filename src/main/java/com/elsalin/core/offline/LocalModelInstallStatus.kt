/*
 * Lists the install and download states of a local model.
 */
package com.elsalin.core.offline

enum class LocalModelInstallStatus {
    NOT_INSTALLED,
    DOWNLOADING,
    PAUSED,
    VERIFYING,
    INSTALLED,
    CORRUPTED,
    UNSUPPORTED_ON_DEVICE
}
