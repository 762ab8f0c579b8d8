/*
 * Keeps past search queries in a private SharedPreferences file per history name, under keys
 * item_0 to item_49 with the newest last, and offers them in a popup under a text field. getItems
 * rebuilds the list on each call by reading those keys in order and skipping missing ones. add,
 * remove and clear write the keys back through one shared editor, committing as they go. In the
 * popup, tapping an entry fills the field and brings up the keyboard. The delete control removes
 * the entry from storage and from the shown list.
 */
package ru.solranor.apktoom.util.text;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.ListPopupWindow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.solranor.apktoom.R;
import ru.solranor.apktoom.util.Toaster;

public class SearchHistory {

	private Context context;

	private ImageView anchorView;

	private SharedPreferences prefs;

	private SharedPreferences.Editor editor;

	private InputMethodManager inputMethodManager;

	/**
	 * The preference file name is this prefix plus the history name, e.g. search_history_global
	 * for the one-argument constructor.
	 */
	private String prefPrefix = "search_history_";

	/**
	 * Caps both how many entries are stored and how many keys getItems reads.
	 */
	private int maxItems = 50;

	public SearchHistory(Context context) {
		this(context, "global");
	}

	public SearchHistory(Context context, String name) {
		this.context = context;
		inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		prefs = context.getSharedPreferences(prefPrefix + name, Context.MODE_PRIVATE);
		editor = prefs.edit();
	}

	/**
	 * Shows nothing when the history is empty. The list is reversed so the newest query appears
	 * first. The anchor is kept only so the delete handler can hide it once the last entry is
	 * gone.
	 */
	public void showDropdown(ImageView anchor, EditText input) {
		anchorView = anchor;
		List<String> list = getItems();
		if (!list.isEmpty()) {
			Collections.reverse(list);
			final ListPopupWindow popup = new ListPopupWindow(context);
			popup.setAdapter(new HistoryAdapter(popup, list, input));
			popup.setAnchorView(input);
			popup.setModal(true);
			popup.show();
		}
	}

	private class HistoryAdapter extends BaseAdapter {

		private final SearchHistory owner = SearchHistory.this;

		private List<String> items = null;

		private ListPopupWindow popup;

		private EditText input;

		public HistoryAdapter(ListPopupWindow p, List<String> lst, EditText et) {
			popup = p;
			items = lst;
			input = et;
		}

		public String getItemText(int pos) {
			return items != null ? items.get(pos) : null;
		}

		@Override
		public int getCount() {
			return items != null ? items.size() : 0;
		}

		@Override
		public Object getItem(int pos) {
			return getItemText(pos);
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		@Override
		public View getView(final int pos, View v, ViewGroup p) {
			HistoryViewHolder holder;
			if (v == null) {
				v = ((LayoutInflater) owner.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.history_item, null);
				holder = new HistoryViewHolder();
				holder.textView1 = v.findViewById(R.id.historyitemTextView1);
				holder.textView2 = v.findViewById(R.id.historyitemTextView2);
				v.setTag(holder);
			}
			else {
				holder = (HistoryViewHolder) v.getTag();
			}
			holder.position = pos;
			String entry = items.get(pos);
			if (entry != null) {
				holder.textView1.setText(entry);
				holder.textView1.setOnClickListener(new ItemTextClickListener(entry));
				holder.textView2.setOnClickListener(new ItemDeleteClickListener(entry));
			}
			return v;
		}
		
		class ItemTextClickListener implements View.OnClickListener {

			private final HistoryAdapter adapter = HistoryAdapter.this;
			
			private final String text;

			ItemTextClickListener(String txt) {
				text = txt;
			}

			@Override
			public void onClick(View v) {
				adapter.popup.dismiss();
				adapter.input.setText(text);
				adapter.input.requestFocus();
				adapter.input.setSelection(text.length());
				// The keyboard is requested 100 ms later through a Handler on the current thread,
				// so the request runs after the dismissal and focus change above.
				new Handler().postDelayed(new ShowKeyboardRunnable(), 100);
			}
			
			class ShowKeyboardRunnable implements Runnable {

				private final ItemTextClickListener listener = ItemTextClickListener.this;
			
				@Override
				public void run() {
					adapter.owner.inputMethodManager.showSoftInput(listener.adapter.input, InputMethodManager.SHOW_IMPLICIT);
				}
			}
		}
		
		class ItemDeleteClickListener implements View.OnClickListener {
			
			private final HistoryAdapter adapter = HistoryAdapter.this;

			private final String text;

			ItemDeleteClickListener(String txt) {
				text = txt;
			}

			@Override
			public void onClick(View v) {
				// Removes the entry from storage and from the popup's own copy. When that copy is
				// empty, the popup closes and the anchor is hidden.
				adapter.owner.remove(text);
				adapter.items.remove(text);
				if (adapter.items.isEmpty()) {
					adapter.popup.dismiss();
					adapter.owner.anchorView.setVisibility(View.GONE);
				}
				else {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	public boolean isEmpty() {
		return getItems().isEmpty();
	}

	// Moves an existing query to the end; when full, drops the oldest entry.
	public boolean add(String query) {
		// Empty queries are refused with false; every other path returns true.
		if (Toaster.isEmpty(query)) {
			return false;
		}
		List<String> entries = getItems();
		int size = entries.size();
		// An existing query moves to the end. From its slot on, each key takes the next item, and
		// the last key gets the query. E.g. for [a, b, c], adding a writes item_0=b, item_1=c,
		// item_2=a.
		if (entries.contains(query)) {
			boolean sw = false;
			for (int i = 0; i < size -1; i++) {
				if (entries.get(i).equals(query)) {
					sw = true;
				}
				if (sw) {
					editor.putString("item_" + i, entries.get(i + 1));
				}
			}
			editor.putString("item_" + (size - 1), query);
			editor.commit();
			return true;
		}
		else if (size >= maxItems) {
			// All reads come from entries, taken before any write, so shifting down by one drops
			// the oldest item. E.g. with 50 stored, item_49 gets the query and item_0 to item_48
			// get former items 1 to 49.
			editor.putString("item_" + (maxItems - 1), query);
			editor.commit();
			for (int i = 0; i < maxItems - 1; i++) {
				editor.putString("item_" + i, entries.get(i + 1));
				editor.commit();
			}
			return true;
		}
		// The query goes in the first key past the stored count. This relies on the keys being
		// contiguous, which remove keeps by rewriting from item_0.
		editor.putString("item_" + size, query);
		editor.commit();
		return true;
	}

	public List<String> getItems() {
		List<String> items = new ArrayList<String>();
		for (int i = 0; i < maxItems; i++) {
			String item = prefs.getString("item_" + i, null);
			if (item != null) {
				items.add(item);
			}
		}
		return items;
	}

	public void remove(String query) {
		List<String> items = getItems();
		// List.remove drops only the first matching entry.
		if (!items.isEmpty() && items.contains(query)) {
			items.remove(query);
			// clear wipes every key in this history's file. The remaining items are then rewritten
			// from item_0, closing the gap left by the removed one.
			clear();
			for (int i = 0; i < items.size(); i++) {
				editor.putString("item_" + i, items.get(i));
				editor.commit();
			}
		}

	}

	public void clear() {
		editor.clear();
		editor.commit();
	}

	private class HistoryViewHolder {

		private final SearchHistory owner = SearchHistory.this;

		public TextView textView1;

		public TextView textView2;

		public int position;

		public HistoryViewHolder() {}
	}
}
