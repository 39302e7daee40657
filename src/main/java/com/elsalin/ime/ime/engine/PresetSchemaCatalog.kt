/*
 * Holds a fixed catalog of bundled input-schema presets. Each entry records a zip asset under
 * preset_schemas, its license, an archetype label and a description. Callers see only a filtered
 * public view of the full private list.
 */
package com.elsalin.ime.ime.engine

object PresetSchemaCatalog {
    data class PresetSchemaInfo(
        val id: String,
        val displayName: String,
        val assetPath: String,
        val license: String,
        val archetypeLabel: String,
        val description: String,
    )

    /**
     * The list holds four entries. The public getter builds a new list on each access and drops
     * the entry whose id is xkjd6, so callers get three entries in their declared order.
     */
    private val ALL_BUILT_IN_PRESETS = listOf(
        PresetSchemaInfo(
            id = "xkjd6",
            displayName = "星空键道 6",
            assetPath = "preset_schemas/xkjd6_preset.zip",
            license = "GPL-3.0",
            archetypeLabel = "顶功码表 (PUSH_TOPUP_CODE)",
            description = "开源音形顶功方案（xkinput/KeyTao），声韵双拼 + a/e/i/o/u/v 顶功笔画分离，内置 librime-lua topup_processor 原生顶屏。",
        ),
        PresetSchemaInfo(
            id = "wubi86",
            displayName = "五笔 86",
            assetPath = "preset_schemas/wubi86_preset.zip",
            license = "LGPL-3.0",
            archetypeLabel = "纯形定长 (FIXED_SHAPECODE)",
            description = "经典 86 版五笔字型码表（rime/rime-wubi），四码定长空码不乱切分，第 5 码自动顶首选上屏。",
        ),
        PresetSchemaInfo(
            id = "tigress",
            displayName = "虎码官方字词",
            assetPath = "preset_schemas/tigress_preset.zip",
            license = "官方码表 (2026.08.15)",
            archetypeLabel = "纯形定长 (FIXED_SHAPECODE)",
            description = "虎码官方字词版（11.7 万单字 + 13 万全码词 + 3 千简词），四码唯一自动上屏、五码顶、默认常用字集过滤，关闭非空码补全，z 次选重复上屏。",
        ),
        PresetSchemaInfo(
            id = "tiger",
            displayName = "虎码官方单字",
            assetPath = "preset_schemas/tiger_preset.zip",
            license = "官方码表 (2026.08.15)",
            archetypeLabel = "纯形定长 (FIXED_SHAPECODE)",
            description = "虎码官方单字全集版（11.7 万单字，零词组干扰），四码唯一自动上屏、五码顶、默认常用字集过滤，关闭非空码补全，适合单字流与新手练字。",
        ),
    )

    /** xkjd6 is bundled but NOT exposed in this preset list. */
    val BUILT_IN_PRESETS: List<PresetSchemaInfo>
        get() = ALL_BUILT_IN_PRESETS.filter { it.id != "xkjd6" }
}
