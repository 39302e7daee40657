package com.elsalin.ime.data

/**
 * 每个 Provider 的独立密钥记录。
 * sttApiKey 可冗余存储语音识别 Key。
 */
data class ProviderCredential(
    val providerId: String,
    val apiKey: String = "",
    val sttApiKey: String = "",
    val appId: String = "",
    val customBaseUrl: String = "",
)
