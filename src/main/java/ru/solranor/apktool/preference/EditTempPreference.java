/*
 * Opens a dialog for editing the APK name template stored under "apk_name_tpl", whose default is
 * "{LABEL}_v{VERSION}({CODE})". onClick builds the view and gives each widget its own small inner
 * listener, so all later behaviour lives in those listeners. Saving writes the field and records
 * it in the "apk_name" SearchHistory, while resetting writes the default back. The expander shows
 * past entries and a long press on it clears them. The menu button inserts Toaster.menuItems
 * titles into the field, and one SearchHistory instance is shared by the expander, clear and save
 * listeners.
 */
package ru.solranor.apktool.preference;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;

import ru.solranor.apktool.util.DialogHelper;
import ru.solranor.apktool.util.Prefs;
import ru.solranor.apktool.util.Toaster;
import ru.solranor.apktool.util.search.SearchHistory;
import ru.solranor.apktoom.R;

public class EditTempPreference extends CustomPreference {

	public EditTempPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onClick() {
		if (!shouldShowTemplate()) {
			return;
		}

		Context context = getContext();
		LayoutInflater inflater = LayoutInflater.from(context);

		// The same default string is repeated in the hint and in ResetClickListener, so changing
		// one copy without the others makes the reset value differ from the first-open value.
		String value = Prefs.getString(context, "apk_name_tpl", "{LABEL}_v{VERSION}({CODE})");

		View view = inflater.inflate(R.layout.aname_tpl, null);
		EditText textInput = view.findViewById(R.id.anametplEditText1);
		textInput.setText(value);
		textInput.setHint("{LABEL}_v{VERSION}({CODE})");
		SearchHistory helper = new SearchHistory(context, "apk_name");
		ImageView expander = view.findViewById(R.id.anametplImageView1);
		expander.setClickable(true);
		if (Prefs.lightTheme) {
			expander.setImageResource(R.drawable.ic_collapse);
		} else {
			expander.setImageResource(R.drawable.ic_collapse_dark);
		}
		// With no saved history there is nothing to expand, so the icon is hidden. Nothing here
		// makes it visible again, so a template saved now only shows the expander on the next
		// open.
		if (helper.getItems().isEmpty()) {
			expander.setVisibility(View.GONE);
		}
		expander.setOnClickListener(new ExpandClickListener(helper, expander, textInput));
		expander.setOnLongClickListener(new ClearHistoryLongClickListener(helper, expander, context));
		Button menuButton = view.findViewById(R.id.anametplButton1);
		menuButton.setOnClickListener(new MenuClickListener(context, textInput));

		// Cancel gets a null listener, so it runs no code of its own; save and reset act only
		// through their listener classes.
		AlertDialog dialog = new AlertDialog.Builder(context)
			.b(view)
			.a(R.string.apk_template)
			.a(R.string.save, new SaveClickListener(textInput, context, helper))
			.c(R.string.search_reset, new ResetClickListener(context))
			.b(R.string.cancel, (DialogInterface.OnClickListener) null)
			.b();
		// STATE_VISIBLE brings the keyboard up as soon as the dialog opens.
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

		dialog.setOnShowListener(new ShowFocusListener(textInput));

		dialog.show();
	}

	private boolean shouldShowTemplate() {
		return true;
	}

	class ClearHistoryLongClickListener implements View.OnLongClickListener {

		private final SearchHistory helper;

		private final ImageView icon;

		private final Context context;

		ClearHistoryLongClickListener(SearchHistory helper, ImageView icon, Context context) {
			this.helper = helper;
			this.icon = icon;
			this.context = context;
		}

		@Override
		public boolean onLongClick(View v) {
			// Clearing is deferred to a confirmation; the runnable runs only if the user chooses
			// yes.
			ClearHistoryRunnable clear = new ClearHistoryRunnable(helper, icon);
			new DialogHelper(context)
				.setMessage(R.string.clear_history)
				.setPositiveButton(R.string.yes, clear)
				.setNegativeButton(R.string.cancel).show();
			// Returning true consumes the long press, so ExpandClickListener does not also fire.
			return true;
		}

		class ClearHistoryRunnable implements Runnable {

			private final SearchHistory helper;

			private final ImageView icon;

			ClearHistoryRunnable(SearchHistory helper, ImageView icon) {
				this.helper = helper;
				this.icon = icon;
			}

			@Override
			public void run() {
				// Hides the icon after clearing, keeping the same rule as onClick: no history
				// means no expander.
				helper.clear();
				icon.setVisibility(View.GONE);
			}

		}

	}

	class ExpandClickListener implements View.OnClickListener {

		private final SearchHistory helper;

		private final ImageView icon;

		private final EditText text;

		ExpandClickListener(SearchHistory helper, ImageView icon, EditText text) {
			this.helper = helper;
			this.icon = icon;
			this.text = text;
		}

		@Override
		public void onClick(View v) {
			helper.show(icon, text);
		}

	}

	class MenuClickListener implements View.OnClickListener {

		private final Context context;

		private final EditText text;

		MenuClickListener(Context context, EditText text) {
			this.context = context;
			this.text = text;
		}

		@Override
		public void onClick(View v) {
			PopupMenu menu = new PopupMenu(context, v);
			// Only the stored value "0" picks LEFT; the default "1" and any other value pick
			// RIGHT.
			menu.a(Prefs.getString(context, "menu_position", "1").equals("0") ? Gravity.LEFT : Gravity.RIGHT);
			for (int i = 0; i < Toaster.menuItems.length; i++) {
				// Item ids run from 1100, so the third entry gets 1102. Every item gets its own
				// listener bound to the same EditText.
				menu.getMenu().add(0, 1100 + i, 0, Toaster.menuItems[i]).setOnMenuItemClickListener(new MenuItemClickListener(text));
			}
			menu.c();
		}

		class MenuItemClickListener implements MenuItem.OnMenuItemClickListener {

			private final EditText text;

			MenuItemClickListener(EditText text) {
				this.text = text;
			}

			@Override
			public boolean onMenuItemClick(MenuItem menuItem) {
				// The item's title text is what gets inserted, so the menu labels are the exact
				// tokens placed in the template.
				String item = menuItem.getTitle().toString();
				Toaster.insertText(text, (CharSequence) item);
				return true;
			}

		}

	}

	class ResetClickListener implements DialogInterface.OnClickListener {

		private final Context context;

		ResetClickListener(Context context) {
			this.context = context;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Resetting neither touches the history nor updates the open field; only the stored
			// preference changes.
			Prefs.putString(context, "apk_name_tpl", "{LABEL}_v{VERSION}({CODE})");
			dialog.dismiss();
		}

	}

	class SaveClickListener implements DialogInterface.OnClickListener {

		private final EditText text;

		private final Context context;

		private final SearchHistory helper;

		SaveClickListener(EditText text, Context context, SearchHistory helper) {
			this.text = text;
			this.context = context;
			this.helper = helper;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// The text is stored verbatim, even when empty, and the same string is appended to the
			// history.
			String value = text.getText().toString();
			Prefs.putString(context, "apk_name_tpl", value);
			helper.add(value);
			dialog.dismiss();
		}

	}

	class ShowFocusListener implements DialogInterface.OnShowListener {

		private final EditText text;

		ShowFocusListener(EditText text) {
			this.text = text;
		}

		@Override
		public void onShow(DialogInterface dialog) {
			text.requestFocus();
			// Selecting all lets the first keystroke replace the whole template.
			text.selectAll();
		}

	}

}
