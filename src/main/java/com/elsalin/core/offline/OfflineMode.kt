/*
 * Lists three offline settings as plain constants with no attached behavior.
 */
package com.elsalin.core.offline

enum class OfflineMode {
    OFF,

    HYBRID,

    OFFLINE_ONLY
}
