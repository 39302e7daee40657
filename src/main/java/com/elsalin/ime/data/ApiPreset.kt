package com.elsalin.ime.data

/**
 * 预设定义
 */
data class ApiPreset(
    val id: String,
    val name: String,
    val subtitle: String,
    val baseUrl: String,
    val defaultModel: String,
    val protocol: MultimodalProtocol? = null,
    val sttProtocol: SttProtocol? = null,
    val defaultResourceId: String = ""
)
