/*
 * Turns pasted text into a one-source catalog: a decoded single theme or layout becomes a one-item
 * catalog, and any other text goes through the bazaar index/manifest parser with a URL fetcher
 * that always returns null. Only a successful result is wrapped, and toCatalog hands back the
 * stored catalog.
 */
package com.elsalin.ime.bazaar

import com.elsalin.core.theme.LayoutTopologyValidator
import com.elsalin.core.theme.ThemeAuditIssue
import com.elsalin.core.theme.ThemeContrastAuditor
import com.elsalin.ime.theme.ThemeJsonCodec

/**
 * 粘贴分享的集市内容：集市索引 / 单个主题或配列清单 JSON，或 TF2:/TFL2: 离线码与唤醒链接。
 * 只解析粘贴的文本本身，不发起任何网络请求，所以索引里的 path/url 引用条目会被丢弃。
 */
class BazaarSharePayload private constructor(
    private val catalog: BazaarFetchedCatalog,
) {
    fun toCatalog(): BazaarFetchedCatalog = catalog

    companion object {
        private const val SHARED_SOURCE_LABEL = "shared"

        fun parse(text: String?): BazaarSharePayload? {
            val trimmed = text?.trim().orEmpty()
            // Null, empty or whitespace-only input stops here.
            if (trimmed.isEmpty()) return null
            // Share links and QR payloads carry one theme or layout.
            when (val decoded = ThemeJsonCodec.decodeAnyFromClipboardOrScan(trimmed)) {
                is ThemeJsonCodec.DecodedThemeOrLayout.DecodedTheme -> {
                    // Only WARNING issues are counted; ERROR issues don't add to the warning
                    // count.
                    val wc = ThemeContrastAuditor.auditSpec(decoded.spec).count {
                        it.severity == ThemeAuditIssue.Severity.WARNING
                    }
                    // The checksum is taken over the trimmed pasted text, not the decoded spec.
                    val item = BazaarThemeItem(decoded.spec, SHARED_SOURCE_LABEL, ThemeGitBazaarClient.sha256Hex(trimmed), wc)
                    return BazaarSharePayload(BazaarFetchedCatalog(SHARED_SOURCE_LABEL, listOf(item), emptyList()))
                }
                is ThemeJsonCodec.DecodedThemeOrLayout.DecodedLayout -> {
                    val wc = LayoutTopologyValidator.auditLayout(decoded.spec).count {
                        it.severity == ThemeAuditIssue.Severity.WARNING
                    }
                    val item = BazaarLayoutItem(decoded.spec, SHARED_SOURCE_LABEL, ThemeGitBazaarClient.sha256Hex(trimmed), wc)
                    return BazaarSharePayload(BazaarFetchedCatalog(SHARED_SOURCE_LABEL, emptyList(), listOf(item)))
                }
                null -> Unit
            }
            // Otherwise the text is read like a fetched index or manifest, with nothing fetched.
            val parsed = ThemeGitBazaarClient.parseFetchedPayload(
                sourceLabel = SHARED_SOURCE_LABEL,
                body = trimmed,
                urlFetcher = { _ -> null },
            )
            // A Failure's message is dropped; the caller only sees null.
            return (parsed as? BazaarFetchResult.Success)?.let { BazaarSharePayload(it.catalog) }
        }
    }
}
