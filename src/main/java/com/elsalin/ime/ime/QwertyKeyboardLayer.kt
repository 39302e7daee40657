package com.elsalin.ime.ime

/**
 * QWERTY keyboard layer selection.
 */
enum class QwertyKeyboardLayer {
    /**
     * Constant order fixes each ordinal, so reordering changes ordinal and compareTo results.
     */
    MAIN,
    SYMBOL_HORIZONTAL,
    NUMBER_NINE_GRID,
}
