/*
 * Six kaomoji categories; ordinal and name follow declaration order.
 */
package com.elsalin.ime.ime.expression

enum class KaomojiCategory {
    HAPPY,
    CUTE,
    SPEECHLESS,
    SAD_HUG,
    ANGRY_SHOCK,
    COOL_CHEER,
}
