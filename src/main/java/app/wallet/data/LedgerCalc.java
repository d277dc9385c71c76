/*
 * Turns per-month income, expense and budget totals into a running ledger and formats money for
 * display. buildEntries walks month by month from the earliest recorded month to the requested
 * one, carrying each month's closing balance into the next. monthlyEntries and lastEntry are the
 * public views of that walk. Months are keyed as year * 100 + month, and money is rounded through
 * toMoney to two decimals, half up.
 */
package app.wallet.data;

import app.backup.WalletDataHelper;
import app.model.MonthSummary;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class LedgerCalc {

    /**
     * These bounds on year * 100 + month keys match the year range that isValidYearMonth accepts.
     */
    private static final int MIN_YEAR_MONTH_KEY = 190001;
    private static final int MAX_YEAR_MONTH_KEY = 220012;
    /**
     * Caps how many months buildEntries walks, so a far-off earliest key cannot make the loop run
     * without limit.
     */
    private static final int MAX_BALANCE_STEPS = 3636;
    private static final int MONEY_SCALE = 2;

    /**
     * Rounds to the nearest whole percent: 25 of 200 gives 12.5, which becomes 13. A zero or
     * negative total gives 0.
     */
    public static int percentage(double value, double total) {
        if (total <= 0) {
            return 0;
        }
        return (int) Math.round(value / total * 100d);
    }

    private static MonthSummary buildSummary(int year, int month) {
        MonthSummary s = new MonthSummary();
        s.year = year;
        s.month = month;
        return s;
    }

    public static String formatAmount(double value) {
        // -0.0 compares equal to 0d, so this turns negative zero into positive zero before it is
        // formatted.
        if (value == 0d) {
            value = 0d;
        }
        // Finite values are rounded by toMoney first, so 1234.565 prints as "1,234.57". NaN and
        // infinity cannot become a BigDecimal, so they fall through to String.format.
        if (!Double.isNaN(value) && !Double.isInfinite(value)) {
            DecimalFormat format = new DecimalFormat("#,##0.00", new DecimalFormatSymbols(Locale.US));
            return format.format(toMoney(value));
        }
        return String.format(Locale.US, "%,.2f", value);
    }

    public static List<MonthSummary> monthlyEntries(WalletDataHelper helper, int selectedYear, int selectedMonth) {
        if (!isValidYearMonth(selectedYear, selectedMonth)) {
            ArrayList<MonthSummary> fallback = new ArrayList<>();
            fallback.add(buildSummary(selectedYear, selectedMonth));
            return fallback;
        }
        List<MonthSummary> entries = buildEntries(helper, selectedYear, selectedMonth, selectedYear, selectedMonth);
        List<MonthSummary> result = new ArrayList<>();
        // Iterating backwards lists the newest months first. Months where hasActivity() is false
        // are dropped, but the selected month always stays, even when it is empty.
        for (int i = entries.size() - 1; i >= 0; i--) {
            MonthSummary entry = entries.get(i);
            boolean selected = entry.year == selectedYear && entry.month == selectedMonth;
            if (entry.hasActivity() || selected) {
                result.add(entry);
            }
        }
        return result;
    }

    private static List<MonthSummary> buildEntries(WalletDataHelper helper, int startYear, int startMonth, int endYear, int endMonth) {
        // Each totals array holds expense at index 0 and income at index 1. When finding the
        // starting month, keys outside MIN_YEAR_MONTH_KEY..MAX_YEAR_MONTH_KEY or with a month
        // outside 1..12 are ignored, and keys after endKey never lower the start.
        HashMap<Integer, double[]> incomeExpenseMap = helper.listMonthTotals();
        HashMap<Integer, Double> budgetMap = helper.listBudgetAmounts();
        int endKey = endYear * 100 + endMonth;
        int beginKey = startYear * 100 + startMonth;
        // Start from the earliest month that has any recorded data
        int earliestKey = endKey;
        for (Integer key : incomeExpenseMap.keySet()) {
            if (isYearMonthInRange(key, MIN_YEAR_MONTH_KEY, MAX_YEAR_MONTH_KEY) && key < earliestKey) {
                earliestKey = key;
            }
        }
        for (Integer key : budgetMap.keySet()) {
            if (isYearMonthInRange(key, MIN_YEAR_MONTH_KEY, MAX_YEAR_MONTH_KEY) && key < earliestKey) {
                earliestKey = key;
            }
        }
        if (isYearMonthInRange(beginKey, MIN_YEAR_MONTH_KEY, MAX_YEAR_MONTH_KEY) && beginKey < earliestKey) {
            earliestKey = beginKey;
        }
        List<MonthSummary> entries = new ArrayList<>();
        int cursorYear = earliestKey / 100;
        int cursorMonth = earliestKey % 100;
        double rollingBalance = 0d;
        int steps = 0;
        // Because the month stays in 1..12, keys rise in calendar order, so comparing year * 100 +
        // month against endKey is a valid stopping test.
        while (cursorYear * 100 + cursorMonth <= endKey && steps < MAX_BALANCE_STEPS) {
            steps++;
            int cursorKey = cursorYear * 100 + cursorMonth;
            double[] incomeExpense = incomeExpenseMap.get(cursorKey);
            double expense = incomeExpense == null ? 0d : incomeExpense[0];
            double income = incomeExpense == null ? 0d : incomeExpense[1];
            Double budgetVal = budgetMap.get(cursorKey);
            double budget = budgetVal == null ? 0d : budgetVal;
            MonthSummary entry = new MonthSummary();
            entry.year = cursorYear;
            entry.month = cursorMonth;
            entry.hasBudget = budgetVal != null;
            entry.budget = budget;
            entry.carry = rollingBalance;
            entry.income = income;
            entry.expense = expense;
            // For example, a first month with budget 1000 and expense 300 closes at 700. A
            // following month with no budget, income 50 and expense 100 carries 700 and closes at
            // 650.
            entry.balance = rollingBalance + budget + income - expense;
            entries.add(entry);
            rollingBalance = entry.balance;
            int[] nextMonth = DateUtil.normalizeYearMonth(cursorYear, cursorMonth, 1);
            cursorYear = nextMonth[0];
            cursorMonth = nextMonth[1];
        }
        MonthSummary last = entries.isEmpty() ? null : entries.get(entries.size() - 1);
        // Reached when the step cap stops the walk before the end month. The end month is then
        // appended, carrying the last computed balance and skipping the months in between.
        if (last == null || last.year != endYear || last.month != endMonth) {
            MonthSummary extra = new MonthSummary();
            extra.year = endYear;
            extra.month = endMonth;
            double[] endTotals = incomeExpenseMap.get(endKey);
            extra.income = endTotals == null ? 0d : endTotals[1];
            extra.expense = endTotals == null ? 0d : endTotals[0];
            Double budgetValue = budgetMap.get(endKey);
            extra.hasBudget = budgetValue != null;
            extra.budget = budgetValue == null ? 0d : budgetValue.doubleValue();
            extra.carry = last == null ? 0d : last.balance;
            extra.balance = extra.carry + extra.budget + extra.income - extra.expense;
            entries.add(extra);
        }
        return entries;
    }

    private static boolean isYearMonthInRange(Integer ym, int min, int max) {
        return ym != null && ym >= min && ym <= max && ym % 100 >= 1 && ym % 100 <= 12;
    }

    public static MonthSummary lastEntry(WalletDataHelper helper, int selectedYear, int selectedMonth) {
        if (!isValidYearMonth(selectedYear, selectedMonth)) {
            return buildSummary(selectedYear, selectedMonth);
        }
        // The list always ends with the selected month, either from the walk or from the appended
        // entry. Its last element therefore holds the balance built up over all earlier months.
        List<MonthSummary> entries = buildEntries(helper, selectedYear, selectedMonth, selectedYear, selectedMonth);
        return entries.get(entries.size() - 1);
    }

    public static String formatSigned(double value) {
        boolean notFinite = Double.isNaN(value) || Double.isInfinite(value);
        // For finite values the sign comes from the rounded amount, so -0.004 prints as "+0.00"
        // rather than "-0.00".
        String sign = notFinite ? (value >= 0 ? "+" : "-") : (toMoney(value).signum() < 0 ? "-" : "+");
        return sign + formatAmount(Math.abs(value));
    }

    public static String formatYearMonth(int year, int month) {
        return year + "年" + month + "月";
    }

    public static boolean isNonNegative(double value) {
        if (Double.isNaN(value)) {
            return false;
        }
        if (value == 0d) {
            return true;
        }
        // Checks the rounded value, so -0.004 counts as non-negative because it rounds to 0.00.
        return toMoney(value).signum() >= 0;
    }

    public static boolean isValidYearMonth(int year, int month) {
        return year >= 1900 && year <= 2200 && month >= 1 && month <= 12;
    }

    private static BigDecimal toMoney(double value) {
        return BigDecimal.valueOf(value).setScale(MONEY_SCALE, RoundingMode.HALF_UP);
    }
}
