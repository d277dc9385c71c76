/*
 * Holds one month's budget, carry, income, expense and balance figures.
 */
package app.model;

/** 月度汇总。 */
public class MonthSummary {
    public int year;
    public int month;
    /** 是否设置了当月预算。 */
    public boolean hasBudget;
    /** 当月预算。 */
    public double budget;
    /** 结转金额，可为负。 */
    public double carry;
    /** 当月收入。 */
    public double income;
    /** 当月支出。 */
    public double expense;
    /** 当月结余，可为负。 */
    public double balance;

    /**
     * Carry and balance are ignored, so a month with only a nonzero carry counts as inactive.
     */
    public boolean hasActivity() {
        // 有预算、收入或支出时视为有记账数据
        return hasBudget || income != 0 || expense != 0;
    }
}
