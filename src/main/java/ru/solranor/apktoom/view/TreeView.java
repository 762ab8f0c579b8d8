package ru.solranor.apktoom.view;

import android.content.Context;
import android.util.AttributeSet;

public class TreeView<T> extends CustomListView {

    private final TreeListAdapter<T> adapter;

    public TreeView(Context context) {
        this(context, null);
    }

    /**
     * One adapter is created per view. It also serves as the click listener, so item clicks reach
     * it.
     */
    public TreeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        adapter = new TreeListAdapter<T>(context);
        setAdapter(adapter);
        setOnItemClickListener(adapter);
    }

    /**
     * Passes the item binder on to the tree's adapter.
     *
     * @param itemBinder the item binder for the tree
     */
    public void setAdapter(ItemBinder<T> itemBinder) {
        // Only the binder is swapped. The list keeps the adapter created in the constructor.
        adapter.setBinder(itemBinder);
    }

}
