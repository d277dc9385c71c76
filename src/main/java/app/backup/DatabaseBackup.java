/*
 * Copies the wallet SQLite database to a dated file in an external-storage folder, lists those
 * files newest first, and restores one over the live database. A backup uses VACUUM INTO when
 * SQLite reports version 3.27 or later; otherwise it closes the helper and copies the file byte
 * for byte. A restore stages the chosen file beside the database, checks it, caps its schema
 * version, and then swaps it in. The old file is kept until the swap succeeds.
 */
package app.backup;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Log;

import app.wallet.data.WalletDbHelper;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 数据库备份/恢复工具。
 *
 * SQLite 3.27+ 使用 {@code VACUUM INTO} 生成快照；否则关闭数据库后复制文件。
 */
public class DatabaseBackup {

    private static final String TAG = "BackupHelper";
    private static final String BACKUP_DIR = "MineWallet";
    private static final String DATE_PATTERN = "yyyyMMdd";
    private static final String BACKUP_PREFIX = "MineWallet_";

    public static File getBackupDirectory() {
        return new File(Environment.getExternalStorageDirectory(), BACKUP_DIR);
    }

    /**
     * 创建备份数据库。
     *
     * 支持时走 VACUUM INTO，失败或不支持时走文件复制。
     */
    public static File createBackup(Context context, WalletDbHelper dbHelper) {
        // Opening the database first lets the helper create the file if needed. It also supplies
        // the connection used for the version check and VACUUM INTO.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        File srcFile = context.getDatabasePath("mine_wallet.db");
        if (!srcFile.exists()) {
            Log.w(TAG, "database file not found: " + srcFile);
            return null;
        }
        File backupDir = getBackupDirectory();
        if (!backupDir.exists() && !backupDir.mkdirs()) {
            Log.w(TAG, "cannot create backup dir: " + backupDir);
            return null;
        }
        // The stamp only resolves to the day, so a second backup on the same day writes to the
        // same name and replaces the earlier file.
        String stamp = new SimpleDateFormat(DATE_PATTERN, Locale.US).format(new Date());
        File destFile = new File(backupDir, BACKUP_PREFIX + stamp + ".db");
        if (isVacuumIntoSupported(db)) {
            try {
                //noinspection ResultOfMethodCallIgnored
                destFile.delete();
                db.execSQL("VACUUM INTO ?", new Object[] { destFile.getAbsolutePath() });
                // If the statement runs but leaves no file, control falls through to the copy path
                // below.
                if (destFile.exists()) {
                    return destFile;
                }
            } catch (Exception e) {
                Log.w(TAG, "VACUUM INTO failed, fallback to file copy", e);
                //noinspection ResultOfMethodCallIgnored
                destFile.delete();
            }
        }
        // fallback：先关闭数据库再复制文件
        dbHelper.close();
        // Returns null when the copy fails. The helper stays closed either way.
        return copyFile(srcFile, destFile) ? destFile : null;
    }

    /**
     * 恢复备份：先复制到 import 暂存文件，校验并确保 schema 版本后再替换主库。
     */
    public static boolean restoreBackup(Context context, WalletDbHelper dbHelper, File backupFile) {
        if (backupFile == null || !backupFile.isFile()) return false;
        File dbFile = context.getDatabasePath("mine_wallet.db");
        // The staging file sits in the database directory, which keeps the later rename on the
        // same filesystem.
        File temp = new File(dbFile.getParentFile(), "mine_wallet.db.import");
        if (!copyFile(backupFile, temp)) {
            //noinspection ResultOfMethodCallIgnored
            temp.delete();
            return false;
        }
        // Both checks run on the staged copy, so a rejected file never touches the live database.
        if (!isValidBackup(temp) || !ensureSchemaVersion(temp)) {
            //noinspection ResultOfMethodCallIgnored
            temp.delete();
            return false;
        }
        dbHelper.close();
        // 删除旧的 journal/wal/shm 文件，避免与新主库不匹配
        //noinspection ResultOfMethodCallIgnored
        new File(dbFile.getPath() + "-journal").delete();
        //noinspection ResultOfMethodCallIgnored
        new File(dbFile.getPath() + "-wal").delete();
        //noinspection ResultOfMethodCallIgnored
        new File(dbFile.getPath() + "-shm").delete();
        // Copy of the current database kept for rollback. It is deleted only when the replace
        // succeeds, so after a failure it remains beside the database.
        File oldBackup = new File(dbFile.getPath() + ".before-import");
        boolean hadOld = dbFile.exists();
        if (hadOld && !copyFile(dbFile, oldBackup)) {
            //noinspection ResultOfMethodCallIgnored
            temp.delete();
            return false;
        }
        // The rename is tried first. If it fails, the staged file is copied over instead, and if
        // that also fails, the saved old file is copied back.
        boolean replaced = temp.renameTo(dbFile);
        if (!replaced) {
            replaced = copyFile(temp, dbFile);
            if (!replaced && hadOld) {
                copyFile(oldBackup, dbFile);
            }
        }
        //noinspection ResultOfMethodCallIgnored
        temp.delete();
        if (replaced) {
            //noinspection ResultOfMethodCallIgnored
            oldBackup.delete();
        }
        return replaced;
    }

    /**
     * SQLite 3.27 及以上才支持 {@code VACUUM INTO}。
     * 查询或解析失败时返回 false，走文件复制。
     */
    private static boolean isVacuumIntoSupported(SQLiteDatabase db) {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT sqlite_version()", null);
            if (cursor == null || !cursor.moveToFirst()) {
                return false;
            }
            String version = cursor.getString(0);
            if (version == null) {
                return false;
            }
            String[] parts = version.split("\\.");
            // 需要 SQLite 3.27 及以上
            if (parts.length >= 2) {
                // Compares only major and minor. For example, 3.28.0 gives 3 and 28 and passes,
                // while 3.22.0 fails. A value with fewer than two parts, or with a non-numeric
                // part, returns false.
                int major = Integer.parseInt(parts[0]);
                int minor = Integer.parseInt(parts[1]);
                return major > 3 || (major == 3 && minor >= 27);
            }
            return false;
        } catch (Exception e) {
            Log.w(TAG, "sqlite_version() failed, fallback to file copy", e);
            return false;
        } finally {
            if (cursor != null) {
                try { cursor.close(); } catch (Exception ignored) {}
            }
        }
    }

    /**
     * 把导入库的版本号降到不高于 3。
     * 直接用 {@link SQLiteDatabase#openDatabase} 打开，不经过 dbHelper，
     * 不会触发 onCreate/onUpgrade。
     */
    private static boolean ensureSchemaVersion(File dbFile) {
        SQLiteDatabase db = null;
        try {
            db = SQLiteDatabase.openDatabase(dbFile.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
            int v = db.getVersion();
            // Only ever lowers the stored version: 5 becomes 3, while 2 stays 2. Any failure to
            // open returns false, which rejects the restore.
            if (v > 3) {
                db.setVersion(3);
            }
            return true;
        } catch (Exception e) {
            Log.w(TAG, "ensureVersion failed", e);
            return false;
        } finally {
            if (db != null) db.close();
        }
    }

    private static boolean copyFile(File src, File dst) {
        try {
            // A failure to open the source is caught here, so every failure ends as false with a
            // log line rather than an exception.
            return writeStream(new FileInputStream(src), dst);
        } catch (Exception e) {
            Log.w(TAG, "copyFile failed", e);
            return false;
        }
    }

    private static boolean writeStream(InputStream in, File dst) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(dst);
            // Copies in 4096-byte chunks until read returns -1. Both streams are closed in
            // finally, whether the copy succeeded or not.
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            out.flush();
            return true;
        } catch (Exception e) {
            Log.w(TAG, "writeToFile failed", e);
            return false;
        } finally {
            closeQuietly(out);
            closeQuietly(in);
        }
    }

    public static List<File> listBackups() {
        List<File> list = new ArrayList<File>();
        File dir = getBackupDirectory();
        File[] files = dir.listFiles();
        if (files == null) return list;
        for (File f : files) {
            // Every .db file in the folder is listed, not only ones with the backup prefix.
            if (f.isFile() && f.getName().endsWith(".db")) {
                list.add(f);
            }
        }
        // 按修改时间倒序，最新的在前
        Collections.sort(list, new Comparator<File>() {
            @Override
            public int compare(File f1, File f2) {
                // The long difference is reduced to -1, 0 or 1 rather than cast to int, since a
                // cast could overflow and flip the order for times far apart.
                long diff = f2.lastModified() - f1.lastModified();
                return diff > 0 ? 1 : (diff < 0 ? -1 : 0);
            }
        });
        return list;
    }

    /**
     * 快速校验备份文件是否为有效的钱包数据库。
     */
    private static boolean isValidBackup(File dbFile) {
        Cursor cursor = null;
        SQLiteDatabase db = null;
        try {
            db = SQLiteDatabase.openDatabase(dbFile.getPath(), null, SQLiteDatabase.OPEN_READONLY);
            cursor = db.rawQuery(
                "SELECT name FROM sqlite_master WHERE type='table' AND name=?",
                new String[]{"wallet_txn"}
            );
            // A file counts as a wallet backup if it opens read-only and has a table named
            // wallet_txn. Its rows are not examined.
            return cursor.moveToFirst();
        } catch (Exception e) {
            Log.w(TAG, "isValidBackup failed", e);
            return false;
        } finally {
            if (cursor != null) cursor.close();
            if (db != null) db.close();
        }
    }

    private static void closeQuietly(Closeable c) {
        if (c != null) {
            try { c.close(); } catch (IOException ignored) {}
        }
    }

}
