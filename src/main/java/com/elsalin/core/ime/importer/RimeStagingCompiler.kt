package com.elsalin.core.ime.importer

import java.io.File

/**
 * 将 [stagingDir] 内明文码/词表编译为 RIME 二进制。
 */
fun interface RimeStagingCompiler {
    /**
     * The Boolean reports whether compiling schemaId from stagingDir succeeded.
     */
    fun compilePlainSchema(stagingDir: File, schemaId: String): Boolean
}
