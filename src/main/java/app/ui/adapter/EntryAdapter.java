/*
 * Shows Transaction rows in list_item_entry views, one row per entry, in the order given to
 * setItems. Each bind picks the label, sign and color from whether the entry is an expense. It
 * joins a shortened date with a time formatted by DateUtil, and it hides the note line when there
 * is no note. Amounts go through LedgerCalc.formatAmount, with the sign added here.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.model.Transaction;
import app.wallet.data.DateUtil;
import app.wallet.data.LedgerCalc;

import com.brivotra.wallet.R;

import java.util.ArrayList;
import java.util.List;

public class EntryAdapter extends BaseAdapter {
    private final Context context;
    private final List<Transaction> entries = new ArrayList<Transaction>();

    public EntryAdapter(Context context) {
        this.context = context;
    }

    /**
     * Drops the first five characters of values at least ten long, so a YYYY-MM-DD date becomes
     * MM-DD. Null and shorter values are returned unchanged.
     */
    private String shortDate(String date) {
        return date != null && date.length() >= 10
                ? date.substring(5) : date;
    }

    public Transaction getEntry(int position) {
        return entries.get(position);
    }

    /**
     * Copies the rows into the adapter's own list, and null leaves it empty. It always notifies,
     * even when nothing changed.
     */
    public void setItems(List<Transaction> rows) {
        entries.clear();
        if (rows != null) {
            entries.addAll(rows);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return entries.size();
    }

    @Override
    public Transaction getItem(int position) {
        return entries.get(position);
    }

    @Override
    public long getItemId(int position) {
        return entries.get(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        EntryViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.list_item_entry, parent, false);
            holder = new EntryViewHolder();
            holder.categoryView = convertView.findViewById(R.id.tv_entry_category);
            holder.dateView = convertView.findViewById(R.id.tv_entry_date);
            holder.valueView = convertView.findViewById(R.id.tv_entry_value);
            holder.noteView = convertView.findViewById(R.id.tv_entry_note);
            convertView.setTag(holder);
        } else {
            holder = (EntryViewHolder) convertView.getTag();
        }

        Transaction entry = entries.get(position);

        // 支出显示分类名和负金额，收入显示收入标签和正金额
        if (entry.isExpense()) {
            String categoryName = entry.categoryName;
            // A null or empty category name falls back to the uncategorized label.
            holder.categoryView.setText(categoryName == null || categoryName.length() == 0
                    ? context.getString(R.string.label_uncategorized) : entry.categoryName);
            // The sign is prepended here from the entry type. The color is reset on every bind
            // because a recycled row may have last shown an income entry.
            holder.valueView.setText("-" + LedgerCalc.formatAmount(entry.amount));
            holder.valueView.setTextColor(context.getResources().getColor(R.color.text_primary));
        } else {
            // Any entry that is not an expense is shown as income, with a fixed label in place of
            // its category name.
            holder.categoryView.setText(context.getString(R.string.entry_type_income));
            holder.valueView.setText("+" + LedgerCalc.formatAmount(entry.amount));
            holder.valueView.setTextColor(context.getResources().getColor(R.color.income_color));
        }

        holder.dateView.setText(shortDate(entry.date) + ' ' + DateUtil.formatTime(entry.createTime));

        String noteText = entry.note;
        if (noteText == null || noteText.length() == 0) {
            // Visibility is set in both branches because a recycled row may have been hidden or
            // shown for a previous entry.
            holder.noteView.setVisibility(View.GONE);
        } else {
            holder.noteView.setVisibility(View.VISIBLE);
            holder.noteView.setText(entry.note);
        }
        return convertView;
    }

    private static class EntryViewHolder {
        TextView categoryView;
        TextView dateView;
        TextView valueView;
        TextView noteView;
    }

}
