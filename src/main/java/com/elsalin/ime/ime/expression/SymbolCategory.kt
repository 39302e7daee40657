/*
 * Six symbol categories; ordinal and name follow declaration order.
 */
package com.elsalin.ime.ime.expression

enum class SymbolCategory {
    COMMON_CN,
    COMMON_EN,
    MATH,
    NUMBERED,
    ARROWS_SHAPES,
    CURRENCY_SPECIAL,
}
