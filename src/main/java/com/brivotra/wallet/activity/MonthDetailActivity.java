/*
 * Shows one month: a label, a summary of carry-in, budget, income, expense and balance, and the
 * month's transactions, each of which opens EntryActivity for editing. Every reload starts a
 * worker thread that reads the summary and transactions, then posts them back to the UI thread. A
 * sequence number discards results from loads overtaken by a later month switch. Reloads happen on
 * resume and on each previous or next tap.
 */
package com.brivotra.wallet.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import app.ui.adapter.EntryAdapter;
import app.model.MonthSummary;
import app.model.Transaction;
import app.wallet.data.DateUtil;
import app.wallet.data.LedgerCalc;

import com.brivotra.wallet.R;

import java.util.Calendar;
import java.util.List;

/** 月度详情：月份切换 + 该月余额汇总 + 交易流水，点流水可编辑 */
public class MonthDetailActivity extends BaseActivity {

    private TextView monthLabel;
    private TextView carryInText, budgetText, incomeText, expenseText, balanceText;
    private TextView emptyText;
    private ListView listView;
    private EntryAdapter adapter;
    private int year;
    private int month;
    /**
     * Incremented on the UI thread by reload and read there by ApplyMonthResultTask, so only the
     * most recent load's result is shown.
     */
    int requestSeq;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_month_detail);

        int cy = getIntent().getIntExtra("extra_calendar_year", 0);
        int cm = getIntent().getIntExtra("extra_month", 0);
        // Missing or out-of-range extras (a year of 0 or a month outside 1..12) fall back to the
        // current month, with Calendar's 0-based month shifted to 1..12.
        if (cy <= 0 || cm < 1 || cm > 12) {
            Calendar cal = Calendar.getInstance();
            cy = cal.get(Calendar.YEAR);
            cm = cal.get(Calendar.MONTH) + 1;
        }
        this.year = cy;
        this.month = cm;

        monthLabel = findViewById(R.id.tv_month_label);
        carryInText = findViewById(R.id.tv_carry_in);
        budgetText = findViewById(R.id.tv_budget);
        incomeText = findViewById(R.id.tv_income);
        expenseText = findViewById(R.id.tv_expense);
        balanceText = findViewById(R.id.tv_balance);
        emptyText = findViewById(R.id.tv_month_empty);
        listView = findViewById(R.id.lv_month_txn);
        adapter = new EntryAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Transaction txn = adapter.getEntry(position);
                Intent it = new Intent(MonthDetailActivity.this, EntryActivity.class);
                it.putExtra("extra_txn_id", txn.id);
                startActivity(it);
            }
        });

        findViewById(R.id.btn_previous_month).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { shiftMonth(-1); }
        });
        findViewById(R.id.btn_next_month).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { shiftMonth(1); }
        });
        setupActionBar();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_month_detail, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_add_entry) {
            Calendar now = Calendar.getInstance();
            // A new entry defaults to today when the current month is shown, and otherwise to the
            // first day of the shown month.
            boolean inCurrent = year == now.get(Calendar.YEAR) && month == now.get(Calendar.MONTH) + 1;
            Intent it = new Intent(this, EntryActivity.class);
            it.putExtra("extra_default_date", inCurrent
                    ? DateUtil.today() : DateUtil.firstDayOfMonth(year, month));
            startActivity(it);
            return true;
        }
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        reload();
    }

    private void shiftMonth(int delta) {
        // normalizeYearMonth returns [year, month] after applying delta, and that result replaces
        // the shown month before reloading.
        int[] ym = DateUtil.normalizeYearMonth(year, month, delta);
        year = ym[0];
        month = ym[1];
        reload();
        // Scrolls to the top right away, before the new rows arrive.
        listView.setSelection(0);
    }

    private void reload() {
        // The label updates at once, while the figures and list still show the previous month
        // until the load returns.
        monthLabel.setText(LedgerCalc.formatYearMonth(year, month));
        final int seq = ++requestSeq;
        // The task keeps its own copies of year and month, so a later shiftMonth cannot change
        // which month this load reads.
        new Thread(new LoadMonthTask(this, year, month, seq)).start();
    }

    /**
     * 后台加载月度汇总+流水；requestSeq 在 UI 线程里比对，丢弃快速切换月份后
     * 过期的旧结果。
     */
    static class LoadMonthTask implements Runnable {
        final MonthDetailActivity activity;
        final int year;
        final int month;
        final int seq;

        LoadMonthTask(MonthDetailActivity activity, int year, int month, int seq) {
            this.activity = activity;
            this.year = year;
            this.month = month;
            this.seq = seq;
        }

        public void run() {
            // Runs on the worker thread and reaches the repository through BaseActivity's static
            // field.
            final MonthSummary summary = LedgerCalc.lastEntry(repository, year, month);
            final List<Transaction> txns = repository.listTxnsOfMonth(year, month);
            activity.runOnUiThread(new ApplyMonthResultTask(this, summary, txns));
        }
    }

    /** 把月度汇总和流水绘制到界面，只在 UI 线程执行 */
    static class ApplyMonthResultTask implements Runnable {
        final LoadMonthTask loadTask;
        final MonthSummary summary;
        final List<Transaction> txns;

        ApplyMonthResultTask(LoadMonthTask loadTask, MonthSummary summary, List<Transaction> txns) {
            this.loadTask = loadTask;
            this.summary = summary;
            this.txns = txns;
        }

        public void run() {
            // Example: onResume starts load 1, then two quick next-month taps start loads 2 and 3.
            // When load 2 finishes, requestSeq is 3, so its result is dropped. Results are also
            // ignored once the activity is finishing.
            if (loadTask.seq != loadTask.activity.requestSeq || loadTask.activity.isFinishing()) return;
            loadTask.activity.showSummary(summary, txns);
        }
    }

    final void showSummary(MonthSummary summary, List<Transaction> txns) {
        // Carry-in uses the primary text color when non-negative and the expense color when
        // negative.
        carryInText.setText(LedgerCalc.formatSigned(summary.carry));
        carryInText.setTextColor(getResources().getColor(
                LedgerCalc.isNonNegative(summary.carry) ? R.color.text_primary : R.color.expense_color));
        // A month without a budget shows the unset label instead of an amount.
        budgetText.setText(summary.hasBudget
                ? LedgerCalc.formatAmount(summary.budget) : getString(R.string.history_budget_unset));
        incomeText.setText("+" + LedgerCalc.formatAmount(summary.income));
        incomeText.setTextColor(getResources().getColor(R.color.income_color));
        expenseText.setText(LedgerCalc.formatAmount(summary.expense));
        boolean remaining = LedgerCalc.isNonNegative(summary.balance);
        // Balance uses the income color when non-negative and the expense color otherwise.
        balanceText.setText(LedgerCalc.formatSigned(summary.balance));
        balanceText.setTextColor(getResources().getColor(remaining ? R.color.income_color : R.color.expense_color));

        adapter.setItems(txns);
        // Emptiness is read from the adapter after setItems, and it toggles the list against the
        // empty-state text.
        boolean empty = adapter.getCount() == 0;
        listView.setVisibility(empty ? View.GONE : View.VISIBLE);
        emptyText.setVisibility(empty ? View.VISIBLE : View.GONE);
    }
}
