/*
 * Backs a list of result entries with multi-select rows. It copies the given list, keeps selected
 * rows as Integer positions and tints those rows. A tap toggles a row, and a long press opens a
 * popup to copy the entry's key or text. Every selection change ends in notifyDataSetChanged,
 * which also enables the optional action button only while something is selected. getSelectedItems
 * maps the stored positions back to entries in the order they were selected.
 */
package ru.solranor.apktoom.util.translate;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;

import java.util.ArrayList;
import java.util.List;

import ru.solranor.apktoom.R;
import ru.solranor.apktoom.util.AppSettings;
import ru.solranor.apktoom.util.ColorUtils;
import ru.solranor.apktoom.util.Toaster;

public class ResultAdapter extends BaseAdapter {

	private Context context;
	/**
	 * Holds its own list of the given entries, so adding to or removing from the caller's list
	 * later does not change the rows shown.
	 */
	private List<SearchResult> items = new ArrayList<SearchResult>();
	/**
	 * Stores positions, not entries; they stay meaningful because items is not modified after the
	 * constructor.
	 */
	private List<Integer> selected = new ArrayList<>();
	private Button actionButton = null;

	private class ViewHolder {
		public TextView headerView;
		public TextView subheaderView;
		public int position;
	}

	public ResultAdapter(Context c, List<SearchResult> list) {
		context = c;
		items.clear();
		items.addAll(list);
	}

	public SearchResult getEntry(int i) {
		return items.get(i);
	}

	/**
	 * Clearing first makes every toggle an add, so all rows end selected whatever the previous
	 * state.
	 */
	public void selectAll() {
		selected.clear();
		for (int i = 0; i < items.size(); i++) {
			toggleSelection(i);
		}
		notifyDataSetChanged();
	}

	public void setActionButton(Button b) {
		actionButton = b;
	}

	public void clearSelection() {
		selected.clear();
		notifyDataSetChanged();
	}

	public void toggleSelection(int pos) {
		// Boxing to Integer makes remove match the value; with a plain int, List.remove would drop
		// the element at that index instead.
		if (selected.contains(new Integer(pos))) {
			selected.remove(new Integer(pos));
		} else {
			selected.add(new Integer(pos));
		}
		notifyDataSetChanged();
	}

	public List<SearchResult> getSelectedItems() {
		List<SearchResult> selectedItems = new ArrayList<>();
		for (Integer i: selected) {
			selectedItems.add(getEntry(i));
		}
		return selectedItems;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int p1) {
		return getEntry(p1);
	}

	@Override
	public long getItemId(int p1) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup p3) {
		ViewHolder holder;
		final SearchResult entry = items.get(position);

		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			convertView = inflater.inflate(R.layout.cbx_item, null);

			holder = new ViewHolder();

			/* saving position */

			holder.position = position;

			/* here we build the holder */

			holder.headerView = (TextView) convertView.findViewById(R.id.header);
			holder.subheaderView = (TextView) convertView.findViewById(R.id.subheader);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		/* setting contents of the view */

		if (selected.contains(new Integer(position))) {
			convertView.setBackgroundColor(ColorUtils.getColor(context, R.color.tvery_light_blue));
		} else {
			convertView.setBackgroundColor(0);
		}

		convertView.setMinimumHeight(0);

		holder.headerView.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppSettings.appFontSize);
		// The subheader is 2sp smaller than the header; for example, a font size of 16 gives 14sp.
		holder.subheaderView.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppSettings.appFontSize - 2);

		holder.headerView.setText(entry.getKey());
		holder.subheaderView.setText(entry.getText());

		// Listeners are replaced on every bind so a recycled view acts on its current position and
		// entry, not on the row it was inflated for.
		convertView.setOnClickListener(new ItemClickListener(position));
		convertView.setOnLongClickListener(new ItemLongClickListener(entry));

		return convertView;
	}

	class ItemClickListener implements View.OnClickListener {

		private final int position;

		ItemClickListener(int pos) {
			position = pos;
		}

		@Override
		public void onClick(View v) {
			toggleSelection(position);
		}

	}

	class ItemLongClickListener implements View.OnLongClickListener {

		private final SearchResult entry;

		ItemLongClickListener(SearchResult e) {
			entry = e;
		}

		@Override
		public boolean onLongClick(View v) {
			PopupMenu pm = new PopupMenu(context, v);
			// A menu_position of "0" anchors the popup left; any other value, including the
			// default "1", anchors it right.
			int gravity = AppSettings.getPrefString(context, "menu_position", "1").equals("0") ? Gravity.LEFT: Gravity.RIGHT;
			pm.setGravity(gravity);
			// PopupMenu.add takes group, item id, order and title; both items use group 0 and
			// order 0 with distinct ids.
			pm.getMenu().add(0, 1910, 0, context.getString(R.string.cp_name)).setOnMenuItemClickListener(new CopyNameListener(entry));
			pm.getMenu().add(0, 1911, 0, context.getString(R.string.copy)).setOnMenuItemClickListener(new CopyValueListener(entry));
			pm.show();
			// Returning true consumes the long press, so the click listener does not also toggle
			// the row.
			return true;
		}

		class CopyNameListener implements MenuItem.OnMenuItemClickListener {

			private final SearchResult entry;

			CopyNameListener(SearchResult e) {
				entry = e;
			}

			@Override
			public boolean onMenuItemClick(MenuItem p1) {
				Toaster.copyToClipboard(context, entry.getKey());
				return true;
			}

		}

		class CopyValueListener implements MenuItem.OnMenuItemClickListener {

			private final SearchResult entry;

			CopyValueListener(SearchResult e) {
				entry = e;
			}

			@Override
			public boolean onMenuItemClick(MenuItem p1) {
				Toaster.copyToClipboard(context, entry.getText());
				return true;
			}

		}

	}

	@Override
	public void notifyDataSetChanged() {
		// Runs on every refresh, including those from selectAll, clearSelection and each toggle,
		// so the button always matches the selection.
		if (actionButton != null) {
			actionButton.setEnabled(!selected.isEmpty());
		}
		super.notifyDataSetChanged();
	}

}
