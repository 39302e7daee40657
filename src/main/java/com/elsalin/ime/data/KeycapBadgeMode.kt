package com.elsalin.ime.data

/** Where keycap corner badges are shown: as swipe-up hints, as long-press hints, or not at all. */
enum class KeycapBadgeMode {
    SWIPE_UP,
    LONG_PRESS,
    NONE,
}
