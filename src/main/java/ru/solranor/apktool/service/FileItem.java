/*
 * Models a file on disk as a tree node whose children are error entries reported while it is
 * parsed. The callback that takes a message and a line builds one ChildItem per error, taking a
 * start and end from the reported symbol, and containsLine checks a line against those ranges.
 * Opening the node opens the whole file, while opening a child opens the file at its recorded
 * range. Only ChildItem instances may be added as children.
 */
package ru.solranor.apktool.service;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.util.BitSet;

import org.a.a.a.a_2;
import org.a.a.a.ac;
import org.a.a.a.c.m;
import org.a.a.a.u;
import org.a.a.a.v;
import org.a.a.a.x;
import org.a.a.a.y;

import ru.solranor.apktool.fragment.apps.PackageNode;
import ru.solranor.apktool.util.ColorUtils;
import ru.solranor.apktool.util.IconDrawer;
import ru.solranor.apktool.util.Prefs;
import ru.solranor.apktoom.R;

public class FileItem extends PackageNode implements a_2 {

	private final File f;
	private Context context;

	public FileItem(String path) {
		this(new File(path));
	}

	public FileItem(File file) {
		// Title and description stay empty here because getTitle and getDescription derive them
		// from the file.
		super("", "");
		f = file;
		context = getContext();
	}

	@Override
	public String getName() {
		return f.getName();
	}

	@Override
	public void a(u parser, org.a.a.a.b.a_2 dfa, int startIndex, int stopIndex, int prediction, org.a.a.a.a.c_2 configs) {

	}

	@Override
	public void a(u parser, org.a.a.a.b.a_2 dfa, int startIndex, int stopIndex, BitSet conflicts, org.a.a.a.a.c_2 configs) {

	}

	@Override
	public void a(u parser, org.a.a.a.b.a_2 dfa, int startIndex, int stopIndex, boolean exact, BitSet alternatives, org.a.a.a.a.c_2 configs) {

	}

	// Each syntax error becomes a child entry labelled with its line
	@Override
	public void a(y<?, ?> recognizer, Object symbol, int line, int column, String message, x error) {
		context = getContext();
		String name = context == null ? "line" : context.getString(R.string.linel);
		addChild(new ChildItem(message, name + " " + line, symbol));
	}

	@Override
	public void addChild(PackageNode pack) {
		// Rejecting other node types keeps the ChildItem cast in containsLine valid.
		if (pack instanceof ChildItem)
			super.addChild(pack);
		else 
			throw new RuntimeException("FileItem only can add FileItem.child!");
	}

	@Override
	public void clearChildren() {
		super.clearChildren();
	}

	public boolean containsLine(int line) {
		synchronized (children) {
			try {
				for (PackageNode n : children) {
					ChildItem c = (ChildItem) n;
					// Ranges are inclusive: a child spanning 5 to 9 matches 5 and 9 as well as the
					// lines between. Any exception during the walk is printed, and the line is
					// reported as not contained.
					if (line >= c.start && line <= c.end)
						return true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	@Override
	public void bindView(View view) {
		FileOpener.open(f);
	}

	@Override
	public void bindIcon(ImageView view) {
		IconDrawer icon = new IconDrawer(context);
		icon.setTheme(Prefs.theme);
		view.setImageBitmap(icon.draw(ColorUtils.getColor(context, R.color.colorText), R.drawable.ic_text));
	}

	@Override
	public CharSequence getTitle() {
		return getName();
	}

	@Override
	public CharSequence getDescription() {
		return getPath();
	}

	@Override
	public String getPath() {
		return f.getAbsolutePath();
	}

	public File getFile() {
		return f;
	}

	private class ChildItem extends PackageNode {

		private final FileItem owner = FileItem.this;
		final int start, end;

		ChildItem(CharSequence title, CharSequence description, Object obj) {
			super(title, description);
			// The range comes from whichever of the three supported symbol types arrives; anything
			// else, including null, yields 0 to 0.
			if (obj instanceof ac) {
				ac token = (ac) obj;
				start = token.f();
				end = token.g();
			} else if (obj instanceof m) {
				m pair = (m) obj;
				start = (Integer) pair.a;
				end = (Integer) pair.b;
			} else if (obj instanceof v) {
				v ctx = (v) obj;
				start = ctx.f.f();
				end = ctx.g.g();
			} else
				start = end = 0;
		}

		@Override
		public void bindView(View view) {
			FileOpener.openAt(owner.f, start, end);
		}

		@Override
		public void bindIcon(ImageView view) {
			IconDrawer icon = new IconDrawer(getContext());
			view.setImageBitmap(icon.drawScaled(0, R.drawable.ic_error, 48, 32, 0));
		}

	}

}
