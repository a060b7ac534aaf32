/*
 * Checks LunarHelper against fixed dates: serials must round-trip through CalView.fromSerial
 * across years 1 to 9999, lunar dates hold only within 1901–2049, solar terms resolve even in
 * early years, and the festival and name tables give the expected strings.
 */
package com.valvarex.hongfengcalendar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules that CalView's captions and card rest on. */
public class LunarHelperTest {

    @Test
    public void serialsMatchCalViewBothWays() {
        // The days reach both ends of the four-digit range, the serial origin and a leap day, so
        // fromSerial must invert daysFromCivil for negative, zero and large serials alike.
        int[][] days = {{1, 1, 1}, {1970, 1, 1}, {2000, 2, 29}, {9999, 12, 31}};
        for (int[] ymd : days) {
            assertArrayEquals(ymd, MainActivity.CalView.fromSerial(LunarHelper.daysFromCivil(ymd[0], ymd[1], ymd[2])));
        }
        assertEquals(0, LunarHelper.daysFromCivil(1970, 1, 1));
        assertEquals(4, LunarHelper.weekday(0));
        // 0001-01-01 has a negative serial, and floorMod still maps it into 0–6, here Monday.
        assertEquals(1, LunarHelper.weekday(LunarHelper.daysFromCivil(1, 1, 1)));
        // 1500 is divisible by 100 but not by 400, so the Gregorian rule gives 28 where a Julian
        // reading would give 29.
        assertEquals(28, LunarHelper.daysInMonth(1500, 2));
        assertEquals(29, LunarHelper.daysInMonth(2024, 2));
        assertEquals(30, LunarHelper.daysInMonth(2024, 4));
        assertEquals(366, LunarHelper.yearDays(2000));
        assertEquals(365, LunarHelper.yearDays(1900));
        assertEquals(60, LunarHelper.dayOfYear(2024, 2, 29));
    }

    @Test
    public void lunarDatesHoldWithinTheirRange() {
        assertArrayEquals(new int[]{2024, 1, 1, 0}, LunarHelper.solarToLunar(2024, 2, 10));
        assertArrayEquals(new int[]{2023, 2, 1, 1}, LunarHelper.solarToLunar(2023, 3, 22));
        // The range check is on the Gregorian year, so 1901-01-20 passes even though it still
        // falls in lunar year 1900.
        assertArrayEquals(new int[]{1900, 12, 1, 0}, LunarHelper.solarToLunar(1901, 1, 20));
        assertNull(LunarHelper.solarToLunar(1900, 12, 31));
        assertNull(LunarHelper.solarToLunar(2050, 1, 1));
        assertTrue(LunarHelper.isLunarNewYearEve(2024, 2, 9));
        assertFalse(LunarHelper.isLunarNewYearEve(2024, 2, 10));
        // 2023's leap second month begins on 3-22: its eve is not 除夕.
        assertFalse(LunarHelper.isLunarNewYearEve(2023, 3, 21));
    }

    @Test
    public void solarTermsFallOnTheirDayInAnyYear() {
        assertEquals("立春", LunarHelper.solarTerm(2024, 2, 4));
        assertEquals("冬至", LunarHelper.solarTerm(2025, 12, 21));
        // An empty term name from the library comes back as null.
        assertNull(LunarHelper.solarTerm(2025, 12, 20));
        // The library is handed the proleptic Gregorian day, not a Julian-calendar date.
        assertEquals("春分", LunarHelper.solarTerm(1000, 3, 21));
    }

    @Test
    public void namesAndFestivals() {
        assertEquals("国庆节", LunarHelper.solarFestival(10, 1));
        assertNull(LunarHelper.solarFestival(10, 2));
        assertEquals("中秋", LunarHelper.lunarFestival(8, 15, false));
        assertNull(LunarHelper.lunarFestival(8, 15, true));
        assertEquals("正月", LunarHelper.lunarMonthName(1, false));
        assertEquals("闰二月", LunarHelper.lunarMonthName(2, true));
        assertEquals("腊月", LunarHelper.lunarMonthName(12, false));
        String[] days = {"初一", "初十", "十一", "十九", "二十", "廿一", "廿九", "三十"};
        int[] nums = {1, 10, 11, 19, 20, 21, 29, 30};
        // lunarDayName(10) takes TENS[9 / 10] and DIGITS[9 % 10], giving 初十, and 11 takes TENS[1]
        // and DIGITS[0], giving 十一.
        for (int i = 0; i < nums.length; i++) assertEquals(days[i], LunarHelper.lunarDayName(nums[i]));
        assertEquals("星期日", LunarHelper.weekdayName(0));
        assertEquals("星期六", LunarHelper.weekdayName(6));
        assertEquals("甲辰龙", LunarHelper.ganzhi(2024) + LunarHelper.zodiac(2024));
        // For year 1, floorMod(-3, 10) is 7 and floorMod(-3, 12) is 9, which selects 辛, 酉 and 鸡.
        assertEquals("辛酉鸡", LunarHelper.ganzhi(1) + LunarHelper.zodiac(1));
    }
}
