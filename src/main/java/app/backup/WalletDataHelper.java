/*
 * Reads and writes three SQLite tables through the shared WalletDbHelper: transactions
 * (wallet_txn), two-level categories (wallet_category, where parent id 0 marks a top-level row)
 * and monthly budgets (month_budget). Each public method fetches a database handle from the
 * helper, runs one statement and, for reads, maps rows through cursorToTransaction or
 * cursorToCategory before closing the cursor. Read methods catch every exception, log it and
 * return an empty list or map, null or 0, so callers cannot tell a failure from no data. Write
 * methods return SQLite's row id or affected-row count and let exceptions propagate. Month totals
 * and budgets share the key year * 100 + month, so callers can match them.
 */
package app.backup;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import app.model.CategoryItem;
import app.model.CategoryTotal;
import app.model.Transaction;
import app.wallet.data.WalletDbHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 记账数据访问类。负责账单表、分类表和月预算表的增删改查。
 */
public class WalletDataHelper {

    /**
     * Every method asks this helper for a database on each call; nothing here closes the database,
     * only cursors.
     */
    private final WalletDbHelper dbHelper;

    /**
     * The helper is stored without a null check, so a null argument fails on the first data call,
     * not here.
     */
    public WalletDataHelper(WalletDbHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    // ====================================================================================
    // 账单 相关
    // ====================================================================================

    /**
     * 新增一笔账单。
     *
     * @param txn 账单数据
     * @return 新行的主键，-1表示失败
     */
    public long insertTransaction(Transaction txn) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Passing true writes txn_create_time. txn.id is never put, so the row id comes from the
        // table and is returned, not written back into txn.
        return db.insert("wallet_txn", null, toContentValues(txn, true));
    }

    /**
     * 更新一笔账单
     *
     * @param txn 待更新的账单数据（需包含 id）
     * @return 受影响的行数
     */
    public int updateTransaction(Transaction txn) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Rows are matched by txn.id. An id with no row updates nothing and returns 0.
        // txn_update_time is copied from txn, not stamped here.
        return db.update("wallet_txn", toContentValues(txn, false), "txn_id=?", new String[]{String.valueOf(txn.id)});
    }

    /**
     * 删除一笔账单
     *
     * @param id 账单id
     * @return 受影响的行数
     */
    public int deleteTransaction(long id) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        return db.delete("wallet_txn", "txn_id=?", new String[]{String.valueOf(id)});
    }

    /**
     * 查询指定年月下的账单
     * 按日期和创建时间降序
     *
     * @param year  年
     * @param month 月
     * @return 当月账单列表
     */
    public List<Transaction> listTxnsOfMonth(int year, int month) {
        List<Transaction> result = new ArrayList<>();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = null;
        try {
            // The LEFT JOIN keeps transactions whose category row is missing, for example after
            // deleteCategory. Those rows come back with a null categoryName. The second sort key
            // orders rows that share a txn_date.
            String sql = "SELECT t.*, c.category_name FROM wallet_txn t LEFT JOIN wallet_category c ON c.category_id=t.txn_category_id WHERE t.txn_year=? AND t.txn_month=? ORDER BY t.txn_date DESC, t.txn_create_time DESC";
            c = db.rawQuery(sql, new String[]{String.valueOf(year), String.valueOf(month)});
            while (c.moveToNext()) {
                result.add(cursorToTransaction(c));
            }
        } catch (Exception e) {
            // The cursor is read row by row, so an exception mid-loop returns the rows already
            // mapped rather than an empty list.
            Log.w("WalletDataHelper", "listTxnsOfMonth failed", e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return result;
    }

    /**
     * 查询指定id对应的账单
     *
     * @param id 账单id
     * @return 账单，不存在返回 null
     */
    public Transaction findTransactionById(long id) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = null;
        try {
            c = db.rawQuery("SELECT t.*, c.category_name FROM wallet_txn t LEFT JOIN wallet_category c ON c.category_id=t.txn_category_id WHERE t.txn_id=?", new String[]{String.valueOf(id)});
            if (c.moveToFirst()) {
                return cursorToTransaction(c);
            }
        } catch (Exception e) {
            Log.w("WalletDataHelper", "findTxnById failed", e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        // Reached both when no row matches and when the query threw, so null means either case.
        return null;
    }

    /**
     * 将账单对象映射为 ContentValues。
     *
     * @param txn           账单对象
     * @param includeCreate true 表示插入场景，包含 create 时间；false 表示更新场景，不包含 create 时间
     * @return ContentValues
     */
    private ContentValues toContentValues(Transaction txn, boolean includeCreate) {
        // txn_year, txn_month and txn_day_of_month are written as given, not derived from
        // txn_date. The caller must keep them consistent, because every monthly query filters on
        // txn_year and txn_month.
        ContentValues cv = new ContentValues();
        cv.put("txn_type", txn.type);
        cv.put("txn_value", txn.amount);
        cv.put("txn_category_id", txn.categoryId);
        cv.put("txn_note", txn.note);
        cv.put("txn_date", txn.date);
        cv.put("txn_year", txn.year);
        cv.put("txn_month", txn.month);
        cv.put("txn_day_of_month", txn.dayOfMonth);
        // Update passes false, so an update leaves the stored creation time untouched.
        if (includeCreate) {
            cv.put("txn_create_time", txn.createTime);
        }
        // 插入和更新都写入 update 时间
        cv.put("txn_update_time", txn.updateTime);
        return cv;
    }

    /**
     * cursor 转账单实体
     *
     * @param c cursor
     * @return 账单实体
     */
    private Transaction cursorToTransaction(Cursor c) {
        Transaction t = new Transaction();
        // These columns are assumed present because every caller selects t.*. A missing one makes
        // getColumnIndex return -1, and the getter then throws.
        t.id = c.getLong(c.getColumnIndex("txn_id"));
        t.type = c.getInt(c.getColumnIndex("txn_type"));
        t.amount = c.getDouble(c.getColumnIndex("txn_value"));
        t.categoryId = c.getLong(c.getColumnIndex("txn_category_id"));
        t.note = c.getString(c.getColumnIndex("txn_note"));
        t.date = c.getString(c.getColumnIndex("txn_date"));
        t.year = c.getInt(c.getColumnIndex("txn_year"));
        t.month = c.getInt(c.getColumnIndex("txn_month"));
        t.dayOfMonth = c.getInt(c.getColumnIndex("txn_day_of_month"));
        t.createTime = c.getLong(c.getColumnIndex("txn_create_time"));
        t.updateTime = c.getLong(c.getColumnIndex("txn_update_time"));
        // category_name exists only when the query joined wallet_category, so its index is checked
        // before use.
        int catCol = c.getColumnIndex("category_name");
        t.categoryName = catCol >= 0 ? c.getString(catCol) : null;
        return t;
    }

    /**
     * 按年月取出 txn_type=1 和 txn_type=2 的金额合计
     *
     * @return map：年 * 100 + 月 -> double[]{txn_type=1 合计, txn_type=2 合计}
     */
    public HashMap<Integer, double[]> listMonthTotals() {
        HashMap<Integer, double[]> map = new HashMap<>();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = null;
        try {
            // Each CASE turns rows of the other type into 0, so one pass gives both sums per year
            // and month. Months without any transaction produce no group and no map entry.
            String sql = "SELECT txn_year, txn_month, " + "SUM(CASE WHEN txn_type=1 THEN txn_value ELSE 0 END), " + "SUM(CASE WHEN txn_type=2 THEN txn_value ELSE 0 END) " + "FROM wallet_txn GROUP BY txn_year, txn_month";
            c = db.rawQuery(sql, null);
            while (c.moveToNext()) {
                // For example, year value 12 and month 5 give key 1205. Keys stay distinct only
                // while the month fits in two digits.
                int key = c.getInt(0) * 100 + c.getInt(1);
                // A SUM over only NULL values is NULL, which this maps to 0. The first slot holds
                // type 1 and the second holds type 2.
                double expenseTotal = c.isNull(2) ? 0 : c.getDouble(2);
                double incomeTotal = c.isNull(3) ? 0 : c.getDouble(3);
                map.put(key, new double[]{expenseTotal, incomeTotal});
            }
        } catch (Exception e) {
            Log.w("WalletDataHelper", "listMonthTotals failed", e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return map;
    }

    /**
     * 按分类聚合当月 txn_type=1 的账单金额，子分类计入其父分类，无分类的归为"未分类"。
     *
     * @param year  年
     * @param month 月
     * @return 按合计金额降序排列的分类统计列表
     */
    public List<CategoryTotal> listCategoryStatsOfMonth(int year, int month) {
        List<CategoryTotal> list = new ArrayList<>();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = null;
        try {
            // The group key is 0 when the transaction's category row is missing. When the category
            // is a child (parent id > 0), the key is the parent id; otherwise it is the
            // transaction's own category id. So a parent 3 and its child 12 merge into group 3. A
            // child whose parent row was deleted still groups under that parent id, labelled
            // '未分类', separately from group 0. Only type 1 rows count, and ORDER BY 3 sorts by the
            // summed value, largest first.
            String sql = "SELECT CASE WHEN c.category_id IS NULL THEN 0 WHEN c.category_parent_id>0 THEN c.category_parent_id ELSE t.txn_category_id END, " + "CASE WHEN c.category_id IS NULL THEN '未分类' WHEN c.category_parent_id>0 THEN COALESCE(p.category_name, '未分类') ELSE COALESCE(c.category_name, '未分类') END, " + "SUM(t.txn_value), COUNT(*) " + "FROM wallet_txn t " + "LEFT JOIN wallet_category c ON c.category_id=t.txn_category_id " + "LEFT JOIN wallet_category p ON p.category_id=c.category_parent_id " + "WHERE t.txn_year=? AND t.txn_month=? AND t.txn_type=1 " + "GROUP BY CASE WHEN c.category_id IS NULL THEN 0 WHEN c.category_parent_id>0 THEN c.category_parent_id ELSE t.txn_category_id END " + "ORDER BY 3 DESC";
            c = db.rawQuery(sql, new String[]{String.valueOf(year), String.valueOf(month)});
            while (c.moveToNext()) {
                CategoryTotal t = new CategoryTotal();
                t.id = c.getLong(0);
                t.name = c.getString(1);
                // SUM is NULL when every txn_value in the group is NULL; that case is stored as 0.
                // count still counts those rows.
                t.total = c.isNull(2) ? 0 : c.getDouble(2);
                t.count = c.getInt(3);
                list.add(t);
            }
        } catch (Exception e) {
            Log.w("WalletDataHelper", "listCategoryStatsOfMonth failed", e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return list;
    }

    // ====================================================================================
    // 分类 相关
    // ====================================================================================

    /**
     * 查所有父分类（category_parent_id=0）
     *
     * @return 父分类列表
     */
    public List<CategoryItem> listParentCategories() {
        List<CategoryItem> result = new ArrayList<>();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = null;
        try {
            // Only rows with parent id exactly 0 qualify, in ascending id order. A child whose
            // parent was deleted keeps its non-zero parent id and never appears here.
            c = db.query("wallet_category", null, "category_parent_id=0", null, null, null, "category_id ASC");
            while (c.moveToNext()) {
                result.add(cursorToCategory(c));
            }
        } catch (Exception e) {
            Log.w("WalletDataHelper", "listParentCategories failed", e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return result;
    }

    /**
     * 按父分类 id 查询子分类
     *
     * @param parentId 父分类id
     * @return 子分类列表
     */
    public List<CategoryItem> listSubCategories(long parentId) {
        List<CategoryItem> result = new ArrayList<>();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = null;
        try {
            // Passing 0 returns the same rows as listParentCategories.
            c = db.query("wallet_category", null, "category_parent_id=?", new String[]{String.valueOf(parentId)}, null, null, "category_id ASC");
            while (c.moveToNext()) {
                result.add(cursorToCategory(c));
            }
        } catch (Exception e) {
            Log.w("WalletDataHelper", "listSubCategories failed", e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return result;
    }

    /**
     * 查单个分类
     *
     * @param id 分类id
     * @return CategoryItem，不存在返回 null
     */
    public CategoryItem findCategoryById(long id) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = null;
        try {
            c = db.query("wallet_category", null, "category_id=?", new String[]{String.valueOf(id)}, null, null, null);
            if (c.moveToFirst()) {
                // Returns on the first row only; the cursor is still closed by the finally block.
                return cursorToCategory(c);
            }
        } catch (Exception e) {
            Log.w("WalletDataHelper", "findCategoryById failed", e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return null;
    }

    /**
     * cursor 转分类实体
     *
     * @param c cursor
     * @return CategoryItem
     */
    private CategoryItem cursorToCategory(Cursor c) {
        CategoryItem cat = new CategoryItem();
        // The category queries pass null as the column list, so all three columns are selected.
        cat.id = c.getLong(c.getColumnIndex("category_id"));
        cat.name = c.getString(c.getColumnIndex("category_name"));
        cat.parentId = c.getLong(c.getColumnIndex("category_parent_id"));
        return cat;
    }

    /**
     * 新增一个分类
     *
     * @param name     分类名
     * @param parentId 父分类id（0=父分类）
     * @return 新行的主键，-1表示失败
     */
    public long insertCategory(String name, long parentId) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // One timestamp fills both create and update time, so a new category starts with them
        // equal.
        long now = System.currentTimeMillis();
        ContentValues cv = new ContentValues();
        cv.put("category_name", name);
        // parentId is stored as given. 0 makes a top-level category, and any other value makes the
        // row a child of that id.
        cv.put("category_parent_id", parentId);
        cv.put("category_create_time", now);
        cv.put("category_update_time", now);
        return db.insert("wallet_category", null, cv);
    }

    /**
     * 重命名分类
     *
     * @param id      分类id
     * @param newName 新名称
     * @return 受影响的行数
     */
    public int renameCategory(long id, String newName) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("category_name", newName);
        // Transactions reference categories by id, so the new name shows on their next read
        // without touching wallet_txn.
        cv.put("category_update_time", System.currentTimeMillis());
        return db.update("wallet_category", cv, "category_id=?", new String[]{String.valueOf(id)});
    }

    /**
     * 删除分类。
     * <p>
     * 注：只删分类行不删引用它的账单。
     *
     * @param id 分类id
     * @return 受影响的行数
     */
    public int deleteCategory(long id) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Transactions that pointed at this id keep it. They read back with a null categoryName
        // and fall into group 0 in listCategoryStatsOfMonth. Children of a deleted parent keep
        // their parent id too.
        return db.delete("wallet_category", "category_id=?", new String[]{String.valueOf(id)});
    }

    /**
     * 子分类个数
     *
     * @param parentId 父分类id
     * @return 子分类个数
     */
    public int countSubCategories(long parentId) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = null;
        try {
            // With parentId 0 this counts all top-level categories.
            c = db.rawQuery("SELECT COUNT(*) FROM wallet_category WHERE category_parent_id=?", new String[]{String.valueOf(parentId)});
            if (c.moveToFirst()) {
                return c.getInt(0);
            }
        } catch (Exception e) {
            Log.w("WalletDataHelper", "countSubCategories failed", e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return 0;
    }

    /**
     * 某个分类下的账单个数
     * 只统计直接引用了该分类的账单
     *
     * @param categoryId 分类id
     * @return 数目
     */
    public int countTxnsOfCategory(long categoryId) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = null;
        try {
            // Transactions filed under a child category are not counted for its parent;
            // countTxnsUnderCategory includes them.
            c = db.rawQuery("SELECT COUNT(*) FROM wallet_txn WHERE txn_category_id=?", new String[]{String.valueOf(categoryId)});
            if (c.moveToFirst()) {
                return c.getInt(0);
            }
        } catch (Exception e) {
            Log.w("WalletDataHelper", "countCategoryTxns failed", e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return 0;
    }

    /**
     * 父分类及其子分类名下的账单个数
     *
     * @param parentId 父分类id
     * @return 数目
     */
    public int countTxnsUnderCategory(long parentId) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = null;
        try {
            // A transaction matches when it points at parentId directly, or when its category's
            // parent is parentId. Transactions whose category row is missing only match the first
            // test.
            String sql = "SELECT COUNT(*) FROM wallet_txn t LEFT JOIN wallet_category c ON c.category_id=t.txn_category_id " + "WHERE t.txn_category_id=? OR c.category_parent_id=?";
            c = db.rawQuery(sql, new String[]{String.valueOf(parentId), String.valueOf(parentId)});
            if (c.moveToFirst()) {
                return c.getInt(0);
            }
        } catch (Exception e) {
            Log.w("WalletDataHelper", "countTxnsUnderCategory failed", e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return 0;
    }

    /**
     * 同名分类数目
     *
     * @param name 分类名
     * @return 数目
     */
    public int countCategoryByName(String name) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = null;
        try {
            // The name is compared across all levels, so a child and a top-level category with the
            // same name both count.
            c = db.rawQuery("SELECT COUNT(*) FROM wallet_category WHERE category_name=?", new String[]{name});
            if (c.moveToFirst()) {
                return c.getInt(0);
            }
        } catch (Exception e) {
            Log.w("WalletDataHelper", "countCategoryName failed", e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return 0;
    }

    /**
     * 重新分配： 把待删除分类id的所有账单改到 newCategoryId，然后删除分类本身。
     *
     * @param oldCategoryId 待删除的分类id
     * @param newCategoryId 新分类id
     * @return 重新分配的账单数
     */
    public int reassignTxnsAndDeleteCategory(long oldCategoryId, long newCategoryId) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int updated = 0;
        // Both statements run in one database transaction, so the transactions move and the
        // category is removed together or not at all.
        db.beginTransaction();
        try {
            ContentValues cv = new ContentValues();
            cv.put("txn_category_id", newCategoryId);
            // Every moved transaction gets the same update timestamp.
            cv.put("txn_update_time", System.currentTimeMillis());
            // Only transactions pointing directly at oldCategoryId are moved. Child categories of
            // oldCategoryId keep it as their parent id.
            updated = db.update("wallet_txn", cv, "txn_category_id=?", new String[]{String.valueOf(oldCategoryId)});
            // The row count of this delete is not returned; the method reports only how many
            // transactions were moved.
            db.delete("wallet_category", "category_id=?", new String[]{String.valueOf(oldCategoryId)});
            // This must follow both statements. endTransaction commits only when it was called;
            // otherwise an exception skips it and the work rolls back.
            db.setTransactionSuccessful();
        } finally {
            // Runs on success and on exception. An exception still propagates to the caller after
            // the rollback, unlike the read methods.
            db.endTransaction();
        }
        return updated;
    }

    /**
     * 保存某月预算额度。
     * 插入新记录，冲突时替换旧记录
     *
     * @param year   年
     * @param month  月
     * @param amount 预算额度
     */
    public void saveBudget(int year, int month, double amount) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        long now = System.currentTimeMillis();
        ContentValues cv = new ContentValues();
        cv.put("budget_year", year);
        cv.put("budget_month", month);
        cv.put("budget_amount", amount);
        cv.put("budget_update_time", now);
        // Creation time is written as now on every save, so replacing a month's row resets it as
        // well.
        cv.put("budget_create_time", now);
        // With CONFLICT_REPLACE, an insert that breaks a table constraint deletes the conflicting
        // row and inserts this one instead of failing.
        db.insertWithOnConflict("month_budget", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * 删除某月预算
     *
     * @param year  年
     * @param month 月
     */
    public void deleteBudget(int year, int month) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Deleting a month without a budget is a no-op; nothing is returned to tell the cases
        // apart.
        db.delete("month_budget", "budget_year=? AND budget_month=?", new String[]{String.valueOf(year), String.valueOf(month)});
    }

    /**
     * 列出所有预算
     *
     * @return map：年 * 100 + 月 -> 预算值
     */
    public HashMap<Integer, Double> listBudgetAmounts() {
        HashMap<Integer, Double> map = new HashMap<>();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = null;
        try {
            c = db.rawQuery("SELECT budget_year, budget_month, budget_amount FROM month_budget", null);
            while (c.moveToNext()) {
                // Same key as listMonthTotals (year * 100 + month), so budgets and totals can be
                // looked up with one key. If two rows share a year and month, the later row read
                // overwrites the earlier one.
                int key = c.getInt(0) * 100 + c.getInt(1);
                map.put(key, c.getDouble(2));
            }
        } catch (Exception e) {
            Log.w("WalletDataHelper", "listBudgetAmounts failed", e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return map;
    }
}
