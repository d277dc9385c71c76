/*
 * Exercises the rules below the screens directly. These are month-to-month carry-over and the list
 * of active months, rounding and signs of money, month stepping and strict date parsing, upgrading
 * an older database file, and category totals after a category is deleted. Data goes in through
 * the repository and is read back through LedgerCalc or the repository, so each result can be
 * traced by hand.
 */
package com.brivotra.wallet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.model.CategoryTotal;
import app.model.MonthSummary;
import app.wallet.data.DateUtil;
import app.wallet.data.LedgerCalc;
import app.wallet.data.WalletDbHelper;

import org.junit.Test;

import java.io.File;
import java.util.List;

public class RulesTest extends AppTestBase {

    @Test
    public void ledgerCarriesBalancesAcrossMonthsWithAndWithoutData() {
        repo.saveBudget(2023, 11, 1000);
        addTxn(1, 300, categoryId("餐饮"), "2023-11-02", null);
        addTxn(2, 50, 0, "2024-02-01", null);
        addTxn(1, 100, categoryId("交通"), "2024-02-03", null);

        // November 2023: 1000 − 300 = 700, carried unchanged through December and January.
        // February adds 50 income and 100 spent: 700 + 50 − 100 = 650. May, with no data, inherits
        // that 650 across March and April.
        MonthSummary feb = LedgerCalc.lastEntry(repo, 2024, 2);
        assertEquals(700, feb.carry, 0);
        assertEquals(650, feb.balance, 0);
        MonthSummary empty = LedgerCalc.lastEntry(repo, 2024, 5);
        assertEquals(650, empty.carry, 0);
        assertFalse(empty.hasActivity());

        // The requested April comes first although it is empty, then the active February and
        // November, newest first. For January 1899 only the requested month remains.
        List<MonthSummary> months = LedgerCalc.monthlyEntries(repo, 2024, 4);
        assertEquals(3, months.size());
        assertEquals(2024 * 100 + 4, months.get(0).year * 100 + months.get(0).month);
        assertEquals(2, months.get(1).month);
        assertEquals(11, months.get(2).month);
        assertEquals(1, LedgerCalc.monthlyEntries(repo, 1899, 1).size());
    }

    @Test
    public void moneyIsRoundedHalfUpBeforeItsSignIsJudged() {
        assertEquals("1,234.57", LedgerCalc.formatAmount(1234.565));
        assertEquals("0.00", LedgerCalc.formatAmount(-0.0));
        // The sign follows the rounded value: −0.004 rounds to 0.00 and shows as +0.00, while
        // −0.005 rounds half up in size to −0.01. isNonNegative judges the same way and is false
        // for NaN.
        assertEquals("+0.00", LedgerCalc.formatSigned(-0.004));
        assertEquals("-0.01", LedgerCalc.formatSigned(-0.005));
        assertTrue(LedgerCalc.isNonNegative(-0.004));
        assertFalse(LedgerCalc.isNonNegative(-0.005));
        assertFalse(LedgerCalc.isNonNegative(Double.NaN));
        // 25 of 200 is 12.5%, rounded to 13; a zero total gives 0.
        assertEquals(13, LedgerCalc.percentage(25, 200));
        assertEquals(0, LedgerCalc.percentage(25, 0));
    }

    @Test
    public void datesStepAcrossYearsAndParseStrictly() {
        assertArrayEquals(new int[]{2023, 12}, DateUtil.normalizeYearMonth(2024, 1, -1));
        assertArrayEquals(new int[]{2025, 1}, DateUtil.normalizeYearMonth(2024, 12, 1));
        // January 2024 minus 15 months is October 2022, and a month of 13 with no step becomes
        // January of the next year.
        assertArrayEquals(new int[]{2022, 10}, DateUtil.normalizeYearMonth(2024, 1, -15));
        assertArrayEquals(new int[]{2025, 1}, DateUtil.normalizeYearMonth(2024, 13, 0));
        // February 30 and month 13 give null rather than rolling over; 2024 is a leap year, so
        // 02-29 is accepted.
        assertNull(DateUtil.parseDate("2024-02-30"));
        assertNull(DateUtil.parseDate("2024-13-01"));
        assertEquals(29, DateUtil.dayOfMonth("2024-02-29"));
        assertEquals("2024-06-02 周日", DateUtil.withWeekday("2024-06-02"));
        assertEquals("2024-06-03 周一", DateUtil.withWeekday("2024-06-03"));
    }

    @Test
    public void olderDatabaseGainsColumnsAndKeepsTheNewestBudgetPerMonth() {
        File file = app.getDatabasePath("mine_wallet.db");
        file.getParentFile().mkdirs();
        // Builds a version-2 file by hand. Its tables lack the later columns, and it holds two
        // budget rows for March 2024.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("CREATE TABLE wallet_txn (txn_id INTEGER PRIMARY KEY AUTOINCREMENT, txn_type INTEGER, txn_value REAL)");
        old.execSQL("CREATE TABLE month_budget (budget_id INTEGER PRIMARY KEY AUTOINCREMENT, budget_year INTEGER, budget_month INTEGER, budget_amount REAL)");
        old.execSQL("INSERT INTO wallet_txn (txn_type, txn_value) VALUES (1, 5)");
        old.execSQL("INSERT INTO month_budget (budget_year, budget_month, budget_amount) VALUES (2024, 3, 100), (2024, 3, 200)");
        old.setVersion(2);
        old.close();

        // Opening the file through the helper upgrades it: the new columns can be selected, and
        // the old row's txn_year reads 0.
        SQLiteDatabase db = new WalletDbHelper(app).getWritableDatabase();
        try (Cursor c = db.rawQuery("SELECT txn_note, txn_year, txn_update_time FROM wallet_txn", null)) {
            assertTrue(c.moveToFirst());
            assertEquals(0, c.getInt(1));
        }
        db.close();
        // Budgets are keyed year × 100 + month. Of the two March rows, only the later-inserted 200
        // survives the upgrade, and saveBudget then replaces it.
        assertEquals(200d, repo.listBudgetAmounts().get(202403), 0);
        assertEquals(1, repo.listBudgetAmounts().size());
        repo.saveBudget(2024, 3, 300);
        assertEquals(300d, repo.listBudgetAmounts().get(202403), 0);
    }

    @Test
    public void categoryStatsMergeChildrenAndGroupDeletedOnesAsUncategorized() {
        long food = categoryId("餐饮");
        long lunch = repo.insertCategory("午餐", food);
        long fun = categoryId("娱乐");
        addTxn(1, 10, food, "2024-03-01", null);
        addTxn(1, 20, lunch, "2024-03-02", null);
        long orphan = addTxn(1, 5, fun, "2024-03-03", null);
        addTxn(2, 999, 0, "2024-03-03", null);
        repo.deleteCategory(fun);

        List<CategoryTotal> stats = repo.listCategoryStatsOfMonth(2024, 3);
        // 午餐's 20 merges into its parent: 10 + 20 = 30 in 2 entries. The entry left behind by
        // deleting 娱乐 is grouped under id 0, and the 999 income is not counted.
        assertEquals(2, stats.size());
        assertEquals(food, stats.get(0).id);
        assertEquals("餐饮", stats.get(0).name);
        assertEquals(30, stats.get(0).total, 0);
        assertEquals(2, stats.get(0).count);
        assertEquals(0, stats.get(1).id);
        assertEquals("未分类", stats.get(1).name);
        assertNull(repo.findTransactionById(orphan).categoryName);
    }
}
