/*
 * Day arithmetic on the proleptic Gregorian grid that CalView draws, and the Chinese names it
 * shows. Days are counted as serials from 1970-01-01, the origin CalView.fromSerial reads. Lunar
 * dates and solar terms come from cn.6tail:lunar, which is handed each day as a Julian day so that
 * its own Julian-calendar reading of early dates never applies.
 */
package com.valvarex.hongfengcalendar;

import com.nlf.calendar.Lunar;
import com.nlf.calendar.Solar;

final class LunarHelper {

    private LunarHelper() { }

    /** y-m-d -> 日数序列, the inverse of CalView.fromSerial */
    static long daysFromCivil(int y, int m, int d) {
        // Counts from 0000-03-01 in 400-year eras, January and February ending the previous year.
        long yy = m <= 2 ? y - 1 : y;
        long era = (yy >= 0 ? yy : yy - 399) / 400;
        long yoe = yy - era * 400;
        long doy = (153 * (m > 2 ? m - 3 : m + 9) + 2) / 5 + d - 1;
        long doe = yoe * 365 + yoe / 4 - yoe / 100 + doy;
        return era * 146097L + doe - 719468L;
    }

    /** 0=周日 … 6=周六; serial 0, 1970-01-01, was a Thursday. */
    static int weekday(long serial) { return (int) Math.floorMod(serial + 4, 7L); }

    private static boolean isLeapYear(int y) { return (y % 4 == 0 && y % 100 != 0) || y % 400 == 0; }

    static int daysInMonth(int y, int m) {
        if (m == 2) return isLeapYear(y) ? 29 : 28;
        return (m == 4 || m == 6 || m == 9 || m == 11) ? 30 : 31;
    }

    static int yearDays(int y) { return isLeapYear(y) ? 366 : 365; }

    static int dayOfYear(int y, int m, int d) {
        return (int) (daysFromCivil(y, m, d) - daysFromCivil(y, 1, 1)) + 1;
    }

    static String weekdayName(int w) { return "星期" + "日一二三四五六".charAt(w); }

    /** The library's lunar date of a serial; its noon is that serial plus 2440588 as a Julian day. */
    private static Lunar lunarOf(long serial) {
        return Solar.fromJulianDay(serial + 2440588L).getLunar();
    }

    /** {农历年, 月 1-12, 日 1-30, 闰月 1 否则 0}; null outside 1901 - 2049 */
    static int[] solarToLunar(int y, int m, int d) {
        if (y < 1901 || y > 2049) return null;
        Lunar l = lunarOf(daysFromCivil(y, m, d));
        // The library marks a leap month with a negative month number.
        return new int[]{l.getYear(), Math.abs(l.getMonth()), l.getDay(), l.getMonth() < 0 ? 1 : 0};
    }

    /** 除夕: the next day is 正月初一, outside a leap month. */
    static boolean isLunarNewYearEve(int y, int m, int d) {
        Lunar next = lunarOf(daysFromCivil(y, m, d) + 1);
        return next.getMonth() == 1 && next.getDay() == 1;
    }

    /** The solar term that begins on this day in China time, else null. */
    static String solarTerm(int y, int m, int d) {
        String jq = lunarOf(daysFromCivil(y, m, d)).getJieQi();
        return jq.isEmpty() ? null : jq;
    }

    static String solarFestival(int m, int d) {
        switch (m * 100 + d) {
            case 101: return "元旦";
            case 214: return "情人节";
            case 308: return "妇女节";
            case 312: return "植树节";
            case 401: return "愚人节";
            case 501: return "劳动节";
            case 504: return "青年节";
            case 601: return "儿童节";
            case 701: return "建党节";
            case 801: return "建军节";
            case 910: return "教师节";
            case 1001: return "国庆节";
            case 1224: return "平安夜";
            case 1225: return "圣诞节";
            default: return null;
        }
    }

    /** 除夕 is not here: CalView adds it through isLunarNewYearEve. */
    static String lunarFestival(int lm, int ld, boolean leap) {
        if (leap) return null;
        switch (lm * 100 + ld) {
            case 101: return "春节";
            case 115: return "元宵";
            case 202: return "龙抬头";
            case 505: return "端午";
            case 707: return "七夕";
            case 715: return "中元";
            case 815: return "中秋";
            case 909: return "重阳";
            case 1208: return "腊八";
            case 1223: return "小年";
            default: return null;
        }
    }

    private static final String[] MONTHS = {"正", "二", "三", "四", "五", "六", "七", "八", "九", "十", "冬", "腊"};
    private static final String[] TENS = {"初", "十", "廿"};
    private static final String[] DIGITS = {"一", "二", "三", "四", "五", "六", "七", "八", "九", "十"};

    static String lunarMonthName(int lm, boolean leap) {
        return (leap ? "闰" : "") + MONTHS[lm - 1] + "月";
    }

    static String lunarDayName(int ld) {
        // 初十 and 十一 … 十九 follow from the prefixes; only 二十 and 三十 are written out.
        if (ld == 20) return "二十";
        if (ld == 30) return "三十";
        return TENS[(ld - 1) / 10] + DIGITS[(ld - 1) % 10];
    }

    /** 年干支: 4 AD was 甲子, e.g. 2024 甲辰. */
    static String ganzhi(int y) {
        return "" + "甲乙丙丁戊己庚辛壬癸".charAt(Math.floorMod(y - 4, 10))
                + "子丑寅卯辰巳午未申酉戌亥".charAt(Math.floorMod(y - 4, 12));
    }

    static String zodiac(int y) { return String.valueOf("鼠牛虎兔龙蛇马羊猴鸡狗猪".charAt(Math.floorMod(y - 4, 12))); }
}
