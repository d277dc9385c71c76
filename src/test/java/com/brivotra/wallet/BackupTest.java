/*
 * Exercises export and restore of the wallet backup through MainActivity's menu, with storage
 * permissions granted. Each test starts with one expense of the current month; export checks the
 * toast against a file named from today's date under MineWallet in external storage, and
 * restoreNewest picks the first listed backup and confirms it. One test checks that a restore
 * undoes an entry and a budget added after export, the other that a file that is no database,
 * placed first in the list, is refused and the data stays.
 */
package com.brivotra.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.os.Environment;

import app.wallet.data.DateUtil;

import com.brivotra.wallet.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class BackupTest extends AppTestBase {
    private MainActivity main;

    @Before
    public void grantStorage() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        addTxn(1, 25, categoryId("餐饮"), DateUtil.formatYmd(year, month, 1), "备份前");
        main = startMain().get();
    }

    private File export() {
        shadowOf(main).clickMenuItem(R.id.action_export_backup);
        // Waits on the toast prefix only, because the full path is compared once the file name is
        // built; String.valueOf keeps a missing toast from throwing.
        until(() -> String.valueOf(lastToast()).startsWith("已导出到"));
        // The file name uses today's date in yyyyMMdd form, so the test can rebuild it and compare
        // it with the path in the toast.
        String stamp = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        File file = new File(Environment.getExternalStorageDirectory(), "MineWallet/MineWallet_" + stamp + ".db");
        assertEquals("已导出到 " + file.getAbsolutePath(), lastToast());
        return file;
    }

    /** Picks the first listed backup and confirms the restore. */
    private void restoreNewest(String expectedToast) {
        shadowOf(main).clickMenuItem(R.id.action_import_backup);
        until(() -> dialog() != null && "选择要恢复的备份".contentEquals(shadowOf(dialog()).getTitle()));
        shadowOf(dialog()).clickOnItem(0);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        until(() -> expectedToast.equals(lastToast()));
        assertEquals(expectedToast, lastToast());
    }

    @Test
    public void exportedBackupIsRestoredOverLaterChanges() {
        assertTrue(export().isFile());
        addTxn(1, 75, categoryId("交通"), DateUtil.formatYmd(year, month, 2), "备份后");
        repo.saveBudget(year, month, 900);

        restoreNewest("已恢复，请查看首页");
        until(() -> entryCount(main) == 1);
        assertEquals(1, entryCount(main));
        // The budget saved after export is gone after the restore, so the line reports none set.
        assertEquals("预算 未设置 · 结转 +0.00", text(main, R.id.tv_budget_line));
        assertEquals("备份前", repo.listTxnsOfMonth(year, month).get(0).note);
    }

    @Test
    public void fileThatIsNoWalletIsRefusedAndDataStays() throws Exception {
        File dir = export().getParentFile();
        File junk = new File(dir, "zz_not_a_wallet.db");
        try (FileOutputStream out = new FileOutputStream(junk)) {
            out.write("这不是数据库".getBytes("UTF-8"));
        }
        // Dating the junk file a minute ahead makes it the newest backup, so restoreNewest, which
        // takes the first listed item, picks it.
        junk.setLastModified(System.currentTimeMillis() + 60_000);
        addTxn(1, 75, categoryId("交通"), DateUtil.formatYmd(year, month, 2), "保留");

        restoreNewest("恢复失败：备份文件无效或已损坏");
        // Both the seeded entry and the one added after export remain, so the refused restore
        // changed nothing.
        assertEquals(2, repo.listTxnsOfMonth(year, month).size());
    }
}
