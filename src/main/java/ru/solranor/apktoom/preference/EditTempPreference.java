/*
 * Shows a dialog for editing the template that names output APKs and keeps it in the app setting
 * "apk_name_tpl". onClick builds the dialog with the stored template in an EditText, a history
 * icon and a menu button, and hands those views to small listener classes. The icon opens a
 * dropdown of past templates from SearchHistory, and a long press offers to clear that history.
 * The menu button inserts menu titles into the text. Save stores the text and adds it to history,
 * while reset writes the built-in default.
 */
package ru.solranor.apktoom.preference;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;

import ru.solranor.apktoom.R;
import ru.solranor.apktoom.util.AlertDialogHelper;
import ru.solranor.apktoom.util.AppSettings;
import ru.solranor.apktoom.util.Toaster;
import ru.solranor.apktoom.util.text.SearchHistory;

public class EditTempPreference extends CustomPreference {

	public EditTempPreference(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
	}

	@Override
	protected void onClick() {
		// isTemplateAllowed always returns true, so the dialog opens on every click.
		if (isTemplateAllowed()) {
			Context context = getContext();
			LayoutInflater inflater = LayoutInflater.from(context);
			// The stored template goes into the field; the same default string appears below as
			// the hint and as the reset value, so all three should be changed together.
			String tpl = AppSettings.getPrefString(context, "apk_name_tpl", "{LABEL}_v{VERSION}({CODE})");
			View view = inflater.inflate(R.layout.aname_tpl, null);
			EditText v = (EditText) view.findViewById(R.id.anametplEditText1);
			v.setText(tpl);
			v.setHint("{LABEL}_v{VERSION}({CODE})");
			// The "apk_name" history is shared by the icon's dropdown, the long-press clear and
			// the save button, so they all act on the same list.
			SearchHistory history = new SearchHistory(context, "apk_name");
			ImageView collapse = (ImageView) view.findViewById(R.id.anametplImageView1);
			collapse.setClickable(true);
			if (AppSettings.lightTheme) {
				collapse.setImageResource(R.drawable.ic_collapse);
			} else {
				collapse.setImageResource(R.drawable.ic_collapse_dark);
			}
			// With no saved templates the icon is hidden from the start; ClearHistoryTask hides it
			// the same way after clearing.
			if (history.getItems().isEmpty()) {
				collapse.setVisibility(View.GONE);
			}
			collapse.setOnClickListener(new IconClickListener(history, collapse, v));
			collapse.setOnLongClickListener(new IconLongClickListener(history, collapse, context));
			Button menu = (Button) view.findViewById(R.id.anametplButton1);
			menu.setOnClickListener(new MenuButtonListener(context, v));
			AlertDialog.Builder builder = new AlertDialog.Builder(context)
					 .setView(view)
					 .setTitle(R.string.apk_template)
					 .setPositiveButton(R.string.save, new SaveTemplateListener(v, context, history))
					 .setNeutralButton(R.string.search_reset, new ResetTemplateListener(context))
					 .setNegativeButton(R.string.cancel, (DialogInterface.OnClickListener) null);
			AlertDialog dia = builder.create();
			dia.getWindow().setSoftInputMode(4);
			// Focus and selection are set once the dialog is showing, so typing replaces the whole
			// template at once.
			dia.setOnShowListener(new TemplateShowListener(v));
			dia.show();
		}
	}

	private boolean isTemplateAllowed() {
		return true;
	}
	
	class SaveTemplateListener implements DialogInterface.OnClickListener
	{
		private final EditTempPreference this$0 = EditTempPreference.this;
		private final EditText val$etv;
		private final Context val$context;
		private final SearchHistory val$history;

		SaveTemplateListener(EditText v, Context ctx, SearchHistory h) {
			val$etv = v;
			val$context = ctx;
			val$history = h;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			String tpl = val$etv.getText().toString();
			AppSettings.setPrefString(val$context, "apk_name_tpl", tpl);
			val$history.add(tpl);
			dialog.dismiss();
		}
		
	}

	class ResetTemplateListener implements DialogInterface.OnClickListener
	{
		private final EditTempPreference this$0 = EditTempPreference.this;
		private final Context val$context;

		ResetTemplateListener(Context ctx) {
			val$context = ctx;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			AppSettings.setPrefString(val$context, "apk_name_tpl", "{LABEL}_v{VERSION}({CODE})");
			dialog.dismiss();
		}
		
	}
	
	class TemplateShowListener implements DialogInterface.OnShowListener
	{
		private final EditTempPreference this$0 = EditTempPreference.this;
		private final EditText val$etv;

		TemplateShowListener(EditText v) {
			val$etv = v;
		}

		@Override
		public void onShow(DialogInterface dialog) {
			val$etv.requestFocus();
			val$etv.selectAll();
		}
		
	}

	class IconClickListener implements View.OnClickListener
	{
		private final EditTempPreference this$0 = EditTempPreference.this;
		private final SearchHistory val$history;
		private final ImageView val$collapse;
		private final EditText val$etv;

		IconClickListener(SearchHistory h, ImageView coll, EditText v) {
			val$history = h;
			val$collapse = coll;
			val$etv = v;
		}

		@Override
		public void onClick(View v) {
			val$history.showDropdown(val$collapse, val$etv);
		}
		
	}

	class IconLongClickListener implements View.OnLongClickListener
	{
		private final EditTempPreference this$0 = EditTempPreference.this;
		private final SearchHistory val$history;
		private final ImageView val$collapse;
		private final Context val$context;

		IconLongClickListener(SearchHistory h, ImageView coll, Context ctx) {
			val$history = h;
			val$collapse = coll;
			val$context = ctx;
		}

		@Override
		public boolean onLongClick(View v) {
			Runnable viz = new ClearHistoryTask(val$history, val$collapse);
			new AlertDialogHelper(val$context)
				.setMessageResource(R.string.clear_history)
				.setPositiveButton(R.string.yes, viz)
				.setNegativeButtonText(R.string.cancel)
				.show();
			return true;
		}

		class ClearHistoryTask implements Runnable
		{
			private final EditTempPreference.IconLongClickListener this$1 = IconLongClickListener.this;
			private final SearchHistory val$history;
			private final ImageView val$collapse;

			ClearHistoryTask(SearchHistory h, ImageView coll) {
				val$history = h;
				val$collapse = coll;
			}

			@Override
			public void run() {
				// The icon is hidden after clearing because there is nothing left to show, the
				// same rule onClick applies at start.
				val$history.clear();
				val$collapse.setVisibility(View.GONE);
			}
			
		}
		
	}

	class MenuButtonListener implements View.OnClickListener
	{
		private final EditTempPreference this$0 = EditTempPreference.this;
		private final Context val$context;
		private final EditText val$etv;

		MenuButtonListener(Context ctx, EditText v) {
			val$context = ctx;
			val$etv = v;
		}

		@Override
		public void onClick(View v) {
			PopupMenu pMenu = new PopupMenu(val$context, v);
			String menuPos = AppSettings.getPrefString(val$context, "menu_position", "1");
			// The "menu_position" setting picks the side: "0" puts the menu on the left, and any
			// other value, including the default "1", puts it on the right.
			pMenu.setGravity(menuPos.equals("0") ? Gravity.LEFT : Gravity.RIGHT);
			// Item ids start at 1100
			for (int i = 0; i < Toaster.menuItems.length; i++) {
				pMenu.getMenu().add(0, i + 1100, 0, Toaster.menuItems[i])
					.setOnMenuItemClickListener(new MenuItemClickListener(val$etv));
			}
			pMenu.show();
		}

		class MenuItemClickListener implements MenuItem.OnMenuItemClickListener
		{
			private final EditTempPreference.MenuButtonListener this$1 = EditTempPreference.MenuButtonListener.this;
			private final EditText val$etv;

			MenuItemClickListener(EditText v) {
				val$etv = v;
			}

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// The item's title is the text inserted into the template field, at a place that
				// Toaster.insertText decides.
				String title = item.getTitle().toString();
				Toaster.insertText(val$etv, (CharSequence) title);
				return true;
			}
			
		}
		
	}
	
}
