/*
 * Shows two kinds of popup anchored to a view. showPopupMenu inflates a menu resource, aligns it
 * left or right from a saved preference, and passes each chosen item's ID to a callback. It also
 * returns the menu so the caller can still change it. showHistoryPopup lists a PagerAdapter's page
 * titles in a full-size modal list and highlights the page the editor pager currently shows. Taps
 * on each row's two text views go to two separate callbacks with the row position, and the popup
 * is dismissed before either callback runs.
 */
package ru.solranor.apktoom.util;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;

import java.util.ArrayList;
import java.util.List;

import ru.solranor.apktoom.R;
import ru.solranor.apktoom.fragment.editor.EditorPagerAdapter;

public class PopupMenuHelper {

	/**
	 * One callback type serves both popups: pos is a menu item ID from showPopupMenu and a list
	 * position from the history popup.
	 */
	public interface ItemClickCallback {
		void onItemClick(Context ctx, int pos);
	}

	public static Menu showPopupMenu(View anchor, int menuRes, ItemClickCallback callback){
		Context ctx = anchor.getContext();
		PopupMenu popup = new PopupMenu(ctx, anchor);
		popup.inflate(menuRes);
		return buildPopupMenu(popup, ctx, callback);
	}

	static class MenuItemListener implements PopupMenu.OnMenuItemClickListener {
		private final ItemClickCallback callback;

		private final Context ctx;

		MenuItemListener(ItemClickCallback cb, Context ctx){
			this.callback = cb;
			this.ctx = ctx;
		}

		@Override
		public boolean onMenuItemClick(MenuItem item){
			callback.onItemClick(ctx, item.getItemId());
			// Returning true reports the click as handled.
			return true;
		}
	}

	private static Menu buildPopupMenu(PopupMenu popup, Context ctx, ItemClickCallback callback){
		// Only the stored value "0" gives left alignment; the default "1" and any other value give
		// right alignment.
		popup.setGravity(AppSettings.getPrefString(ctx, "menu_position", "1").equals("0") ? Gravity.LEFT : Gravity.RIGHT);
		popup.setOnMenuItemClickListener(new MenuItemListener(callback, ctx));
		popup.show();
		// This is the same menu object the popup displays, so a caller can adjust its items.
		return popup.getMenu();
	}

	public static void showHistoryPopup(View anchor, androidx.viewpager.widget.PagerAdapter history, ItemClickCallback callback, ItemClickCallback file){
		// Nothing is shown when history.getCount() returns 0. Labels are each entry's toString.
		if (history.getCount() != 0){
			Context ctx = anchor.getContext();
			List<String> items = new ArrayList<>();
			// Titles are collected once here, and the adapter works from this snapshot, so the
			// positions it reports follow the pager's order at the moment the popup opened.
			for (int i = 0; i < history.getCount(); i++){
				items.add(history.getPageTitle(i).toString());
			}
			androidx.appcompat.widget.ListPopupWindow popup = new androidx.appcompat.widget.ListPopupWindow(ctx);
			HistoryAdapter adapter = new HistoryAdapter(ctx, popup, items, anchor, history, callback, file);
			popup.setAnchorView(anchor);
			popup.setDropDownGravity(3);
			popup.setAdapter(adapter);
			popup.setWidth(ListView.LayoutParams.MATCH_PARENT);
			popup.setHeight(ListView.LayoutParams.MATCH_PARENT);
			popup.setModal(true);
			popup.show();
		}
	}

	private static class HistoryViewHolder {
		public TextView nameView;
		public TextView pathView;
		public int position;

		public HistoryViewHolder(){}
	}

	private static class HistoryAdapter extends BaseAdapter {

		private Context context;

		private ItemClickCallback callback;

		private ItemClickCallback fileCb;

		private androidx.appcompat.widget.ListPopupWindow popup;

		private List<String> items = new ArrayList<>();

		private View anchor;

		private androidx.viewpager.widget.PagerAdapter history;

		public HistoryAdapter(Context context, androidx.appcompat.widget.ListPopupWindow popup, List<String> items, View anchor, androidx.viewpager.widget.PagerAdapter history, ItemClickCallback callback, ItemClickCallback fileCb) {
			this.context = context;
			this.popup = popup;
			// Copies the entries, so later changes to the caller's list do not change the rows.
			this.items.clear();
			this.items.addAll(items);
			this.anchor = anchor;
			this.history = history;
			this.callback = callback;
			this.fileCb = fileCb;
		}

		public String getEntry(int pos){
			return items != null ? items.get(pos) : null;
		}

		@Override
		public int getCount() {
			return items != null ? items.size() : 0;
		}

		@Override
		public Object getItem(int pos) {
			return getEntry(pos);
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		@Override
		public View getView(int pos, View cv, ViewGroup parent) {
			// Rows are recycled: a view is inflated only when none is passed in, and its holder is
			// stored as the tag so later binds skip findViewById.
			if (cv == null) {
				cv = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).
					inflate(R.layout.history_item, (ViewGroup) null);
				HistoryViewHolder v = new HistoryViewHolder();
				v.nameView = (TextView) cv.findViewById(R.id.historyitemTextView1);
				v.pathView = (TextView) cv.findViewById(R.id.historyitemTextView2);
				cv.setTag(v);
			}

			HistoryViewHolder holder = (HistoryViewHolder) cv.getTag();
			holder.position = pos;

			String item = items.get(pos);

			if (item != null) {
				// Highlights the row whose position equals the editor pager's current page, using
				// a grey that depends on the theme. Other rows are reset to 0, which clears a
				// highlight left on a recycled view.
				if (pos == EditorPagerAdapter.INSTANCE.getPager().getCurrentItem()) {
					cv.setBackgroundColor(ColorUtils.getColor(context, AppSettings.lightTheme ? R.color.tvery_light_grey2 : R.color.tvery_light_grey));
				} else cv.setBackgroundColor(0);
				holder.nameView.setText(item);
				holder.nameView.setTextSize(2, AppSettings.appFontSize);
				holder.pathView.setTextSize(2, AppSettings.appFontSize);
				// The listeners are recreated on every bind because a recycled row may now stand
				// for a different position.
				holder.nameView.setOnClickListener(new HistoryItemClickListener(pos));
				holder.pathView.setOnClickListener(new HistoryItemSecondaryClickListener(pos));
			}

			return cv;
		}

		class HistoryItemClickListener implements View.OnClickListener {
			private final int position;

			HistoryItemClickListener(int pos){
				this.position = pos;
			}

			@Override
			public void onClick(View p1) {
				// The popup is dismissed first, so the callback runs with it already closed.
				popup.dismiss();
				callback.onItemClick(context, position);
			}
		}

		class HistoryItemSecondaryClickListener implements View.OnClickListener {
			private final int position;

			HistoryItemSecondaryClickListener(int pos){
				this.position = pos;
			}

			@Override
			public void onClick(View p1) {
				popup.dismiss();
				fileCb.onItemClick(context, position);
			}
		}

	}

}
