/*
 * Drives month switching on the main screen, the history list and the month-detail screen. Data is
 * seeded through the repository before each screen starts. The screens reload after a month
 * change, so each step waits with until() for the list size it expects before reading labels. The
 * history test only inspects the intent it records, and the detail test builds MonthDetailActivity
 * directly with the same two extras.
 */
package com.brivotra.wallet;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import app.wallet.data.DateUtil;
import app.wallet.data.LedgerCalc;

import com.brivotra.wallet.activity.EntryActivity;
import com.brivotra.wallet.activity.HistoryActivity;
import com.brivotra.wallet.activity.MainActivity;
import com.brivotra.wallet.activity.MonthDetailActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MonthScreensTest extends AppTestBase {

    /**
     * Builds a down, move and up sequence 50 ms apart at y = 400, going from fromX to toX, and
     * passes it to the activity's dispatchTouchEvent so the screen's gesture handling sees a
     * horizontal drag. Each event is recycled after dispatch.
     */
    private static void swipe(MainActivity main, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        float[] xs = {fromX, toX, toX};
        for (int i = 0; i < 3; i++) {
            MotionEvent e = MotionEvent.obtain(t, t + i * 50, actions[i], xs[i], 400, 0);
            main.dispatchTouchEvent(e);
            e.recycle();
        }
    }

    @Test
    public void buttonsAndSwipesSwitchTheMonthAndItsData() {
        int[] prev = DateUtil.normalizeYearMonth(year, month, -1);
        addTxn(1, 42, categoryId("餐饮"), DateUtil.formatYmd(prev[0], prev[1], 2), null);
        MainActivity main = startMain().get();
        String prevLabel = LedgerCalc.formatYearMonth(prev[0], prev[1]);

        main.findViewById(R.id.btn_previous_month).performClick();
        // The entry count is awaited first because the list fills after the click returns; 1 means
        // the previous month's entry has loaded.
        until(() -> entryCount(main) == 1);
        assertEquals(prevLabel, text(main, R.id.tv_month_label));
        assertEquals("收入 0.00 · 支出 42.00", text(main, R.id.tv_flow_line));

        main.findViewById(R.id.btn_next_month).performClick();
        until(() -> entryCount(main) == 0);
        assertEquals(LedgerCalc.formatYearMonth(year, month), text(main, R.id.tv_month_label));
        // Neither month has a budget, so the 42 spent last month carries in as −42 and becomes
        // this month's balance.
        assertEquals("-¥ 42.00", text(main, R.id.tv_balance));

        // A finger moving right goes back a month, moving left goes forward.
        swipe(main, 100, 400);
        until(() -> entryCount(main) == 1);
        assertEquals(prevLabel, text(main, R.id.tv_month_label));
        swipe(main, 400, 100);
        until(() -> entryCount(main) == 0);
        assertEquals(LedgerCalc.formatYearMonth(year, month), text(main, R.id.tv_month_label));
    }

    @Test
    public void historyListsActiveMonthsNewestFirstAndOpensOne() {
        // Two months back gets a budget of 100 and 30 spent, leaving +70; the month in between
        // stays empty.
        int[] old = DateUtil.normalizeYearMonth(year, month, -2);
        repo.saveBudget(old[0], old[1], 100);
        addTxn(1, 30, categoryId("餐饮"), DateUtil.formatYmd(old[0], old[1], 5), null);
        addTxn(2, 50, 0, DateUtil.formatYmd(year, month, 1), null);
        MainActivity main = startMain().get();
        shadowOf(main).clickMenuItem(R.id.action_history);
        HistoryActivity history = follow(main, HistoryActivity.class).get();

        ListView list = history.findViewById(R.id.lv_history);
        // The empty month in between gives no row, so there are 2 rows, newest first.
        assertEquals(2, list.getAdapter().getCount());
        View newest = list.getAdapter().getView(0, null, list);
        assertEquals(LedgerCalc.formatYearMonth(year, month), text(newest, R.id.tv_history_month));
        assertEquals("预算 未设置 · 支出 0.00 · 收入 50.00", text(newest, R.id.tv_history_detail));
        // The 70 from two months back carries through the empty month, and +70 plus 50 income
        // gives +120.
        assertEquals("+120.00", text(newest, R.id.tv_history_balance));
        assertEquals("结转 +70.00", text(newest, R.id.tv_history_carry));
        View older = list.getAdapter().getView(1, null, list);
        // The older row is expected without an income part, since that month has no income.
        assertEquals("预算 100.00 · 支出 30.00", text(older, R.id.tv_history_detail));
        assertEquals("+70.00", text(older, R.id.tv_history_balance));

        // Position 1 is the older month, and the click is expected to start MonthDetailActivity
        // with that month's year and month as extras.
        list.performItemClick(null, 1, 1);
        Intent opened = shadowOf(history).getNextStartedActivity();
        assertEquals(MonthDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(old[0], opened.getIntExtra("extra_calendar_year", 0));
        assertEquals(old[1], opened.getIntExtra("extra_month", 0));
    }

    @Test
    public void monthDetailShowsSummaryAndEntriesAndAddsToTheShownMonth() {
        int[] old = DateUtil.normalizeYearMonth(year, month, -2);
        repo.saveBudget(old[0], old[1], 100);
        addTxn(1, 130, categoryId("餐饮"), DateUtil.formatYmd(old[0], old[1], 5), "聚餐");
        Intent intent = new Intent().putExtra("extra_calendar_year", old[0]).putExtra("extra_month", old[1]);
        MonthDetailActivity detail = Robolectric.buildActivity(MonthDetailActivity.class, intent)
                .setup().get();
        ListView list = detail.findViewById(R.id.lv_month_txn);
        until(() -> list.getAdapter().getCount() == 1);
        assertEquals(LedgerCalc.formatYearMonth(old[0], old[1]), text(detail, R.id.tv_month_label));
        assertEquals("+0.00", text(detail, R.id.tv_carry_in));
        assertEquals("100.00", text(detail, R.id.tv_budget));
        assertEquals("130.00", text(detail, R.id.tv_expense));
        // A budget of 100 minus 130 spent, with nothing carried in, gives −30.
        assertEquals("-30.00", text(detail, R.id.tv_balance));
        assertEquals(View.GONE, detail.findViewById(R.id.tv_month_empty).getVisibility());

        detail.findViewById(R.id.btn_next_month).performClick();
        until(() -> list.getAdapter().getCount() == 0);
        int[] next = DateUtil.normalizeYearMonth(old[0], old[1], 1);
        assertEquals(LedgerCalc.formatYearMonth(next[0], next[1]), text(detail, R.id.tv_month_label));
        // The next month has no data of its own, but it receives the −30 as its carry-in and shows
        // the empty hint.
        assertEquals("-30.00", text(detail, R.id.tv_carry_in));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.tv_month_empty).getVisibility());

        detail.findViewById(R.id.btn_previous_month).performClick();
        until(() -> list.getAdapter().getCount() == 1);
        shadowOf(detail).clickMenuItem(R.id.action_add_entry);
        EntryActivity entry = follow(detail, EntryActivity.class).get();
        // Back on the older month, a new entry started from this screen defaults to that month's
        // first day, shown with its weekday.
        assertEquals(DateUtil.withWeekday(DateUtil.firstDayOfMonth(old[0], old[1])),
                text(entry, R.id.tv_entry_date_value));
    }
}
