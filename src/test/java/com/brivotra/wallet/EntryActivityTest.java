/*
 * Tests the entry screen opened from MainActivity's menu or by tapping a row of its list. It
 * covers saving an expense with a picked date and subcategory plus an income, then reading both
 * back from the repository and the main screen's flow line; refusal toasts for bad amounts and an
 * over-long note, with nothing stored; loading a tapped entry with its parent and subcategory
 * selected and saving a changed amount; and deleting an entry after confirmation. save presses the
 * button and returns whether the screen finished in time.
 */
package com.brivotra.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import app.model.Transaction;

import app.wallet.data.DateUtil;

import com.brivotra.wallet.activity.EntryActivity;
import com.brivotra.wallet.activity.MainActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

public class EntryActivityTest extends AppTestBase {

    private EntryActivity openFromMenu(MainActivity main) {
        shadowOf(main).clickMenuItem(R.id.action_add_entry);
        return follow(main, EntryActivity.class).get();
    }

    private static void type(EntryActivity entry, int id, String text) {
        ((EditText) entry.findViewById(id)).setText(text);
    }

    private static boolean save(EntryActivity entry) {
        entry.findViewById(R.id.btn_entry_save).performClick();
        return until(entry::isFinishing);
    }

    @Test
    public void expenseWithSubcategoryAndIncomeAreStoredAndShown() {
        long food = categoryId("餐饮");
        long breakfast = repo.insertCategory("早餐", food);
        ActivityController<MainActivity> main = startMain();

        final EntryActivity entry = openFromMenu(main.get());
        // Picks a day other than the one first shown, 28 unless the date already starts with day
        // 28 and then 27, so the stored date proves the picker changed it; every month has both
        // days.
        int pickDay = text(entry, R.id.tv_entry_date_value).startsWith(DateUtil.formatYmd(year, month, 28)) ? 27 : 28;
        entry.findViewById(R.id.btn_entry_pick_date).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months are 0-based, hence month - 1.
        picker.updateDate(year, month - 1, pickDay);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> text(entry, R.id.tv_entry_date_value).startsWith(DateUtil.formatYmd(year, month, pickDay)));
        type(entry, R.id.et_entry_value, "35.5");
        ((Spinner) entry.findViewById(R.id.sp_subcategory)).setSelection(1);
        type(entry, R.id.et_entry_note, "豆浆油条");
        assertTrue(save(entry));

        EntryActivity income = openFromMenu(main.get());
        income.findViewById(R.id.btn_type_income).performClick();
        type(income, R.id.et_entry_value, "2000");
        assertTrue(save(income));

        List<Transaction> stored = repo.listTxnsOfMonth(year, month);
        assertEquals(2, stored.size());
        // The order listTxnsOfMonth returns is not relied on; the two entries are told apart by
        // type.
        Transaction expense = stored.get(0).isExpense() ? stored.get(0) : stored.get(1);
        Transaction earned = stored.get(0).isExpense() ? stored.get(1) : stored.get(0);
        assertEquals(breakfast, expense.categoryId);
        assertEquals(35.5, expense.amount, 0);
        assertEquals("豆浆油条", expense.note);
        assertEquals(DateUtil.formatYmd(year, month, pickDay), expense.date);
        assertEquals(pickDay, expense.dayOfMonth);
        assertEquals(year * 100 + month, expense.year * 100 + expense.month);
        // The income was saved without a category and stores 0 as its category id.
        assertEquals(0, earned.categoryId);
        assertEquals(2000, earned.amount, 0);

        main.pause().resume();
        until(() -> entryCount(main.get()) == 2);
        // Amounts show two decimals, and 2000 gets a thousands separator.
        assertEquals("收入 2,000.00 · 支出 35.50", text(main.get(), R.id.tv_flow_line));
    }

    @Test
    public void invalidInputStoresNothing() {
        EntryActivity entry = openFromMenu(startMain().get());
        // 0 is refused here as not above zero, whereas the budget screen takes 0 to clear the
        // budget.
        String[][] cases = {{"", "请输入金额"}, {"0", "金额必须大于 0"}, {"abc", "金额格式不正确"},
                {"100000000", "金额超出范围"}};
        for (String[] c : cases) {
            type(entry, R.id.et_entry_value, c[0]);
            entry.findViewById(R.id.btn_entry_save).performClick();
            assertEquals(c[1], lastToast());
        }
        type(entry, R.id.et_entry_value, "5");
        // 201 characters is one over the 200 allowed.
        type(entry, R.id.et_entry_note, "x".repeat(201));
        entry.findViewById(R.id.btn_entry_save).performClick();
        // Idles the main looper once so a finish, if any, would have happened before it is
        // checked.
        until(() -> true);
        assertFalse(entry.isFinishing());
        assertEquals("备注不超过 200 字", lastToast());
        assertEquals(0, repo.listTxnsOfMonth(year, month).size());
    }

    @Test
    public void tappedEntryIsLoadedWithItsCategoriesAndChanged() {
        long traffic = categoryId("交通");
        repo.insertCategory("打车", traffic);
        long subway = repo.insertCategory("地铁", traffic);
        long id = addTxn(1, 12, subway, DateUtil.formatYmd(year, month, 1), "上班");
        MainActivity main = startMain().get();

        ListView list = main.findViewById(R.id.lv_txn);
        // Position 1 is the first entry below the list's header row, and the entry's id is passed
        // as the row id.
        list.performItemClick(null, 1, id);
        EntryActivity entry = follow(main, EntryActivity.class).get();
        // The stored 12 shows without decimals because it is a whole amount.
        assertEquals("12", text(entry, R.id.et_entry_value));
        assertEquals("上班", text(entry, R.id.et_entry_note));
        assertEquals("交通", ((Spinner) entry.findViewById(R.id.sp_category)).getSelectedItem());
        assertEquals("地铁", ((Spinner) entry.findViewById(R.id.sp_subcategory)).getSelectedItem());

        type(entry, R.id.et_entry_value, "15.5");
        assertTrue(save(entry));
        Transaction changed = repo.findTransactionById(id);
        assertEquals(15.5, changed.amount, 0);
        // Only the amount was changed, so the subcategory selected on load is saved again.
        assertEquals(subway, changed.categoryId);
    }

    @Test
    public void entryIsDeletedAfterConfirmation() {
        // An income with category id 0, as the entry screen stores one without a category.
        long id = addTxn(2, 50, 0, DateUtil.formatYmd(year, month, 1), null);
        MainActivity main = startMain().get();
        ((ListView) main.findViewById(R.id.lv_txn)).performItemClick(null, 1, id);
        EntryActivity entry = follow(main, EntryActivity.class).get();
        entry.findViewById(R.id.btn_entry_delete).performClick();
        assertEquals("确定删除该笔记录吗？", shadowOf(dialog()).getMessage());
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // The confirmed delete finishes the screen; until lets posted work run while waiting for
        // that.
        assertTrue(until(entry::isFinishing));
        assertEquals("已删除", lastToast());
        assertEquals(null, repo.findTransactionById(id));
    }
}
