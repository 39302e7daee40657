package com.elsalin.ime.data.stats

/** 일별 통계 백엔드 추상화. */
interface DailyStatsBackend {
    /** 전체 일별 레코드 조회. */
    fun loadAll(): List<DailyStatsRecord>

    /** 레코드 일괄 upsert. 동일 dateKey 존재 시 덮어쓰기. */
    fun upsertBatch(records: List<DailyStatsRecord>)

    /** 전체 데이터 삭제. */
    fun deleteAll()

    /** 저장소 크기 (바이트). */
    fun getDbSizeBytes(): Long
}
