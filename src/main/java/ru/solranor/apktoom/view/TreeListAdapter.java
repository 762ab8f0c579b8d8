/*
 * Keeps a flat list of visible nodes and a parallel list of their depths. Both are rebuilt from
 * the binder on every notifyDataSetChanged by walking down from the current node into each node
 * marked as expanded. A click either toggles a node's mark and rebuilds the lists, or hands a leaf
 * to the binder. getView indents each row by its depth and lets the binder fill in its title,
 * summary and icon. Expansion is tracked by object identity, so a binder that returns new objects
 * for the same nodes shows them closed.
 */
package ru.solranor.apktoom.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import ru.solranor.apktoom.util.AppSettings;

/**
 * Shows a tree from an ItemBinder as a list: the children of the binder's current node are the
 * top rows, and a tap on a row with children opens or closes it. A tap on a row without children
 * is handed to the binder (bindView), which acts on it, e.g. opens the file at a fault.
 * The binder's getChildCount(node) is the number of children of a node, getChild(node, i) the i-th.
 */
public class TreeListAdapter<T> extends BaseAdapter implements AdapterView.OnItemClickListener {

    private final Context context;
    private ItemBinder<T> binder;
    private final List<T> rows = new ArrayList<>();
    /**
     * depths.get(i) is the depth of rows.get(i). The two lists are always filled together.
     */
    private final List<Integer> depths = new ArrayList<>();
    /**
     * Keys are compared with ==, not equals. The Boolean value is only a marker.
     */
    private final Map<T, Boolean> expanded = new IdentityHashMap<>();

    public TreeListAdapter(Context context) {
        this.context = context;
    }

    public void setBinder(ItemBinder<T> binder) {
        this.binder = binder;
        // A new binder starts with every node closed.
        expanded.clear();
        if (binder != null) binder.setAdapter(this);
        notifyDataSetChanged();
    }

    private void flatten(T node, int depth) {
        int count = binder.getChildCount(node);
        for (int i = 0; i < count; i++) {
            T child = binder.getChild(node, i);
            // Null children are skipped, so the row count can be lower than the binder's child
            // counts.
            if (child == null) continue;
            rows.add(child);
            depths.add(depth);
            // Depth first: an open child's rows follow it directly, one level deeper. For example,
            // an open A with children a1 and a2, followed by B, gives A(0), a1(1), a2(1), B(0).
            if (expanded.containsKey(child)) flatten(child, depth + 1);
        }
    }

    @Override
    public void notifyDataSetChanged() {
        rows.clear();
        depths.clear();
        // With no binder, no items or no current node, the list is empty.
        if (binder != null && binder.hasItems() && binder.getCurrent() != null) {
            flatten(binder.getCurrent(), 0);
        }
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public T getItem(int position) {
        return rows.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so a row's id changes when rows above it open or close.
        return position;
    }

    private int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.getResources().getDisplayMetrics());
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        RowHolder holder;
        // New rows are built in code: an arrow, a 32 dp icon, and a text column that takes the
        // remaining width. Recycled rows get their holder back from the tag.
        if (view == null) {
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setMinimumHeight(dp(48));
            holder = new RowHolder();
            holder.arrow = new TextView(context);
            holder.arrow.setGravity(Gravity.CENTER);
            row.addView(holder.arrow, new LinearLayout.LayoutParams(dp(20), ViewGroup.LayoutParams.WRAP_CONTENT));
            holder.icon = new ImageView(context);
            row.addView(holder.icon, new LinearLayout.LayoutParams(dp(32), dp(32)));
            LinearLayout texts = new LinearLayout(context);
            texts.setOrientation(LinearLayout.VERTICAL);
            texts.setPadding(dp(8), dp(4), dp(8), dp(4));
            holder.title = new TextView(context);
            holder.summary = new TextView(context);
            holder.summary.setSingleLine(true);
            holder.summary.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            texts.addView(holder.title);
            texts.addView(holder.summary);
            row.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            row.setTag(holder);
            view = row;
        } else {
            holder = (RowHolder) view.getTag();
        }
        T node = rows.get(position);
        // Each level indents by 20 dp. For example, depth 2 gives 8 + 40 dp on the left.
        view.setPadding(dp(8) + depths.get(position) * dp(20), 0, dp(8), 0);
        boolean hasChildren = binder.getChildCount(node) > 0;
        // A down triangle marks an open node, a right triangle a closed one, and a leaf gets none.
        holder.arrow.setText(hasChildren ? (expanded.containsKey(node) ? "\u25be" : "\u25b8") : "");
        holder.title.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppSettings.appFontSize);
        holder.summary.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppSettings.appFontSize - 2);
        binder.bindViews(holder.title, holder.summary, holder.icon, node);
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Ignores a position outside the current rows.
        if (position < 0 || position >= rows.size()) return;
        T node = rows.get(position);
        if (binder.getChildCount(node) > 0) {
            // remove returns null when the node was closed, so the same tap opens it. Closing
            // removes only this node's mark, so its open descendants show open again when it
            // reopens.
            if (expanded.remove(node) == null) expanded.put(node, Boolean.TRUE);
            notifyDataSetChanged();
        } else {
            binder.bindView(node, view);
        }
    }

    private static class RowHolder {
        TextView arrow;
        ImageView icon;
        TextView title;
        TextView summary;
    }

}
