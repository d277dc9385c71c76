/*
 * Binds a list of CategoryItem rows to list_item_category views for an AdapterView. setItems
 * replaces the whole backing list and notifies the view, and getView then reads rows by position,
 * reusing recycled rows through a holder stored in the view tag. Rows with a positive parent id are
 * indented and drawn in the secondary color; the rest sit flush and use the primary color.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.model.CategoryItem;

import com.brivotra.wallet.R;

import java.util.ArrayList;
import java.util.List;

public class CategoryAdapter extends BaseAdapter {
    private final Context context;
    private final int paddingPx;
    private final List<CategoryItem> items = new ArrayList<CategoryItem>();

    public CategoryAdapter(Context context) {
        this.context = context;
        // 20 dp converted to pixels once per adapter. At density 2.0 this gives 40 px, and the
        // cast truncates, so density 1.5 gives exactly 30.
        this.paddingPx = (int) (context.getResources().getDisplayMetrics().density * 20.0F);
    }

    public CategoryItem getCategory(int position) {
        return items.get(position);
    }

    /**
     * Copies the rows rather than keeping the caller's list. A null argument just leaves the
     * adapter empty.
     */
    public void setItems(List<CategoryItem> rows) {
        items.clear();
        if (rows != null) {
            items.addAll(rows);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public CategoryItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the category's own id, so ids follow the item and not its position in the list.
        return items.get(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CategoryViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.list_item_category, parent, false);
            holder = new CategoryViewHolder();
            holder.nameView = convertView.findViewById(R.id.tv_category_name);
            holder.countView = convertView.findViewById(R.id.tv_category_count);
            convertView.setTag(holder);
        } else {
            holder = (CategoryViewHolder) convertView.getTag();
        }

        CategoryItem item = items.get(position);
        boolean isChild = item.parentId > 0L;

        holder.nameView.setText(item.name);
        // Both branches set padding because a recycled row may still carry the indent from an
        // earlier item.
        holder.nameView.setPadding(isChild ? paddingPx : 0, 0, 0, 0);
        holder.nameView.setTextColor(context.getResources().getColor(
                isChild ? R.color.text_secondary : R.color.text_primary));
        holder.countView.setText(context.getString(R.string.label_txn_count, item.txnCount));
        return convertView;
    }

    private static class CategoryViewHolder {
        TextView nameView;
        TextView countView;
    }

}
