package com.elsalin.ime.data

/**
 * The Chinese double-pinyin layouts the user can choose between.
 *
 * Each variant has a cn_en dictionary asset under `en_dicts/` and a
 * `.schema.yaml` named after its RIME schema id.
 */
enum class DoublePinyinLayout(
    val rimeSchemaId: String,
    /** zh-CN label. */
    val labelZhCn: String,
    /** zh-CN short label. */
    val shortZhCn: String,
    /** English label. */
    val labelEn: String,
    val shortEn: String,
    /** zh-TW label in traditional characters. */
    val labelZhTw: String,
    val shortZhTw: String,
    /** Layout needs the ';' key. */
    val usesSemicolonKey: Boolean,
    val cnEnDictAsset: String
) {
    /**
     * Declaration order sets the order of every ALL_ collection; FLYPY's schemaFileName is
     * "double_pinyin_flypy.schema.yaml".
     */
    FLYPY(
        "double_pinyin_flypy", "小鹤双拼", "小鹤", "Flypy", "Flypy",
        "小鶴雙拼", "小鶴", false, "en_dicts/cn_en_flypy.txt"
    ),
    /**
     * This schema id has no layout suffix, so its file is "double_pinyin.schema.yaml".
     */
    NATURAL(
        "double_pinyin", "自然码", "自然码", "Ziranma", "ZRM",
        "自然碼", "自然碼", false, "en_dicts/cn_en_double_pinyin.txt"
    ),
    /**
     * MSPY, SOGOU and ZIGUANG are the only layouts needing the ';' key.
     */
    MSPY(
        "double_pinyin_mspy", "微软双拼", "微软", "Microsoft", "MSPY",
        "微軟雙拼", "微軟", true, "en_dicts/cn_en_mspy.txt"
    ),
    SOGOU(
        "double_pinyin_sogou", "搜狗双拼", "搜狗", "Sogou", "Sogou",
        "搜狗雙拼", "搜狗", true, "en_dicts/cn_en_sogou.txt"
    ),
    ABC(
        "double_pinyin_abc", "智能ABC", "ABC", "Smart ABC", "ABC",
        "智慧ABC", "ABC", false, "en_dicts/cn_en_abc.txt"
    ),
    ZIGUANG(
        "double_pinyin_ziguang", "紫光双拼", "紫光", "Ziguang", "ZG",
        "紫光雙拼", "紫光", true, "en_dicts/cn_en_ziguang.txt"
    );

    /** The RIME `.schema.yaml` filename for this layout. */
    val schemaFileName: String get() = "$rimeSchemaId.schema.yaml"

    /**
     * ALL_SCHEMA_IDS uses a LinkedHashSet, so it keeps declaration order like the lists.
     * fromSchemaId(null) returns null because no schema id is null.
     */
    companion object {
        /** All schema ids of the layouts. */
        val ALL_SCHEMA_IDS: Set<String> =
            entries.mapTo(LinkedHashSet()) { it.rimeSchemaId }

        /** All schema yaml filenames of the layouts. */
        val ALL_SCHEMA_FILES: List<String> =
            entries.map { it.schemaFileName }

        /** All cn_en dictionary assets of the layouts. */
        val ALL_CN_EN_ASSETS: List<String> =
            entries.map { it.cnEnDictAsset }

        /** Look up by schema id; null for unrecognised ids. */
        fun fromSchemaId(schemaId: String?): DoublePinyinLayout? =
            entries.firstOrNull { it.rimeSchemaId == schemaId }
    }
}
