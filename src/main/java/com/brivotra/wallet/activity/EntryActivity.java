/*
 * Adds or edits one income or expense record. onCreate reads an optional record id extra: a
 * positive id loads that record into the form, and otherwise a default date extra or today starts
 * a blank entry. Expense entries pick a parent category and, when that parent has children, an
 * optional subcategory; the stored record keeps the most specific choice. Saving and deleting run
 * the repository call on a worker thread, then return to the UI thread to report the result and
 * close the screen.
 */
package com.brivotra.wallet.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import app.model.CategoryItem;
import app.model.Transaction;
import app.wallet.data.DateUtil;

import com.brivotra.wallet.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** 记一笔：新增或编辑一条收支记录，保存或删除后直接返回调用方 */
public class EntryActivity extends BaseActivity {

    private Button btnExpense, btnIncome;
    private LinearLayout categorySection;
    private Spinner categorySpinner;
    private LinearLayout subcategorySection;
    private Spinner subcategorySpinner;
    private TextView dateText;
    private EditText amountInput, noteInput;
    private Button deleteButton;

    /**
     * 1 means expense and 2 means income; only these two values are set by the type buttons.
     */
    private int type = 1;
    private String selectedDate;
    private long txnId;                // >0 为编辑模式
    private boolean saving;               // 防双击重复保存

    private final List<CategoryItem> categories = new ArrayList<CategoryItem>();
    private final List<CategoryItem> subcategories = new ArrayList<CategoryItem>();
    /**
     * Id of the parent shown in the category spinner, or 0 when no parents exist; the spinner
     * listener compares against it to skip redundant subcategory reloads.
     */
    private long selectedCategoryId;
    /**
     * Category id of an edited record that is waiting to be re-selected. It is cleared once it is
     * matched in the subcategory spinner, or when it turns out to be a parent or missing.
     */
    private long pendingSubcategoryId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_entry);

        btnExpense = findViewById(R.id.btn_type_expense);
        btnIncome = findViewById(R.id.btn_type_income);
        categorySection = findViewById(R.id.ll_category_section);
        categorySpinner = findViewById(R.id.sp_category);
        subcategorySection = findViewById(R.id.ll_subcategory_section);
        subcategorySpinner = findViewById(R.id.sp_subcategory);
        dateText = findViewById(R.id.tv_entry_date_value);
        amountInput = findViewById(R.id.et_entry_value);
        noteInput = findViewById(R.id.et_entry_note);
        deleteButton = findViewById(R.id.btn_entry_delete);

        setupActionBar();

        // A missing extra yields 0, which selects new-entry mode; txnId is set here so the later
        // save and delete use it.
        long editingId = getIntent().getLongExtra("extra_txn_id", 0L);
        this.txnId = editingId;
        if (editingId > 0) {
            // Looked up synchronously on the UI thread; a missing record closes the screen before
            // any listener is attached.
            Transaction txn = repository.findTransactionById(editingId);
            if (txn == null) {
                showToast("记录不存在");
                finish();
                return;
            }
            // loadEntry must run before loadCategories below, so pendingSubcategoryId is already
            // set when the spinners are filled.
            loadEntry(txn);
        } else {
            selectedDate = getIntent().getStringExtra("extra_default_date");
            if (TextUtils.isEmpty(selectedDate)) selectedDate = DateUtil.today();
            deleteButton.setVisibility(View.GONE);
            if (getActionBar() != null) getActionBar().setTitle("记一笔");
            updateDateText();
        }

        btnExpense.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { setType(1); }
        });
        btnIncome.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { setType(2); }
        });
        findViewById(R.id.btn_entry_pick_date).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { pickDate(); }
        });
        findViewById(R.id.btn_entry_save).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { saveEntry(); }
        });
        findViewById(R.id.btn_entry_cancel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { finish(); }
        });
        deleteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { confirmDelete(); }
        });

        categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The setSelection call in loadCategories triggers this callback later. Because
                // selectedCategoryId already holds that parent, the equality check returns early,
                // and the subcategory selection just restored is not rebuilt.
                if (position < 0 || position >= categories.size()) return;
                long newId = categories.get(position).id;
                if (newId == selectedCategoryId) return;
                selectedCategoryId = newId;
                loadSubcategories();
            }
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        loadCategories();
        // Called last so the buttons and the category section reflect a type loaded by loadEntry.
        updateTypeButtons();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void loadEntry(Transaction txn) {
        this.txnId = txn.id;
        this.type = txn.type;
        this.selectedDate = txn.date;
        this.pendingSubcategoryId = txn.categoryId;
        // Whole amounts drop the decimal part: 12.0 shows as "12", while 12.5 stays "12.5".
        amountInput.setText(txn.amount == Math.floor(txn.amount)
                ? String.valueOf((long) txn.amount) : String.valueOf(txn.amount));
        // Puts the cursor after the loaded amount so the user can keep typing.
        amountInput.setSelection(amountInput.getText().length());
        noteInput.setText(txn.note == null ? "" : txn.note);
        deleteButton.setVisibility(View.VISIBLE);
        if (getActionBar() != null) getActionBar().setTitle(getString(R.string.title_edit_entry));
        updateDateText();
    }

    private void confirmDelete() {
        new AlertDialog.Builder(this)
                .setTitle("删除确认")
                .setMessage("确定删除该笔记录吗？")
                .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The delete runs off the UI thread. A row count above 0 counts as
                        // deleted, and 0 means the row was already gone.
                        new Thread(new Runnable() {
                            public void run() {
                                final boolean deleted = repository.deleteTransaction(txnId) > 0;
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        // Skips the toast and finish when the screen was already
                                        // closed while the delete ran.
                                        if (isFinishing()) return;
                                        if (!deleted) {
                                            showToast("删除失败，记录可能已不存在");
                                            return;
                                        }
                                        showToast("已删除");
                                        finish();
                                    }
                                });
                            }
                        }).start();
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }
    private void loadCategories() {
        categories.clear();
        // Only parent categories fill the first spinner; children are loaded per parent in
        // loadSubcategories.
        categories.addAll(repository.listParentCategories());
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < categories.size(); i++) names.add(categories.get(i).name);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, names);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        categorySpinner.setAdapter(adapter);

        int selectedIndex = 0;
        // When editing, maps the record's stored category to a parent index. A positive parent id
        // is matched against parent ids, so the record counts as a child of that parent. A category
        // without one is itself a parent and is selected directly. If no match is found, the index
        // stays 0 and the first parent is selected.
        if (pendingSubcategoryId > 0) {
            CategoryItem cat = repository.findCategoryById(pendingSubcategoryId);
            if (cat != null && cat.parentId > 0) {
                for (int i = 0; i < categories.size(); i++) {
                    if (categories.get(i).id == cat.parentId) {
                        selectedIndex = i;
                        break;
                    }
                }
            } else if (cat != null) {
                for (int i = 0; i < categories.size(); i++) {
                    if (categories.get(i).id == cat.id) {
                        selectedIndex = i;
                        break;
                    }
                }
                pendingSubcategoryId = 0L;   // 它本身是父类，不选子类
            } else {
                // The stored category no longer exists, so the first parent is used and no
                // subcategory is restored.
                pendingSubcategoryId = 0L;
            }
        }
        if (categories.isEmpty()) {
            selectedCategoryId = 0L;
        } else {
            selectedCategoryId = categories.get(selectedIndex).id;
            categorySpinner.setSelection(selectedIndex);
        }
        loadSubcategories();
    }

    private void loadSubcategories() {
        subcategories.clear();
        // With no parent selected (id 0) the list stays empty and the section hides.
        if (selectedCategoryId > 0) subcategories.addAll(repository.listSubCategories(selectedCategoryId));
        if (subcategories.isEmpty()) {
            subcategorySection.setVisibility(View.GONE);
            subcategorySpinner.setAdapter(null);
            return;
        }
        subcategorySection.setVisibility(View.VISIBLE);
        List<String> names = new ArrayList<String>();
        // Position 0 is the "no subdivision" choice, so spinner position p maps to subcategories[p
        // - 1]; with children A and B, position 2 selects B.
        names.add("不细分");
        for (int i = 0; i < subcategories.size(); i++) names.add(subcategories.get(i).name);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, names);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        subcategorySpinner.setAdapter(adapter);

        // Restores the edited record's child only once and clears the pending id, so later parent
        // changes do not reapply it.
        if (pendingSubcategoryId > 0) {
            for (int i = 0; i < subcategories.size(); i++) {
                if (subcategories.get(i).id == pendingSubcategoryId) {
                    subcategorySpinner.setSelection(i + 1);
                    pendingSubcategoryId = 0L;
                    break;
                }
            }
        }
    }

    private void setType(int newType) {
        type = newType;
        updateTypeButtons();
    }

    /**
     * A type of 1 highlights the expense button with the primary style; any other value highlights
     * income.
     */
    private void updateTypeButtons() {
        boolean expense = type == 1;
        btnExpense.setBackgroundResource(expense ? R.drawable.bg_btn_primary : R.drawable.bg_btn_secondary);
        btnExpense.setTextColor(getResources().getColor(expense ? android.R.color.white : R.color.colorPrimary));
        btnIncome.setBackgroundResource(expense ? R.drawable.bg_btn_secondary : R.drawable.bg_btn_primary);
        btnIncome.setTextColor(getResources().getColor(expense ? R.color.colorPrimary : android.R.color.white));
        // 只有支出显示分类选择
        categorySection.setVisibility(expense ? View.VISIBLE : View.GONE);
    }

    private void saveEntry() {
        final String amountRaw = amountInput.getText().toString().trim();
        if (TextUtils.isEmpty(amountRaw)) {
            showToast("请输入金额");
            return;
        }
        // Checks run in this order: empty text, unparsable text, NaN or Infinity (which
        // parseDouble accepts as words), then the range. Accepted amounts satisfy 0 < amount <=
        // 99999999; for example, "0" fails the positive check and "100000000" fails the upper
        // bound.
        final double amount;
        try {
            amount = Double.parseDouble(amountRaw);
        } catch (NumberFormatException e) {
            showToast("金额格式不正确");
            return;
        }
        if (Double.isNaN(amount) || Double.isInfinite(amount)) {
            showToast("金额格式不正确");
            return;
        }
        if (amount <= 0) {
            showToast("金额必须大于 0");
            return;
        }
        if (amount > 99999999) {
            showToast("金额超出范围");
            return;
        }

        // Income records keep categoryId 0. Expense records take the selected parent, which a
        // chosen subcategory then overrides.
        long categoryId = 0L;
        if (type == 1) {
            if (categories.isEmpty() || categorySpinner.getSelectedItemPosition() < 0
                    || categorySpinner.getSelectedItemPosition() >= categories.size()) {
                showToast("请先在「分类管理」中添加分类");
                return;
            }
            categoryId = categories.get(categorySpinner.getSelectedItemPosition()).id;
            // Position 0 of the subcategory spinner means no child was picked, so the parent id
            // stays; the visibility test ignores a hidden spinner that has no adapter.
            if (subcategorySection.getVisibility() == View.VISIBLE && subcategorySpinner.getSelectedItemPosition() > 0
                    && subcategorySpinner.getSelectedItemPosition() - 1 < subcategories.size()) {
                categoryId = subcategories.get(subcategorySpinner.getSelectedItemPosition() - 1).id;
            }
        }
        String note = noteInput.getText().toString().trim();
        // The limit applies to the trimmed note, counted in chars.
        if (note.length() > 200) {
            showToast("备注不超过 200 字");
            return;
        }

        long now = System.currentTimeMillis();
        final Transaction txn = new Transaction();
        txn.type = type;
        txn.amount = amount;
        txn.categoryId = categoryId;
        // An empty note is stored as null rather than as an empty string.
        txn.note = note.isEmpty() ? null : note;
        txn.date = selectedDate;
        txn.year = DateUtil.year(selectedDate);
        txn.month = DateUtil.month(selectedDate);
        txn.dayOfMonth = DateUtil.dayOfMonth(selectedDate);
        txn.updateTime = now;
        // Returns silently while an earlier save is still running; the flag is cleared on the UI
        // thread when that save reports back.
        if (saving) return;
        saving = true;
        // Edit mode reuses the record id; only a new record gets createTime, set equal to
        // updateTime.
        if (this.txnId > 0) {
            txn.id = this.txnId;
        } else {
            txn.createTime = now;
        }

        new Thread(new Runnable() {
            public void run() {
                // Update or insert is chosen by txn.id, and a result above 0 counts as success.
                final boolean ok = txn.id > 0
                        ? repository.updateTransaction(txn) > 0
                        : repository.insertTransaction(txn) > 0;
                runOnUiThread(new Runnable() {
                    public void run() {
                        // Reset before the finishing check so a later save is not blocked on this
                        // path.
                        saving = false;
                        if (isFinishing()) return;
                        if (!ok) {
                            showToast("保存失败，记录可能已被删除");
                            return;
                        }
                        showToast("已保存");
                        finish();
                    }
                });
            }
        }).start();
    }

    private void pickDate() {
        Calendar cal = DateUtil.parseCalendar(selectedDate);
        DatePickerDialog dialog = new DatePickerDialog(this,
                new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        // DatePicker months are 0-based, so month + 1 is passed on; picking March
                        // gives month 2 and formats as month 3.
                        selectedDate = DateUtil.formatYmd(year, month + 1, dayOfMonth);
                        updateDateText();
                    }
                }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        dialog.show();
    }

    private void updateDateText() {
        dateText.setText(DateUtil.withWeekday(selectedDate));
    }
}
