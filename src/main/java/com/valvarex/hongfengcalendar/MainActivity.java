/*
 * Shows a single-screen month calendar that the view draws itself. MainActivity styles the system
 * bars and installs CalView, which holds the shown month and the selected day. Every change goes
 * through jumpTo, goToday, shiftMonth or a grid tap; each updates that state, rebuilds the 42-cell
 * grid with recompute and calls invalidate. onDraw recomputes again, paints header, grid and a
 * detail card, and stores the button and title rectangles that handleTap later tests, so taps rely
 * on a prior draw. Lunar dates, festivals, solar terms and day arithmetic all come from
 * LunarHelper, and the activity's jump dialog calls back into jumpTo.
 */
package com.valvarex.hongfengcalendar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.Calendar;

public class MainActivity extends Activity {

    private CalView calView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 白色状态栏与底栏，配深色图标
        try {
            // Any failure while styling the bars is caught below and ignored, so the calendar view
            // is still installed.
            getWindow().setStatusBarColor(0xFFFFFFFF);
            int ui = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            // The navigation bar colour and its light-icon flag are applied only from API 26;
            // below that only the status bar is styled.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                getWindow().setNavigationBarColor(0xFFFFFFFF);
                ui |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            }
            getWindow().getDecorView().setSystemUiVisibility(ui);
        } catch (Throwable ignored) { }

        calView = new CalView(this);
        setContentView(calView);
    }

    /** 跳转到指定年月 */
    void showJumpDialog(final CalView cv) {
        // Builds a vertical box of two number fields prefilled with the shown year and month,
        // padded 18dp on three sides and not at the bottom.
        int pad = (int) cv.dp(18);
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(pad, pad, pad, 0);

        final EditText etYear = new EditText(this);
        etYear.setInputType(InputType.TYPE_CLASS_NUMBER);
        etYear.setHint("年份");
        etYear.setText(String.valueOf(cv.year));
        box.addView(etYear);

        final EditText etMonth = new EditText(this);
        etMonth.setInputType(InputType.TYPE_CLASS_NUMBER);
        etMonth.setHint("月份");
        etMonth.setText(String.valueOf(cv.month));
        box.addView(etMonth);

        new AlertDialog.Builder(this)
                .setTitle("跳转到指定年月（1 - 9999）")
                .setView(box)
                .setPositiveButton("跳转", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) {
                        // Empty or non-numeric text makes parseInt throw; the catch swallows it,
                        // so the dialog closes without moving. Out-of-range numbers are clamped
                        // instead, e.g. year 0 and month 13 become 1 and 12, before jumpTo, which
                        // itself clamps only the year.
                        try {
                            int y = Integer.parseInt(etYear.getText().toString().trim());
                            int m = Integer.parseInt(etMonth.getText().toString().trim());
                            if (y < 1) y = 1;
                            if (y > 9999) y = 9999;
                            if (m < 1) m = 1;
                            if (m > 12) m = 12;
                            cv.jumpTo(y, m);
                        } catch (Throwable ignored) { }
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    // ======================================================================
    //  自绘日历 View
    // ======================================================================
    static class CalView extends View {

        /**
         * Today's date as read when the view was built; these never change afterwards and drive
         * the filled red circle and goToday.
         */
        final int todayY, todayM, todayD;

        // 当前展示的月份 & 选中日
        int year, month;
        /**
         * Every navigation path sets these to a day of the shown year and month, so the selection
         * always lies in the grid's current month.
         */
        int selY, selM, selD;

        // 配色
        static final int TEXT = 0xFF1B1B1B;
        static final int TEXT_SUB = 0xFF8A8A8A;
        static final int TEXT_DIM = 0xFFCDCDCD;
        static final int BRAND = 0xFFC8102E;      // 朱砂红
        static final int BRAND_LIGHT = 0xFFFBE6E3;
        static final int AMBER = 0xFFB05812;      // 琥珀色 · 仅节气

        /**
         * p fills shapes and strokes arrows, tp draws all text; both are shared by every draw
         * step, so each step sets the style, size, colour and alignment it needs before drawing.
         */
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint tp = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Typeface tfR = Typeface.create("sans-serif", Typeface.NORMAL);
        private final Typeface tfM = Typeface.create("sans-serif-medium", Typeface.NORMAL);
        private final Typeface tfL = Typeface.create("sans-serif-light", Typeface.NORMAL);

        // 网格几何
        private float gridLeft, gridTop, cellW, cellH;
        /**
         * Insets in pixels: safeTop comes from the status-bar dimension, and safeBottom from the
         * navigation-bar dimension until onSizeChanged overwrites it with a measured inset.
         */
        private int safeTop, safeBottom;

        // 6*7 格
        private final int[] cellY = new int[42], cellM = new int[42], cellD = new int[42];
        /**
         * Parallel per-cell arrays indexed row * 7 + col, filled by recompute: date parts, whether
         * the cell is in the shown month, and the small caption with its colour, where a null
         * caption draws nothing.
         */
        private final boolean[] cellIn = new boolean[42];
        private final String[] cellSub = new String[42];
        private final int[] cellSubColor = new int[42];

        // 触摸
        private float downX, downY;
        /**
         * dragged turns true once the finger strays more than 12dp from its down point, which
         * rules the gesture out as a tap.
         */
        private boolean dragged;
        /**
         * Hit rectangles that onDraw writes and handleTap reads; they stay empty until the first
         * draw.
         */
        private final RectF btnToday = new RectF();
        private final RectF btnPrev = new RectF();
        private final RectF btnNext = new RectF();
        private final RectF titleRect = new RectF();

        CalView(Context ctx) {
            super(ctx);
            setBackgroundColor(0xFFFFFFFF);
            Calendar c = Calendar.getInstance();
            todayY = c.get(Calendar.YEAR);
            todayM = c.get(Calendar.MONTH) + 1;
            todayD = c.get(Calendar.DAY_OF_MONTH);
            year = todayY; month = todayM;
            selY = todayY; selM = todayM; selD = todayD;
            safeTop = readDimen("status_bar_height", 24);
            safeBottom = readDimen("navigation_bar_height", 0);
        }

        /**
         * Converts dp to pixels with the display density, e.g. density 3 turns dp(20) into 60px.
         */
        float dp(float v) { return v * getResources().getDisplayMetrics().density; }

        /**
         * Looks up a platform dimension by name in the android package; an identifier of 0 means
         * not found, so the dp fallback is converted instead.
         */
        private int readDimen(String name, int dpFallback) {
            int id = getResources().getIdentifier(name, "dimen", "android");
            if (id > 0) return getResources().getDimensionPixelSize(id);
            return (int) dp(dpFallback);
        }

        @Override protected void onSizeChanged(int w, int h, int ow, int oh) {
            super.onSizeChanged(w, h, ow, oh);
            // 实测底栏安全区（不留白也不侵入虚拟键）
            try {
                // On API 30+ the navigation-bar inset is read by type, below that the stable
                // bottom inset; a zero or missing value keeps the resource-based height, and any
                // error leaves it unchanged.
                WindowInsets insets = getRootWindowInsets();
                if (insets != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    int b = insets.getInsets(WindowInsets.Type.navigationBars()).bottom;
                    if (b > 0) safeBottom = b;
                } else if (insets != null) {
                    int b = insets.getStableInsetBottom();
                    if (b > 0) safeBottom = b;
                }
            } catch (Throwable ignored) { }
            // Redrawing makes onDraw call recompute, which lays out the grid with the new size and
            // inset.
            invalidate();
        }

        // ---------------- 月份导航 ----------------
        void jumpTo(int y, int m) {
            // Only the year is clamped here; month must already be 1..12, as the jump dialog
            // ensures. The selection resets to the first of the month.
            if (y < 1) y = 1; if (y > 9999) y = 9999;
            year = y; month = m;
            selY = y; selM = m; selD = 1;
            recompute(); invalidate();
        }
        void goToday() {
            year = todayY; month = todayM;
            selY = todayY; selM = todayM; selD = todayD;
            recompute(); invalidate();
        }
        void shiftMonth(int delta) {
            // Counts months from year 0 so adding delta carries across years: 2024-01 with delta
            // -1 gives base 24287, i.e. year 2023 and month 12. Results before year 1 snap to 1-01
            // and results past 9999 to 9999-12.
            int base = year * 12 + (month - 1) + delta;
            int y = base / 12;
            int m = base % 12 + 1;
            if (y < 1) { y = 1; m = 1; }
            if (y > 9999) { y = 9999; m = 12; }
            year = y; month = m;
            // 选中跟随到新月同日（超界取最后一天）
            int d = LunarHelper.daysInMonth(year, month);
            if (selD > d) selD = d;
            selY = year; selM = month;
            recompute(); invalidate();
        }

        // ---------------- 布局计算 ----------------
        private void recompute() {
            // Returns early until the view is measured, leaving geometry and cells as they were;
            // onDraw calls it again once sizes exist.
            int w = getWidth(), h = getHeight();
            if (w == 0 || h == 0) return;
            float pad = dp(20);
            // The grid starts 114dp below the status bar to leave room for the header, and 126dp
            // above the bottom inset is held back for the detail card.
            gridLeft = pad; gridTop = safeTop + dp(114);
            cellW = (w - pad * 2) / 7f;
            // 行高：填满卡片上方可用空间
            float avail = h - gridTop - safeBottom - dp(126);
            cellH = avail / 6f;
            // Row height is clamped to 34..66dp: on a tall screen rows stop at 66dp and the card
            // takes the rest, on a short one rows keep 34dp even if the card is pushed down.
            if (cellH > dp(66)) cellH = dp(66);
            if (cellH < dp(34)) cellH = dp(34);

            // 逐格填好，补齐前后月也展示
            long first = LunarHelper.daysFromCivil(year, month, 1);
            // Steps back from the first of the month to the Sunday on or before it, since weekday
            // returns 0 for Sunday; a month starting on Wednesday (3) begins the grid three days
            // earlier. 42 cells cover any month, because at most 6 leading days plus 31 days fit
            // in 37.
            long gridStart = first - LunarHelper.weekday(first); // 0=周日
            for (int i = 0; i < 42; i++) {
                int[] ymd = fromSerial(gridStart + i);
                cellY[i] = ymd[0]; cellM[i] = ymd[1]; cellD[i] = ymd[2];
                cellIn[i] = (ymd[0] == year && ymd[1] == month);
                fillSub(i, ymd[0], ymd[1], ymd[2]);
            }
        }

        /**
         * Caption priority is solar festival, lunar festival, New Year's Eve, then solar term in
         * amber, and finally, in grey, the lunar month name on lunar day 1 or else the lunar day
         * name. When solarToLunar returns null, only a solar festival, the eve or a term can
         * appear.
         */
        private void fillSub(int i, int y, int m, int d) {
            String fest = LunarHelper.solarFestival(m, d);
            int[] ln = LunarHelper.solarToLunar(y, m, d);
            String lf = null;
            // ln is read as lunar year, month, day and a leap flag, with 1 in the last slot
            // marking a leap month.
            if (ln != null) lf = LunarHelper.lunarFestival(ln[1], ln[2], ln[3] == 1);
            boolean eve = LunarHelper.isLunarNewYearEve(y, m, d);

            String text = null; int color = BRAND;
            if (fest != null) { text = fest; color = BRAND; }
            else if (lf != null) { text = lf; color = BRAND; }
            else if (eve) { text = "除夕"; color = BRAND; }
            else {
                String term = LunarHelper.solarTerm(y, m, d);
                if (term != null) { text = term; color = AMBER; }
                else {
                    color = TEXT_SUB;
                    if (ln != null) {
                        if (ln[2] == 1) text = LunarHelper.lunarMonthName(ln[1], ln[3] == 1);
                        else text = LunarHelper.lunarDayName(ln[2]);
                    }
                }
            }
            cellSub[i] = text; cellSubColor[i] = color;
        }

        /** 日数序列 -> [y,m,d] */
        static int[] fromSerial(long z) {
            // The shift makes serial 0 fall on 1970-01-01 and renumbers days from 0000-03-01, so a
            // leap day ends each shifted year. Tracing 0: z 719468, era 4, doe 135080, yoe 369,
            // doy 306, mp 10, giving day 1, month 1 and year 1970. recompute feeds it serials from
            // LunarHelper.daysFromCivil, so both must count from the same origin.
            z = z + 719468L;
            // Floors the division for negative z so era stays right before year 0; 146097 is the
            // number of days in 400 Gregorian years.
            long era = (z >= 0 ? z : z - 146096L) / 146097L;
            long doe = z - era * 146097L;
            // Year within the era, 0..399: the subtracted and added terms cancel the leap days of
            // every 4th, 100th and 400th year before dividing by 365.
            long yoe = (doe - doe / 1460 + doe / 36524 - doe / 146096) / 365;
            long y = yoe + era * 400;
            long doy = doe - (365 * yoe + yoe / 4 - yoe / 100);
            // mp counts months from March (0 is March, 11 is February); five such months span 153
            // days, which the linear formulas use to find the month and the day within it.
            long mp = (5 * doy + 2) / 153;
            long d = doy - (153 * mp + 2) / 5 + 1;
            long m = mp + (mp < 10 ? 3 : -9);
            // January and February belong to the shifted year that began the previous March, so
            // they move into the next civil year.
            y += (m <= 2 ? 1 : 0);
            return new int[]{(int) y, (int) m, (int) d};
        }

        // ---------------- 绘制 ----------------
        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Layout and cells are rebuilt on every frame, so any state change only needs
            // invalidate.
            recompute();
            int w = getWidth();
            float pad = dp(20);

            // ---------- 顶栏 ----------
            tp.setTypeface(tfM);
            tp.setTextSize(dp(11));
            tp.setColor(BRAND);
            tp.setTextAlign(Paint.Align.LEFT);
            canvas.drawText("红枫日历", pad + dp(2), safeTop + dp(28), tp);

            // "今天" 按钮
            float bw = dp(54), bh = dp(28);
            float tbRight = w - pad;
            // The Today button sits at the right edge, 54 by 28dp, 11dp below the status bar.
            btnToday.set(tbRight - bw, safeTop + dp(11), tbRight, safeTop + dp(11) + bh);
            p.setStyle(Paint.Style.FILL);
            p.setColor(0xFFF3F3F4);
            canvas.drawRoundRect(btnToday, dp(14), dp(14), p);
            tp.setColor(BRAND);
            tp.setTextSize(dp(12));
            tp.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("今天", btnToday.centerX(), btnToday.centerY() + dp(4.2f), tp);
            tp.setTextAlign(Paint.Align.LEFT);

            // "<"  ">" 按钮
            float gap = dp(14);
            // Both arrow boxes are 26dp wide and lie left of the Today button, 4dp apart; btnPrev
            // is the one nearer to it.
            btnPrev.set(btnToday.left - gap - dp(26), btnToday.top, btnToday.left - gap, btnToday.bottom);
            btnNext.set(btnToday.left - gap - dp(56), btnToday.top, btnToday.left - gap - dp(30), btnToday.bottom);
            drawArrow(canvas, btnPrev.centerX(), btnPrev.centerY(), true);
            drawArrow(canvas, btnNext.centerX(), btnNext.centerY(), false);

            // ---------- 大标题 ----------
            String title = month + "月";
            float baseTitle = safeTop + dp(82);
            tp.setTypeface(tfL);
            tp.setTextSize(dp(38));
            tp.setColor(TEXT);
            canvas.drawText(title, pad + dp(2), baseTitle, tp);
            float wTitle = tp.measureText(title);

            // 副标
            tp.setTypeface(tfR);
            tp.setTextSize(dp(12.5f));
            tp.setColor(TEXT_SUB);
            // The ganzhi year follows the lunar year of the selected day when it is in the shown
            // month, else of the 15th, so around lunar new year it can differ from the solar year;
            // if conversion returns null the solar year is used.
            int[] curLunar = (selY == year && selM == month)
                    ? LunarHelper.solarToLunar(selY, selM, selD)
                    : LunarHelper.solarToLunar(year, month, 15);
            int gzYear = curLunar != null ? curLunar[0] : year;
            String sub = year + "年 · " + LunarHelper.ganzhi(gzYear) + LunarHelper.zodiac(gzYear) + "年";
            canvas.drawText(sub, pad + dp(2) + wTitle + dp(12), baseTitle - dp(3), tp);

            // Title tap target spans from the left padding to 120dp short of the right padding,
            // from 50 to 96dp below the status bar, under the button row.
            titleRect.set(pad, safeTop + dp(50), w - pad - dp(120), safeTop + dp(96));

            // ---------- 星期头 ----------
            String[] wd = {"日", "一", "二", "三", "四", "五", "六"};
            tp.setTextSize(dp(11));
            tp.setTextAlign(Paint.Align.CENTER);
            for (int i = 0; i < 7; i++) {
                tp.setTypeface(tfR);
                // Sunday and Saturday columns, 0 and 6, are headed in red.
                tp.setColor(i == 0 || i == 6 ? BRAND : TEXT_SUB);
                canvas.drawText(wd[i], gridLeft + i * cellW + cellW / 2f, gridTop - dp(22), tp);
            }
            // 网格上方轻分割线
            p.setColor(0xFFF0F0F0);
            p.setStyle(Paint.Style.FILL);
            canvas.drawRect(pad, gridTop - dp(12), w - pad, gridTop - dp(11.4f), p);

            // ---------- 日期格 ----------
            for (int i = 0; i < 42; i++) {
                int col = i % 7, row = i / 7;
                float cx = gridLeft + col * cellW + cellW / 2f;
                float cy = gridTop + row * cellH;
                boolean inMonth = cellIn[i];
                // Today gets a filled red circle even in a grey cell from a neighbouring month;
                // the selected day gets the pale circle only inside the shown month.
                boolean isToday = (cellY[i] == todayY && cellM[i] == todayM && cellD[i] == todayD);
                boolean isSel = (cellY[i] == selY && cellM[i] == selM && cellD[i] == selD);

                float centerY = cy + cellH * 0.34f;
                // Circle radius is 15dp unless a narrow column forces 38% of the cell width.
                float r = Math.min(dp(15), cellW * 0.38f);

                if (isToday) {
                    p.setStyle(Paint.Style.FILL); p.setColor(BRAND);
                    canvas.drawCircle(cx, centerY, r, p);
                } else if (isSel && inMonth) {
                    // 已选中：本月内显示淡朱色圆底，点选灰显格不画
                    p.setStyle(Paint.Style.FILL); p.setColor(BRAND_LIGHT);
                    canvas.drawCircle(cx, centerY, r, p);
                }

                // 主日期
                int main = isToday ? 0xFFFFFFFF :
                           !inMonth ? TEXT_DIM :
                           isSel ? BRAND :
                           (col == 0 || col == 6) ? BRAND : TEXT;
                tp.setTextAlign(Paint.Align.CENTER);
                tp.setTypeface(isToday || isSel ? tfM : tfR);
                tp.setTextSize(dp(15.5f));
                // Day number colour order: white on today's circle, grey outside the month, red
                // when selected or in a weekend column, otherwise dark text.
                tp.setColor(main);
                canvas.drawText(String.valueOf(cellD[i]), cx, centerY + dp(5.4f), tp);

                // 农历/节日
                String cellText = cellSub[i];
                if (cellText != null && cellText.length() > 0) {
                    tp.setTypeface(tfR);
                    tp.setTextSize(dp(9.5f));
                    // Out-of-month captions are greyed whatever their kind, while today's caption
                    // is forced to red.
                    int c = inMonth ? cellSubColor[i] : TEXT_DIM;
                    if (isToday) c = BRAND;
                    tp.setColor(c);
                    canvas.drawText(cellText, cx, cy + cellH * 0.80f, tp);
                }
            }

            // ---------- 选中日信息卡 ----------
            float cardTop = gridTop + cellH * 6 + dp(6);
            // The card runs from just under the sixth row to 10dp above the bottom inset but is
            // never shorter than 96dp, so on short screens it can extend past the bottom.
            float cardBottom = getHeight() - safeBottom - dp(10);
            if (cardBottom < cardTop + dp(96)) cardBottom = cardTop + dp(96);
            RectF card = new RectF(pad, cardTop, w - pad, cardBottom);
            p.setStyle(Paint.Style.FILL);
            p.setColor(0xFFFDF2F0);
            canvas.drawRoundRect(card, dp(20), dp(20), p);

            // The card always describes selY/selM/selD, whichever cells are visible.
            int[] sLunar = LunarHelper.solarToLunar(selY, selM, selD);
            long serialSel = LunarHelper.daysFromCivil(selY, selM, selD);
            int wdaySel = LunarHelper.weekday(serialSel);

            // 三行文字围绕卡片内容区中线排布
            float r1 = cardTop + dp(10);
            // r1..r2 is the card's text area, leaving 30dp at the bottom for the hint; the three
            // lines sit 20dp above, 2dp below and 24dp below its midpoint.
            float r2 = cardBottom - dp(14) - dp(16);
            float line1 = (r1 + r2) / 2f - dp(20);
            float line2 = (r1 + r2) / 2f + dp(2);
            float line3 = (r1 + r2) / 2f + dp(24);

            // 日号大字
            float bigSize = dp(42);
            tp.setTextAlign(Paint.Align.LEFT);
            tp.setTypeface(tfL);
            tp.setTextSize(bigSize);
            tp.setColor(BRAND);
            String dTxt = String.valueOf(selD);
            float dW = tp.measureText(dTxt);
            // The big day number is centred on the same midpoint by lowering its baseline by 36%
            // of the text size.
            canvas.drawText(dTxt, pad + dp(20), (r1 + r2) / 2f + bigSize * 0.36f, tp);

            // Text starts after the day number and reserves at least 46dp for it, so the column
            // stays put for one- and two-digit days.
            float xText = pad + dp(20) + Math.max(dW, dp(46)) + dp(12);

            // 第一行：完整日期 + 周几（含年）
            tp.setTypeface(tfM);
            tp.setTextSize(dp(14.5f));
            tp.setColor(0xFF2B2B2B);
            String dateStr = selY + "年" + selM + "月" + selD + "日 · " + LunarHelper.weekdayName(wdaySel);
            canvas.drawText(dateStr, xText, line1, tp);

            // 第二行：农历
            tp.setTypeface(tfR);
            tp.setTextSize(dp(13f));
            tp.setColor(0xFF7A6E6C);
            String lunarStr = (sLunar != null)
                    ? "农历" + LunarHelper.lunarMonthName(sLunar[1], sLunar[3] == 1) + LunarHelper.lunarDayName(sLunar[2])
                      + " · " + LunarHelper.ganzhi(sLunar[0]) + LunarHelper.zodiac(sLunar[0]) + "年"
                    : "农历数据范围 1901 - 2049 年";
            // When solarToLunar returns null, this line shows the fixed range notice in place of
            // the lunar date.
            canvas.drawText(lunarStr, xText, line2, tp);

            // 第三行：节日/节气/周次
            tp.setTextSize(dp(12));
            tp.setColor(0xFF9A8E8C);
            canvas.drawText(buildExtra(selY, selM, selD, sLunar, wdaySel), xText, line3, tp);

            // ---------- 底部小提示 ----------
            tp.setTypeface(tfR);
            tp.setTextSize(dp(10.5f));
            tp.setColor(0xFFC79E9A);
            tp.setTextAlign(Paint.Align.CENTER);
            // The hint is centred across the full width, 14dp above the card bottom, in the space
            // r2 leaves free.
            canvas.drawText("红枫日历 · 左右滑动切换月份 · 点击月份可跳转年份", w / 2f, cardBottom - dp(14), tp);
            tp.setTextAlign(Paint.Align.LEFT);
        }

        /**
         * Builds the card's third line: one label chosen in the same order as the grid caption
         * (solar festival, lunar festival, eve, solar term, lunar month start), a separator only
         * if a label was added, then week number, day of year and days remaining.
         */
        private String buildExtra(int y, int m, int d, int[] lunar, int wday) {
            StringBuilder sb = new StringBuilder();
            String fest = LunarHelper.solarFestival(m, d);
            String lf = lunar != null ? LunarHelper.lunarFestival(lunar[1], lunar[2], lunar[3] == 1) : null;
            String term = LunarHelper.solarTerm(y, m, d);
            if (fest != null) { sb.append(fest); }
            else if (lf != null) { sb.append(lf); }
            else if (LunarHelper.isLunarNewYearEve(y, m, d)) { sb.append("除夕"); }
            else if (term != null) { sb.append(term); }
            else if (lunar != null && lunar[2] == 1) {
                sb.append(LunarHelper.lunarMonthName(lunar[1], lunar[3] == 1));
            }
            if (sb.length() > 0) sb.append(" · ");
            int yday = LunarHelper.dayOfYear(y, m, d);
            // Weeks start on Sunday and the week holding January 1 is week 1: if January 1 is a
            // Wednesday (3), January 4 gives (3+3)/7+1 = 1 and Sunday January 5 gives (3+4)/7+1 =
            // 2.
            int week = (LunarHelper.weekday(LunarHelper.daysFromCivil(y, 1, 1)) + yday - 1) / 7 + 1;
            sb.append("第 ").append(week).append(" 周 · 本年第 ").append(yday).append(" 天");
            int total = LunarHelper.yearDays(y);
            // left is 0 on the year's last day, e.g. day 365 of a 365-day year, which gets its own
            // wording.
            int left = total - yday;
            if (left == 0) sb.append(" · 今天是本年最后一天");
            else sb.append(" · 距年底 ").append(left).append(" 天");
            return sb.toString();
        }

        /** 画箭头（线性，不靠字体符号） */
        private void drawArrow(Canvas c, float cx, float cy, boolean left) {
            // Draws a chevron 9dp tall whose tip sits 0.6 * s past the centre in the pointing
            // direction.
            float s = dp(4.5f);
            Path pth = new Path();
            if (left) {
                float dx = cx + s * 0.6f;
                pth.moveTo(dx, cy - s);
                pth.lineTo(cx - s * 0.6f, cy);
                pth.lineTo(dx, cy + s);
            } else {
                float dx = cx - s * 0.6f;
                pth.moveTo(dx, cy - s);
                pth.lineTo(cx + s * 0.6f, cy);
                pth.lineTo(dx, cy + s);
            }
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(dp(1.7f));
            p.setStrokeCap(Paint.Cap.ROUND);
            p.setStrokeJoin(Paint.Join.ROUND);
            p.setColor(0xFF9A9A9A);
            c.drawPath(pth, p);
            // Restores FILL on the shared paint; the stroke width, cap and join stay set but only
            // affect strokes.
            p.setStyle(Paint.Style.FILL);
        }

        // ---------------- 触摸 ----------------
        @Override public boolean onTouchEvent(MotionEvent e) {
            // DOWN is consumed so the view receives the rest of the gesture; other actions such as
            // cancel fall to the default handling.
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = e.getX(); downY = e.getY(); dragged = false;
                    return true;
                case MotionEvent.ACTION_MOVE:
                    // Once either axis moves more than 12dp the gesture can no longer count as a
                    // tap, even if the finger returns.
                    if (Math.abs(e.getX() - downX) > dp(12) || Math.abs(e.getY() - downY) > dp(12))
                        dragged = true;
                    return true;
                case MotionEvent.ACTION_UP: {
                    float dx = e.getX() - downX;
                    float dy = e.getY() - downY;
                    // A swipe needs over 46dp of horizontal travel that is more than 1.4 times the
                    // vertical: dx of -60dp with dy of 30dp qualifies (60 > 42), and a leftward
                    // swipe shows the next month.
                    if (Math.abs(dx) > dp(46) && Math.abs(dx) > Math.abs(dy) * 1.4f) {
                        // 左滑下个月，右滑上个月
                        shiftMonth(dx < 0 ? 1 : -1);
                    } else if (!dragged && Math.abs(dx) < dp(12) && Math.abs(dy) < dp(12)) {
                        handleTap(e.getX(), e.getY());
                    }
                    return true;
                }
                default:
                    return super.onTouchEvent(e);
            }
        }

        /**
         * Tests targets in order so overlapping margins resolve to the earlier one: Today, Today
         * widened by 8dp, arrows widened by 10dp, the title, then the grid.
         */
        private void handleTap(float x, float y) {
            // 今天
            if (btnToday.contains(x, y)) { goToday(); return; }
            RectF ext = expand(btnToday, dp(8));
            if (ext.contains(x, y)) { goToday(); return; }
            // 顶部月份箭头
            ext = expand(btnPrev, dp(10));
            if (ext.contains(x, y)) { shiftMonth(-1); return; }
            ext = expand(btnNext, dp(10));
            if (ext.contains(x, y)) { shiftMonth(+1); return; }
            // 点标题 -> 跳转年月
            if (titleRect.contains(x, y)) {
                // The jump dialog is offered only when the view's context is the MainActivity that
                // shows it.
                if (getContext() instanceof MainActivity) {
                    ((MainActivity) getContext()).showJumpDialog(this);
                }
                return;
            }
            // 网格
            if (y >= gridTop - dp(6) && y <= gridTop + cellH * 6) {
                // The band starts 6dp above the first row; column and row are clamped so touches
                // in the side padding land on the edge cells.
                int col = (int) ((x - gridLeft) / cellW);
                int row = (int) ((y - gridTop) / cellH);
                if (col < 0) col = 0; if (col > 6) col = 6;
                if (row < 0) row = 0; if (row > 5) row = 5;
                int i = row * 7 + col;
                // A grey cell from a neighbouring month becomes the selection and the shown month
                // moves to it, keeping the selection inside the shown month.
                selY = cellY[i]; selM = cellM[i]; selD = cellD[i];
                // 点选灰显格时，带它所在月平移过去
                if (!cellIn[i]) { year = selY; month = selM; }
                recompute(); invalidate();
            }
        }

        /**
         * Returns a new rectangle grown by d on every side, leaving the stored button rectangle
         * untouched.
         */
        private RectF expand(RectF r, float d) {
            return new RectF(r.left - d, r.top - d, r.right + d, r.bottom + d);
        }
    }
}
