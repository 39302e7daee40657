/*
 * Builds a sexagenary-year lunar date string from a Gregorian date with ICU's Chinese calendar:
 * the date is fixed at noon UTC+8, then the cycle year, zero-based month, leap flag and day are
 * mapped through the character tables below.
 */
package com.elsalin.core.ime.enhancer

import android.icu.util.ChineseCalendar
import android.icu.util.TimeZone
import java.time.LocalDate
import java.time.ZoneOffset

/**
 * 公历日期 → 干支纪年农历文本（如 "甲辰年正月初一"），基于平台 ICU 的农历历法。
 */
object ChineseLunarCalendar {
    private val STEMS = arrayOf("甲", "乙", "丙", "丁", "戊", "己", "庚", "辛", "壬", "癸")
    private val BRANCHES = arrayOf("子", "丑", "寅", "卯", "辰", "巳", "午", "未", "申", "酉", "戌", "亥")
    private val MONTHS = arrayOf("正", "二", "三", "四", "五", "六", "七", "八", "九", "十", "冬", "腊")
    private val DAY_TENS = arrayOf("初", "十", "廿", "三")
    private val DAY_UNITS = arrayOf("一", "二", "三", "四", "五", "六", "七", "八", "九", "十")

    fun formatGanZhiLunar(date: LocalDate): String {
        // 农历以东八区计算，取当日正午避免跨日边界。
        val cal = ChineseCalendar(TimeZone.getTimeZone("GMT+08:00"))
        cal.timeInMillis = date.atTime(12, 0).toInstant(ZoneOffset.ofHours(8)).toEpochMilli()
        // ICU's YEAR is 1-based within the 60-year cycle, so minus one gives 0..59; e.g. YEAR 41 →
        // 40 → STEMS[0] 甲 and BRANCHES[4] 辰, giving 甲辰.
        val cycleYear = cal.get(ChineseCalendar.YEAR) - 1
        val month = cal.get(ChineseCalendar.MONTH)
        val day = cal.get(ChineseCalendar.DAY_OF_MONTH)
        val leap = if (cal.get(ChineseCalendar.IS_LEAP_MONTH) == 1) "闰" else ""
        return "${STEMS[cycleYear % 10]}${BRANCHES[cycleYear % 12]}年$leap${MONTHS[month]}月${dayName(day)}"
    }

    /**
     * Days 10, 20 and 30 are spelled out because day % 10 - 1 would index -1; day 21 gives 廿 + 一.
     */
    private fun dayName(day: Int): String = when (day) {
        10 -> "初十"
        20 -> "二十"
        30 -> "三十"
        else -> DAY_TENS[day / 10] + DAY_UNITS[day % 10 - 1]
    }
}
