package ru.solranor.apktoom.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

import ru.solranor.apktoom.R;
import ru.solranor.apktoom.util.FileBrowserList;
import ru.solranor.apktoom.task.ApkSignHelper;
import ru.solranor.apktoom.tasks.ArchiveDeleteTask;
import ru.solranor.apktoom.tasks.ArchiveTask;
import ru.solranor.apktoom.tasks.ConvertTask;
import ru.solranor.apktoom.tasks.ExtractTask;
import ru.solranor.apktoom.tasks.FileActionTask;
import ru.solranor.apktoom.tasks.RepackTask;
import ru.solranor.apktoom.task.SignTask;

/**
 * Listener and runnable classes behind the file browser's menus and dialogs. Each one carries its
 * own copies of the views and files it needs, and starts its work on
 * AsyncTask.THREAD_POOL_EXECUTOR.
 */
public class FileUtils {

	class RunFileTaskClickListener implements MenuItem.OnMenuItemClickListener {
		private final Context context;
		private final File file;

		RunFileTaskClickListener(Context context, File file) {
			this.context = context;
			this.file = file;
		}

		@Override
		public boolean onMenuItemClick(MenuItem item) {
			try {
				// THREAD_POOL_EXECUTOR throws RejectedExecutionException when it cannot accept
				// more work. Every launch in this class turns that into a retry toast instead of a
				// crash.
				new FileActionTask(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new File[]{file});
			} catch (RejectedExecutionException e) {
				StringUtil.showToast(context, R.string.error_try_again);
			}
			return true;
		}
	}

	class ArchiveDialogShowListener implements DialogInterface.OnShowListener {
		private final EditText nameEdit;
		private final AlertDialog dialog;
		private final Context context;
		private final Spinner spinner;
		private final TextView pathText;
		private final boolean[] archiveChosen;
		private final Spinner levelSpinner;

		ArchiveDialogShowListener(EditText nameEdit, AlertDialog dialog, Context context, Spinner spinner,
				TextView pathText, boolean[] archiveChosen, Spinner levelSpinner) {
			this.nameEdit = nameEdit;
			this.dialog = dialog;
			this.context = context;
			this.spinner = spinner;
			this.pathText = pathText;
			this.archiveChosen = archiveChosen;
			this.levelSpinner = levelSpinner;
		}

		@Override
		public void onShow(DialogInterface di) {
			nameEdit.requestFocus();
			// Select the name without its extension
			int lastIndexOf = nameEdit.getText().toString().lastIndexOf('.');
			// A result of -1 means there is no dot. A result of 0 means a leading dot, as in
			// ".profile". Both select the whole name, so "app.apk" selects "app" but ".profile"
			// selects everything.
			if (lastIndexOf <= 0) {
				nameEdit.selectAll();
			} else {
				nameEdit.setSelection(0, lastIndexOf);
			}
			// Attaching the click listener after show replaces the dialog's default handler, so
			// pressing the neutral button opens the picker without dismissing this dialog.
			dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(
					new ArchivePickClickListener(context, nameEdit, spinner, pathText, archiveChosen, levelSpinner));
		}

		class ArchivePickClickListener implements View.OnClickListener {
			private final Context context;
			private final EditText nameEdit;
			private final Spinner spinner;
			private final TextView pathText;
			private final boolean[] archiveChosen;
			private final Spinner levelSpinner;

			ArchivePickClickListener(Context context, EditText nameEdit, Spinner spinner, TextView pathText,
					boolean[] archiveChosen, Spinner levelSpinner) {
				this.context = context;
				this.nameEdit = nameEdit;
				this.spinner = spinner;
				this.pathText = pathText;
				this.archiveChosen = archiveChosen;
				this.levelSpinner = levelSpinner;
			}

			@Override
			public void onClick(View view) {
				FilePickerView picker = new FilePickerView(context);
				ArchivePickedRunnable callback = new ArchivePickedRunnable(nameEdit, spinner, pathText, picker,
						archiveChosen, context, levelSpinner);
				String[] filter = {"zip", "apk", "xapk", "apks", "jar"};
				picker.setCallback(callback);
				picker.setFilter(filter);
				picker.load();
				picker.refresh();
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle(picker.getTitle());
				builder.setView(picker);
				// The positive slot carries the cancel label with no listener, so it only closes
				// the picker.
				builder.setPositiveButton(R.string.cancel, (DialogInterface.OnClickListener) null);
				// Not cancelable, so Back never closes the picker on its own; the key listener
				// below decides whether Back goes up a folder or dismisses.
				builder.setCancelable(false);
				builder.setOnKeyListener(new PickerBackKeyListener(picker));
				AlertDialog pickerDialog = builder.create();
				picker.setDialog(pickerDialog);
				pickerDialog.show();
			}

			class ArchivePickedRunnable implements Runnable {
				private final EditText nameEdit;
				private final Spinner spinner;
				private final TextView pathText;
				private final FilePickerView picker;
				private final boolean[] archiveChosen;
				private final Context context;
				private final Spinner levelSpinner;

				ArchivePickedRunnable(EditText nameEdit, Spinner spinner, TextView pathText, FilePickerView picker,
						boolean[] archiveChosen, Context context, Spinner levelSpinner) {
					this.nameEdit = nameEdit;
					this.spinner = spinner;
					this.pathText = pathText;
					this.picker = picker;
					this.archiveChosen = archiveChosen;
					this.context = context;
					this.levelSpinner = levelSpinner;
				}

				@Override
				public void run() {
					int level = 0;
					// After an archive is picked, the name field is hidden and the chosen path and
					// level spinner take its place.
					nameEdit.setVisibility(View.GONE);
					spinner.setVisibility(View.VISIBLE);
					pathText.setVisibility(View.VISIBLE);
					pathText.setText(picker.getPath());
					// A one-element array lets this callback set the flag where the code holding
					// the same array can read it afterwards.
					archiveChosen[0] = true;
					String string = context.getString(R.string.compress_level);
					// Eleven items: index 0 is the archive mode entry and indices 1 to 10 are
					// levels 0 to 9. Spinner position p above 0 therefore means level p - 1;
					// position 1 is "... - 0" and position 10 is "... - 9".
					String[] items = new String[11];
					items[0] = context.getString(R.string.archive_mode);
					for (; level < 10; level++) {
						items[level + 1] = string + " - " + String.valueOf(level);
					}
					ArrayAdapter<String> adapter = new ArrayAdapter<>(context,
							android.R.layout.simple_spinner_dropdown_item, items);
					// A new adapter replaces the level list each time an archive is picked.
					levelSpinner.setAdapter(adapter);
				}
			}

			class PickerBackKeyListener implements DialogInterface.OnKeyListener {
				private final FilePickerView picker;

				PickerBackKeyListener(FilePickerView picker) {
					this.picker = picker;
				}

				@Override
				public boolean onKey(DialogInterface di, int keyCode, KeyEvent event) {
					boolean handled;
					// Reacts only on key release and skips canceled presses, so one Back press
					// moves up exactly one level. Once goUp() reports there is nothing left to go
					// up to, the dialog is dismissed.
					if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP
							&& !event.isCanceled()) {
						handled = picker.goUp();
						if (!handled) {
							di.dismiss();
						}
					} else {
						handled = false;
					}
					return handled;
				}
			}
		}
	}

	class ArchiveViewBackKeyListener implements DialogInterface.OnKeyListener {
		private final ArchiveView archiveView;

		ArchiveViewBackKeyListener(ArchiveView archiveView) {
			this.archiveView = archiveView;
		}

		@Override
		public boolean onKey(DialogInterface di, int keyCode, KeyEvent event) {
			boolean handled;
			// Same Back rule as the picker: one level up per release, and dismiss when already at
			// the archive root.
			if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
				handled = archiveView.goUp();
				if (!handled) {
					di.dismiss();
				}
			} else {
				handled = false;
			}
			return handled;
		}
	}

	class ArchiveViewShowListener implements DialogInterface.OnShowListener {
		private final AlertDialog dialog;
		private final ArchiveView archiveView;
		private final Context context;
		private final FileBrowserList browser;
		private final File file;
		private final String folderName;

		ArchiveViewShowListener(AlertDialog dialog, ArchiveView archiveView, Context context, FileBrowserList browser,
				File file, String folderName) {
			this.dialog = dialog;
			this.archiveView = archiveView;
			this.context = context;
			this.browser = browser;
			this.file = file;
			this.folderName = folderName;
		}

		@Override
		public void onShow(DialogInterface di) {
			Button extractButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
			extractButton.setEnabled(false);
			// Listeners are set on the buttons after show so a click runs the action instead of
			// closing the dialog. Both buttons start disabled, and nothing in this listener
			// enables them.
			extractButton.setOnClickListener(new ExtractClickListener(archiveView, context, browser, file, folderName));
			Button deleteButton = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
			deleteButton.setEnabled(false);
			deleteButton.setOnClickListener(new DeleteEntriesClickListener(archiveView, context, browser, file));
			// The title view id may be absent, and any lookup failure is ignored. Ellipsizing at
			// the start keeps the end of a long archive path visible.
			try {
				TextView view = (TextView) dialog.findViewById(R.id.alertTitle);
				if (view != null) {
					view.setEllipsize(TextUtils.TruncateAt.START);
				}
			} catch (Exception e) {}
			archiveView.load();
		}

		class ExtractClickListener implements View.OnClickListener {
			private final ArchiveView archiveView;
			private final Context context;
			private final FileBrowserList browser;
			private final File file;
			private final String folderName;

			ExtractClickListener(ArchiveView archiveView, Context context, FileBrowserList browser, File file,
					String folderName) {
				this.archiveView = archiveView;
				this.context = context;
				this.browser = browser;
				this.file = file;
				this.folderName = folderName;
			}

			@Override
			public void onClick(View view) {
				// The selection is captured when the menu opens; both menu actions extract exactly
				// this list.
				List<String> selection = archiveView.getSelection();
				PopupMenu menu = new PopupMenu(context, view);
				menu.getMenu().add(0, 1100, 0, context.getString(R.string.mextract_zip))
						.setOnMenuItemClickListener(
								new ExtractHereMenuListener(context, browser, file, selection, archiveView));
				menu.getMenu().add(0, 1101, 0, context.getString(R.string.mextract_zip_to, folderName))
						.setOnMenuItemClickListener(new ExtractToFolderMenuListener(file, folderName, context,
								browser, selection, archiveView));
				menu.show();
			}

			class ExtractHereMenuListener implements MenuItem.OnMenuItemClickListener {
				private final Context context;
				private final FileBrowserList browser;
				private final File file;
				private final List<String> entries;
				private final ArchiveView archiveView;

				ExtractHereMenuListener(Context context, FileBrowserList browser, File file, List<String> entries,
						ArchiveView archiveView) {
					this.context = context;
					this.browser = browser;
					this.file = file;
					this.entries = entries;
					this.archiveView = archiveView;
				}

				@Override
				public boolean onMenuItemClick(MenuItem item) {
					// "Extract here" writes into the archive's own parent folder.
					ExtractTask task = new ExtractTask(context, browser, file.getParentFile(), entries,
							(Runnable) null);
					task.setShowResult(true);
					task.setRefreshOnDone(true);
					try {
						task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new File[]{file});
						// The selection is cleared only when the executor accepted the task. On
						// rejection it stays so the user can retry.
						archiveView.clearSelection();
					} catch (RejectedExecutionException e) {
						StringUtil.showToast(context, R.string.error_try_again);
					}
					return true;
				}
			}

			class ExtractToFolderMenuListener implements MenuItem.OnMenuItemClickListener {
				private final File file;
				private final String folderName;
				private final Context context;
				private final FileBrowserList browser;
				private final List<String> entries;
				private final ArchiveView archiveView;

				ExtractToFolderMenuListener(File file, String folderName, Context context, FileBrowserList browser,
						List<String> entries, ArchiveView archiveView) {
					this.file = file;
					this.folderName = folderName;
					this.context = context;
					this.browser = browser;
					this.entries = entries;
					this.archiveView = archiveView;
				}

				@Override
				public boolean onMenuItemClick(MenuItem item) {
					// The folder sits next to the archive. The mkdirs() result is not checked.
					File target = new File(file.getParent() + "/" + folderName);
					if (!target.exists()) {
						target.mkdirs();
					}
					ExtractTask task = new ExtractTask(context, browser, target, entries, (Runnable) null);
					task.setShowResult(true);
					task.setRefreshOnDone(true);
					try {
						task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new File[]{file});
						archiveView.clearSelection();
					} catch (RejectedExecutionException e) {
						StringUtil.showToast(context, R.string.error_try_again);
					}
					return true;
				}
			}
		}

		class DeleteEntriesClickListener implements View.OnClickListener {
			private final ArchiveView archiveView;
			private final Context context;
			private final FileBrowserList browser;
			private final File file;

			DeleteEntriesClickListener(ArchiveView archiveView, Context context, FileBrowserList browser, File file) {
				this.archiveView = archiveView;
				this.context = context;
				this.browser = browser;
				this.file = file;
			}

			@Override
			public void onClick(View view) {
				List<String> selection = archiveView.getSelection();
				ArchiveDeleteTask task = new ArchiveDeleteTask(context, browser);
				task.setEntries(selection);
				try {
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new File[]{file});
				} catch (RejectedExecutionException e) {
					StringUtil.showToast(context, R.string.error_try_again);
				}
				// The view drops the entries immediately rather than when the delete task
				// finishes.
				archiveView.removeEntries(selection);
			}
		}
	}

	class SignatureOptionListener implements OptionsMenu.OnOptionSelectedListener {
		private final File file;
		private final FileBrowserList browser;

		SignatureOptionListener(File file, FileBrowserList browser) {
			this.file = file;
			this.browser = browser;
		}

		@Override
		public void onOptionSelected(Context context, int id) {
			switch (id) {
				case R.id.open_in:
					FileUtils.openFile(context, file);
					break;
				case R.id.import_jks:
				case R.id.convert_jks:
					{
						// The editor is created before the dialog exists and handed to the save
						// listener, so nothing is written for the dialog path until Save is
						// pressed.
						SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
						boolean importKey;
						// Only the import action takes the .pk8 shortcut below; convert always
						// shows the dialog, even for a .pk8 file.
						if (id != R.id.import_jks) {
							importKey = false;
						} else {
							importKey = true;
						}
						// A .pk8 key is used together with the .x509.pem certificate beside it
						if (importKey && file.getName().toLowerCase().endsWith(".pk8")) {
							editor.putBoolean("custom_signature_file", true);
							editor.putInt("key_type", 3);
							editor.putString("key_path", file.getAbsolutePath());
							// Strips only the three letters "pk8" and keeps the dot, so
							// "/sdcard/key.pk8" becomes "/sdcard/key." + "x509.pem" =
							// "/sdcard/key.x509.pem". The length arithmetic holds for any letter
							// case, because the check above lowercases only for the test.
							editor.putString("cert_or_alias",
									file.getAbsolutePath().substring(0, file.getAbsolutePath().length() - 3)
									+ "x509.pem");
							// Written synchronously before the toast. The break skips the password
							// dialog because a .pk8 key needs no alias or passwords.
							editor.commit();
							StringUtil.showToast(context, R.string.success);
							break;
						}
						View view = LayoutInflater.from(context).inflate(R.layout.conver_jks, (ViewGroup) null);
						EditText storePassEdit = (EditText) view.findViewById(R.id.converjksEditText1);
						EditText aliasEdit = (EditText) view.findViewById(R.id.converjksEditText2);
						EditText keyPassEdit = (EditText) view.findViewById(R.id.converjksEditText3);
						ImageView storePassToggle = (ImageView) view.findViewById(R.id.converjksImageView1);
						ImageView keyPassToggle = (ImageView) view.findViewById(R.id.converjksImageView2);
						ViewUtils.bindPasswordToggle(storePassToggle, storePassEdit);
						ViewUtils.bindPasswordToggle(keyPassToggle, keyPassEdit);
						AlertDialog dialog = new AlertDialog.Builder(context)
								.setTitle(importKey ? R.string.import_jks : R.string.convert_jks).setView(view)
								.setPositiveButton(R.string.save, new KeystoreSaveClickListener(importKey, editor,
										file, aliasEdit, storePassEdit, keyPassEdit, context, browser))
								.setNegativeButton(R.string.cancel, (DialogInterface.OnClickListener) null).create();
						// Requests the keyboard as soon as the dialog appears, since the first
						// field is focused on show.
						dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
						dialog.setOnShowListener(
								new KeystoreDialogShowListener(storePassEdit, dialog, aliasEdit, keyPassEdit));
						dialog.show();
						break;
					}
				default:
					break;
			}
		}

		class KeystoreSaveClickListener implements DialogInterface.OnClickListener {
			private final boolean importKey;
			private final SharedPreferences.Editor editor;
			private final File file;
			private final EditText aliasEdit;
			private final EditText storePassEdit;
			private final EditText keyPassEdit;
			private final Context context;
			private final FileBrowserList browser;

			KeystoreSaveClickListener(boolean importKey, SharedPreferences.Editor editor, File file, EditText aliasEdit,
					EditText storePassEdit, EditText keyPassEdit, Context context, FileBrowserList browser) {
				this.importKey = importKey;
				this.editor = editor;
				this.file = file;
				this.aliasEdit = aliasEdit;
				this.storePassEdit = storePassEdit;
				this.keyPassEdit = keyPassEdit;
				this.context = context;
				this.browser = browser;
			}

			@Override
			public void onClick(DialogInterface di, int which) {
				// Import only records the keystore location and credentials in preferences.
				// Convert writes a new file and reports its path, or the exception message.
				if (importKey) {
					editor.putBoolean("custom_signature_file", true);
					editor.putInt("key_type", 0);
					editor.putString("key_path", file.getAbsolutePath());
					editor.putString("cert_or_alias", aliasEdit.getText().toString());
					editor.putString("store_pass", storePassEdit.getText().toString());
					editor.putString("key_pass", keyPassEdit.getText().toString());
					editor.commit();
					StringUtil.showToast(context, R.string.success);
				} else {
					try {
						File converted = ApkSignHelper.convertKeystore(context, file, aliasEdit.getText().toString(),
								storePassEdit.getText().toString(), keyPassEdit.getText().toString());
						StringUtil.showMessage(context,
								context.getString(R.string.successf, converted.getAbsolutePath()));
					} catch (Exception e) {
						StringUtil.showMessage(context, context.getString(R.string.errorf, e.getMessage()));
					}
				}
				// Refreshes in both branches so a converted file shows up in the list.
				browser.refresh();
			}
		}

		class KeystoreDialogShowListener implements DialogInterface.OnShowListener {
			private final EditText storePassEdit;
			private final AlertDialog dialog;
			private final EditText aliasEdit;
			private final EditText keyPassEdit;

			KeystoreDialogShowListener(EditText storePassEdit, AlertDialog dialog, EditText aliasEdit,
					EditText keyPassEdit) {
				this.storePassEdit = storePassEdit;
				this.dialog = dialog;
				this.aliasEdit = aliasEdit;
				this.keyPassEdit = keyPassEdit;
			}

			@Override
			public void onShow(DialogInterface di) {
				storePassEdit.requestFocus();
				Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
				// Save starts disabled. The single watcher shared by all three fields re-checks
				// every field on any edit.
				button.setEnabled(false);
				KeystoreFieldsWatcher watcher = new KeystoreFieldsWatcher(button, storePassEdit, aliasEdit,
						keyPassEdit);
				storePassEdit.addTextChangedListener(watcher);
				aliasEdit.addTextChangedListener(watcher);
				keyPassEdit.addTextChangedListener(watcher);
			}

			// Enables the save button only when all fields are filled
			class KeystoreFieldsWatcher implements TextWatcher {
				private final Button button;
				private final EditText storePassEdit;
				private final EditText aliasEdit;
				private final EditText keyPassEdit;

				KeystoreFieldsWatcher(Button button, EditText storePassEdit, EditText aliasEdit,
						EditText keyPassEdit) {
					this.button = button;
					this.storePassEdit = storePassEdit;
					this.aliasEdit = aliasEdit;
					this.keyPassEdit = keyPassEdit;
				}

				@Override
				public void afterTextChanged(Editable editable) {
					button.setEnabled(storePassEdit.getText().length() > 0 && aliasEdit.getText().length() > 0
							&& keyPassEdit.getText().length() > 0);
				}

				@Override
				public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}

				@Override
				public void onTextChanged(CharSequence sequence, int start, int before, int count) {}
			}
		}
	}

	class ApkActionListener implements OptionsMenu.OnOptionSelectedListener {
		private final File file;
		private final FileBrowserList browser;

		ApkActionListener(File file, FileBrowserList browser) {
			this.file = file;
			this.browser = browser;
		}

		@Override
		public void onOptionSelected(Context context, int id) {
			switch (id) {
				case R.id.install:
					// Each menu id maps to a fixed action code for runFileAction. The codes are
					// not in menu order, so change the id/code pairs together rather than
					// reordering.
					FileUtils.runFileAction(context, file, 3, browser);
					break;
				case R.id.install_session:
					FileUtils.runFileAction(context, file, 4, browser);
					break;
				case R.id.app_details:
					FileUtils.runFileAction(context, file, 5, browser);
					break;
				case R.id.quick_edit:
					FileUtils.runFileAction(context, file, 7, browser);
					break;
				case R.id.decompile:
					FileUtils.runFileAction(context, file, 0, browser);
					break;
				case R.id.sign:
					FileUtils.runFileAction(context, file, 1, browser);
					break;
				case R.id.verify:
					FileUtils.runFileAction(context, file, 2, browser);
					break;
				case R.id.encrypt:
					FileUtils.runFileAction(context, file, 12, browser);
					break;
				case R.id.optimize:
					FileUtils.runFileAction(context, file, 8, browser);
					break;
				case R.id.optimize2:
					FileUtils.runFileAction(context, file, 13, browser);
					break;
				case R.id.zipalign:
					FileUtils.runFileAction(context, file, 9, browser);
					break;
				case R.id.split_arch:
					FileUtils.runFileAction(context, file, 11, browser);
					break;
				case R.id.ultrazip:
					FileUtils.runFileAction(context, file, 10, browser);
					break;
				case R.id.import_framework:
					FileUtils.runFileAction(context, file, 6, browser);
					break;
				default:
					break;
			}
		}
	}

	class SignRunnable implements Runnable {
		private final Context context;
		private final int[] options;
		private final FileBrowserList browser;
		private final File file;

		SignRunnable(Context context, int[] options, FileBrowserList browser, File file) {
			this.context = context;
			this.options = options;
			this.browser = browser;
			this.file = file;
		}

		@Override
		public void run() {
			// options is read only when run() executes, so values written into the array after
			// construction are the ones used.
			ApkSignHelper.loadSigningKeys(context, options[0], new SignKeysCallback(context, browser, file));
		}

		class SignKeysCallback implements ApkSignHelper.SignCallback {
			private final Context context;
			private final FileBrowserList browser;
			private final File file;

			SignKeysCallback(Context context, FileBrowserList browser, File file) {
				this.context = context;
				this.browser = browser;
				this.file = file;
			}

			@Override
			public void onSigned(ApkSignHelper signer, boolean custom) {
				try {
					new SignTask(context, browser, signer)
							.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new File[]{file});
				} catch (RejectedExecutionException e) {
					StringUtil.showToast(context, R.string.error_try_again);
				}
			}
		}
	}

	class ArchiveTaskRunnable implements Runnable {
		private final Context context;
		private final FileBrowserList browser;
		private final int[] options;
		private final File file;

		ArchiveTaskRunnable(Context context, FileBrowserList browser, int[] options, File file) {
			this.context = context;
			this.browser = browser;
			this.options = options;
			this.file = file;
		}

		@Override
		public void run() {
			// options[0] is read at run time, not when this runnable was built.
			ArchiveTask task = new ArchiveTask(context, browser, options[0]);
			try {
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new File[]{file});
			} catch (RejectedExecutionException e) {
				StringUtil.showToast(context, R.string.error_try_again);
			}
		}
	}

	class RepackTaskRunnable implements Runnable {
		private final Context context;
		private final FileBrowserList browser;
		private final int[] options;
		private final File file;

		RepackTaskRunnable(Context context, FileBrowserList browser, int[] options, File file) {
			this.context = context;
			this.browser = browser;
			this.options = options;
			this.file = file;
		}

		@Override
		public void run() {
			RepackTask task = new RepackTask(context, browser, options[0]);
			try {
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new File[]{file});
			} catch (RejectedExecutionException e) {
				StringUtil.showToast(context, R.string.error_try_again);
			}
		}
	}

	class ConvertTaskRunnable implements Runnable {
		private final Context context;
		private final FileBrowserList browser;
		private final int[] options;
		private final File file;

		ConvertTaskRunnable(Context context, FileBrowserList browser, int[] options, File file) {
			this.context = context;
			this.browser = browser;
			this.options = options;
			this.file = file;
		}

		@Override
		public void run() {
			try {
				// Needs options to hold at least three elements. options[2] equal to 0 is turned
				// into the boolean argument.
				new ConvertTask(context, browser, options[0], options[2] == 0)
						.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new File[]{file});
			} catch (RejectedExecutionException e) {
				StringUtil.showToast(context, R.string.error_try_again);
			}
		}
	}
}
