/*
 * Tests the category manager opened from MainActivity's menu, driving its dialogs through
 * Robolectric shadows. Helpers read the list back as text, tap a named row and choose an action by
 * its label, and type into the latest name dialog. The tests cover adding a parent and a child and
 * seeing them on the entry screen, renaming and the empty, duplicate and parent-with-children
 * refusals, deleting a category whose entries move to a chosen one while the main screen's stats
 * follow, and deleting an empty category after confirmation.
 */
package com.brivotra.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import app.model.CategoryItem;
import app.ui.adapter.CategoryAdapter;

import app.wallet.data.DateUtil;

import com.brivotra.wallet.activity.CategoryManagerActivity;
import com.brivotra.wallet.activity.EntryActivity;
import com.brivotra.wallet.activity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

public class CategoryManagerActivityTest extends AppTestBase {

    private CategoryManagerActivity open() {
        MainActivity main = startMain().get();
        shadowOf(main).clickMenuItem(R.id.action_category);
        return follow(main, CategoryManagerActivity.class).get();
    }

    private static CategoryAdapter adapter(CategoryManagerActivity screen) {
        return (CategoryAdapter) ((ListView) screen.findViewById(R.id.lv_category)).getAdapter();
    }

    /** Rows as shown: children indented by two spaces, each with its count. */
    private static List<String> rows(CategoryManagerActivity screen) {
        List<String> rows = new ArrayList<>();
        CategoryAdapter adapter = adapter(screen);
        for (int i = 0; i < adapter.getCount(); i++) {
            CategoryItem c = adapter.getCategory(i);
            // Two plain spaces mark a child here, unlike the full-width space the reassign dialog
            // uses.
            rows.add((c.parentId > 0 ? "  " : "") + c.name + " " + c.txnCount);
        }
        return rows;
    }

    /** Taps the row of the named category and picks an action from its menu. */
    private static void act(CategoryManagerActivity screen, String name, String action) {
        CategoryAdapter adapter = adapter(screen);
        for (int i = 0; i < adapter.getCount(); i++) {
            // Matches by name alone and uses the first row that has it.
            if (adapter.getCategory(i).name.equals(name)) {
                ((ListView) screen.findViewById(R.id.lv_category)).performItemClick(null, i, 0);
                CharSequence[] items = shadowOf(dialog()).getItems();
                for (int j = 0; j < items.length; j++) {
                    // Actions are chosen by label, so the same helper serves parent and child
                    // menus, whose positions differ.
                    if (items[j].toString().equals(action)) shadowOf(dialog()).clickOnItem(j);
                }
                return;
            }
        }
        throw new AssertionError("no row " + name);
    }

    private static void enterName(String name) {
        ((EditText) shadowOf(dialog()).getView()).setText(name);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void addedParentAndChildAreListedAndOfferedForEntries() {
        CategoryManagerActivity screen = open();
        screen.findViewById(R.id.btn_add_category).performClick();
        // The surrounding spaces check trimming: the row is then found as 宠物.
        enterName("  宠物 ");
        act(screen, "宠物", "添加子分类");
        enterName("猫粮");
        List<String> rows = rows(screen);
        // The new parent and child are expected as the last two rows, each with no entries.
        assertEquals(List.of("宠物 0", "  猫粮 0"), rows.subList(rows.size() - 2, rows.size()));

        EntryActivity entry = Robolectric.buildActivity(EntryActivity.class, new Intent()).setup().get();
        Spinner parents = entry.findViewById(R.id.sp_category);
        // The new parent is expected as the spinner's last item; calling its listener directly
        // selects it, which fills the subcategory spinner.
        int last = parents.getAdapter().getCount() - 1;
        assertEquals("宠物", parents.getAdapter().getItem(last));
        parents.getOnItemSelectedListener().onItemSelected(parents, null, last, 0);
        Spinner subs = entry.findViewById(R.id.sp_subcategory);
        // The child is expected at position 1, after the spinner's first item.
        assertEquals("猫粮", subs.getAdapter().getItem(1));
    }

    @Test
    public void renameAndTheRefusals() {
        repo.insertCategory("早餐", categoryId("餐饮"));
        CategoryManagerActivity screen = open();
        act(screen, "交通", "重命名");
        enterName("出行");
        assertEquals("已重命名", lastToast());
        assertTrue(rows(screen).contains("出行 0"));

        screen.findViewById(R.id.btn_add_category).performClick();
        enterName("   ");
        assertEquals("分类名不能为空", lastToast());
        act(screen, "学习", "重命名");
        enterName("早餐");
        assertEquals("分类「早餐」已存在", lastToast());
        // Eight rows are the seven seeded parents plus the child 早餐, so neither refusal added or
        // removed anything.
        assertEquals(8, adapter(screen).getCount());
        act(screen, "餐饮", "删除");
        // 餐饮 still has the child 早餐, so deletion stops before any dialog opens.
        assertEquals("请先删除「餐饮」下的子分类", lastToast());
        assertEquals(8, adapter(screen).getCount());
    }

    @Test
    public void deleteHandsEntriesToTheChosenCategory() {
        long fun = categoryId("娱乐");
        addTxn(1, 60, fun, DateUtil.formatYmd(year, month, 1), null);
        addTxn(1, 40, categoryId("交通"), DateUtil.formatYmd(year, month, 1), null);
        ActivityController<MainActivity> main = startMain();
        shadowOf(main.get()).clickMenuItem(R.id.action_category);
        // The main screen is paused while the manager is in front and resumed later, so its reload
        // after resume can be checked.
        main.pause();
        CategoryManagerActivity screen = follow(main.get(), CategoryManagerActivity.class).get();
        assertTrue(rows(screen).contains("娱乐 1"));

        act(screen, "娱乐", "删除");
        CharSequence[] targets = shadowOf(dialog()).getItems();
        // The target is looked up by its label; 交通 is a parent, so its label carries no indent.
        int traffic = List.of(targets).indexOf("交通");
        shadowOf(dialog()).clickOnItem(traffic);
        // Both entries now belong to 交通, so its count is 2.
        assertTrue(rows(screen).contains("交通 2"));
        assertEquals(null, repo.findCategoryById(fun));

        main.resume();
        // 100.00 is the 60 and 40 together, shown once the resumed main screen has reloaded.
        until(() -> text(main.get(), R.id.tv_flow_line).endsWith("100.00"));
        LinearLayout stats = main.get().findViewById(R.id.ll_category_stats);
        // With 娱乐 gone only 交通 has spending, so one stats row is left.
        assertEquals(1, stats.getChildCount());
        assertEquals("交通", text(stats.getChildAt(0), R.id.tv_stat_name));
        assertEquals("¥100.00 · 2 笔", text(stats.getChildAt(0), R.id.tv_stat_value));
    }

    @Test
    public void categoryWithoutEntriesIsDeletedAfterConfirmation() {
        CategoryManagerActivity screen = open();
        act(screen, "社交", "删除");
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("已删除", lastToast());
        // Seven seeded parents minus 社交 leave six.
        assertEquals(6, repo.listParentCategories().size());
        assertTrue(!rows(screen).contains("社交 0"));
    }
}
