/*
 * Lists monthly summaries from LedgerCalc.monthlyEntries, computed for the current year and month,
 * and opens MonthDetailActivity for a tapped month. The list is rebuilt in onResume, so changes
 * made in the detail or entry screens appear on return. An empty result swaps the list for an
 * empty-state text.
 */
package com.brivotra.wallet.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import app.ui.adapter.HistoryAdapter;
import app.model.MonthSummary;
import app.wallet.data.LedgerCalc;

import com.brivotra.wallet.R;

import java.util.Calendar;
import java.util.List;

/** 历史：按月列表，点条目上钻到 MonthDetailActivity */
public class HistoryActivity extends BaseActivity {

    private ListView listView;
    private TextView emptyText;
    private HistoryAdapter adapter;

    private void reloadMonths() {
        Calendar cal = Calendar.getInstance();
        // Calendar months are 0-based, so 1 is added to get 1..12; the query runs on the UI
        // thread.
        List<MonthSummary> items = LedgerCalc.monthlyEntries(repository, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1);
        adapter.setItems(items);
        boolean empty = items.isEmpty();
        listView.setVisibility(empty ? View.GONE : View.VISIBLE);
        emptyText.setVisibility(empty ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);

        listView = findViewById(R.id.lv_history);
        emptyText = findViewById(R.id.tv_history_empty);
        adapter = new HistoryAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MonthSummary m = adapter.getMonth(position);
                Intent it = new Intent(HistoryActivity.this, MonthDetailActivity.class);
                // These extra keys and the 1-based month match what MonthDetailActivity reads.
                it.putExtra("extra_calendar_year", m.year);
                it.putExtra("extra_month", m.month);
                startActivity(it);
            }
        });
        setupActionBar();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also follows onCreate, so the first load happens here, after the adapter
        // exists.
        reloadMonths();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
