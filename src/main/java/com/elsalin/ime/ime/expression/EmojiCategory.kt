/*
 * Fixed set of emoji categories, each carrying one emoji string as its icon.
 */
package com.elsalin.ime.ime.expression

enum class EmojiCategory(val icon: String) {
    RECENT("🕒"),
    SMILEYS("😀"),
    GESTURES("👋"),
    HEARTS_SYMBOLS("❤️"),
    ANIMALS_NATURE("🐱"),
    FOOD_DRINK("☕"),
    TRAVEL_PLACES("✈️"),
    ACTIVITIES_OBJECTS("🎉"),
}
