/*
 * Three sort orders for the style bazaar, each with its display label.
 */
package com.elsalin.ime.bazaar

/** 样式集市排序方式。 */
enum class BazaarSortMode(val label: String) {
    TRENDING_7D("近7天热门"),
    MOST_DOWNLOADS("总下载最多"),
    RECENTLY_UPDATED("最新上架"),
}
