/*
 * Represents one file as a tree node whose children are only LineItem entries, each one added by
 * the a(y, ...) callback with a line range taken from the object it was given. Binding the node
 * opens the file; binding a child opens the same file at that child's range. getErrorCount and
 * containsLine read those children, and the analyzer clears them before each run.
 */
package ru.solranor.apktoom.service;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.util.BitSet;

import org.a.a.a.ac;
import org.a.a.a.c.m;
import org.a.a.a.u;
import org.a.a.a.v;
import org.a.a.a.x;
import org.a.a.a.y;

import ru.solranor.apktoom.R;
import ru.solranor.apktoom.fragment.apps.TreeNode;
import ru.solranor.apktoom.util.AppSettings;
import ru.solranor.apktoom.util.ColorUtils;
import ru.solranor.apktoom.util.IconCache;

public class FileItem extends TreeNode implements org.a.a.a.a_2 {

	private final File file;
	private Context context;

	public FileItem(File file) {
		// Empty title and summary go to the base class; getTitle and getSummary return the file
		// name and absolute path instead.
		super("", "");
		this.file = file;
		// May be null here; the error callback reads it again and falls back to the plain word
		// "line".
		context = getContext();
	}

	public FileItem(String file) {
		this(new File(file));
	}

	public String getName() {
		return file.getName();
	}

	@Override
	public void onBind(View view) {
		FileOpener.open(file);
	}

	@Override
	public void onBindIcon(ImageView imgView) {
		IconCache cache = new IconCache(context);
		cache.setRoundIcons(AppSettings.roundIcons);
		imgView.setImageBitmap(cache.getBitmap(ColorUtils.getColor(context, R.color.colorText), R.drawable.ic_text));
	}

	@Override
	public void a(u parser, org.a.a.a.b.a_2 dfa, int startIndex, int stopIndex, int prediction, org.a.a.a.a.c_2 configs) {
	}

	@Override
	public void a(u parser, org.a.a.a.b.a_2 dfa, int startIndex, int stopIndex, BitSet alternatives, org.a.a.a.a.c_2 configs) {
	}

	@Override
	public void a(u parser, org.a.a.a.b.a_2 dfa, int startIndex, int stopIndex, boolean exact, BitSet alternatives, org.a.a.a.a.c_2 configs) {
	}

	// Each reported syntax error becomes a child node pointing at the offending line
	@Override
	public void a(y<?, ?> recognizer, Object offendingSymbol, int line, int charPosition, String message, x exception) {
		context = getContext();
		addChild(new LineItem(message, (context == null ? "line" : context.getString(R.string.linel)) + " " + line, offendingSymbol));
	}

	@Override
	public void addChild(TreeNode node) {
		// Rejecting other node types keeps the LineItem cast in containsLine valid.
		if (node instanceof LineItem)
			super.addChild(node);
		else
			throw new RuntimeException("FileItem only can add FileItem.child!");
	}

	@Override
	public void clearChildren() {
		super.clearChildren();
	}

	// The faults reported so far, one LineItem child each
	public int getErrorCount() {
		return getChildCount();
	}

	public boolean containsLine(int line) {
		// The check is inclusive, so a child spanning 5 to 7 matches 5, 6 and 7; an exception is
		// printed and counts as no match.
		synchronized (children) {
			try {
				for (TreeNode child : children) {
					LineItem node = (LineItem) child;
					if (line >= node.startLine && line <= node.endLine) {
						return true;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	@Override
	public CharSequence getTitle() {
		return getName();
	}

	@Override
	public CharSequence getSummary() {
		return getPath();
	}

	public String getPath() {
		return file.getAbsolutePath();
	}

	public File getFile() {
		return file;
	}

	private class LineItem extends TreeNode {

		final int startLine, endLine;

		LineItem(CharSequence title, CharSequence summary, Object value) {
			super(title, summary);
			// The line range depends on what kind of object reported the error
			if (value instanceof ac) {
				ac token = (ac) value;
				startLine = token.f();
				endLine = token.g();
			} else if (value instanceof m) {
				m interval = (m) value;
				startLine = (int) interval.a;
				endLine = (int) interval.b;
			} else if (value instanceof v) {
				v context = (v) value;
				startLine = context.f.f();
				endLine = context.g.g();
			} else {
				startLine = 0;
				endLine = 0;
			}
		}

		@Override
		public void onBind(View view) {
			// Uses the enclosing FileItem's file, since LineItem is an inner class.
			FileOpener.open(file, startLine, endLine);
		}

		@Override
		public void onBindIcon(ImageView imgView) {
			imgView.setImageBitmap(new IconCache(getContext()).getBitmap(0, R.drawable.ic_error, 48, 32, 0));
		}

	}

}
