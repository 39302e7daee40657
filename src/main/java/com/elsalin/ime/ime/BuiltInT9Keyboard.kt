package com.elsalin.ime.ime

import androidx.compose.ui.unit.dp

// T9 layout tables and their spacing values.
private val T9_GRID_ROWS = listOf(
    listOf(
        T9KeySpec("1", "分词", true),
        T9KeySpec("2", "ABC"), T9KeySpec("3", "DEF"),
    ),
    listOf(
        T9KeySpec("4", "GHI"), T9KeySpec("5", "JKL"), T9KeySpec("6", "MNO"),
    ),
    listOf(
        T9KeySpec("7", "PQRS"), T9KeySpec("8", "TUV"), T9KeySpec("9", "WXYZ"),
    ),
)

/**
 * Second value is null except for paired marks, where "|" separates the opening half from the
 * closing half.
 */
val T9_IDLE_PUNCTUATIONS: List<Pair<String, String?>> = listOf(
    "，" to null,
    "。" to null,
    "@" to null,
    "？" to null,
    "！" to null,
    "、" to null,
    "：" to null,
    "；" to null,
    "……" to null,
    "“”" to "“|”",
    "（）" to "（|）",
    "—" to null,
)

/**
 * Full-width symbols; every row holds seven entries, as on page 2.
 */
private val T9_SYMBOL_PAGE_1 = listOf(
    listOf("，", "。", "？", "！", "、", "：", "；"),
    listOf("“", "”", "（", "）", "《", "》", "【"),
    listOf("】", "……", "——", "~", "@", "#", "\u00a5"),
)

/**
 * ASCII counterparts of page 1, also seven per row.
 */
private val T9_SYMBOL_PAGE_2 = listOf(
    listOf(",", ".", "?", "!", "/", ":", ";"),
    listOf("\"", "'", "(", ")", "[", "]", "{"),
    listOf("}", "+", "-", "*", "=", "%", "$"),
)

private val T9_KEY_CORNER = 7.5.dp
private val T9_KEY_RIM = 1.25.dp
private val T9_CELL_PAD = 1.8.dp
