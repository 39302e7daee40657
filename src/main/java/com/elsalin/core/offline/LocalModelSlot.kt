package com.elsalin.core.offline

/**
 * 本地模型槽位。
 */
enum class LocalModelSlot { ASR, SLM }
