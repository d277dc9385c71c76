/*
 * Checks the main screen against data written straight through the repository. The first test
 * covers a fresh install, with its seeded parent categories and nothing recorded. The second
 * covers a month with a budget, a carry-over from the month before, expenses in a parent and a
 * child category, and one income. Each test fills the store first and only then starts
 * MainActivity, so the screen reads that data on its first load.
 */
package com.brivotra.wallet;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import app.model.CategoryItem;
import app.wallet.data.DateUtil;
import app.wallet.data.LedgerCalc;

import com.brivotra.wallet.activity.MainActivity;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class MainScreenTest extends AppTestBase {

    @Test
    public void startsWithSeededCategoriesAndAnEmptyCurrentMonth() {
        List<String> names = new ArrayList<>();
        for (CategoryItem c : repo.listParentCategories()) names.add(c.name);
        assertEquals(List.of("餐饮", "交通", "学习", "娱乐", "日用", "社交", "其他"), names);

        MainActivity main = startMain().get();
        // The screen is expected to open on the inherited year and month.
        assertEquals(LedgerCalc.formatYearMonth(year, month), text(main, R.id.tv_month_label));
        assertEquals("¥ 0.00", text(main, R.id.tv_balance));
        assertEquals(View.VISIBLE, main.findViewById(R.id.tv_budget_unset).getVisibility());
        assertEquals("预算 未设置 · 结转 +0.00", text(main, R.id.tv_budget_line));
        assertEquals(View.VISIBLE, main.findViewById(R.id.tv_stats_empty).getVisibility());
        assertEquals(0, entryCount(main));
        assertEquals(View.VISIBLE, main.findViewById(R.id.tv_empty_hint).getVisibility());
    }

    @Test
    public void showsBalanceBudgetCarryStatsAndEntries() {
        long food = categoryId("餐饮");
        long breakfast = repo.insertCategory("早餐", food);
        int[] prev = DateUtil.normalizeYearMonth(year, month, -1);
        repo.saveBudget(prev[0], prev[1], 1000);
        // Previous month: the budget of 1000 minus 300 spent leaves 700 to carry into this month.
        addTxn(1, 300, food, DateUtil.formatYmd(prev[0], prev[1], 3), null);
        repo.saveBudget(year, month, 500);
        addTxn(1, 120, breakfast, DateUtil.formatYmd(year, month, 1), "豆浆");
        addTxn(1, 80, food, DateUtil.formatYmd(year, month, 1), null);
        addTxn(1, 50, categoryId("交通"), DateUtil.formatYmd(year, month, 1), null);
        // Income entries are stored with category 0.
        addTxn(2, 100, 0, DateUtil.formatYmd(year, month, 1), "红包");

        MainActivity main = startMain().get();
        // 500 budget + 700 carried + 100 income − (120 + 80 + 50) spent = 1,050.
        assertEquals("¥ 1,050.00", text(main, R.id.tv_balance));
        assertEquals(View.GONE, main.findViewById(R.id.tv_budget_unset).getVisibility());
        assertEquals("预算 ¥500.00 · 结转 +700.00", text(main, R.id.tv_budget_line));
        assertEquals("收入 100.00 · 支出 250.00", text(main, R.id.tv_flow_line));

        LinearLayout stats = main.findViewById(R.id.ll_category_stats);
        assertEquals(2, stats.getChildCount());
        View first = stats.getChildAt(0);
        // 早餐 is a child of 餐饮, so its 120 counts under the parent: 120 + 80 = 200 in 2 entries,
        // which is 80% of the 250 spent. 交通's 50 is the other 20%.
        assertEquals("餐饮", text(first, R.id.tv_stat_name));
        assertEquals("¥200.00 · 2 笔", text(first, R.id.tv_stat_value));
        assertEquals("80%", text(first, R.id.tv_stat_percent));
        assertEquals(80, ((ProgressBar) first.findViewById(R.id.pb_stat_percent)).getProgress());
        assertEquals("交通", text(stats.getChildAt(1), R.id.tv_stat_name));
        assertEquals("20%", text(stats.getChildAt(1), R.id.tv_stat_percent));

        assertEquals(4, entryCount(main));
        assertEquals(View.GONE, main.findViewById(R.id.tv_empty_hint).getVisibility());
        ListView list = main.findViewById(R.id.lv_txn);
        List<String> rows = new ArrayList<>();
        // Positions 1 to 4 are read, so position 0 is not treated as an entry row. The rows name
        // the child category, not the parent.
        for (int i = 1; i <= 4; i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(text(row, R.id.tv_entry_category) + " " + text(row, R.id.tv_entry_value));
        }
        assertEquals(true, rows.contains("早餐 -120.00"));
        assertEquals(true, rows.contains("收入 +100.00"));
    }
}
