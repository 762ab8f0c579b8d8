/*
 * Shows a list of permission names, each with an optional checkbox, a title and a readable label.
 * An item beginning with "disabled_" counts as switched off: the prefix is hidden, the title and
 * label are struck through and the checkbox is unchecked. When the adapter is editable, a tap on
 * the row or checkbox adds or removes that prefix directly in the list given to the constructor.
 * The caller's list therefore holds the edits. A long press offers copying a manifest element and
 * web searches for the bare name.
 */
package ru.solranor.apktoom.view;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;

import java.util.List;

import ru.solranor.apktoom.R;
import ru.solranor.apktoom.util.AppSettings;
import ru.solranor.apktoom.util.AppUtils;
import ru.solranor.apktoom.util.Toaster;

public class PermissionListAdapter extends BaseAdapter {

	/**
	 * Marks a permission as switched off; it is stripped before display, lookup, copy and search.
	 */
	private final String disabledPrefix = "disabled_";

	private Context context;

	/**
	 * False hides the checkboxes and makes taps do nothing; long-press menus still work.
	 */
	private boolean editable;

	/**
	 * Held by reference and rewritten by PermissionClickListener, so edits show up in the caller's
	 * list.
	 */
	private List<String> items;

	public PermissionListAdapter(Context context, List<String> items, boolean editable) {
		this.context = context;
		this.items = items;
		this.editable = editable;
	}

	/**
	 * Throws for an index out of range; a null list gives null.
	 */
	public String getEntry(int index) {
		return items != null ? items.get(index) : null;
	}

	@Override
	public int getCount() {
		return items != null ? items.size() : 0;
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
	 * Reuses a recycled row through its PermissionViewHolder tag and rebinds text, checkbox state
	 * and listeners for this position.
	 */
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		PermissionViewHolder holder;
		if (view == null) {
			view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.perm_entry, null);

			holder = new PermissionViewHolder();
			holder.checkBox = (CheckBox) view.findViewById(R.id.permentryCheckBox1);
			holder.title = (TextView) view.findViewById(R.id.permentryTextView1);
			holder.subtitle = (TextView) view.findViewById(R.id.permentryTextView2);
			
			view.setTag(holder);
		} else {
			holder = (PermissionViewHolder) view.getTag();
		}

		view.setMinimumHeight(0);

		String permission = items.get(position);
		// A null item returns the row unchanged, so a recycled view keeps the previous item's text
		// and listeners.
		if (permission == null) {
			return view;
		}
		if (editable) {
			holder.checkBox.setVisibility(View.VISIBLE);
		} else {
			holder.checkBox.setVisibility(View.GONE);
		}
		// Checked state is set even when the checkbox is hidden, so it matches the item if editing
		// is later shown.
		holder.checkBox.setChecked(!permission.startsWith(disabledPrefix));

		PermissionClickListener clickListener = new PermissionClickListener(permission, position);
		// For "disabled_android.permission.CAMERA" the title shows "android.permission.CAMERA"
		// struck through, and the label is looked up with that bare name.
		if (permission.startsWith(disabledPrefix)) {
			String p = permission.substring(disabledPrefix.length());
			SpannableString spannedString = new SpannableString(p);
			spannedString.setSpan(new StrikethroughSpan(), 0, p.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			holder.title.setText(spannedString);
			String desc = AppUtils.getPermissionLabel(context, p);
			if (desc != null) {
				holder.subtitle.setVisibility(View.VISIBLE);
				SpannableString spannable = new SpannableString(desc);
				spannable.setSpan(new StrikethroughSpan(), 0, desc.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				holder.subtitle.setText(spannable);
			} else {
				holder.subtitle.setVisibility(View.GONE);
			}
		} else {
			holder.title.setText(permission);
			// The subtitle is hidden when no label is found for the name.
			String desc = AppUtils.getPermissionLabel(context, permission);
			if (desc != null) {
				holder.subtitle.setVisibility(View.VISIBLE);
				holder.subtitle.setText(desc);
			} else {
				holder.subtitle.setVisibility(View.GONE);
			}
		}

		holder.title.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppSettings.appFontSize);
		holder.subtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppSettings.appFontSize - 2);

		// The checkbox and the row share one listener, so tapping either toggles the item.
		holder.checkBox.setOnClickListener(clickListener);
		view.setOnClickListener(clickListener);
		view.setOnLongClickListener(new PermissionLongClickListener(permission));

		return view;
	}

	/**
	 * Captures the text and position at bind time; the position is the index rewritten in items.
	 */
	class PermissionClickListener implements View.OnClickListener {

		private final String permission;

		private final int position;

		PermissionClickListener(String permission, int position) {
			this.permission = permission;
			this.position = position;
		}

		/**
		 * With editable set, "X" becomes "disabled_X" and "disabled_X" becomes "X". The refresh
		 * rebinds the row, so the checkbox state follows the list rather than the box's own
		 * toggle.
		 */
		public void onClick(View v) {
			if (editable) {
				if (permission.startsWith(disabledPrefix)) {
					items.set(position, permission.substring(disabledPrefix.length()));
				} else {
					items.set(position, new StringBuffer().append(disabledPrefix).append(permission).toString());
				}
				notifyDataSetChanged();
			}
		}

	}

	/**
	 * Offers copy, a Yandex search and a Google search, all acting on the name without the prefix,
	 * and consumes the long press.
	 */
	class PermissionLongClickListener implements View.OnLongClickListener {

		private final String permission;

		PermissionLongClickListener(String permission) {
			this.permission = permission;
		}

		public boolean onLongClick(View v) {
			String p = (permission.startsWith(disabledPrefix)) ? permission.substring(disabledPrefix.length()) : permission;
			PopupMenu popupMenu = new PopupMenu(context, v);
			// A menu_position value of "0" anchors the menu on the left; any other value anchors
			// it on the right.
			popupMenu.setGravity(AppSettings.getPrefString(context, "menu_position", "1").equals("0") ? Gravity.LEFT : Gravity.RIGHT);
			popupMenu.getMenu()
				.add(Menu.NONE, 1001, Menu.NONE, context.getString(R.string.copy))
				.setOnMenuItemClickListener(new CopyPermissionListener(p));
			popupMenu.getMenu()
				.add(Menu.NONE, 1002, Menu.NONE, context.getString(R.string.mtr_yandex))
				.setOnMenuItemClickListener(new YandexSearchListener(p));
			popupMenu.getMenu()
				.add(Menu.NONE, 1003, Menu.NONE, context.getString(R.string.mtr_google))
				.setOnMenuItemClickListener(new GoogleSearchListener(p));
			popupMenu.show();
			return true;
		}

		class CopyPermissionListener implements MenuItem.OnMenuItemClickListener {

			private final String permission;

			CopyPermissionListener(String permission) {
				this.permission = permission;
			}

			/**
			 * For android.permission.CAMERA the copied and shown text is <uses-permission
			 * android:name="android.permission.CAMERA" />.
			 */
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// Copies the permission as a manifest uses-permission element and shows it.
				String text = new StringBuffer().append(new StringBuffer()
						.append("<uses-permission android:name=\"")
						.append(permission)
						.toString()
					).append("\" />").toString();
				((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText(text, text));
				Toaster.show(context, text);
				return true;
			}
		}

		class YandexSearchListener implements MenuItem.OnMenuItemClickListener {

			private final String permission;

			YandexSearchListener(String permission) {
				this.permission = permission;
			}

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// The Yandex domain is ru when the app language is "ru" and com otherwise; the
				// permission name is appended to the query as it is.
				String domain = (AppSettings.language.equals("ru")) ? "ru" : "com";
				AppUtils.openUrl(context,
					new StringBuffer().append(
						new StringBuffer().append(
							new StringBuffer().append("https://yandex.")
								.append(domain)
								.toString()
						).append("/search/?text=").toString()
					).append(permission).toString()
				);
				return true;
			}
		}

		class GoogleSearchListener implements MenuItem.OnMenuItemClickListener {

			private final String permission;

			GoogleSearchListener(String permission) {
				this.permission = permission;
			}

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// The permission name is appended to the Google query as it is.
				AppUtils.openUrl(context,
					new StringBuffer().append("https://www.google.com/search?q=")
						.append(permission)
						.toString()
				);
				return true;
			}

		}

	}

	/**
	 * Caches the row's checkbox and two text views in the view tag so recycled rows skip
	 * findViewById.
	 */
	private class PermissionViewHolder {

		public TextView title;
		public TextView subtitle;
		public CheckBox checkBox;

	}

}
