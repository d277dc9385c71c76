/*
 * Renders MonthSummary rows in list_item_history_month views. Each row has a year-month heading, a
 * detail line of budget, expense and optional income, a signed balance colored by its sign, and a
 * signed carry amount. Number formatting comes from LedgerCalc and wording from string resources,
 * so this class only decides which parts appear and which color applies.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.model.MonthSummary;
import app.wallet.data.LedgerCalc;

import com.brivotra.wallet.R;

import java.util.ArrayList;
import java.util.List;

/** 历史月列表适配器。 */
public class HistoryAdapter extends BaseAdapter {

    private final Context context;
    private final List<MonthSummary> months = new ArrayList<MonthSummary>();

    public HistoryAdapter(Context context) {
        this.context = context;
    }

    public MonthSummary getMonth(int position) {
        return months.get(position);
    }

    public void setItems(List<MonthSummary> rows) {
        months.clear();
        // Rows are copied, and null leaves the list empty.
        if (rows != null) months.addAll(rows);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return months.size();
    }

    @Override
    public MonthSummary getItem(int position) {
        return months.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Months carry no id of their own, so the position serves as the id and changes whenever
        // the list is reloaded in a different order.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        HistoryViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.list_item_history_month, parent, false);
            holder = new HistoryViewHolder();
            holder.monthView = convertView.findViewById(R.id.tv_history_month);
            holder.detailView = convertView.findViewById(R.id.tv_history_detail);
            holder.balanceView = convertView.findViewById(R.id.tv_history_balance);
            holder.carryView = convertView.findViewById(R.id.tv_history_carry);
            convertView.setTag(holder);
        } else {
            holder = (HistoryViewHolder) convertView.getTag();
        }

        MonthSummary s = months.get(position);
        holder.monthView.setText(LedgerCalc.formatYearMonth(s.year, s.month));

        StringBuilder detail = new StringBuilder();
        // Without a budget, the amount slot is filled with the unset label rather than a zero.
        detail.append(context.getString(R.string.history_detail_budget,
                s.hasBudget ? LedgerCalc.formatAmount(s.budget) : context.getString(R.string.history_budget_unset)));
        detail.append(" · ").append(context.getString(R.string.history_detail_expense, LedgerCalc.formatAmount(s.expense)));
        // Income is appended only when it is above zero. Otherwise the line reads budget ·
        // expense.
        if (s.income > 0) {
            detail.append(" · ").append(context.getString(R.string.history_detail_income, LedgerCalc.formatAmount(s.income)));
        }
        holder.detailView.setText(detail.toString());

        // Balances that LedgerCalc judges non-negative take the income color and negative ones
        // take the expense color. Both cases set a color, so recycled rows never keep a stale one.
        boolean nonNegative = LedgerCalc.isNonNegative(s.balance);
        holder.balanceView.setText(LedgerCalc.formatSigned(s.balance));
        holder.balanceView.setTextColor(context.getResources().getColor(
                nonNegative ? R.color.income_color : R.color.expense_color));

        holder.carryView.setText(context.getString(R.string.history_detail_carry, LedgerCalc.formatSigned(s.carry)));
        return convertView;
    }

    private static class HistoryViewHolder {
        TextView monthView;
        TextView detailView;
        TextView balanceView;
        TextView carryView;
    }
}
