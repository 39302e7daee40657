/*
 * Enumerates the four schema kinds that a SchemaProfile can be assigned.
 */
package com.elsalin.core.ime.profile

enum class SchemaArchetype {
    FIXED_YINXING,
    PUSH_TOPUP_CODE,
    FIXED_SHAPECODE,
    SENTENCE_PINYIN,
}
