/*
 * Builds the errors page from the errors layout, with swipe-to-refresh disabled and one inner
 * layout hidden, and connects a fresh ErrorsRootNode to its tree view. refresh does nothing until
 * attachTo has been called, since it only re-attaches to the last listener.
 */
package ru.solranor.apktoom.fragment.apps;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ru.solranor.apktoom.R;
import ru.solranor.apktoom.fragment.FilesPagerFragment;
import ru.solranor.apktoom.view.TreeView;

public class ErrorsView {

    private final View rootView;
    private final CharSequence title;
    private TreeView<TreeNode> treeView;
    private SwipeRefreshLayout swipeLayout;
    private final Context context;
    private FilesPagerFragment listener;
    private ErrorsRootNode root;

    public ErrorsView(Context context) {
        this.context = context;
        this.rootView = LayoutInflater.from(context).inflate(R.layout.errors, null);
        this.title = context.getText(R.string.errors);
        this.treeView = rootView.findViewById(R.id.errors);
        this.swipeLayout = rootView.findViewById(R.id.swipe_container);
        rootView.findViewById(R.id.errorsLinearLayout1).setVisibility(View.GONE);
        swipeLayout.setEnabled(false);
    }

    public CharSequence getTitle() {
        return title;
    }

    public void attachTo(FilesPagerFragment listener) {
        this.listener = listener;
        // Every attach replaces the root. clearChildren only queues the rebuild, so the rebuild
        // runs after setAdapter and applyFilter have returned.
        this.root = new ErrorsRootNode();

        root.clearChildren();
        this.treeView.setAdapter(root);
        listener.applyFilter(root);
    }

    public View getView() {
        return rootView;
    }

    protected void refresh() {
        if (listener != null) {
            attachTo(listener);
        }
    }

}
