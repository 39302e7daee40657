package com.elsalin.ime.localai

/**
 * 디스크 공간 체크 결과.
 */
sealed interface DiskSpaceCheckResult {
    /** 여유 공간 충분. */
    data class Sufficient(val availableBytes: Long, val requiredBytes: Long) : DiskSpaceCheckResult

    /** 공간 부족이지만 기존 모델 삭제 시 확보 가능. 삭제 전 사용자 확인이 필요. */
    data class RequiresDeleteOldConfirmation(
        val oldModelId: String,
        val oldModelSizeBytes: Long,
        val availableBytes: Long,
        val requiredBytes: Long,
    ) : DiskSpaceCheckResult

    /** 기존 모델 삭제해도 공간 부족 — 진행 불가. */
    data class Insufficient(val availableBytes: Long, val requiredBytes: Long) : DiskSpaceCheckResult
}
