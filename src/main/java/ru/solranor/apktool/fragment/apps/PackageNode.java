/*
 * Tree node that holds a title, a description, an optional PackageInfo and an ordered list of
 * child nodes. It passes its EditorFragment reference down to every descendant, and nodes compare
 * by their titles, ignoring case.
 */
package ru.solranor.apktool.fragment.apps;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.ImageView;

import java.util.LinkedList;
import java.util.List;

import ru.solranor.apktool.ApktoolApplication;
import ru.solranor.apktool.fragment.EditorFragment;

public class PackageNode implements Comparable {
	private CharSequence title, description;
	protected EditorFragment parent;
	private PackageInfo info;
	protected final List<PackageNode> children;

	public PackageNode(CharSequence title, CharSequence description) {
		// A node built this way has no PackageInfo, so getPackageInfo returns null and the apps
		// sort treats it as equal to any node.
		this(title, description, (PackageInfo) null);
	}

	public PackageNode(CharSequence title, CharSequence description, PackageInfo info) {
		this.title = title;
		this.description = description;
		this.parent = null;
		this.info = info;
		this.children = new LinkedList<PackageNode>();
	}

	public void bindView(View v) {}

	public void bindIcon(ImageView v) {}

	public PackageNode getChild(int index) {
		// An index at or past the end gives null, but a negative index reaches get and throws
		// IndexOutOfBoundsException.
		return children != null && children.size() > index ? children.get(index): null;
	}

	@Override
	public int compareTo(Object obj) {
		return compareByTitle((PackageNode) obj);
	}
	
	public synchronized void addChild(PackageNode node) {
		children.add(node);
		// The new child gets this node's EditorFragment, not this node itself, and setParent
		// passes that fragment on through its subtree.
		node.setParent(parent);
	}

	public void clearChildren() {
		children.clear();
	}
	
	/**
	 * Recurses through the whole subtree, so one call updates every descendant.
	 */
	public synchronized void setParent(EditorFragment parent) {
		this.parent = parent;
		if (children != null && !children.isEmpty()) {
			for (PackageNode node: children) {
				node.setParent(parent);
			}
		}
	}
	
	public void setTitle(CharSequence title) {
		this.title = title;
	}
	
	public CharSequence getTitle() {
		return title;	
	}
	
	public CharSequence getDescription() {
		return description;	
	}
	
	public List<PackageNode> getChildren() {
		return children;
	}
	
	public int getChildCount() {
		return children.size();
	}
	
	public PackageInfo getPackageInfo() {
		return info;
	}
	
	public int compareByTitle(PackageNode obj) {
		// Both titles are lowered before comparing, so "apps" and "Apps" give 0.
		return title.toString().toLowerCase().compareTo(obj.title.toString().toLowerCase());
	}
	
	public Context getContext() {
		return ApktoolApplication.getContext();	
	}

}
