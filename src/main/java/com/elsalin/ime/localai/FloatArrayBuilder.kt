package com.elsalin.ime.localai

import kotlin.ranges.coerceAtLeast

/**
 * 동적 용량 `FloatArray` 빌더.
 *
 * 동작:
 * - 내부는 `FloatArray` 1개. capacity 가 부족하면 2배로 grow (amortized O(1) append).
 * - 결과 반환 시 한 번만 `copyOf` 호출해 실제 크기로 잘라낸다.
 */
internal class FloatArrayBuilder(initialCapacity: Int = 4096) {

    /**
     * The floor of 64 also keeps a zero or negative initialCapacity from reaching the FloatArray
     * constructor.
     */
    private var data: FloatArray = FloatArray(initialCapacity.coerceAtLeast(64))
    var size: Int = 0
        private set

    /** 한 float 추가. 용량 부족 시 2배로 grow. */
    fun append(value: Float) {
        ensureCapacity(size + 1)
        data[size] = value
        size++
    }

    /** 배열 통째로 추가. 부분 [offset, offset+length) 구간만 추가 가능. */
    fun appendAll(src: FloatArray, offset: Int = 0, length: Int = src.size - offset) {
        if (length <= 0) return
        ensureCapacity(size + length)
        System.arraycopy(src, offset, data, size, length)
        size += length
    }

    private fun ensureCapacity(minCapacity: Int) {
        if (minCapacity <= data.size) return
        // 2배 grow — amortized O(1). 2배로도 모자라면 요청 크기까지 바로 늘린다.
        var newCap = data.size shl 1
        // Example: capacity 64 with size 60, then appendAll of 200 floats needs 260; doubling
        // gives only 128, so it grows straight to 260.
        if (newCap < minCapacity) newCap = minCapacity
        data = data.copyOf(newCap)
    }

    /** 누적된 데이터를 trim 한 새 배열로 반환 (1회 copyOf). */
    fun toFloatArray(): FloatArray = data.copyOf(size)
}
