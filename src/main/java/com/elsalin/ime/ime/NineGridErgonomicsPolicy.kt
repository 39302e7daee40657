/*
 * Holds the nine-grid number pad's side symbols and digit rows, plus pure functions that choose
 * the starting keyboard layer and the layer reached by the bottom-left 123 key.
 */
package com.elsalin.ime.ime

object NineGridErgonomicsPolicy {
    val NINE_GRID_SIDE_SYMBOLS: List<String> = listOf(
        "+", "-", "×", "÷", ":", "¥",
        "@", "%", "#", "=", "(", ")", "/", "~",
    )

    /**
     * Digits run 1 to 9 in three rows of three, top row first.
     */
    val NINE_GRID_DIGIT_ROWS: List<List<String>> = listOf(
        listOf("1", "2", "3"),
        listOf("4", "5", "6"),
        listOf("7", "8", "9"),
    )

    fun resolveInitialQwertyLayer(autoPopNineGridNumberPad: Boolean): QwertyKeyboardLayer =
        if (autoPopNineGridNumberPad) {
            QwertyKeyboardLayer.NUMBER_NINE_GRID
        } else {
            QwertyKeyboardLayer.MAIN
        }

    /**
     * From MAIN this opens the preferred number layer, and from either number layer it returns to
     * MAIN. Repeated taps therefore toggle, for example MAIN, NUMBER_NINE_GRID, MAIN when the
     * nine-grid is preferred.
     */
    fun resolveLayerOnTapBottomLeft123(
        currentLayer: QwertyKeyboardLayer,
        preferredNineGridNumberPad: Boolean,
    ): QwertyKeyboardLayer =
        when (currentLayer) {
            QwertyKeyboardLayer.MAIN ->
                if (preferredNineGridNumberPad) {
                    QwertyKeyboardLayer.NUMBER_NINE_GRID
                } else {
                    QwertyKeyboardLayer.SYMBOL_HORIZONTAL
                }
            QwertyKeyboardLayer.SYMBOL_HORIZONTAL,
            QwertyKeyboardLayer.NUMBER_NINE_GRID,
            -> QwertyKeyboardLayer.MAIN
        }
}
