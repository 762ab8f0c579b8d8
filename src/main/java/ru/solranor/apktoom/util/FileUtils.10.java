package ru.solranor.apktoom.util;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

import ru.solranor.apktoom.R;
import ru.solranor.apktoom.fragment.apps.FileBrowser;
import ru.solranor.apktoom.task.FileMenuTask;
import ru.solranor.apktoom.task.OptimizeTask;
import ru.solranor.apktoom.task.SplitArchTask;
import ru.solranor.apktoom.util.text.SearchHistory;

public class FileUtils {

	private static final String[] IMAGE_EXTENSIONS = { "gif", "png", "jpg", "jpeg", "bmp", "webp" };

	static class FileTaskMenuListener implements MenuItem.OnMenuItemClickListener {
		private final Context context;
		private final File file;

		FileTaskMenuListener(Context context, File file) {
			this.context = context;
			this.file = file;
		}

		@Override
		public boolean onMenuItemClick(MenuItem item) {
			try {
				// THREAD_POOL_EXECUTOR runs tasks in parallel. If the pool refuses the task, the
				// user is asked to try again instead of the app crashing.
				new FileMenuTask(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, file);
			} catch (RejectedExecutionException e) {
				Toaster.show(context, R.string.error_try_again);
			}
			return true;
		}

	}

	static class ImportSchemeMenuListener implements MenuItem.OnMenuItemClickListener {
		private final Context context;
		private final File file;

		ImportSchemeMenuListener(Context context, File file) {
			this.context = context;
			this.file = file;
		}

		@Override
		public boolean onMenuItemClick(MenuItem item) {
			ImportSchemeRunnable runnable = new ImportSchemeRunnable(context, file);
			// The import runs only if the user confirms. Cancel does nothing.
			new AlertDialogHelper(context)
				.setMessage(context.getString(R.string.import_scheme_confirm, file.getAbsolutePath()))
				.setPositiveButton(R.string.yes, runnable)
				.setNegativeButtonText(R.string.cancel)
				.show();
			return true;
		}

		static class ImportSchemeRunnable implements Runnable {
			private final Context context;
			private final File file;

			ImportSchemeRunnable(Context context, File file) {
				this.context = context;
				this.file = file;
			}

			@Override
			public void run() {
				new SchemeImporter().importScheme(context, file);
			}

		}

	}

	static class ArchSelectionListener implements DialogInterface.OnClickListener {
		private final int[] select;
		private final Context context;
		private final FileBrowser fileBrowser;
		private final File input;

		ArchSelectionListener(int[] select, Context context, FileBrowser fileBrowser, File input) {
			this.select = select;
			this.context = context;
			this.fileBrowser = fileBrowser;
			this.input = input;
		}

		@Override
		public void onClick(DialogInterface dInterface, int p2) {
			// Despite its name, this list collects the checked entries, and those are what
			// SplitArchTask receives.
			List<String> exclude = new ArrayList<>();
			// The cast requires the dialog to be the androidx AlertDialog.
			ListView listView = ((AlertDialog)dInterface).getListView();
			for (int i = 0; i < listView.getCount(); i ++) {
				if (listView.isItemChecked(i)) exclude.add((String) listView.getItemAtPosition(i));
			}
			// With nothing checked, the dialog closes and no task is started.
			if (exclude.isEmpty()) dInterface.dismiss();
			else {
				// Setting select[1] to 3 makes the signature confirm listener store the raw
				// spinner position in select[0], since it adds 3 and then subtracts select[1].
				select[1] = 3;
				ArchTaskRunnable task = new ArchTaskRunnable(context, fileBrowser, exclude, select, input);
				showSignatureDialog(context, select, task, (Runnable) null);
				dInterface.dismiss();
			}
		}

		static class ArchTaskRunnable implements Runnable {
			private final Context context;
			private final FileBrowser fileBrowser;
			private final List<String> exclude;
			private final int[] select;
			private final File input;

			ArchTaskRunnable(Context context, FileBrowser fileBrowser, List<String> exclude, int[] select, File input) {
				this.context = context;
				this.fileBrowser = fileBrowser;
				this.exclude = exclude;
				this.select = select;
				this.input = input;
			}

			@Override
			public void run() {
				try {
					// select[0] is read only when the runnable runs, not when it is built. This
					// lets it see the value the signature confirm listener writes into the shared
					// array just before posting it.
					new SplitArchTask(context, fileBrowser, exclude, select[0]).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, input);
				} catch (RejectedExecutionException e) {
					Toaster.show(context, R.string.error_try_again);
				}
			}

		}

	}

	static class ArchListShowListener implements DialogInterface.OnShowListener {
		private final AlertDialog dialog;
		private final List<String> exclude;
		private final Context context;

		ArchListShowListener(AlertDialog dialog, List<String> exclude, Context context) {
			this.dialog = dialog;
			this.exclude = exclude;
			this.context = context;
		}

		@Override
		public void onShow(DialogInterface dInterface) {
			// The buttons and list exist only once the dialog is shown, which is why setup happens
			// here.
			Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
			ListView listView = dialog.getListView();
			boolean enable = false;
			for (int i = 0; i < listView.getCount(); i++) {
				String key = (String)listView.getItemAtPosition(i);
				// An entry starts checked unless it is in exclude. The positive button stays
				// disabled until at least one entry is checked.
				boolean check = !exclude.contains(key);
				listView.setItemChecked(i, check);
				if (check) enable = true;
			}
			button.setEnabled(enable);
			listView.setOnItemClickListener(new ArchItemClickListener(listView, exclude, button, context));

			Button allNone = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
			// A listener set directly on the button replaces the dialog's own handling, so
			// pressing it does not close the dialog.
			allNone.setOnClickListener(new SelectAllClickListener(listView, exclude, button, context));
			allNone.setOnLongClickListener(new ClearAllLongClickListener(listView, exclude, context, button));
		}

		static class ArchItemClickListener implements AdapterView.OnItemClickListener {
			private final ListView listView;
			private final List<String> exclude;
			private final Button button;
			private final Context context;

			ArchItemClickListener(ListView listView, List<String> exclude, Button button, Context context) {
				this.listView = listView;
				this.exclude = exclude;
				this.button = button;
				this.context = context;
			}

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// This rebuilds exclude from the whole check state, not just the clicked row. The
				// contains check keeps keys unique, and removing an absent key does nothing.
				boolean enable = false;
				for (int i = 0; i < listView.getCount(); i++) {
					String key = (String)listView.getItemAtPosition(i);
					if (listView.isItemChecked(i)) {
						exclude.remove(key);
						enable = true;
					} else {
						if (!exclude.contains(key)) exclude.add(key);
					}
				}
				button.setEnabled(enable);
				// The exclusion list is saved on every change, so the stored setting always
				// matches the dialog.
				AppSettings.put(context, "exclude_arch", new org.d.a_2(exclude).toString());
			}
		}

		static class SelectAllClickListener implements View.OnClickListener {
			private final ListView listView;
			private final List<String> exclude;
			private final Button button;
			private final Context context;

			SelectAllClickListener(ListView listView, List<String> exclude, Button button, Context context) {
				this.listView = listView;
				this.exclude = exclude;
				this.button = button;
				this.context = context;
			}

			@Override
			public void onClick(View p1) {
				boolean enable = false;
				for (int i = 0; i < listView.getCount(); i++) {
					String key = (String)listView.getItemAtPosition(i);
					boolean check = listView.isItemChecked(i);
					// This inverts each entry rather than checking all of them. The positive
					// button is enabled if any entry was unchecked before the press.
					listView.setItemChecked(i, !check);
					if (!check) {
						exclude.remove(key);
						enable = true;
					} else {
						if (!exclude.contains(key)) exclude.add(key);
					}
				}
				button.setEnabled(enable);
				AppSettings.put(context, "exclude_arch", new org.d.a_2(exclude).toString());
			}
		}

		static class ClearAllLongClickListener implements View.OnLongClickListener {
			private final ListView listView;
			private final List<String> exclude;
			private final Context context;
			private final Button button;

			ClearAllLongClickListener(ListView listView, List<String> exclude, Context context, Button button) {
				this.listView = listView;
				this.exclude = exclude;
				this.context = context;
				this.button = button;
			}

			@Override
			public boolean onLongClick(View p1) {
				// This checks every entry and drops those keys from exclude. Keys in exclude that
				// are not in the list stay saved.
				for (int i = 0; i < listView.getCount(); i++) {
					String key = (String)listView.getItemAtPosition(i);
					exclude.remove(key);
					listView.setItemChecked(i, true);
				}
				AppSettings.put(context, "exclude_arch", new org.d.a_2(exclude).toString());
				button.setEnabled(true);
				// Returning true consumes the long press.
				return true;
			}
		}

	}

	static class LaunchTaskRunnable implements Runnable {
		private final Context context;
		private final int[] select;
		private final File input;

		LaunchTaskRunnable(Context context, int[] select, File input) {
			this.context = context;
			this.select = select;
			this.input = input;
		}

		@Override
		public void run() {
			try {
				// select[0] is read at run time from the shared array, so it holds the signature
				// index stored by the confirm listener.
				new OptimizeTask(context, false, select[0]).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, input);
			} catch (RejectedExecutionException e) {
				Toaster.show(context, R.string.error_try_again);
			}
		}

	}

	static class ArchiveSignTaskRunnable implements Runnable {
		private final Context context;
		private final int[] select;
		private final File input;

		ArchiveSignTaskRunnable(Context context, int[] select, File input) {
			this.context = context;
			this.select = select;
			this.input = input;
		}

		@Override
		public void run() {
			try {
				new OptimizeTask(context, true, select[0]).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, input);
			} catch (RejectedExecutionException e) {
				Toaster.show(context, R.string.error_try_again);
			}
		}

	}

	static class CheckBoxStateListener implements View.OnClickListener {
		private final CheckBox checkBox;
		private final int[] select;

		CheckBoxStateListener(CheckBox checkBox, int[] select) {
			this.checkBox = checkBox;
			this.select = select;
		}

		@Override
		public void onClick(View p1) {
			// select[2] holds the aapt2 checkbox state as 0 or 1
			if (checkBox.isChecked()) select[2] = 1;
			else select[2] = 0;
		}

	}

	static class DefaultKeyLongClickListener implements View.OnLongClickListener {
		private final String[] keys;
		private final Context context;
		private final Spinner spinner;
		private final String[] items;

		DefaultKeyLongClickListener(String[] keys, Context context, Spinner spinner, String[] items) {
			this.keys = keys;
			this.context = context;
			this.spinner = spinner;
			this.items = items;
		}

		@Override
		public boolean onLongClick(View p1) {
			// This is a linear search for the current default key. If it is not found, index ends
			// at -1, so the choice list opens with nothing checked.
			int index = 0;
			while (true) {
				if (index >= keys.length) {
					index = -1;
					break;
				}
				if (keys[index].equals(AppSettings.defaultKey)) {
					break;
				}
				index++;
			}
			new AlertDialog.Builder(context).a(R.string.default_key)
				.setSingleChoiceItems(keys, index, new DefaultKeySelectListener(context, keys, spinner, items))
				.a(R.string.cancel, (DialogInterface.OnClickListener) null).b().show();
			return true;
		}

		static class DefaultKeySelectListener implements DialogInterface.OnClickListener {
			private final Context context;
			private final String[] keys;
			private final Spinner spinner;
			private final String[] items;

			DefaultKeySelectListener(Context context, String[] keys, Spinner spinner, String[] items) {
				this.context = context;
				this.keys = keys;
				this.spinner = spinner;
				this.items = items;
			}

			@Override
			public void onClick(DialogInterface dInterface, int p2) {
				// The stored value and the static field are both updated before prepareKeys runs.
				AppSettings.put(context, "default_key", keys[p2]);
				AppSettings.defaultKey = keys[p2];
				try {
					AppSettings.prepareKeys(context.getAssets(), context.getFilesDir());
					String defaultFile = context.getString(R.string.default_signature_file);
					int selected = spinner.getSelectedItemPosition();
					int i = 0;
					// This finds the first entry starting with the default signature label,
					// relabels it as label plus " (key)", and selects it. With no such entry, the
					// current spinner selection is kept. The items array is changed in place, so
					// the caller's array changes too.
					while (true) {
						if (i >= items.length) {
							i = selected;
							break;
						}
						// Update the label of the default signature entry with the chosen key
						if (items[i].startsWith(defaultFile)) {
							items[i] = defaultFile + " (" + AppSettings.defaultKey + ")";
							break;
						}
						i++;
					}
					ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, items);
					spinner.setAdapter(adapter);
					spinner.setSelection(i);
				} catch (Exception e) {
					Toaster.show(context, R.string.error);
				}
				dInterface.dismiss();
			}

		}

	}

	static class PostRunClickListener implements DialogInterface.OnClickListener {
		private final Runnable runnable;

		PostRunClickListener(Runnable runnable) {
			this.runnable = runnable;
		}

		@Override
		public void onClick(DialogInterface dInterface, int p2) {
			// new Handler() binds to the current thread's looper. The runnable runs after this
			// callback returns, at least 100 ms later. A null runnable does nothing.
			if (runnable != null) new Handler().postDelayed(runnable, 100);
		}

	}

	static class SignatureConfirmListener implements DialogInterface.OnClickListener {
		private final int[] select;
		private final Spinner spinner;
		private final Context context;
		private final boolean aapt2Option;
		private final RadioButton aapt2Radio;
		private final Runnable runnable;

		SignatureConfirmListener(int[] select, Spinner spinner, Context context, boolean aapt2Option, RadioButton aapt2Radio, Runnable runnable) {
			this.select = select;
			this.spinner = spinner;
			this.context = context;
			this.aapt2Option = aapt2Option;
			this.aapt2Radio = aapt2Radio;
			this.runnable = runnable;
		}

		@Override
		public void onClick(DialogInterface dInterface, int p2) {
			// The stored index is the spinner position shifted by 3 minus select[1]. With
			// select[1] = 3 it equals the spinner position (position 2 gives 2). With select[1] =
			// 0 it is three higher (position 2 gives 5). select[1] must be set before this dialog
			// is confirmed.
			select[0] = spinner.getSelectedItemPosition() + 3 - select[1];
			AppSettings.put(context, "selected_signature", select[0]);
			if (aapt2Option) {
				boolean checked = aapt2Radio.isChecked();
				// This is a single shared static instance. The path field and the number 2 or 1
				// are always set together, so they follow the radio choice.
				a.a.d_2 options = a.a.d_2.t;
				if (checked) {
					options.r = AppSettings.aapt2Path;
					options.s = 2;
				} else {
					options.r = AppSettings.aaptPath;
					options.s = 1;
				}
				AppSettings.put(context, "use_aapt2", checked);
				AppSettings.useAapt2 = checked;
			}
			if (runnable != null) new Handler().postDelayed(runnable, 100);
		}

	}

	static class ActionOnShowListener implements DialogInterface.OnShowListener {
		private final int action;
		private final AlertDialog dialog;
		private final Context context;

		ActionOnShowListener(int action, AlertDialog dialog, Context context) {
			this.action = action;
			this.dialog = dialog;
			this.context = context;
		}

		@Override
		public void onShow(DialogInterface dInterface) {
			// With action 0 the neutral button keeps its default behaviour. Otherwise it opens an
			// options dialog without closing this one.
			if (action != 0) {
				dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new OptionsButtonClickListener(action, context));
			}
		}

		static class OptionsButtonClickListener implements View.OnClickListener {
			private final int action;
			private final Context context;

			OptionsButtonClickListener(int action, Context context) {
				this.action = action;
				this.context = context;
			}

			@Override
			public void onClick(View p1) {
				// 2 and 3 open the same options dialog, but with setting keys unprefixed or
				// prefixed with "enc_". Other values do nothing.
				switch (action) {
					case 1:
						FileUtils.showOptimizationDialog(context);
						break;
					case 2:
						FileUtils.showAapt2OptionsDialog(context, "");
						break;
					case 3:
						FileUtils.showAapt2OptionsDialog(context, "enc_");
						break;
					default:
						break;
				}
			}

		}

	}

	static class CancelRunnableListener implements DialogInterface.OnCancelListener {
		private final Runnable runnable;

		CancelRunnableListener(Runnable runnable) {
			this.runnable = runnable;
		}

		@Override
		public void onCancel(DialogInterface dInterface) {
			if (runnable != null) new Handler().postDelayed(runnable, 100);
		}

	}

	static class EncryptNoticeDismissListener implements DialogInterface.OnClickListener {
		private final Context context;

		EncryptNoticeDismissListener(Context context) {
			this.context = context;
		}

		@Override
		public void onClick(DialogInterface dInterface, int p2) {
			// This key name is what is stored, so changing its spelling leaves earlier saved
			// values unread.
			AppSettings.put(context, "encript_notice_dialog", false);
			dInterface.dismiss();
		}

	}

	static class OptimizationRulesSaveListener implements DialogInterface.OnClickListener {
		private final EditText editText;
		private final Context context;
		private final CheckBox over;
		private final CheckBox za;
		private final Spinner senl;

		OptimizationRulesSaveListener(EditText editText, Context context, CheckBox over, CheckBox za, Spinner senl) {
			this.editText = editText;
			this.context = context;
			this.over = over;
			this.za = za;
			this.senl = senl;
		}

		@Override
		public void onClick(DialogInterface dInterface, int p2) {
			try {
				String jsonString = editText.getText().toString();
				org.d.a_2 runnable = new org.d.a_2();
				// Each line becomes a separate element. split drops trailing empty lines, and
				// empty text yields one empty element.
				String[] temp = jsonString.split("\n");
				for (int i = 0; i < temp.length; i++) runnable.a(temp[i]);
				AppSettings.put(context, "optimization_rules", runnable.toString());
				AppSettings.put(context, "optimization_over", over.isChecked());
				AppSettings.put(context, "optimization_za", za.isChecked());
				AppSettings.put(context, "optimization_senl", senl.getSelectedItemPosition());
				Toaster.show(context, R.string.success);
			} catch (Exception e) {
				Toaster.show(context, R.string.error);
			}
			// Whether saving succeeded or failed, the dialog is cancelled, not dismissed, so any
			// cancel listener fires.
			dInterface.cancel();
		}

	}

	static class OptimizationResetListener implements DialogInterface.OnClickListener {
		private final Context context;

		OptimizationResetListener(Context context) {
			this.context = context;
		}

		@Override
		public void onClick(DialogInterface dInterface, int p2) {
			// Removing the keys makes later reads fall back to their defaults.
			AppSettings.remove(context, "optimization_rules");
			AppSettings.remove(context, "optimization_over");
			AppSettings.remove(context, "optimization_za");
			AppSettings.remove(context, "optimization_senl");
			dInterface.cancel();
		}
	}

	static class Aapt2OptionsToggleListener implements View.OnClickListener {
		private final EditText input1;
		private final EditText input2;
		private final TextView label1;
		private final TextView label2;
		private final ImageView icon1;
		private final ImageView icon2;

		Aapt2OptionsToggleListener(EditText input1, TextView label1, ImageView icon1, EditText input2, TextView label2, ImageView icon2) {
			this.input1 = input1;
			this.input2 = input2;
			this.label1 = label1;
			this.label2 = label2;
			this.icon1 = icon1;
			this.icon2 = icon2;
		}

		@Override
		public void onClick(View p1) {
			// The view must be a CheckBox. Ids other than the two boxes are ignored.
			boolean isChecked = ((CheckBox)p1).isChecked();
			switch (p1.getId()) {
				case R.id.aapt2optionsCheckBox1:
					input1.setEnabled(isChecked);
					label1.setEnabled(isChecked);
					icon1.setEnabled(isChecked);
					break;
				case R.id.aapt2optionsCheckBox2:
					input2.setEnabled(isChecked);
					label2.setEnabled(isChecked);
					icon2.setEnabled(isChecked);
					break;
			}
		}

	}

	static class DensityIconClickListener implements View.OnClickListener {
		private final SearchHistory helper;
		private final ImageView view;
		private final EditText editText;

		DensityIconClickListener(SearchHistory helper, ImageView view, EditText editText) {
			this.helper = helper;
			this.view = view;
			this.editText = editText;
		}

		@Override
		public void onClick(View p1) {
			helper.showDropdown(view, editText);
		}

	}

	static class ConfigIconClickListener implements View.OnClickListener {
		private final SearchHistory helper;
		private final ImageView view;
		private final EditText editText;

		ConfigIconClickListener(SearchHistory helper, ImageView view, EditText editText) {
			this.helper = helper;
			this.view = view;
			this.editText = editText;
		}

		@Override
		public void onClick(View p1) {
			helper.showDropdown(view, editText);
		}

	}

	static class Aapt2SaveListener implements DialogInterface.OnClickListener {
		private final Context context;
		private final String prefix;
		private final CheckBox checkBox1;
		private final EditText editText1;
		private final SearchHistory searchHistory1;
		private final CheckBox checkBox2;
		private final EditText editText2;
		private final SearchHistory searchHistory2;
		private final Spinner minSdk;
		private final Spinner targetSdk;

		Aapt2SaveListener(Context context, String prefix, CheckBox checkBox1, EditText editText1, SearchHistory searchHistory1, CheckBox checkBox2, EditText editText2, SearchHistory searchHistory2, Spinner minSdk, Spinner targetSdk) {
			this.context = context;
			this.prefix = prefix;
			this.checkBox1 = checkBox1;
			this.editText1 = editText1;
			this.searchHistory1 = searchHistory1;
			this.checkBox2 = checkBox2;
			this.editText2 = editText2;
			this.searchHistory2 = searchHistory2;
			this.minSdk = minSdk;
			this.targetSdk = targetSdk;
		}

		@Override
		public void onClick(DialogInterface p1, int p2) {
			AppSettings.put(context, prefix + "aapt2_densities_enable", checkBox1.isChecked());
			if (checkBox1.isChecked()) {
				// All whitespace is stripped, so "hdpi, xhdpi" is saved as "hdpi,xhdpi". The text
				// is saved and added to history only when its box is checked. Otherwise the
				// previously stored text stays.
				String text = editText1.getText().toString().replaceAll("\\s", "");
				AppSettings.put(context, prefix + "aapt2_target_densities", text);
				searchHistory1.add(text);
			}
			AppSettings.put(context, prefix + "aapt2_configurations_enable", checkBox2.isChecked());
			if (checkBox2.isChecked()) {
				String text = editText2.getText().toString().replaceAll("\\s", "");
				AppSettings.put(context, prefix + "aapt2_configurations_include", text);
				searchHistory2.add(text);
			}
			// Spinner positions are stored, not SDK numbers.
			AppSettings.put(context, prefix + "aapt2_minSdk", minSdk.getSelectedItemPosition());
			AppSettings.put(context, prefix + "aapt2_targetSdk", targetSdk.getSelectedItemPosition());
			Toaster.show(context, R.string.success);
			p1.cancel();
		}

	}

	static class Aapt2ResetListener implements DialogInterface.OnClickListener {
		private final Context context;
		private final String prefix;

		Aapt2ResetListener(Context context, String prefix) {
			this.context = context;
			this.prefix = prefix;
		}

		@Override
		public void onClick(DialogInterface dInterface, int p2) {
			// The prefix must match the one used when saving, or the other set of keys stays.
			AppSettings.remove(context, prefix + "aapt2_densities_enable");
			AppSettings.remove(context, prefix + "aapt2_target_densities");
			AppSettings.remove(context, prefix + "aapt2_configurations_enable");
			AppSettings.remove(context, prefix + "aapt2_configurations_include");
			AppSettings.remove(context, prefix + "aapt2_minSdk");
			AppSettings.remove(context, prefix + "aapt2_targetSdk");
			dInterface.cancel();
		}

	}

}
