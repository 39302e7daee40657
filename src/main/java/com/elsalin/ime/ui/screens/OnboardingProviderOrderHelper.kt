/*
 * Builds the onboarding cloud provider list by looking up a fixed id order in
 * UnifiedProviderCatalog. It picks one of two orders from the default locale unless the caller
 * passes the flag.
 */
package com.elsalin.ime.ui.screens

import com.elsalin.ime.data.UnifiedProviderCatalog
import com.elsalin.ime.data.UnifiedProviderSpec
import java.util.Locale

/**
 * 按系统区域微调引导内云端 Provider 顺序：简体中文区域优先国内，其余优先海外。
 */
internal object OnboardingProviderOrderHelper {

    fun orderedCloudProviders(
        preferDomesticOrder: Boolean = isSimplifiedChineseLocale()
    ): List<UnifiedProviderSpec> {
        val order = if (preferDomesticOrder) {
            listOf(
                "deepseek",
                "volcengine",
                "aliyun_bailian",
                "siliconflow",
                "google_gemini",
                "custom_gateway"
            )
        } else {
            listOf(
                "google_gemini",
                "deepseek",
                "custom_gateway",
                "aliyun_bailian",
                "volcengine",
                "siliconflow"
            )
        }
        // On duplicate catalog ids, associateBy keeps the last entry.
        val byId = UnifiedProviderCatalog.providers.associateBy { it.id }
        // Ids missing from the catalog are dropped silently, and catalog providers not named in
        // the order list never appear.
        return order.mapNotNull { byId[it] }
    }

    fun isSimplifiedChineseLocale(locale: Locale = Locale.getDefault()): Boolean {
        val language = locale.language.lowercase(Locale.US)
        val country = locale.country.uppercase(Locale.US)
        if (language != "zh") return false
        // A bare "zh" with no country counts as Simplified Chinese, while zh-TW or zh-HK returns
        // false.
        return country == "CN" || country.isEmpty()
    }
}
