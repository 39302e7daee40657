package com.elsalin.ime.data

/** Behavior of the space-bar long-press gesture. */
enum class SpaceLongPressAction {
    /** Long-press space enters voice hold-to-talk flow. */
    VOICE_HOLD,
    /** Long-press space toggles Chinese ↔ English language. */
    TOGGLE_LANGUAGE,
}
