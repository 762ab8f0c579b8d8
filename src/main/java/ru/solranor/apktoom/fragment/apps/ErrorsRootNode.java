/*
 * Acts as the root of the errors tree and also as the binder the tree view uses to count children
 * and draw rows. Calling clearChildren queues this node on a Handler. run then empties the
 * children and registers the node with AppSettings.projectService. It shows or hides the owner's
 * errors display depending on whether any children exist, and refreshes the adapter given through
 * setAdapter. Binding fills two text views from each node's title and summary and lets the node
 * set its own icon and view.
 */
package ru.solranor.apktoom.fragment.apps;

import android.os.Handler;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ru.solranor.apktoom.util.AppSettings;
import ru.solranor.apktoom.view.ItemBinder;

public class ErrorsRootNode extends TreeNode implements Runnable, ItemBinder {

    private Handler handler;
    private BaseAdapter adapter;

    public ErrorsRootNode() {
        super("", "");
    }

    @Override
    public boolean hasItems() {
        return true;
    }

    @Override
    public int getChildCount(Object parent) {
        // Counts the given node's own children, not this root's, so the tree view can ask about
        // any node through this one binder.
        return countChildren((TreeNode) parent);
    }

    @Override
    public Object getChild(Object parent, int index) {
        return childAt((TreeNode) parent, index);
    }

    public TreeNode childAt(TreeNode parent, int index) {
        // Past the last child this yields null rather than throwing, since TreeNode.getChild
        // checks the size first.
        return parent.getChild(index);
    }

    @Override
    public void setAdapter(BaseAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void bindViews(TextView textView, TextView textView1, ImageView imageView, Object item) {
        bindView(textView, textView1, imageView, (TreeNode) item);
    }

    public void bindView(TextView textView, TextView textView1, ImageView imageView, TreeNode item) {
        textView.setText(item.getTitle());
        textView1.setText(item.getSummary());
        item.onBindIcon(imageView);
    }

    @Override
    public void bindView(Object item, View view) {
        bindItemView((TreeNode) item, view);
    }

    public void bindItemView(TreeNode item, View view) {
        item.onBind(view);
    }

    // Rebuilds the children on the main thread instead of clearing them at once
    @Override
    public void clearChildren() {
        // The Handler is created on the first call and bound to the looper of the calling thread;
        // later calls reuse it.
        if (handler == null) {
            handler = new Handler();
        }
        handler.post(this);
    }

    public int countChildren(TreeNode parent) {
        return parent.getChildCount();
    }

    @Override
    public CharSequence getTitle() {
        return getText();
    }

    public String getText() {
        return "";
    }

    public void notifyChanged() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public TreeNode asNode() {
        return this;
    }

    @Override
    public Object getCurrent() {
        return asNode();
    }
    
    @Override
    public void run() {
        // Each rebuild starts from an empty list. owner and adapter must both be set before this
        // runs.
        children.clear();
        AppSettings.projectService.register(this);
        // Visibility follows the child count after registration, so zero children passes false.
        owner.setErrorsVisible((getChildCount() > 0));
        adapter.notifyDataSetChanged();
    }
}
