/*
 * Runs MainActivity under Robolectric with native graphics on a fixed 360×780dp xxhdpi screen, and
 * acts on its CalView as a user would. Each action goes through jumpTo, synthetic touch events or
 * the title's dialog, and is followed by a redraw of the whole window into a bitmap. Tests then
 * check three things: the view's private fields, read by reflection; the strings painted in that
 * redraw; and single pixel colours. Because every helper that acts ends with draw(), texts and
 * screen always describe the state after the latest action.
 */
package com.valvarex.hongfengcalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** Drives MainActivity as a user would: taps and swipes on its CalView, answers to its dialog. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h780dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    private MainActivity activity;
    private MainActivity.CalView view;
    private Bitmap screen;
    /** Every string the last draw painted, in order. */
    private final List<String> texts = new ArrayList<>();

    @Before
    public void start() {
        // setup() takes the activity through create, start, resume and visible, so the window has
        // a laid-out size before the first draw.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The CalView must be the first child of the content view, or this cast fails.
        view = (MainActivity.CalView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        draw();
    }

    /** Draws the whole window, as a frame would, recording its text. */
    private void draw() {
        texts.clear();
        android.view.View root = activity.getWindow().getDecorView();
        screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // Only this four-argument drawText overload is recorded; text painted through other
        // overloads would not reach texts.
        root.draw(new Canvas(screen) {
            @Override public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
                super.drawText(text, x, y, paint);
            }
        });
    }

    /**
     * Names must match CalView's declared fields, or getDeclaredField throws NoSuchFieldException.
     */
    private Object field(String name) throws Exception {
        Field f = MainActivity.CalView.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(view);
    }

    private float num(String name) throws Exception { return (Float) field(name); }

    /** A finger goes down at (x, y), moves by (dx, dy) and lifts; then the screen redraws. */
    private void gesture(float x, float y, float dx, float dy) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        if (dx != 0 || dy != 0) {
            // A single move at the halfway point is sent only when there is displacement, so a tap
            // is a down and an up at the same spot.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x + dx / 2, y + dy / 2, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        draw();
    }

    private void tap(float x, float y) { gesture(x, y, 0, 0); }

    /** Shows a month, as the jump dialog would, and draws it. */
    private void show(int y, int m) {
        view.jumpTo(y, m);
        draw();
    }

    private void tap(String rect) throws Exception {
        RectF r = (RectF) field(rect);
        tap(r.centerX(), r.centerY());
    }

    /** Taps the grid cell at row * 7 + col. */
    private void tapCell(int i) throws Exception {
        // Targets the cell's centre; for example, i = 41 is column 6 of row 5, the bottom-right
        // cell of the 6 × 7 grid.
        tap(num("gridLeft") + (i % 7 + 0.5f) * num("cellW"), num("gridTop") + (i / 7 + 0.5f) * num("cellH"));
    }

    private int cellOf(int d) throws Exception {
        int[] cellD = (int[]) field("cellD");
        boolean[] cellIn = (boolean[]) field("cellIn");
        // cellIn skips the grey days of neighbouring months, so a number such as 28 that also
        // shows from the previous month resolves to the current month's cell.
        for (int i = 0; i < 42; i++) if (cellIn[i] && cellD[i] == d) return i;
        throw new AssertionError("no cell " + d);
    }

    private void assertShown(int y, int m, int selD) {
        // Compares joined strings so that a failure prints the whole date, and also requires the
        // selected month to equal the shown one.
        assertEquals(y + "-" + m + "-" + selD, view.year + "-" + view.month + "-" + view.selD);
        assertEquals(y + "-" + m, view.selY + "-" + view.selM);
    }

    @Test
    public void startsOnTodaysMonth() throws Exception {
        Calendar c = Calendar.getInstance();
        int y = c.get(Calendar.YEAR), m = c.get(Calendar.MONTH) + 1, d = c.get(Calendar.DAY_OF_MONTH);
        assertShown(y, m, d);
        assertEquals(0xFFFFFFFF, activity.getWindow().getStatusBarColor());
        assertEquals(0xFFFFFFFF, activity.getWindow().getNavigationBarColor());
        assertNull(activity.getActionBar());
        for (String s : new String[]{"红枫日历", "今天", m + "月", "日", "一", "二", "三", "四", "五", "六",
                "红枫日历 · 左右滑动切换月份 · 点击月份可跳转年份"}) {
            assertTrue(s, texts.contains(s));
        }
        assertTrue(texts.toString(), texts.stream().anyMatch(s -> s.matches(y + "年 · ..(鼠|牛|虎|兔|龙|蛇|马|羊|猴|鸡|狗|猪)年")));
        assertTrue(texts.contains(y + "年" + m + "月" + d + "日 · " + LunarHelper.weekdayName(
                LunarHelper.weekday(LunarHelper.daysFromCivil(y, m, d)))));
        // Today's filled red circle, with the white day number inside.
        int i = cellOf(d);
        // The y coordinate is 0.34 of the way down the cell rather than its centre; the sampled
        // pixel lies 11dp left of that point, beside the white digits, and the test expects the
        // brand colour there.
        float cx = num("gridLeft") + (i % 7 + 0.5f) * num("cellW"), cy = num("gridTop") + (i / 7 + 0.34f) * num("cellH");
        assertEquals(MainActivity.CalView.BRAND, screen.getPixel((int) cx - (int) view.dp(11), (int) cy));
        // The target directory must already exist, or FileOutputStream throws
        // FileNotFoundException.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The caption under each day of the shown month, by day number. */
    private String caption(int d) throws Exception { return ((String[]) field("cellSub"))[cellOf(d)]; }

    private int captionColor(int d) throws Exception { return ((int[]) field("cellSubColor"))[cellOf(d)]; }

    @Test
    public void captionsFollowTheirPriority() throws Exception {
        show(2024, 2);
        assertEquals("情人节", caption(14));
        assertEquals("春节", caption(10));
        assertEquals("除夕", caption(9));
        assertEquals("立春", caption(4));
        // A solar term caption is painted amber, while a plain lunar day such as 初二 uses TEXT_SUB.
        assertEquals(MainActivity.CalView.AMBER, captionColor(4));
        assertEquals("初二", caption(11));
        assertEquals(MainActivity.CalView.TEXT_SUB, captionColor(11));
        show(2024, 3);
        // 2024-03-10 opens the lunar second month, so its caption is the month name instead of 初一.
        assertEquals("二月", caption(10));
        // 2020-10-01 is both 国庆节 and 中秋: the solar festival wins.
        show(2020, 10);
        assertEquals("国庆节", caption(1));
    }

    @Test
    public void tapSelectsADayAndGreyCellsMoveTheMonth() throws Exception {
        show(2024, 5);
        tapCell(cellOf(20));
        assertShown(2024, 5, 20);
        assertTrue(texts.contains("2024年5月20日 · 星期一"));
        // May 2024 begins on a Wednesday in a grid that starts on Sunday, so cell 0 holds April
        // 28.
        tapCell(0); // 2024-04-28, a grey cell
        assertShown(2024, 4, 28);
        // The view now shows April, which begins on a Monday, so cell 0 is March 31 and cell 41 is
        // 40 days after April 1, that is May 11.
        tapCell(41); // 2024-05-11
        assertShown(2024, 5, 11);
    }

    @Test
    public void arrowsStepMonthsKeepingTheDayWithinBounds() throws Exception {
        show(2024, 3);
        tapCell(cellOf(31));
        tap("btnPrev");
        // Day 31 does not exist in February 2024, so it is clamped to 29; the next two steps keep
        // 29 rather than restoring 31.
        assertShown(2024, 2, 29);
        tap("btnNext");
        tap("btnNext");
        assertShown(2024, 4, 29);
        // At 0001-01 and 9999-12 the arrows leave the month unchanged, and the day stays at the 1
        // that show selected.
        show(1, 1);
        tap("btnPrev");
        assertShown(1, 1, 1);
        show(9999, 12);
        tap("btnNext");
        assertShown(9999, 12, 1);
    }

    @Test
    public void longHorizontalSwipesTurnTheMonth() throws Exception {
        show(2024, 6);
        float x = view.getWidth() / 2f, y = num("gridTop") + 2 * num("cellH");
        // A 60dp leftward swipe with 30dp of vertical drift turns to the next month and selects
        // day 1.
        gesture(x, y, -view.dp(60), view.dp(30));
        assertShown(2024, 7, 1);
        gesture(x, y, view.dp(60), 0);
        gesture(x, y, view.dp(60), 0);
        assertShown(2024, 5, 1);
        // Neither a 40dp swipe nor a 60dp swipe with 50dp of vertical movement is expected to turn
        // the month.
        gesture(x, y, -view.dp(40), 0);
        gesture(x, y, -view.dp(60), view.dp(50));
        assertShown(2024, 5, 1);
    }

    @Test
    public void todayButtonReturnsToToday() throws Exception {
        Calendar c = Calendar.getInstance();
        show(1949, 10);
        tap("btnToday");
        assertShown(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
    }

    /** Taps the title, fills the dialog's two fields and presses one of its buttons. */
    private void jump(String y, String m, int button) throws Exception {
        tap("titleRect");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's view is expected to be a LinearLayout holding the year field first and the
        // month field second.
        LinearLayout box = (LinearLayout) Shadows.shadowOf(dialog).getView();
        ((EditText) box.getChildAt(0)).setText(y);
        ((EditText) box.getChildAt(1)).setText(m);
        dialog.getButton(button).performClick();
        // Idles the main looper so that work posted by the button click runs before the redraw.
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        draw();
    }

    @Test
    public void titleOpensTheJumpDialog() throws Exception {
        show(2024, 6);
        tapCell(cellOf(15));
        jump("1949", "10", DialogInterface.BUTTON_POSITIVE);
        assertShown(1949, 10, 1);
        // Out-of-range input is clamped, giving year 1 and month 12.
        jump("0", "13", DialogInterface.BUTTON_POSITIVE);
        assertShown(1, 12, 1);
        // Cancelling, and a year that is not a number, both leave the shown month as it was.
        jump("2000", "5", DialogInterface.BUTTON_NEGATIVE);
        assertShown(1, 12, 1);
        jump("abc", "5", DialogInterface.BUTTON_POSITIVE);
        assertShown(1, 12, 1);
    }

    @Test
    public void anEmptyYearLeavesTheMonth() throws Exception {
        show(2024, 6);
        jump("", "5", DialogInterface.BUTTON_POSITIVE);
        assertShown(2024, 6, 1);
    }

    @Test
    public void cardDescribesTheSelectedDay() throws Exception {
        show(2024, 2);
        tapCell(cellOf(10));
        assertTrue(texts.contains("10"));
        assertTrue(texts.contains("2024年2月10日 · 星期六"));
        assertTrue(texts.contains("农历正月初一 · 甲辰龙年"));
        // 2024-02-10 is day 31 + 10 = 41 of a 366-day year, leaving 325; the festival leads the
        // line.
        assertTrue(texts.contains("春节 · 第 6 周 · 本年第 41 天 · 距年底 325 天"));
        tapCell(cellOf(12));
        // 2024-02-12 has no festival, so the line starts with the week.
        assertTrue(texts.contains("第 7 周 · 本年第 43 天 · 距年底 323 天"));
        show(2023, 3);
        tapCell(cellOf(22));
        assertTrue(texts.contains("闰二月 · 第 12 周 · 本年第 81 天 · 距年底 284 天"));
        show(2024, 12);
        tapCell(cellOf(31));
        // 2024-12-31 is day 366, and the remaining-days count is replaced by a last-day message.
        assertTrue(texts.toString(), texts.contains("腊月 · 第 53 周 · 本年第 366 天 · 今天是本年最后一天"));
    }

    @Test
    public void outsideTheLunarRangeOnlySolarCaptionsShow() throws Exception {
        show(1900, 12);
        assertTrue(texts.contains("农历数据范围 1901 - 2049 年"));
        // The year label uses the Gregorian year; for 1900, floorMod(1896, 10) is 6 and
        // floorMod(1896, 12) is 0, which selects 庚子鼠.
        assertTrue(texts.contains("1900年 · 庚子鼠年"));
        assertEquals("圣诞节", caption(25));
        assertNull(caption(2));
        // Solar terms still appear, because solarTerm has no year range check.
        assertEquals("冬至", caption(22));
        show(2050, 1);
        assertTrue(texts.contains("农历数据范围 1901 - 2049 年"));
        // isLunarNewYearEve has no range check either, so 除夕 shows in 2050.
        assertEquals("除夕", caption(22));
        show(1, 1);
        assertTrue(texts.contains("1年 · 辛酉鸡年"));
        show(9999, 12);
        // Day 1 is selected here, and 9999-12-01 falls on a Wednesday.
        assertTrue(texts.contains("9999年12月1日 · 星期三"));
    }
}
