/*
 * Supplies the listeners, filename filters and text watchers behind the app's file and APK
 * dialogs. They cover importing a framework or scheme, picking split APKs with the device's own
 * splits preselected, choosing the default signing key, picking an image through a file browser,
 * and saving an app icon as PNG. They also check package-name and number fields as the user types,
 * and turn the build dialog's fields into a configured QeBuildTask. State is shared in two ways:
 * static Prefs fields (showHidden, defaultKey, deviceAbi), and small arrays (Button[], Bitmap[])
 * that a listener receives when it is built and that get filled later by a show listener or an
 * image loader. Dialog buttons are reached only in onShow callbacks, because they do not exist
 * before the dialog is shown.
 */
package ru.solranor.apktool.util;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.FilenameFilter;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

import ru.solranor.apktool.MainActivity;
import ru.solranor.apktool.task.ImportFrameworkTask;
import ru.solranor.apktool.task.QeBuildTask;
import ru.solranor.apktool.view.CustomListView;
import ru.solranor.apktool.view.PermissionAdapter;
import ru.solranor.apktoom.R;

/**
 * Every nested class here is an inner class, not a static one, so each instance needs an enclosing
 * FileActions instance.
 */
public class FileActions {

		/**
		 * Menu action that imports the given file as a framework by starting ImportFrameworkTask
		 * on the shared thread pool, so it can run alongside other tasks instead of waiting on the
		 * serial executor.
		 */
		class ArchiveMenuListener implements MenuItem.OnMenuItemClickListener {

			private final Context context;
			private final File file;

			ArchiveMenuListener(Context context, File file) {
				this.context = context;
				this.file = file;
			}

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				try {
					new ImportFrameworkTask(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, file);
				} catch (RejectedExecutionException e) {
					// The pool throws RejectedExecutionException when it cannot take more work;
					// the user gets a retry toast instead of a crash.
					Toaster.showToast(context, R.string.error_try_again);
				}
				// Returning true marks the menu click as consumed.
				return true;
			}

		}

		/**
		 * Menu action that asks for confirmation, showing the file's absolute path, before
		 * importing a scheme; the import runs only from the positive button, through
		 * ImportRunnable.
		 */
		class ImportMenuListener implements MenuItem.OnMenuItemClickListener {

			private final Context context;
			private final File file;

			ImportMenuListener(Context context, File file) {
				this.context = context;
				this.file = file;
			}

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				ImportRunnable importRunnable = new ImportRunnable(context, file);
				new DialogHelper(context).setMessage(context.getString(R.string.import_scheme_confirm, file.getAbsolutePath())).setPositiveButton(R.string.yes, importRunnable).setNegativeButtonOnly(R.string.cancel).show();
				return true;
			}

			/**
			 * Deferred scheme import handed to DialogHelper as the positive-button action; it
			 * keeps its own context and file references.
			 */
			class ImportRunnable implements Runnable {

				private final Context context;
				private final File file;

				ImportRunnable(Context context, File file) {
					this.context = context;
					this.file = file;
				}

				@Override
				public void run() {
					new SchemeImporter().importScheme(context, file);
				}
			}
		}

		/**
		 * Runs when the split-APK selection dialog appears, because its buttons and list view are
		 * only reachable then; it preselects likely splits and wires up item taps and the neutral
		 * button.
		 */
		class ApkSelectDialogListener implements android.content.DialogInterface.OnShowListener {

			private final AlertDialog dialog;
			private final Context context;

			ApkSelectDialogListener(AlertDialog dialog, Context context) {
				this.dialog = dialog;
				this.context = context;
			}

			@Override
			public void onShow(DialogInterface dialogInterface) {
				// -1 is DialogInterface.BUTTON_POSITIVE.
				Button posButton = dialog.getButton(-1);
				ListView listView = dialog.getListView();
				// Everything is upper-cased so matching ignores case, and the ABI's dashes become
				// underscores, e.g. "arm64-v8a" becomes "ARM64_V8A", to match split file names.
				String lang = ApkUtils.getLanguageCode(context).toUpperCase();
				String abi = Prefs.deviceAbi.replace("-", "_").toUpperCase();
				String dpi = ApkUtils.getDensityName(context);
				boolean anyChecked = false;
				// Preselect the base APK and the splits matching the device language, ABI and density
				for (int i = 0; i < listView.getCount(); i++) {
					String itemUc = listView.getItemAtPosition(i).toString().toUpperCase();
					// "BASE.APK" must match exactly; other items match by suffix, e.g. with
					// language "en" the item "split_config.en.apk" becomes "SPLIT_CONFIG.EN.APK",
					// ends with ".EN.APK" and is checked.
					if (itemUc.equals("BASE.APK") || itemUc.endsWith(new StringBuffer().append(new StringBuffer().append(".").append(lang).toString()).append(".APK").toString()) || itemUc.endsWith(new StringBuffer().append(new StringBuffer().append(".").append(abi).toString()).append(".APK").toString()) || itemUc.endsWith(new StringBuffer().append(new StringBuffer().append(".").append(dpi).toString()).append(".APK").toString())) {
						listView.setItemChecked(i, true);
						anyChecked = true;
					}
				}
				// The positive button starts disabled unless some item was preselected, so an
				// empty selection cannot be confirmed.
				posButton.setEnabled(anyChecked);
				listView.setOnItemClickListener(new ItemClickListener(listView, posButton));
				// -3 is BUTTON_NEUTRAL; a tap inverts the selection and a long press selects
				// everything.
				Button neutralButton = dialog.getButton(-3);
				neutralButton.setOnClickListener(new SelectAllClickListener(listView, posButton));
				neutralButton.setOnLongClickListener(new SelectAllLongClickListener(listView, posButton));
			}

			/**
			 * After every tap, rescans the list and enables the positive button as soon as one
			 * checked item is found; it is disabled only when none are checked.
			 */
			class ItemClickListener implements AdapterView.OnItemClickListener {

				private final ListView listView;
				private final Button posButton;

				ItemClickListener(ListView listView, Button posButton) {
					this.listView = listView;
					this.posButton = posButton;
				}

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					for (int i = 0; i < listView.getCount(); i++) {
						if (listView.isItemChecked(i)) {
							posButton.setEnabled(true);
							return;
						}
					}
					posButton.setEnabled(false);
				}
			}

			/**
			 * Inverts each item's check state; the button is enabled only if at least one item
			 * went from unchecked to checked. With three items of which two are checked, one ends
			 * up checked and the button is enabled; with all three checked, none remain and it is
			 * disabled.
			 */
			class SelectAllClickListener implements View.OnClickListener {

				private final ListView listView;
				private final Button posButton;

				SelectAllClickListener(ListView listView, Button posButton) {
					this.listView = listView;
					this.posButton = posButton;
				}

				@Override
				public void onClick(View view) {
					boolean selected = false;
					for (int i = 0; i < listView.getCount(); i++) {
						boolean checked = listView.isItemChecked(i);
						listView.setItemChecked(i, !checked);
						if (!checked) {
							selected = true;
						}
					}
					posButton.setEnabled(selected);
				}
			}

			/**
			 * Checks every item and enables the positive button; returning true consumes the long
			 * press so the tap handler does not also invert the selection.
			 */
			class SelectAllLongClickListener implements View.OnLongClickListener {

				private final ListView listView;
				private final Button posButton;

				SelectAllLongClickListener(ListView listView, Button posButton) {
					this.listView = listView;
					this.posButton = posButton;
				}

				@Override
				public boolean onLongClick(View view) {
					for (int i = 0; i < listView.getCount(); i++) {
						listView.setItemChecked(i, true);
					}
					posButton.setEnabled(true);
					return true;
				}
			}
		}

		class VisibleFileFilter implements FilenameFilter {

			@Override
			public boolean accept(File file, String name) {
				// When Prefs.showHidden is set every name passes without looking at it; otherwise
				// names starting with a dot are rejected.
				return Prefs.showHidden || name.charAt(0) != '.';
			}
		}

		/**
		 * Accepts only entries whose name equals the stored name exactly, with case; the directory
		 * argument is ignored.
		 */
		class NameFilter implements FilenameFilter {

			private final String name;

			NameFilter(String name) {
				this.name = name;
			}

			@Override
			public boolean accept(File file, String name) {
				return name.equals(this.name);
			}
		}

		/**
		 * Long-press handler that opens a single-choice list of key names with the current
		 * Prefs.defaultKey preselected.
		 */
		class DefaultKeyLongClickListener2 implements View.OnLongClickListener {

			private final String[] items;
			private final Context context;
			private final Spinner spinner;
			private final String[] values;

			DefaultKeyLongClickListener2(String[] items, Context context, Spinner spinner, String[] values) {
				this.items = items;
				this.context = context;
				this.spinner = spinner;
				this.values = values;
			}

			@Override
			public boolean onLongClick(View view) {
				// Stays -1 when no name matches Prefs.defaultKey, and then no item is checked in
				// the list.
				int selected = -1;
				for (int i = 0; i < items.length; i++) {
					if (items[i].equals(Prefs.defaultKey)) {
						selected = i;
						break;
					}
				}
				new AlertDialog.Builder(context).a(R.string.default_key).setSingleChoiceItems(items, selected, new DefaultKeyClickListener(context, items, spinner, values)).a(R.string.cancel, (android.content.DialogInterface.OnClickListener) null).b().show();
				// Returning true consumes the long press.
				return true;
			}

			/**
			 * Applies the chosen key: stores it under "default_key", mirrors it into
			 * Prefs.defaultKey, extracts the keys again and relabels the default-signature entry
			 * of the signature spinner.
			 */
			class DefaultKeyClickListener implements DialogInterface.OnClickListener {

				private final Context context;
				private final String[] items;
				private final Spinner spinner;
				private final String[] values;

				DefaultKeyClickListener(Context context, String[] items, Spinner spinner, String[] values) {
					this.context = context;
					this.items = items;
					this.spinner = spinner;
					this.values = values;
				}

				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
					Prefs.save(context, "default_key", items[which]);
					Prefs.defaultKey = items[which];
					try {
						Prefs.extractKeys(context.getAssets(), context.getFilesDir());
						String prefix = context.getString(R.string.default_signature_file);
						// The spinner keeps its current position unless a default-signature entry
						// is found, in which case that entry gets selected.
						int i = spinner.getSelectedItemPosition();
						// Show the new default key name next to the default signature entry
						for (int j = 0; j < values.length; j++) {
							// Matching by prefix lets the relabel repeat: an entry "<prefix> (a)"
							// still starts with the prefix and becomes "<prefix> (b)". The values
							// array is changed in place, so anyone else holding it sees the new
							// label.
							if (values[j].startsWith(prefix)) {
								values[j] = new StringBuffer().append(new StringBuffer().append(new StringBuffer().append(prefix).append(" (").toString()).append(Prefs.defaultKey).toString()).append(")").toString();
								i = j;
								break;
							}
						}
						// A new adapter is built from the changed array, and the selection is set
						// again after it replaces the old one.
						ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, values);
						spinner.setAdapter(adapter);
						spinner.setSelection(i);
					} catch (Exception e) {
						// Any failure in extraction or relabeling only shows a generic error
						// toast; the dialog is dismissed in either case.
						Toaster.showToast(context, R.string.error);
					}
					dialogInterface.dismiss();
				}
			}
		}

		/**
		 * Keeps the "enabled" checkbox usable only while checkBox2 is checked, rechecking on each
		 * click of the view it is attached to.
		 */
		class CheckBoxDependencyListener implements View.OnClickListener {

			private final CheckBox enabled;
			private final CheckBox checkBox2;

			CheckBoxDependencyListener(CheckBox enabled, CheckBox checkBox2) {
				this.enabled = enabled;
				this.checkBox2 = checkBox2;
			}

			@Override
			public void onClick(View view) {
				enabled.setEnabled(checkBox2.isChecked());
			}
		}

		/**
		 * Saves the checkbox state under "qe_qicon" at once on every click, so no separate save
		 * step is needed.
		 */
		class QiconSaveListener implements View.OnClickListener {

			private final Context context;
			private final CheckBox checkBox;

			QiconSaveListener(Context context, CheckBox checkBox) {
				this.context = context;
				this.checkBox = checkBox;
			}

			@Override
			public void onClick(View view) {
				Prefs.save(context, "qe_qicon", checkBox.isChecked());
			}
		}

		/**
		 * Copies the text view's text as it is at the moment of the long press, not at
		 * construction.
		 */
		class CopyTextListener implements View.OnLongClickListener {

			private final Context context;
			private final TextView textView;

			CopyTextListener(Context context, TextView textView) {
				this.context = context;
				this.textView = textView;
			}

			@Override
			public boolean onLongClick(View view) {
				Toaster.copyToClipboard(context, textView.getText().toString());
				return true;
			}
		}

		/**
		 * Opens an image file browser in a dialog; the chosen image is loaded by ThumbnailLoader
		 * into bitmaps[0], the one-slot holder shared with whoever passed the array in, and shown
		 * as a preview.
		 */
		class ImagePickClickListener implements View.OnClickListener {

			private final Context context;
			private final Bitmap[] bitmaps;
			private final ImageView imageView;
			private final TextView textView;
			private final CheckBox checkBox;
			private final CheckBox checkBox2;

			ImagePickClickListener(Context context, Bitmap[] bitmaps, ImageView imageView, TextView textView, CheckBox checkBox, CheckBox checkBox2) {
				this.context = context;
				this.bitmaps = bitmaps;
				this.imageView = imageView;
				this.textView = textView;
				this.checkBox = checkBox;
				this.checkBox2 = checkBox2;
			}

			@Override
			public void onClick(View view) {
				ru.solranor.apktool.util.FileBrowser fl = new ru.solranor.apktool.util.FileBrowser(context);
				// The loader gets the browser itself so it can read the chosen path through
				// getPath.
				fl.setCallback(new ThumbnailLoader(bitmaps, fl, context, imageView, textView, checkBox, checkBox2));
				// Extensions are given without a leading dot.
				fl.setFilter(new String[] { "gif", "png", "jpg", "jpeg", "bmp", "webp" });
				fl.load();
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.a(fl.getTitleText());
				builder.b(fl);
				builder.a(R.string.cancel, (DialogInterface.OnClickListener) null);
				builder.a("/...", (DialogInterface.OnClickListener) null);
				builder.a(false);
				// Back is routed to BackKeyListener so it steps up through folders instead of
				// closing the dialog straight away.
				builder.setOnKeyListener(new BackKeyListener(fl));
				AlertDialog dialog = builder.b();
				// The neutral button is wired in onShow, since buttons exist only after showing; a
				// View click listener set there also stops the dialog's automatic dismissal on
				// that button.
				dialog.setOnShowListener(new PickerShowListener(dialog, context, fl));
				// The browser gets the dialog before it is shown.
				fl.setDialog(dialog);
				dialog.show();
			}

			class BackKeyListener implements DialogInterface.OnKeyListener {

				private final ru.solranor.apktool.util.FileBrowser fl;

				BackKeyListener(ru.solranor.apktool.util.FileBrowser fl) {
					this.fl = fl;
				}

				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					// Only a released, non-canceled back press counts, so one press acts once even
					// though both key down and key up arrive here.
					if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
						// Back goes one folder up; at the top it closes the dialog
						boolean handled = fl.goUp();
						if (!handled) {
							dialog.dismiss();
						}
						// At the top folder goUp returns false, so the dialog is dismissed and the
						// event is reported as not handled.
						return handled;
					}
					return false;
				}
			}

			class PickerShowListener implements DialogInterface.OnShowListener {

				private final AlertDialog dialog;
				private final Context context;
				private final ru.solranor.apktool.util.FileBrowser fl;

				PickerShowListener(AlertDialog dialog, Context context, ru.solranor.apktool.util.FileBrowser fl) {
					this.dialog = dialog;
					this.context = context;
					this.fl = fl;
				}

				@Override
				public void onShow(DialogInterface dialog) {
					this.dialog.getButton(-3).setOnClickListener(new ShowPopupListener(context, fl));
				}

				class ShowPopupListener implements View.OnClickListener {

					private final Context context;
					private final ru.solranor.apktool.util.FileBrowser fl;

					ShowPopupListener(Context context, ru.solranor.apktool.util.FileBrowser fl) {
						this.context = context;
						this.fl = fl;
					}

					@Override
					public void onClick(View view) {
						String[] volumes = FileActions.getStorageVolumes(context);
						// When no volumes are returned, no menu appears.
						if (volumes != null) {
							PopupMenu menu = new PopupMenu(context, view);
							for (int i = 0; i < volumes.length; i++) {
								// Item ids run from 1100 upward by index; each title is a volume
								// path that FileSelectListener reads back.
								menu.getMenu().add(0, i + 1100, 0, volumes[i]).setOnMenuItemClickListener(new FileSelectListener(fl));
							}
							menu.show();
						}
					}

					class FileSelectListener implements MenuItem.OnMenuItemClickListener {

						private final ru.solranor.apktool.util.FileBrowser fl;

						FileSelectListener(ru.solranor.apktool.util.FileBrowser fl) {
							this.fl = fl;
						}

						@Override
						public boolean onMenuItemClick(MenuItem item) {
							// The menu item's title is used directly as the directory to open.
							File file = new File(item.getTitle().toString());
							fl.openDir(file);
							return true;
						}
					}
				}
			}

			/**
			 * Loads the picked image, stores it in the shared bitmaps[0], shows it with its path,
			 * and reveals the two related checkboxes. If loadScaled throws, bitmaps[0] and the
			 * views keep their earlier state and only a toast appears.
			 */
			class ThumbnailLoader implements Runnable {

				private final Bitmap[] bitmaps;
				private final ru.solranor.apktool.util.FileBrowser fl;
				private final Context context;
				private final ImageView imageView;
				private final TextView textView;
				private final CheckBox checkBox;
				private final CheckBox checkBox2;

				ThumbnailLoader(Bitmap[] bitmaps, ru.solranor.apktool.util.FileBrowser fl, Context context, ImageView imageView, TextView textView, CheckBox checkBox, CheckBox checkBox2) {
					this.bitmaps = bitmaps;
					this.fl = fl;
					this.context = context;
					this.imageView = imageView;
					this.textView = textView;
					this.checkBox = checkBox;
					this.checkBox2 = checkBox2;
				}

				@Override
				public void run() {
					try {
						bitmaps[0] = ru.solranor.apktool.util.BitmapUtil.loadScaled(fl.getPath(), 192);
						BitmapDrawable bitmap = new BitmapDrawable(context.getResources(), bitmaps[0]);
						imageView.setImageDrawable(bitmap);
						textView.setText(fl.getPath());
						checkBox.setVisibility(View.VISIBLE);
						checkBox2.setVisibility(View.VISIBLE);
					} catch (Exception e) {
						Toaster.showToast(context, R.string.error);
					}
				}
			}

		}

		/**
		 * Saves the app's icon as a PNG in path and then refreshes the matching file list.
		 */
		class ExtractLongClickListener implements View.OnLongClickListener {

			private final Context context;
			private final String path;
			private final ApkInfo apk;
			private final String entry;
			private final ru.solranor.apktool.fragment.apps.FileBrowser callback;

			ExtractLongClickListener(Context context, String path, ApkInfo apk, String entry, ru.solranor.apktool.fragment.apps.FileBrowser callback) {
				this.context = context;
				this.path = path;
				this.apk = apk;
				this.entry = entry;
				this.callback = callback;
			}

			@Override
			public boolean onLongClick(View view) {
				// Builds "<label>_v<version>_<second path segment of entry>". For example, label
				// "My App", version "1.2" and entry "res/icon.png" give "My App_v1.2_icon.png".
				String baseName = new StringBuffer()
					.append(new StringBuffer()
					.append(new StringBuffer()
					.append(new StringBuffer()
					.append(apk.getLabel()).append("_v").toString())
					.append(apk.getVersionName()).toString())
					.append("_").toString())
					.append(entry.split("/")[1]).toString();
				baseName = Toaster.sanitizeFileName(baseName);
				// Whitespace becomes underscores after sanitizing, e.g. "My App" becomes "My_App";
				// the final name comes from getUniqueFileName with ".png" as the extension.
				String name = FileActions.getUniqueFileName(context, path, baseName.replaceAll("\\s", "_"), ".png", 0);
				File file = ru.solranor.apktool.util.BitmapUtil.save(ru.solranor.apktool.util.BitmapUtil.toBitmap(apk.getIcon()), new File(path, name));
				Toaster.showMessage(context, context.getString(R.string.extraction, file.getAbsolutePath()));
				// The given fragment browser is refreshed when there is one; otherwise the main
				// activity's file list is refreshed, so the new file appears.
				if (callback != null) {
					callback.refresh();
				} else {
					MainActivity.getInstance().refreshFiles();
				}
				return true;
			}
		}

		/**
		 * Checks a package-style identifier on every edit: it clears old red spans and re-enables
		 * the button, then colors all the text red and disables the button when the text is
		 * non-empty and either longer than 127 characters or contains anything but letters,
		 * digits, dots and underscores. Empty text is accepted; "com.example-app" fails on the
		 * dash.
		 */
		class IdentifierTextWatcher implements TextWatcher {

			private final Button[] posButton;

			IdentifierTextWatcher(Button[] posButton) {
				this.posButton = posButton;
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				Toaster.removeSpans(s, ForegroundColorSpan.class);
				// The button slot is filled only once the dialog is shown, so edits made before
				// that only change colors.
				if (posButton[0] != null) {
					posButton[0].setEnabled(true);
				}
				if (s.length() != 0 && (s.length() > 127 || !s.toString().matches("[a-zA-Z0-9\\._]+"))) {
					s.setSpan(new ForegroundColorSpan(Color.RED), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					if (posButton[0] != null) {
						posButton[0].setEnabled(false);
					}
				}
			}
		}

		/**
		 * Same pattern as IdentifierTextWatcher, but text is valid when Integer.parseInt accepts
		 * it: "-5" and "42" pass, while "12a" fails, and so does "3000000000" because it overflows
		 * int.
		 */
		class NumericTextWatcher implements TextWatcher {

			private final Button[] posButton;

			NumericTextWatcher(Button[] posButton) {
				this.posButton = posButton;
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				Toaster.removeSpans(s, ForegroundColorSpan.class);
				if (posButton[0] != null) {
					posButton[0].setEnabled(true);
				}
				if (s.length() != 0) {
					try {
						Integer.parseInt(s.toString());
					} catch (Exception e) {
						s.setSpan(new ForegroundColorSpan(Color.RED), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						if (posButton[0] != null) {
							posButton[0].setEnabled(false);
						}
					}
				}
			}
		}

		/**
		 * On confirm, collects the build dialog's fields, turns unchanged values into null or 0,
		 * configures a QeBuildTask and runs it on the APK with an output path inside a new
		 * temporary folder.
		 */
		class BuildConfirmListener implements android.content.DialogInterface.OnClickListener {

			private final String directory;
			private final Context context;
			private final EditText nameInput;
			private final ApkInfo info;
			private final EditText packageInput;
			private final EditText versionNameInput;
			private final EditText numberInput;
			private final int itemCount;
			private final Spinner firstSpinner;
			private final Spinner secondSpinner;
			private final Spinner signatureSpinner;
			private final ru.solranor.apktool.fragment.apps.FileBrowser chooser;
			private final Spinner typeSpinner;
			private final CheckBox checkOne;
			private final CheckBox checkTwo;
			private final CheckBox checkThree;
			private final CheckBox checkFour;
			private final Bitmap[] icons;
			private final CheckBox checkFive;
			private final CheckBox checkSix;
			private final String originalName;
			private final List permissions;
			private final String currentName;
			private final CheckBox checkSeven;
			private final File apkFile;

			BuildConfirmListener(String directory, Context context, EditText nameInput, ApkInfo info, EditText packageInput, EditText versionNameInput, EditText numberInput, int itemCount, Spinner firstSpinner, Spinner secondSpinner, Spinner signatureSpinner, ru.solranor.apktool.fragment.apps.FileBrowser chooser, Spinner typeSpinner, CheckBox checkOne, CheckBox checkTwo, CheckBox checkThree, CheckBox checkFour, Bitmap[] icons, CheckBox checkFive, CheckBox checkSix, String originalName, List permissions, String currentName, CheckBox checkSeven, File apkFile) {
				this.directory = directory;
				this.context = context;
				this.nameInput = nameInput;
				this.info = info;
				this.packageInput = packageInput;
				this.versionNameInput = versionNameInput;
				this.numberInput = numberInput;
				this.itemCount = itemCount;
				this.firstSpinner = firstSpinner;
				this.secondSpinner = secondSpinner;
				this.signatureSpinner = signatureSpinner;
				this.chooser = chooser;
				this.typeSpinner = typeSpinner;
				this.checkOne = checkOne;
				this.checkTwo = checkTwo;
				this.checkThree = checkThree;
				this.checkFour = checkFour;
				this.icons = icons;
				this.checkFive = checkFive;
				this.checkSix = checkSix;
				this.originalName = originalName;
				this.permissions = permissions;
				this.currentName = currentName;
				this.checkSeven = checkSeven;
				this.apkFile = apkFile;
			}

			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				// The folder is named ".AM_TempQE_" plus the current time in milliseconds, inside
				// directory, so it starts with a dot and separate builds get separate folders.
				File outputDir = new File(
					new StringBuffer()
					.append(new StringBuffer()
					.append(new StringBuffer().append(directory).append(File.separator).toString())
					.append(".AM_TempQE_").toString())
					.append(System.currentTimeMillis()).toString());
				if (!outputDir.mkdir()) {
					// If mkdir fails, for example because the folder already exists or its parent
					// is missing, only an error is shown and this handler does not dismiss the
					// dialog.
					Toaster.showMessage(context, context.getString(R.string.error));
				} else {
					// Unchanged or invalid values are passed on as null / 0
					String name = nameInput.getText().toString();
					if (Toaster.isEmpty(name) || name.equals(info.getLabel())) {
						name = null;
					}
					String pkg = packageInput.getText().toString();
					// Repeats IdentifierTextWatcher's rules, because the watcher only colors text
					// and does not block a confirm made before the button is wired.
					if (Toaster.isEmpty(pkg) || pkg.length() > 127 || !pkg.matches("[a-zA-Z0-9\\._]+") || pkg.equals(info.getPackageName())) {
						pkg = null;
					}
					String versionName = versionNameInput.getText().toString();
					if (Toaster.isEmpty(versionName) || versionName.equals(info.getVersionName())) {
						versionName = null;
					}
					int versionCode = 0;
					if (!Toaster.isEmptyText(numberInput.getText())) {
						try {
							// Math.abs turns "-42" into 42; non-numeric or overflowing text leaves
							// 0.
							versionCode = Math.abs(Integer.parseInt(numberInput.getText().toString()));
						} catch (Exception e) {}
					}
					// Entering the current version code also yields 0, the value that means
					// unchanged.
					if (versionCode == info.getVersionCode()) {
						versionCode = 0;
					}
					// The SDK level is itemCount minus the spinner position, so the list runs
					// downward: with itemCount 34, position 0 gives 34 and position 3 gives 31.
					int minSdk = itemCount - firstSpinner.getSelectedItemPosition();
					if (minSdk == info.getMinSdk()) {
						minSdk = 0;
					}
					int targetSdk = itemCount - secondSpinner.getSelectedItemPosition();
					if (targetSdk == info.getTargetSdk()) {
						targetSdk = 0;
					}
					int keyIndex = signatureSpinner.getSelectedItemPosition();
					// The chosen signature index is stored under "selected_signature" and also
					// passed to the task.
					Prefs.save(context, "selected_signature", keyIndex);
					QeBuildTask task = new QeBuildTask(context, chooser);
					task.setLabel(name);
					// Empty resource names are passed as null, not as empty strings.
					task.setLabelResource(Toaster.isEmpty(info.getLabelResource()) ? null : info.getLabelResource());
					task.setIconResource(Toaster.isEmpty(info.getIconResource()) ? null : info.getIconResource());
					task.setPackageName(pkg);
					task.setOldPackageName(info.getPackageName());
					task.setVersionName(versionName);
					task.setVersionCode(versionCode);
					task.setMinSdk(minSdk);
					task.setTargetSdk(targetSdk);
					task.setTypeIndex(typeSpinner.getSelectedItemPosition());
					task.setCheckOne(checkOne.isChecked());
					task.setCheckTwo(checkTwo.isChecked());
					task.setCheckThree(checkThree.isChecked());
					task.setCheckFour(checkFour.isChecked());
					task.setIcon(icons[0]);
					task.setCheckFive(checkFive.isChecked());
					// The sixth option takes effect only when the fifth is also checked.
					task.setCheckSix(checkSix.isChecked() && checkFive.isChecked());
					task.setOriginalName(originalName);
					task.setSplits(info.getSplits());
					task.setSignatureIndex(keyIndex);
					task.setPermissions(permissions);
					task.setBuildOptions(info.getBuildOptions());
					task.setBuildExtras(info.getBuildExtras());
					// The current and source names are passed only when the name has changed from
					// the original.
					if (!originalName.equals(currentName)) {
						task.setCurrentName(currentName);
						task.setSourceName(info.getSourceName());
					}
					task.setCheckSeven(checkSeven.isChecked());
					try {
						// Arguments are the source APK path and the output path, e.g.
						// "/sdcard/a.apk" built into "<directory>/.AM_TempQE_<millis>/a.apk".
						task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { apkFile.getAbsolutePath(), new StringBuffer().append(new StringBuffer().append(outputDir.getAbsolutePath()).append(File.separator).toString()).append(apkFile.getName()).toString() });
					} catch (RejectedExecutionException e) {
						// If the pool refuses the task, a retry toast is shown and the dialog is
						// still dismissed.
						Toaster.showToast(context, R.string.error_try_again);
					}
					dialogInterface.dismiss();
				}
			}

		}

		/**
		 * When the permissions dialog appears, focuses and selects the text field, stores its
		 * positive, negative and neutral buttons in the shared ok array at indexes 0, 1 and 2, and
		 * makes the neutral button open the permission list.
		 */
		class PermissionsShowListener implements DialogInterface.OnShowListener {

			private final EditText editText;
			private final Button[] ok;
			private final AlertDialog dialog;
			private final List permissions;
			private final Context context;

			PermissionsShowListener(EditText editText, Button[] ok, AlertDialog dialog, List permissions, Context context) {
				this.editText = editText;
				this.ok = ok;
				this.dialog = dialog;
				this.permissions = permissions;
				this.context = context;
			}

			@Override
			public void onShow(DialogInterface dialog) {
				this.editText.requestFocus();
				this.editText.selectAll();
				// The shared array needs at least three slots; once filled, other holders of the
				// array can reach the buttons.
				this.ok[0] = this.dialog.getButton(-1);
				this.ok[1] = this.dialog.getButton(-2);
				this.ok[2] = this.dialog.getButton(-3);
				// With no permissions the neutral button stays disabled, so an empty list is never
				// opened.
				this.ok[2].setEnabled(!this.permissions.isEmpty());
				this.ok[2].setOnClickListener(new PermissionsButtonListener(context, permissions));
			}

			/**
			 * Shows the permissions in a separate list dialog through PermissionAdapter, titled
			 * with the permissions label and the count, e.g. "<label> (5)" for five entries.
			 */
			class PermissionsButtonListener implements View.OnClickListener {

				private final Context context;
				private final List permissions;

				PermissionsButtonListener(Context context, List permissions) {
					this.context = context;
					this.permissions = permissions;
				}

				@Override
				public void onClick(View view) {
					PermissionAdapter adapter = new PermissionAdapter(context, permissions, true);
					CustomListView listView = new CustomListView(context);
					listView.setDivider(null);
					listView.setDividerHeight(0);
					listView.setFastScrollEnabled(true);
					listView.setAdapter(adapter);
					AlertDialog permissionDialog = new AlertDialog.Builder(context).a(new StringBuffer().append(new StringBuffer().append(new StringBuffer().append(context.getString(R.string.permissions)).append(" (").toString()).append(permissions.size()).toString()).append(")").toString()).b(listView).a(R.string.close_cur, new CloseDialogListener()).b();
					permissionDialog.setOnCancelListener(new CancelDialogListener());
					permissionDialog.show();
				}

				/**
				 * Does nothing of its own; the dialog's usual dismissal after a button click
				 * closes the list.
				 */
				class CloseDialogListener implements android.content.DialogInterface.OnClickListener {

					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
					}
				}

				/**
				 * Does nothing of its own; canceling just closes the list.
				 */
				class CancelDialogListener implements android.content.DialogInterface.OnCancelListener {

					@Override
					public void onCancel(DialogInterface dialogInterface) {
					}
				}
			}
		}

	}
