/*
 * Lists every parent category followed by its children, each with its entry count: a parent
 * counts the entries under it and its children, a child only its own. The add button creates a
 * top-level category, and tapping a row offers adding a child (parents only), renaming and
 * deleting. Names are trimmed, and an empty name or one already in use is refused. A parent that
 * still has children cannot be deleted; a category with entries of its own hands them to another
 * category picked by the user before it goes. The list is reloaded after every change.
 */
package com.brivotra.wallet.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import app.model.CategoryItem;
import app.ui.adapter.CategoryAdapter;

import com.brivotra.wallet.R;

import java.util.ArrayList;
import java.util.List;

/** 分类管理：父分类与子分类的增删改 */
public class CategoryManagerActivity extends BaseActivity {

    /**
     * Holds the rows in display order, each parent followed at once by its children; showActions
     * and askReassign read categories back from it by position, so its rows must match what the
     * list shows.
     */
    private CategoryAdapter adapter;

    /** 对校验通过的分类名执行的操作 */
    private interface NameAction {
        /**
         * Runs only after askName has trimmed the name and found it non-empty and unused, and
         * askName reloads the list right after, so an implementation only writes to the repository
         * and shows a toast.
         */
        void apply(String name);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category_manager);

        ListView listView = findViewById(R.id.lv_category);
        adapter = new CategoryAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showActions(adapter.getCategory(position));
            }
        });
        findViewById(R.id.btn_add_category).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                askName("添加分类", "", new NameAction() {
                    public void apply(String name) {
                        // Parent id 0 marks a top-level category, the same value showActions and
                        // deleteCategory test for a parent row.
                        repository.insertCategory(name, 0L);
                        showToast("已添加");
                    }
                });
            }
        });
        setupActionBar();
        // Fills the list once at start; every later change path calls reload again.
        reload();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Rebuilds every row from the repository on each call, so CategoryItem objects taken from the
     * adapter before a reload are replaced. A parent's shown count comes from
     * countTxnsUnderCategory and a child's from countTxnsOfCategory; deleteCategory does not reuse
     * these figures but asks the repository again.
     */
    private void reload() {
        List<CategoryItem> rows = new ArrayList<CategoryItem>();
        for (CategoryItem parent : repository.listParentCategories()) {
            parent.txnCount = repository.countTxnsUnderCategory(parent.id);
            rows.add(parent);
            for (CategoryItem child : repository.listSubCategories(parent.id)) {
                child.txnCount = repository.countTxnsOfCategory(child.id);
                rows.add(child);
            }
        }
        adapter.setItems(rows);
    }

    private void showActions(final CategoryItem item) {
        // Only a top-level row (parent id 0) can take children.
        final boolean isParent = item.parentId == 0L;
        String[] actions = isParent
                ? new String[]{"添加子分类", "重命名", "删除"}
                : new String[]{"重命名", "删除"};
        new AlertDialog.Builder(this)
                .setTitle(item.name)
                .setItems(actions, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The child menu lacks the first action, so shifting its index by one maps
                        // both menus onto the same codes: 0 adds a child, 1 renames, 2 deletes. On
                        // a child row, tapping 重命名 gives which 0 and so action 1.
                        int action = isParent ? which : which + 1;
                        if (action == 0) {
                            askName("添加子分类", "", new NameAction() {
                                public void apply(String name) {
                                    // The new child takes the tapped row's id as its parent id.
                                    repository.insertCategory(name, item.id);
                                    showToast("已添加");
                                }
                            });
                        } else if (action == 1) {
                            // The current name is prefilled, and the duplicate check in askName
                            // makes no exception for the category being renamed.
                            askName("重命名", item.name, new NameAction() {
                                public void apply(String name) {
                                    repository.renameCategory(item.id, name);
                                    showToast("已重命名");
                                }
                            });
                        } else {
                            deleteCategory(item);
                        }
                    }
                })
                .show();
    }

    /**
     * Builds a single-line input dialog; all checks run in the 确定 handler. A refusal only returns
     * from that handler, and the dialog still closes as a standard positive button does, so the
     * user has to open it again.
     */
    private void askName(String title, String initial, final NameAction action) {
        final EditText input = new EditText(this);
        input.setSingleLine(true);
        input.setText(initial);
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setView(input)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String name = input.getText().toString().trim();
                        if (name.isEmpty()) {
                            showToast("分类名不能为空");
                            return;
                        }
                        // The lookup is by name alone, with no parent id, so a name is refused
                        // whether it is used by a parent or by a child.
                        if (repository.countCategoryByName(name) > 0) {
                            showToast("分类「" + name + "」已存在");
                            return;
                        }
                        // The change is made before reload so the rebuilt list already holds the
                        // new or renamed row.
                        action.apply(name);
                        reload();
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private void deleteCategory(final CategoryItem item) {
        // Checks run in this order: a parent with children is refused outright, a category with
        // entries of its own goes to askReassign, and only one with neither gets a plain
        // confirmation. Checking children first means a parent that still has children is never
        // offered a reassignment.
        if (item.parentId == 0L && repository.countSubCategories(item.id) > 0) {
            showToast("请先删除「" + item.name + "」下的子分类");
            return;
        }
        // Only the category's own entries count here; a parent that reaches this line has no
        // children.
        int own = repository.countTxnsOfCategory(item.id);
        if (own > 0) {
            askReassign(item, own);
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle("删除确认")
                .setMessage("确定删除分类「" + item.name + "」吗？")
                .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        repository.deleteCategory(item.id);
                        reload();
                        showToast("已删除");
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /** 分类下仍有账单时，先选一个分类接收这些账单，再删除。 */
    private void askReassign(final CategoryItem item, int count) {
        // Targets are the adapter's current rows minus the one being deleted, so parents and
        // children alike can receive the entries. When the deleted category is the only row,
        // nothing can take its entries and the deletion is refused.
        final List<CategoryItem> targets = new ArrayList<CategoryItem>();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getCategory(i).id != item.id) targets.add(adapter.getCategory(i));
        }
        if (targets.isEmpty()) {
            showToast("没有其他分类可接收这些记录");
            return;
        }
        String[] names = new String[targets.size()];
        for (int i = 0; i < targets.size(); i++) {
            // Children are indented under their parent, as in the list.
            names[i] = (targets.get(i).parentId > 0L ? "　" : "") + targets.get(i).name;
        }
        new AlertDialog.Builder(this)
                .setTitle("「" + item.name + "」下有 " + count + " 笔记录，转入：")
                .setItems(names, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        CategoryItem target = targets.get(which);
                        // Moving the entries and deleting the category are one repository call, so
                        // the list is reloaded once afterwards.
                        repository.reassignTxnsAndDeleteCategory(item.id, target.id);
                        reload();
                        showToast("已删除，记录已转入「" + target.name + "」");
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }
}
