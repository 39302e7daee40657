package com.elsalin.ime.ime

internal class T9PairItemContentType(
    private val items: List<Pair<String, String>>,
) : (Int) -> Any? {
    // Every item shares the same (null) content type; the lookup only checks the index.
    override fun invoke(index: Int): Any? {
        // An out-of-range index throws here instead of returning null.
        items[index]
        return null
    }
}
