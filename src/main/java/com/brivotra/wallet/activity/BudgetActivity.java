/*
 * Sets or clears the budget of one month, given by the extras extra_calendar_year and extra_month
 * (1-based); missing or out-of-range extras fall back to the current month. The month's current
 * budget, when one is set, fills the amount field. Saving follows the rules of the web API's
 * budget call: empty, unparsable, NaN or negative input is refused, 0 clears the month's budget
 * and amounts above 99999999 are refused. A successful save closes the screen.
 */
package com.brivotra.wallet.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.wallet.data.LedgerCalc;

import com.brivotra.wallet.R;

import java.util.Calendar;

/** 预算：设置或清除某月预算 */
public class BudgetActivity extends BaseActivity {

    private EditText amountInput;
    private int year;
    private int month;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_budget);

        int cy = getIntent().getIntExtra("extra_calendar_year", 0);
        int cm = getIntent().getIntExtra("extra_month", 0);
        if (cy <= 0 || cm < 1 || cm > 12) {
            Calendar cal = Calendar.getInstance();
            cy = cal.get(Calendar.YEAR);
            cm = cal.get(Calendar.MONTH) + 1;
        }
        this.year = cy;
        this.month = cm;

        ((TextView) findViewById(R.id.tv_budget_month)).setText(LedgerCalc.formatYearMonth(year, month));
        amountInput = findViewById(R.id.et_budget_amount);
        // Budgets are keyed year * 100 + month, as in listMonthTotals.
        Double current = repository.listBudgetAmounts().get(year * 100 + month);
        if (current != null) {
            // Whole amounts drop the decimal part, as in EntryActivity.
            amountInput.setText(current == Math.floor(current)
                    ? String.valueOf(current.longValue()) : String.valueOf(current));
            amountInput.setSelection(amountInput.getText().length());
        }
        findViewById(R.id.btn_budget_save).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { saveBudget(); }
        });
        setupActionBar();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void saveBudget() {
        String raw = amountInput.getText().toString().trim();
        if (TextUtils.isEmpty(raw)) {
            showToast("请输入预算金额");
            return;
        }
        double amount;
        try {
            amount = Double.parseDouble(raw);
        } catch (NumberFormatException e) {
            showToast("金额格式不正确");
            return;
        }
        if (Double.isNaN(amount)) {
            showToast("金额格式不正确");
            return;
        }
        if (amount < 0) {
            showToast("预算不能为负数");
            return;
        }
        if (amount == 0d) {
            repository.deleteBudget(year, month);
            showToast("已清除预算");
            finish();
            return;
        }
        if (amount > 99999999) {
            showToast("金额超出范围");
            return;
        }
        repository.saveBudget(year, month, amount);
        showToast("预算已保存");
        finish();
    }
}
