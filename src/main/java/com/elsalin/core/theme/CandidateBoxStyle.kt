/*
 * Candidate-area styles, each with a wire code used for parsing stored strings.
 */
package com.elsalin.core.theme

/** 候选词区呈现。 */
enum class CandidateBoxStyle(val wireCode: String) {
    CHIP_ALL("chip_all"),
    FIRST_ONLY_CHIP("first_only"),
    BORDERLESS_TEXT("borderless"),
    UNDERLINE_ACCENT("underline"),
    ;

    companion object {
        /**
         * Trims, matches wire code or name ignoring case; null or unmatched input yields CHIP_ALL.
         */
        fun fromCode(raw: String?): CandidateBoxStyle {
            val s = raw?.trim().orEmpty()
            return entries.firstOrNull {
                it.wireCode.equals(s, ignoreCase = true) || it.name.equals(s, ignoreCase = true)
            } ?: CHIP_ALL
        }
    }
}
