/*
 * Fills a dialog list with a source file's members and string entries, one of the two groups at a
 * time. The constructor sorts the entries by type and splits them so that strings form one group
 * and everything else the other. The showingStrings flag then decides both which group
 * visibleEntries copies and which group findNearestIndex searches. A tap on a row jumps the editor
 * to that entry's line and closes the dialog. A long press opens a popup to copy the entry's
 * signature text or search the project for it. The search actions call dialog.cancel() directly,
 * so they rely on setDialog having run first.
 */
package ru.solranor.apktoom.view;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ru.solranor.apktoom.MainActivity;
import ru.solranor.apktoom.R;
import ru.solranor.apktoom.util.AppSettings;
import ru.solranor.apktoom.util.AppUtils;
import ru.solranor.apktoom.util.ColorUtils;
import ru.solranor.apktoom.util.FileEntry;
import ru.solranor.apktoom.util.Toaster;

public class MemberListAdapter extends BaseAdapter {

	private Context context;

	private AlertDialog dialog = null;

	/**
	 * Receives gotoLine calls when a row is tapped.
	 */
	private Editor editor;

	/**
	 * Copy of whichever group is shown; positions passed to getView and compared with
	 * selectedIndex index into this list.
	 */
	private List<FileEntry> visibleEntries;

	private List<FileEntry> memberEntries;

	private List<FileEntry> stringEntries;

	private boolean showingStrings = false;

	private int targetLine = 0;

	/**
	 * Index into the shown group of the row to highlight, or -1 when findNearestIndex finds
	 * nothing.
	 */
	private int selectedIndex = 0;

	/**
	 * 5dp converted to pixels, applied on all four sides of each row icon.
	 */
	private int padding;

	/**
	 * One drawable per entry kind, built once and shared by every row showing that kind.
	 */
	private IconBuilder methodIcon;
	private IconBuilder fieldIcon;
	private IconBuilder stringIcon;

	public MemberListAdapter(Context context, Editor editor, List<FileEntry> entries) {
		// Sorts the caller's list in place, fields (1) before methods (2) before strings (3);
		// Collections.sort is stable, so entries of the same type keep their incoming order.
		Collections.sort(entries, new EntryComparator());
		this.context = context;
		this.editor = editor;
		visibleEntries = new ArrayList<FileEntry>();
		memberEntries = new ArrayList<FileEntry>();
		stringEntries = new ArrayList<FileEntry>();
		padding = AppUtils.dpToPxRounded(context, 5);
		setEntries(entries);
		// Icons are 24sp square with a radius of half that side, so they scale with the text size
		// setting.
		int targetDim = AppUtils.spToPx(context, 24);
		int radius = targetDim / 2;
		Typeface typeface = Typeface.DEFAULT;
		methodIcon = IconBuilder.create()
			.setup()
			.typeface(typeface)
			.width(targetDim)
			.height(targetDim)
			.radius(radius)
			.strokeWidth(2)
			.textColor(Color.WHITE)
			.build()
			.text("M", ColorUtils.getColor(this.context, R.color.method_color));
		fieldIcon = IconBuilder.create()
			.setup()
			.typeface(typeface)
			.width(targetDim)
			.height(targetDim)
			.radius(radius)
			.strokeWidth(2)
			.textColor(Color.WHITE)
			.build()
			.text("F", ColorUtils.getColor(this.context, R.color.field_color));
		stringIcon = IconBuilder.create()
			.setup()
			.typeface(typeface)
			.width(targetDim)
			.height(targetDim)
			.radius(radius)
			.strokeWidth(2)
			.textColor(Color.WHITE)
			.build()
			.text("S", ColorUtils.getColor(this.context, R.color.string_color));
	}

	/**
	 * Type 3 goes to stringEntries and every other type value goes to memberEntries. When there
	 * are no members the adapter starts on strings, so the list isn't empty when strings exist.
	 */
	private void setEntries(List<FileEntry> entries) {
		visibleEntries.clear();
		stringEntries.clear();
		memberEntries.clear();
		for (FileEntry entry : entries) {
			switch (entry.getType()) {
				case 3: // string
					stringEntries.add(entry);
					break;
				default:
					memberEntries.add(entry);
			}
		}
		if (memberEntries.isEmpty()) {
			showingStrings = true;
			visibleEntries.addAll(stringEntries);
		} else {
			showingStrings = false;
			visibleEntries.addAll(memberEntries);
		}
	}

	// Types: 1 = field, 2 = method, 3 = string.
	// Fields and strings are selected only on an exact line match, methods on the closest preceding line.
	private int findNearestIndex() {
		// Result indexes this group, which matches visibleEntries because both come from the same
		// showingStrings flag.
		List<FileEntry> entries = showingStrings ? stringEntries : memberEntries;
		int found = -1;
		int minDiff = Integer.MAX_VALUE;
		for (int i = 0; i < entries.size(); i++) {
			FileEntry entry = entries.get(i);
			int diff = targetLine - entry.getLine();
			if (diff >= 0 && diff < minDiff) {
				if (diff == 0 && (entry.getType() == 1 || entry.getType() == 3)) {
					minDiff = diff;
					found = i;
				} else if (entry.getType() == 2) {
					minDiff = diff;
					found = i;
				} else {
					minDiff = diff;
				}
			}
		}
		return found;
	}

	/**
	 * Throws for an index outside visibleEntries; the null check never applies once the
	 * constructor has run.
	 */
	public FileEntry getEntry(int index) {
		return visibleEntries != null ? visibleEntries.get(index) : null;
	}

	public void setDialog(AlertDialog dialog) {
		this.dialog = dialog;
		// The neutral button switches groups, so it is disabled when either group is empty, as
		// switching would only show an empty list.
		if (memberEntries.isEmpty() || stringEntries.isEmpty()) {
			dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setEnabled(false);
		}
	}

	/**
	 * Returns the new state so the caller knows which group is now shown; notifyDataSetChanged
	 * also recomputes the highlighted row for that group.
	 */
	public boolean toggleFilter() {
		showingStrings = !showingStrings;
		visibleEntries.clear();
		if (showingStrings) {
			visibleEntries.addAll(stringEntries);
		} else {
			visibleEntries.addAll(memberEntries);
		}
		notifyDataSetChanged();
		return showingStrings;
	}
	
	public int getSelected() {
		return selectedIndex;
	}
	
	/**
	 * Does not refresh the list, so rows already drawn keep their old highlight until the adapter
	 * is notified or redraws them.
	 */
	public void setTargetLine(int line) {
		targetLine = line;
		selectedIndex = findNearestIndex();
	}

	@Override
	public int getCount() {
		return visibleEntries != null ? visibleEntries.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return getEntry(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Reuses a recycled row through its EntryViewHolder tag and rebinds every property, because a
	 * recycled view still holds the previous entry's text, icon, background and listeners.
	 */
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		EntryViewHolder holder;
		if (view == null) {
			view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.files_entry, null);

			holder = new EntryViewHolder();
			holder.icon = (ImageView) view.findViewById(R.id.icon);
			holder.name = (TextView) view.findViewById(R.id.name);
			holder.details = (TextView) view.findViewById(R.id.details);

			view.setTag(holder);
		} else {
			holder = (EntryViewHolder) view.getTag();
		}

		FileEntry entry = visibleEntries.get(position);

		view.setMinimumHeight(0);

		// Font size is read on each bind so a changed setting takes effect on the next redraw;
		// details are drawn 2sp smaller.
		holder.name.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppSettings.appFontSize);
		holder.details.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppSettings.appFontSize - 2);

		holder.name.setText(entry.getName());

		if (entry.getDetails() == null) {
			holder.details.setVisibility(View.GONE);
		} else {
			holder.details.setVisibility(View.VISIBLE);
			holder.details.setText(entry.getDetails());
		}

		holder.icon.setPadding(padding, padding, padding, padding);

		// A type other than 1, 2 or 3 sets no icon, so the row keeps whatever drawable the
		// recycled view had.
		switch (entry.getType()) {
			case 1: // field
				holder.icon.setImageDrawable(fieldIcon);
				break;
			case 2: // method
				holder.icon.setImageDrawable(methodIcon);
				break;
			case 3: // string
				holder.icon.setImageDrawable(stringIcon);
				break;
		}

		if (position == selectedIndex) {
			view.setBackgroundColor(ColorUtils.getColor(context, R.color.tvery_light_blue));
		} else {
			view.setBackgroundColor(Color.TRANSPARENT);
		}

		// New listeners are created on each bind because a recycled view may now show a different
		// entry.
		view.setOnClickListener(new EntryClickListener(entry));
		view.setOnLongClickListener(new EntryLongClickListener(entry));

		return view;
	}

	@Override
	public void notifyDataSetChanged() {
		// Runs before super so that getView, called after the notification, sees the selection for
		// the current group.
		selectedIndex = findNearestIndex();
		super.notifyDataSetChanged();
	}

	class EntryClickListener implements View.OnClickListener {

		private final FileEntry entry;

		EntryClickListener(FileEntry entry) {
			this.entry = entry;
		}

		public void onClick(View v) {
			// Jumps to the entry's own line, not to targetLine; the dialog is closed only if
			// setDialog was called.
			editor.gotoLine(entry.getLine());
			if (dialog != null) {
				dialog.cancel();
			}
		}
	}

	class EntryLongClickListener implements View.OnLongClickListener {

		private final FileEntry entry;

		EntryLongClickListener(FileEntry entry) {
			this.entry = entry;
		}

		public boolean onLongClick(View v) {
			// Header rows get no menu; returning false leaves the long press unconsumed.
			if (entry.isHeader()) {
				return false;
			}
			// Builds the text to copy and search for: an optional class-name prefix, then the
			// name, then for fields ":" plus the type part and for methods the raw details. For a
			// field named count with details "I = 5" and no class name this gives "count:I". A
			// string entry with a class name yields only the class name, without one only its
			// name.
			StringBuilder sb = new StringBuilder();
			if (entry.getClassName() != null) {
				sb.append(entry.getClassName());
				if (entry.getType() != 3) {
					sb.append(entry.getName());
					if (entry.getType() == 1) {
						sb.append(":");
						// Cuts the details at the first " = " so an initial value is left out;
						// because the test is i > 0, a " = " at index 0 is not cut. Field details
						// must be non-null here, as indexOf is called on them.
						int i = entry.getDetails().indexOf(" = ");
						if (i > 0) {
							sb.append(entry.getDetails().substring(0, i));
						} else {
							sb.append(entry.getDetails());
						}
					} else {
						sb.append(entry.getDetails());
					}
				}
			} else {
				sb.append(entry.getName());
				if (entry.getType() == 1) {
					sb.append(":");
					int i = entry.getDetails().indexOf(" = ");
					if (i > 0) {
						sb.append(entry.getDetails().substring(0, i));
					} else {
						sb.append(entry.getDetails());
					}
				} else if (entry.getType() == 2) {
					sb.append(entry.getDetails());
				}
			}
			String text = sb.toString();
			PopupMenu popupMenu = new PopupMenu(context, v);
			// The menu_position preference value "0" anchors the popup on the left; any other
			// value, including the default "1", anchors it on the right.
			popupMenu.setGravity(AppSettings.getPrefString(context, "menu_position", "1").equals("0") ? Gravity.LEFT : Gravity.RIGHT);
			popupMenu.getMenu()
				.add(Menu.NONE, 1010, Menu.NONE, R.string.copy)
				.setOnMenuItemClickListener(new CopyMenuListener(text));
			popupMenu.getMenu()
				.add(Menu.NONE, 1011, Menu.NONE, R.string.search_call)
				.setOnMenuItemClickListener(new SearchCallListener(entry, text));
			// Only methods get the search-over item, since it needs a method name and details.
			if (entry.getType() == 2) {
				popupMenu.getMenu()
					.add(Menu.NONE, 1012, Menu.NONE, R.string.search_over)
					.setOnMenuItemClickListener(new SearchOverListener(entry));
			}
			popupMenu.show();
			return true;
		}

		class CopyMenuListener implements MenuItem.OnMenuItemClickListener {

			private final String text;

			CopyMenuListener(String text) {
				this.text = text;
			}

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// The menu item labelled copy places the text on the clipboard and hands it to Toaster.show.
				ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
				clipboard.setPrimaryClip(ClipData.newPlainText(text, text));
				Toaster.show(context, text);
				return true;
			}
		}

		/**
		 * Searches the whole project and closes the dialog first; any exception from the search
		 * shows an error toast instead.
		 */
		class SearchCallListener implements MenuItem.OnMenuItemClickListener {

			private final FileEntry entry;
			private final String text;

			SearchCallListener(FileEntry entry, String text) {
				this.entry = entry;
				this.text = text;
			}

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				dialog.cancel();
				try {
					// For a name such as "abc" in quotes this searches for abc; a name shorter
					// than two characters throws inside the try and ends in the error toast.
					if (entry.getType() == 3) {
						// strip the surrounding quotes of the string
						MainActivity.getInstance().searchInProject(entry.getName().substring(1, entry.getName().length() - 1), null);
					} else {
						MainActivity.getInstance().searchInProject(text, null);
					}
				} catch (Exception e) {
					Toaster.show(context, R.string.error);
				}
				return true;
			}

		}

		/**
		 * Searches the project for places that declare the same method in a class naming this
		 * entry's class as super or implemented type.
		 */
		class SearchOverListener implements MenuItem.OnMenuItemClickListener {

			private final FileEntry entry;

			SearchOverListener(FileEntry entry) {
				this.entry = entry;
			}

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				dialog.cancel();
				try {
					StringBuffer sb = new StringBuffer();
					// Class pattern: a whole line starting with .super or .implements followed by
					// the class name minus its last two characters, passed through Toaster.escape.
					// A null class name throws here and ends in the error toast.
					sb.append(
						new StringBuffer().append("^\\.(super|implements) ")
							.append(Toaster.escape(entry.getClassName().substring(0, entry.getClassName().length() - 2)))
							.toString()
					);
					sb.append("$");
					String clsPat = sb.toString();
					sb = new StringBuffer();
					// Method pattern: a whole line starting with .method, any text up to a space,
					// then the escaped name and details joined.
					sb.append(
						new StringBuffer().append("^\\.method.+? ")
							.append(Toaster.escape(new StringBuffer().append(entry.getName()).append(entry.getDetails()).toString()))
							.toString()
					);
					sb.append("$");
					String metPat = sb.toString();
					// Both patterns go to searchInProject as its two arguments.
					MainActivity.getInstance().searchInProject(clsPat, metPat);
				} catch (Exception e) {
					Toaster.show(context, R.string.error);
				}
				return true;
			}

		}

	}

	/**
	 * Compares by type only, so the sort groups entries by kind without reordering within a kind.
	 */
	private class EntryComparator implements Comparator<FileEntry> {

		public int compare(FileEntry lhs, FileEntry rhs) {
			return Integer.compare(lhs.getType(), rhs.getType());
		}
	}

	/**
	 * Caches the row's child views in the view tag so recycled rows skip findViewById.
	 */
	private class EntryViewHolder {

		public ImageView icon;
		public TextView name;
		public TextView details;

	}

}
