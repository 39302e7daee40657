package com.elsalin.ime.data

/** Choices for [AppSettings.xiaoheNaturalContinuationLimit]; the engine clamps the limit to 1..8. */
val NATURAL_CONTINUATION_LIMIT_OPTIONS: List<Int> = listOf(1, 2, 3, 4, 5, 6, 7, 8)
