/*
 * Holds one node of a titled tree, with an optional PackageInfo, a child list and an
 * EditorFragment owner shared down the tree. Adding a child hands it the parent's owner, and
 * setOwner pushes a new owner to every descendant. Nodes sort by title, ignoring case.
 */
package ru.solranor.apktoom.fragment.apps;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.ImageView;

import java.util.LinkedList;
import java.util.List;

import ru.solranor.apktoom.ApktoolApplication;
import ru.solranor.apktoom.fragment.EditorFragment;

public class TreeNode implements Comparable {

    /**
     * A LinkedList, so getChild by index walks the list from one end.
     */
    protected final List<TreeNode> children;
    protected EditorFragment owner;
    private PackageInfo packageInfo;
    private CharSequence title;
    private CharSequence summary;

    public TreeNode(CharSequence title, CharSequence summary) {
        this(title, summary, null);
    }

    public TreeNode(CharSequence title, CharSequence summary, PackageInfo packageInfo) {
        this.title = title;
        this.summary = summary;
        // owner stays null until setOwner or a parent's addChild supplies it.
        this.owner = null;
        this.packageInfo = packageInfo;
        this.children = new LinkedList<>();
    }

    public Context getContext() {
        return ApktoolApplication.getAppContext();
    }

    public void setTitle(CharSequence title) {
        this.title = title;
    }

    public TreeNode getChild(int position) {
        // A position at or past the end gives null; a negative position throws from
        // LinkedList.get.
        return (children == null || children.size() <= position ? null : children.get(position));
    }

    public void onBind(View view) {
    }

    public void onBindIcon(ImageView imageView) {
    }

    /**
     * Recurses through the subtree, so every descendant ends up with the same owner.
     */
    public synchronized void setOwner(EditorFragment owner) {
        this.owner = owner;
        if (children != null && !children.isEmpty()) {
            for (TreeNode node : children) {
                node.setOwner(owner);
            }
        }
    }

    public synchronized void addChild(TreeNode child) {
        children.add(child);
        // A child added before the owner is known receives null and is updated by a later
        // setOwner.
        child.setOwner(owner);
    }

    public void clearChildren() {
        children.clear();
    }

    public CharSequence getTitle() {
        return title;
    }

    public CharSequence getSummary() {
        return summary;
    }

    public List<TreeNode> getChildren() {
        // Returns the live list. Children added through it do not receive the owner the way
        // addChild gives it.
        return children;
    }

    public int getChildCount() {
        return children.size();
    }

    public PackageInfo getPackageInfo() {
        return packageInfo;
    }

    public int compareByTitle(TreeNode other) {
        // Lowercases both titles first, so "apk" and "APK" compare as 0.
        return title.toString().toLowerCase().compareTo(other.title.toString().toLowerCase());
    }

    public int compareTo(Object object) {
        return compareByTitle((TreeNode) object);
    }
}
