/*
 * One ledger entry: an expense (type 1) or an income (type 2) with its amount, category, note,
 * date (yyyy-MM-dd, also split into year, month and day) and creation and update times.
 */
package app.model;

public class Transaction {
    public long id;
    public int type;
    public double amount;
    public long categoryId;
    public String categoryName;
    public String note;
    public String date;
    public int year;
    public int month;
    public int dayOfMonth;
    public long createTime;
    public long updateTime;

    public boolean isExpense() {
        return type == 1;
    }
}
