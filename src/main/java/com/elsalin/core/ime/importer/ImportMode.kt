/*
 * Enum with exactly two constants naming the supported import modes.
 */
package com.elsalin.core.ime.importer

enum class ImportMode {
    PLAIN_DICT_COMPILE,
    PRECOMPILED_BIN,
}
