package com.elsalin.ime.localai

import java.io.IOException

/**
 * 模型产物校验失败。
 */
class ModelIntegrityException(message: String, cause: Throwable? = null) : IOException(message, cause)
