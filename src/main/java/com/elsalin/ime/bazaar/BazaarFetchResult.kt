/*
 * Success carries a fetched catalog; Failure carries text for display.
 */
package com.elsalin.ime.bazaar

/** 拉取集市清单的结果：成功时带回清单，失败时带回提示文案。 */
sealed class BazaarFetchResult {
    data class Success(val catalog: BazaarFetchedCatalog) : BazaarFetchResult()
    data class Failure(val message: String) : BazaarFetchResult()
}
