/*
 * Creates the SQLite schema for monthly budgets, transactions and categories from per-table
 * column-definition arrays, and keeps it in step with those arrays. A new database gets its
 * tables, indexes and seeded categories in onCreate. Every later open, upgrade or downgrade runs
 * ensureSchema, which creates missing tables, adds missing columns and rebuilds the indexes.
 * Because both paths read the same arrays, adding a definition to an array is enough for existing
 * databases to gain that column on their next open.
 */
package app.wallet.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class WalletDbHelper extends SQLiteOpenHelper {

    /**
     * Raising this only makes the framework call onUpgrade, which runs the same ensureSchema as
     * every open; there is no separate migration step for each version.
     */
    private static final int DB_VERSION = 3;
    private static final String DB_NAME = "mine_wallet.db";

    private static final String TABLE_BUDGET = "month_budget";
    /**
     * The first word of each definition must be the column name, because ensureTable splits on the
     * first space to find it. Every NOT NULL column has a DEFAULT, which SQLite requires before
     * ALTER TABLE ADD COLUMN can add it to a table that already has rows.
     */
    private static final String[] BUDGET_COLUMNS = new String[]{
            "budget_id INTEGER PRIMARY KEY AUTOINCREMENT",
            "budget_year INTEGER NOT NULL DEFAULT 0",
            "budget_month INTEGER NOT NULL DEFAULT 0",
            "budget_amount REAL NOT NULL DEFAULT 0",
            "budget_create_time INTEGER NOT NULL DEFAULT 0",
            "budget_update_time INTEGER NOT NULL DEFAULT 0"
    };

    private static final String TABLE_TXN = "wallet_txn";
    private static final String[] TXN_COLUMNS = new String[]{
            "txn_id INTEGER PRIMARY KEY AUTOINCREMENT",
            "txn_type INTEGER NOT NULL DEFAULT 1",
            "txn_value REAL NOT NULL DEFAULT 0",
            "txn_category_id INTEGER NOT NULL DEFAULT 0",
            "txn_note TEXT",
            "txn_date TEXT NOT NULL DEFAULT ''",
            "txn_year INTEGER NOT NULL DEFAULT 0",
            "txn_month INTEGER NOT NULL DEFAULT 0",
            "txn_day_of_month INTEGER NOT NULL DEFAULT 0",
            "txn_create_time INTEGER NOT NULL DEFAULT 0",
            "txn_update_time INTEGER NOT NULL DEFAULT 0"
    };

    private static final String TABLE_CATEGORY = "wallet_category";
    private static final String[] CATEGORY_COLUMNS = new String[]{
            "category_id INTEGER PRIMARY KEY AUTOINCREMENT",
            "category_name TEXT NOT NULL DEFAULT ''",
            "category_parent_id INTEGER NOT NULL DEFAULT 0",
            "category_create_time INTEGER NOT NULL DEFAULT 0",
            "category_update_time INTEGER NOT NULL DEFAULT 0"
    };

    /**
     * These are inserted once, in this order, and only when onCreate builds a new database;
     * ensureSchema never seeds them again.
     */
    private static final String[] DEFAULT_CATEGORIES = new String[]{"餐饮", "交通", "学习", "娱乐", "日用", "社交", "其他"};

    public WalletDbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * Uses CREATE TABLE IF NOT EXISTS, so running this against an existing table does nothing and
     * never changes that table's columns.
     */
    private String buildCreateSql(String table, String[] columns) {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE IF NOT EXISTS ").append(table).append(" (");
        for (int i = 0; i < columns.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(columns[i]);
        }
        sb.append(")");
        return sb.toString();
    }

    private List<String> readColumnNames(SQLiteDatabase db, String table) {
        List<String> existing = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("PRAGMA table_info(" + table + ")", null);
            while (cursor.moveToNext()) {
                existing.add(cursor.getString(1));
            }
        } catch (Exception e) {
            Log.w("DatabaseHelper", "readColumnNames failed", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return existing;
    }

    private void ensureSchema(SQLiteDatabase db) {
        ensureTable(db, TABLE_BUDGET, BUDGET_COLUMNS);
        ensureTable(db, TABLE_TXN, TXN_COLUMNS);
        ensureTable(db, TABLE_CATEGORY, CATEGORY_COLUMNS);

        db.execSQL("CREATE INDEX IF NOT EXISTS idx_wallet_txn_year_month ON " + TABLE_TXN + "(txn_year, txn_month)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_month_budget_year_month ON " + TABLE_BUDGET + "(budget_year, budget_month)");

        // Keep only the newest budget row per month so the unique index can be created
        try {
            // If two rows with ids 3 and 7 share a year and month, row 3 is deleted. If either
            // statement throws, the error is only logged and the open goes on without the unique
            // index.
            db.execSQL("DELETE FROM " + TABLE_BUDGET + " WHERE budget_id NOT IN (" +
                    "SELECT MAX(budget_id) FROM " + TABLE_BUDGET + " GROUP BY budget_year, budget_month)");
            db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS idx_month_budget_year_month_unique ON " + TABLE_BUDGET + "(budget_year, budget_month)");
        } catch (Exception e) {
            Log.w("DatabaseHelper", "create unique budget index failed", e);
        }
    }

    private void ensureTable(SQLiteDatabase db, String table, String[] columns) {
        List<String> existing = readColumnNames(db, table);
        if (existing.isEmpty()) {
            db.execSQL(buildCreateSql(table, columns));
            return;
        }
        // Add any missing non-primary-key columns to an existing table
        for (String column : columns) {
            int firstSpace = column.indexOf(' ');
            String name = column.substring(0, firstSpace);
            // The primary-key column is skipped because SQLite cannot add a PRIMARY KEY column
            // through ALTER TABLE. It is recognised by an _id suffix together with the PRIMARY KEY
            // text.
            boolean isPrimaryKey = name.endsWith("_id") && column.contains("PRIMARY KEY");
            if (!isPrimaryKey && !existing.contains(name)) {
                db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + column);
            }
        }
    }

    private void seedCategories(SQLiteDatabase db) {
        // All seeded rows share one timestamp taken before the loop, and each leaves
        // category_parent_id at its default of 0.
        long now = System.currentTimeMillis();
        for (String name : DEFAULT_CATEGORIES) {
            ContentValues values = new ContentValues();
            values.put("category_name", name);
            values.put("category_create_time", now);
            values.put("category_update_time", now);
            db.insert(TABLE_CATEGORY, null, values);
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Builds the schema without ensureSchema's deduplication, since a new budget table has no
        // rows. The framework still calls onOpen afterwards, where the IF NOT EXISTS statements
        // change nothing.
        db.execSQL(buildCreateSql(TABLE_BUDGET, BUDGET_COLUMNS));
        db.execSQL(buildCreateSql(TABLE_TXN, TXN_COLUMNS));
        db.execSQL(buildCreateSql(TABLE_CATEGORY, CATEGORY_COLUMNS));
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_wallet_txn_year_month ON " + TABLE_TXN + "(txn_year, txn_month)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_month_budget_year_month ON " + TABLE_BUDGET + "(budget_year, budget_month)");
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS idx_month_budget_year_month_unique ON " + TABLE_BUDGET + "(budget_year, budget_month)");
        seedCategories(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        ensureSchema(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Overridden so that a file written with a higher DB_VERSION has its schema checked,
        // instead of the framework's default downgrade exception.
        ensureSchema(db);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        ensureSchema(db);
    }
}
