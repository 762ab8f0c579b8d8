/*
 * Turns file-browser actions on a chosen file into dialogs, preference writes and background work.
 * Menu callbacks either map an option id to a numeric code for performAction or build keystore
 * dialogs. Dialog show listeners wire buttons only once the dialog is on screen, because
 * AlertDialog.getButton needs a shown dialog. Runnables read an int array when they run, not when
 * they are built, so a value stored after construction is still used. Every executeOnExecutor call
 * goes to the shared AsyncTask thread pool and turns a RejectedExecutionException into a "try
 * again" toast instead of a crash.
 */
package ru.solranor.apktool.util;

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

import ru.solranor.apktool.fragment.browser.FileBrowser;
import ru.solranor.apktool.task.ApkOptimizer;
import ru.solranor.apktool.task.CheckTask;
import ru.solranor.apktool.task.DialogBuilder;
import ru.solranor.apktool.task.ExtractTask;
import ru.solranor.apktool.task.ImportFrameworkTask;
import ru.solranor.apktool.task.Prefs;
import ru.solranor.apktool.task.Signer;
import ru.solranor.apktool.task.SingleFileSignTask;
import ru.solranor.apktoom.R;

public class FileActions {

    /**
     * Starts an ImportFrameworkTask for the stored file whichever menu item was clicked, since the
     * item argument is never read.
     */
    static class ArchiveMenuListener implements MenuItem.OnMenuItemClickListener {

        private final Context context;
        private final File file;

        ArchiveMenuListener(Context context, File file) {
            this.context = context;
            this.file = file;
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // The thread pool throws RejectedExecutionException when it cannot accept more work,
            // so the user gets a retry toast rather than an uncaught exception on the UI thread.
            try {
                ImportFrameworkTask task = new ImportFrameworkTask(context);
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, file);
            } catch (RejectedExecutionException e) {
                Toaster.showToast(context, R.string.error_try_again);
            }
            // Returning true marks the click as consumed, so the menu does not pass it to any
            // other handler.
            return true;
        }
    }

    /**
     * Maps each known menu option id to an integer action code and forwards it, with the same file
     * and fragment, to performAction; an id not listed in the switch falls through and does
     * nothing.
     */
    static class FileActionCallback implements PopupMenuHelper.OnMenuActionListener {

        private final File file;
        private final FileBrowser fragment;

        FileActionCallback(File file, FileBrowser fragment) {
            this.file = file;
            this.fragment = fragment;
        }

        @Override
        public void onOptionSelected(Context context, int optionId) {
            // The codes are not in menu order; for example R.id.sign sends 1 and R.id.ultrazip
            // sends 10, so a new option needs a code that performAction understands.
            switch (optionId) {
				case R.id.install:
					performAction(context, file, 3, fragment);
					break;
				case R.id.install_session:
					performAction(context, file, 4, fragment);
				    break;
				case R.id.app_details:
					performAction(context, file, 5, fragment);
					break;               
				case R.id.quick_edit:
					performAction(context, file, 7, fragment);
					break;  
				case R.id.decompile:
                    performAction(context, file, 0, fragment);
                    break;
                case R.id.sign:
					performAction(context, file, 1, fragment);
                    break;
                case R.id.verify:
                    performAction(context, file, 2, fragment);
                    break;
				case R.id.encrypt:
					performAction(context, file, 12, fragment);
					break;
                case R.id.optimize:
					performAction(context, file, 8, fragment);
					break;
				case R.id.optimize2:
					performAction(context, file, 13, fragment);
					break;
				case R.id.zipalign:
					performAction(context, file, 9, fragment);
					break;
				case R.id.split_arch: 
					performAction(context, file, 11, fragment);
					break;
				case R.id.ultrazip:
					performAction(context, file, 10, fragment);
					break;
                case R.id.import_framework:
                    performAction(context, file, 6, fragment);
                    break;
            }
        }
    }
	
	/**
	 * Prepares the archive viewer dialog once it is shown: it disables the two action buttons,
	 * attaches their handlers, shortens the title from the left, and only then loads the archive
	 * contents into the view.
	 */
	static class ArchiveDialogShowListener implements DialogInterface.OnShowListener {

        private final AlertDialog dialog;
        private final ArchiveView view;
        private final Context context;
        private final FileBrowser fragment;
        private final File file;
        private final String title;

        ArchiveDialogShowListener(AlertDialog dialog, ArchiveView view, Context context, FileBrowser fragment, File file, String title) {
            this.dialog = dialog;
            this.view = view;
            this.context = context;
            this.fragment = fragment;
            this.file = file;
            this.title = title;
        }

        @Override
        public void onShow(DialogInterface dialogInterface) {
            // Listeners set directly on the Button replace the AlertDialog's default handler, so
            // pressing these buttons does not close the dialog and the viewer stays open after an
            // extract or delete.
            Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            // Both action buttons start disabled here; this listener never enables them.
            button.setEnabled(false);
            button.setOnClickListener(new PopupMenuClickListener(view, context, fragment, file, title));
            button = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
            button.setEnabled(false);
            button.setOnClickListener(new DeleteSelectedClickListener(view, context, fragment, file));
            try {
                // alertTitle is the AppCompat dialog's title view; a missing view or any exception
                // is ignored because the ellipsizing only affects looks.
                TextView titleText = (TextView) dialog.findViewById(R.id.alertTitle);
                if (titleText != null) {
                    // TruncateAt.START puts the ellipsis at the front, so the end of a long path
                    // title, usually the file name, stays visible.
                    titleText.setEllipsize(TextUtils.TruncateAt.START);
                }
            } catch (Exception e) {
                ;
            }
            // Loading happens after the handlers are attached, so the buttons are wired before any
            // content appears.
            view.load();
        }

        /**
         * Opens a popup offering two extract targets for the entries selected in the archive view.
         */
        class PopupMenuClickListener implements View.OnClickListener {

            private final ArchiveView view;
            private final Context context;
            private final FileBrowser fragment;
            private final File file;
            private final String title;

            PopupMenuClickListener(ArchiveView view, Context context, FileBrowser fragment, File file, String title) {
                this.view = view;
                this.context = context;
                this.fragment = fragment;
                this.file = file;
                this.title = title;
            }

            @Override
            public void onClick(View button) {
                // The selection is read when the button is clicked, and that same list object is
                // handed to both menu listeners.
                List<String> selection = view.getSelection();
                PopupMenu popup = new PopupMenu(context, button);
                popup.getMenu().add(0, 1100, 0, context.getString(R.string.mextract_zip)).setOnMenuItemClickListener(new ExtractZipMenuListener(context, fragment, file, selection, view));
                popup.getMenu().add(0, 1101, 0, context.getString(R.string.mextract_zip_to, title)).setOnMenuItemClickListener(new ExtractToFolderMenuListener(file, title, context, fragment, selection, view));
                popup.show();
            }

            /**
             * Extracts the selected entries into the directory that holds the archive.
             */
            class ExtractZipMenuListener implements MenuItem.OnMenuItemClickListener {

                private final Context context;
                private final FileBrowser fragment;
                private final File file;
                private final List selection;
                private final ArchiveView view;

                ExtractZipMenuListener(Context context, FileBrowser fragment, File file, List selection, ArchiveView view) {
                    this.context = context;
                    this.fragment = fragment;
                    this.file = file;
                    this.selection = selection;
                    this.view = view;
                }

                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // The destination is the archive's parent directory. For
                    // /sdcard/Download/app.apk the entries go into /sdcard/Download, and with
                    // overwrite on, existing files of the same name are replaced.
                    ExtractTask task = new ExtractTask(context, fragment, file.getParentFile(), selection, null);
                    task.setKillProtection(true);
                    task.setOverwrite(true);
                    try {
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, file);
                        // The selection is cleared only after the task was accepted; on rejection
                        // it is kept so the user can retry at once.
                        view.clearSelection();
                    } catch (RejectedExecutionException e) {
                        Toaster.showToast(context, R.string.error_try_again);
                    }
                    return true;
                }
            }

            /**
             * Extracts the selected entries into a sibling folder named after the dialog title.
             */
            class ExtractToFolderMenuListener implements MenuItem.OnMenuItemClickListener {

                private final File file;
                private final String title;
                private final Context context;
                private final FileBrowser fragment;
                private final List selection;
                private final ArchiveView view;

                ExtractToFolderMenuListener(File file, String title, Context context, FileBrowser fragment, List selection, ArchiveView view) {
                    this.file = file;
                    this.title = title;
                    this.context = context;
                    this.fragment = fragment;
                    this.selection = selection;
                    this.view = view;
                }

                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Builds the folder path from the parent path and the title. For file
                    // /sdcard/a/app.apk and title "app" it yields /sdcard/a/app, and mkdirs also
                    // creates any missing parent directories.
                    File dir = new File(file.getParent() + "/" + title);
                    if (!dir.exists()) {
                        dir.mkdirs();
                    }
                    ExtractTask task = new ExtractTask(context, fragment, dir, selection, null);
                    task.setKillProtection(true);
                    task.setOverwrite(true);
                    try {
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, file);
                        view.clearSelection();
                    } catch (RejectedExecutionException e) {
                        Toaster.showToast(context, R.string.error_try_again);
                    }
                    return true;
                }
            }
        }

        /**
         * Hands the current selection to a DialogBuilder task that runs against the archive, then
         * drops those entries from the view.
         */
        class DeleteSelectedClickListener implements View.OnClickListener {

            private final ArchiveView view;
            private final Context context;
            private final FileBrowser fragment;
            private final File file;

            DeleteSelectedClickListener(ArchiveView view, Context context, FileBrowser fragment, File file) {
                this.view = view;
                this.context = context;
                this.fragment = fragment;
                this.file = file;
            }

            @Override
            public void onClick(View button) {
                List<String> selection = view.getSelection();
                DialogBuilder task = new DialogBuilder(context, fragment);
                task.setEntries(selection);
                try {
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, file);
                } catch (RejectedExecutionException e) {
                    Toaster.showToast(context, R.string.error_try_again);
                }
                // This runs after the try block, so the entries leave the view whether the task
                // was accepted or rejected.
                view.removeEntries(selection);
            }
        }
    }

	/**
	 * Makes the back key navigate inside the archive view first and close the dialog only when the
	 * view reports it cannot go back.
	 */
	static class DismissOnBackListener implements DialogInterface.OnKeyListener {

        private final ArchiveView view;

        DismissOnBackListener(ArchiveView view) {
            this.view = view;
        }

        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            boolean back = false;
            // Only a released, uncanceled back press counts, so the key-down event and a canceled
            // press do not trigger a second step back.
            if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP) && !event.isCanceled()) {
                back = view.goBack();
                if (!back) {
                    dialog.dismiss();
                }
            }
            // Returns true only when the view went back; after a dismiss it returns false and
            // leaves the event unhandled.
            return back;
        }
    }

	/**
	 * When the name dialog appears, focuses the name field, preselects the part before the
	 * extension, and makes the neutral button open a file picker.
	 */
	static class FileNameDialogShowListener implements DialogInterface.OnShowListener {

        private final EditText nameEdit;
        private final AlertDialog dialog;
        private final Context context;
        private final Spinner archiveSpinner;
        private final TextView pathView;
        private final boolean flags[];
        private final Spinner levelSpinner;

        FileNameDialogShowListener(EditText nameEdit, AlertDialog dialog, Context context, Spinner archiveSpinner, TextView pathView, boolean flags[], Spinner levelSpinner) {
            this.nameEdit = nameEdit;
            this.dialog = dialog;
            this.context = context;
            this.archiveSpinner = archiveSpinner;
            this.pathView = pathView;
            this.flags = flags;
            this.levelSpinner = levelSpinner;
        }

        @Override
        public void onShow(DialogInterface dialogInterface) {
            nameEdit.requestFocus();
            // Example: for "archive.zip" the dot is at index 7, so "archive" is selected and the
            // extension is kept. For ".hidden" (dot at 0) or a name with no dot (-1), the whole
            // text is selected.
            int dot = nameEdit.getText().toString().lastIndexOf('.');
            if (dot <= 0) {
                nameEdit.selectAll();
            } else {
                nameEdit.setSelection(0, dot);
            }
            // Replacing the neutral button's listener after show keeps the name dialog open while
            // the picker opens on top of it.
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new FilePickerClickListener(context, nameEdit, archiveSpinner, pathView, flags, levelSpinner));
        }

        class FilePickerClickListener implements View.OnClickListener {

            private final Context context;
            private final EditText nameEdit;
            private final Spinner archiveSpinner;
            private final TextView pathView;
            private final boolean flags[];
            private final Spinner levelSpinner;

            FilePickerClickListener(Context context, EditText nameEdit, Spinner archiveSpinner, TextView pathView, boolean flags[], Spinner levelSpinner) {
                this.context = context;
                this.nameEdit = nameEdit;
                this.archiveSpinner = archiveSpinner;
                this.pathView = pathView;
                this.flags = flags;
                this.levelSpinner = levelSpinner;
            }

            @Override
            public void onClick(View button) {
                // Builds a picker limited to archive-like extensions, with its own non-cancelable
                // dialog; the callback runs once a target is chosen.
                FilePicker picker = new FilePicker(context);
                Runnable dirChosen = new CompressLevelRunnable(nameEdit, archiveSpinner, pathView, picker, flags, context, levelSpinner);
                String filter[] = {"zip", "apk", "xapk", "apks", "jar"};
                picker.setCallback(dirChosen);
                picker.setFilter(filter);
                picker.init();
                picker.update();
                AlertDialog.Builder d = new AlertDialog.Builder(context);
                d.setTitle(picker.getTitle());
                d.setView(picker);
                // The only button is labelled cancel and has a null listener, so pressing it just
                // closes the picker dialog.
                d.setPositiveButton(R.string.cancel, null);
                // The dialog is made non-cancelable so a back press cannot dismiss it directly;
                // PickerKeyListener decides between going up a folder and dismissing.
                d.setCancelable(false);
                d.setOnKeyListener(new PickerKeyListener(picker));
                AlertDialog dialog = d.create();
                // The picker gets its dialog before show so that it can refer to the dialog it
                // sits in.
                picker.setDialog(dialog);
                dialog.show();
            }

	    /**
	     * After a pick, swaps the name field for the archive spinner and path label, records the
	     * choice in the shared flags array, and fills the level spinner.
	     */
	    class CompressLevelRunnable implements Runnable {

		private final EditText nameEdit;
		private final Spinner archiveSpinner;
		private final TextView pathView;
		private final FilePicker picker;
		private final boolean flags[];
		private final Context context;
		private final Spinner levelSpinner;

		CompressLevelRunnable(EditText nameEdit, Spinner archiveSpinner, TextView pathView, FilePicker picker, boolean flags[], Context context, Spinner levelSpinner) {
		    this.nameEdit = nameEdit;
		    this.archiveSpinner = archiveSpinner;
		    this.pathView = pathView;
		    this.picker = picker;
		    this.flags = flags;
		    this.context = context;
		    this.levelSpinner = levelSpinner;
		}

		@Override
		public void run() {
		    nameEdit.setVisibility(View.GONE);
		    archiveSpinner.setVisibility(View.VISIBLE);
		    pathView.setVisibility(View.VISIBLE);
		    pathView.setText(picker.getPath());
		    // flags is the array object passed in by the caller, so setting element 0 lets any
		    // code holding that array see that a target was picked.
		    flags[0] = true;
		    String val = context.getString(R.string.compress_level);
		    // The array holds 11 entries: index 0 is the archive-mode label, and indexes 1 to 10
		    // hold levels 0 to 9, so spinner position p greater than 0 means level p - 1.
		    String arr[] = new String[11];
		    arr[0] = context.getString(R.string.archive_mode);
		    for (int i = 0; i < 10; i++) {
			// Produces "<compress_level text> - i". With i = 3 the entry is placed at index 4 and
			// reads "<compress_level text> - 3".
			arr[i + 1] = new StringBuffer().append(new StringBuffer().append(val).append(" - ").toString()).append(String.valueOf(i)).toString();
		    }
		    levelSpinner.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, arr));
		}
	    }

	    /**
	     * Same back-key rule as DismissOnBackListener, but it steps the file picker up a directory
	     * before closing the picker dialog.
	     */
	    class PickerKeyListener implements DialogInterface.OnKeyListener {

		private final FilePicker picker;

		PickerKeyListener(FilePicker picker) {
		    this.picker = picker;
		}

		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		    boolean back = false;
		    if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP) && !event.isCanceled()) {
			back = picker.goBack();
			if (!back) {
			    dialog.dismiss();
			}
		    }
		    return back;
		}
	    }
        }
    }

	/**
	 * Handles key-file menu options: it opens the file in another app, stores a .pk8 key directly,
	 * or shows a dialog that collects the keystore alias and passwords.
	 */
	static class KeystoreActionCallback implements PopupMenuHelper.OnMenuActionListener {

        private final File file;
        private final FileBrowser fragment;

        KeystoreActionCallback(File file, FileBrowser fragment) {
            this.file = file;
            this.fragment = fragment;
        }

        @Override
        public void onOptionSelected(Context context, int optionId) {
            switch (optionId) {
                case R.id.open_in:
                    openFile(context, file);
                    break;
                case R.id.convert_jks: 
                // Both ids share one path; custom is true only for import_jks, which decides
                // between storing preferences and exporting keys.
                case R.id.import_jks:
					SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
					boolean custom = optionId == R.id.import_jks;
					// The lowercase check makes "KEY.PK8" match too. For /sdcard/key.pk8, cutting
					// the last 3 characters leaves "/sdcard/key.", and appending gives
					// /sdcard/key.x509.pem.
					if (custom && file.getName().toLowerCase().endsWith(".pk8")) {
						// the certificate of a .pk8 key is expected beside it as .x509.pem
						editor.putBoolean("custom_signature_file", true)
						.putInt("key_type", 3)
						.putString("key_path", file.getAbsolutePath())
						.putString("cert_or_alias", file.getAbsolutePath().substring(0, file.getAbsolutePath().length() - 3) + "x509.pem")
						.commit();
						Toaster.showToast(context, R.string.success);
						// This break leaves the switch, so no dialog is shown on the .pk8
						// shortcut; a .pk8 with convert_jks still reaches the dialog.
						break;
					}
					LayoutInflater inflater = LayoutInflater.from(context);
					View view = inflater.inflate(R.layout.conver_jks, null);
					final EditText storeEdit = (EditText) view.findViewById(R.id.converjksEditText1);
					final EditText aliasEdit = (EditText) view.findViewById(R.id.converjksEditText2);
					final EditText keyEdit = (EditText) view.findViewById(R.id.converjksEditText3);
					final ImageView storeToggle = (ImageView) view.findViewById(R.id.converjksImageView1);
					final ImageView keyToggle = (ImageView) view.findViewById(R.id.converjksImageView2);
					// Each toggle icon is bound to its password field through
					// ApkUtils.setupPasswordToggle.
					ApkUtils.setupPasswordToggle(storeToggle, storeEdit);
					ApkUtils.setupPasswordToggle(keyToggle, keyEdit);
					// The title and the later save behaviour both follow custom; the editor is
					// passed along but only the import branch writes through it.
					AlertDialog dialog = new AlertDialog.Builder(context)
                        .setTitle(custom ? R.string.import_jks : R.string.convert_jks)
                        .setView(view)
                        .setPositiveButton(R.string.save, new SaveClickListener(custom, editor, file, aliasEdit, storeEdit, keyEdit, context, fragment))
                        .setNegativeButton(R.string.cancel, null).create();
                    // Asks for the soft keyboard to be visible when the dialog opens, since focus
                    // goes straight to the store password field.
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                    dialog.setOnShowListener(new DialogShowListener(storeEdit, dialog, aliasEdit, keyEdit));
					dialog.show();
			}
        }

        /**
         * On save, either records the keystore and its passwords as the custom signing key in
         * default preferences, or exports keys from it through Signer; the file list is refreshed
         * either way.
         */
        class SaveClickListener implements DialogInterface.OnClickListener {

            private final boolean custom;
            private final SharedPreferences.Editor editor;
            private final File file;
            private final EditText aliasEdit;
            private final EditText storeEdit;
            private final EditText keyEdit;
            private final Context context;
            private final FileBrowser fragment;

            SaveClickListener(boolean jks, SharedPreferences.Editor editor, File file, EditText aliasEdit, EditText storeEdit, EditText keyEdit, Context context, FileBrowser fragment) {
                this.custom = jks;
                this.editor = editor;
                this.file = file;
                this.aliasEdit = aliasEdit;
                this.storeEdit = storeEdit;
                this.keyEdit = keyEdit;
                this.context = context;
                this.fragment = fragment;
            }

            @Override
            public void onClick(DialogInterface d, int r) {
                if (custom) {
                    // commit writes the values synchronously. key_type is 0 here and 3 on the .pk8
                    // shortcut, and key_path points at the selected file in both cases.
                    editor.putBoolean("custom_signature_file", true)
                        .putInt("key_type", 0)
                        .putString("key_path", file.getAbsolutePath())
                        .putString("cert_or_alias", aliasEdit.getText().toString())
                        .putString("store_pass", storeEdit.getText().toString())
                        .putString("key_pass", keyEdit.getText().toString())
                        .commit();
                    Toaster.showToast(context, R.string.success);
                } else {
                    try {
                        // On success the path of the returned file is shown; any exception is
                        // caught and its message shown, so a wrong password surfaces as a toast.
                        final File ks = Signer.exportKeys(context, file, aliasEdit.getText().toString(), storeEdit.getText().toString(), keyEdit.getText().toString());
                        Toaster.showText(context, context.getString(R.string.successf, ks.getAbsolutePath()));
                    } catch (Exception e) {
                        Toaster.showText(context, context.getString(R.string.errorf, e.getMessage()));
                    }
                }
                // Refresh runs after success and after failure, so the list shows any file the
                // export wrote.
                fragment.refresh();
            }
        }

        /**
         * On show, focuses the store password and keeps the save button disabled until a shared
         * watcher sees all three fields filled.
         */
        class DialogShowListener implements DialogInterface.OnShowListener {

            private final EditText storeEdit;
		    private final AlertDialog dialog;
		    private final EditText aliasEdit;
		    private final EditText keyEdit;

            DialogShowListener(EditText storeEdit, AlertDialog dialog, EditText aliasEdit, EditText keyEdit) {
                this.storeEdit = storeEdit;
                this.dialog = dialog;
                this.aliasEdit = aliasEdit;
                this.keyEdit = keyEdit;
            }

            @Override
            public void onShow(DialogInterface dialogInterface) {
                storeEdit.requestFocus();
                Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                button.setEnabled(false);
                // One watcher instance serves all three fields because it rechecks every field,
                // not just the one that changed.
                RequiredFieldsWatcher watcher = new RequiredFieldsWatcher(button, storeEdit, aliasEdit, keyEdit);
                storeEdit.addTextChangedListener(watcher);
                aliasEdit.addTextChangedListener(watcher);
                keyEdit.addTextChangedListener(watcher);
            }

            class RequiredFieldsWatcher implements TextWatcher {

                private final Button okButton;
                private final EditText storeEdit;
                private final EditText aliasEdit;
                private final EditText keyEdit;

                RequiredFieldsWatcher(Button okButton, EditText storeEdit, EditText aliasEdit, EditText keyEdit) {
                    this.okButton = okButton;
                    this.storeEdit = storeEdit;
                    this.aliasEdit = aliasEdit;
                    this.keyEdit = keyEdit;
                }

                @Override
                public void onTextChanged(CharSequence sequence, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable text) {
                    // Only non-empty text counts; for store "abc", alias "" and key "x" the button
                    // stays disabled. Whitespace-only input still counts as filled.
                    okButton.setEnabled(storeEdit.getText().length() > 0 && aliasEdit.getText().length() > 0 && keyEdit.getText().length() > 0);
                }
            }
        }
    }

	/**
	 * Loads signing keys through Signer with the id stored in ids[0], then signs the stored file
	 * in the callback.
	 */
	static class SignatureStarter implements Runnable {

        private final Context context;
        private final int[] ids;
        private final FileBrowser fragment;
        private final File file;

        SignatureStarter(Context context, int[] ids, FileBrowser fragment, File file) {
            this.context = context;
            this.ids = ids;
            this.fragment = fragment;
            this.file = file;
        }

        @Override
        public void run() {
            // ids[0] is read only when run executes, so the caller can set it after building this
            // runnable. The array must hold at least one element.
            Signer.loadKeys(context, ids[0], new SignerResultCallback(context, fragment, file));
        }

        /**
         * Receives the loaded Signer and submits a SingleFileSignTask for the file on the thread
         * pool.
         */
        class SignerResultCallback implements Signer.SignerCallback {

		private final Context context;
		private final FileBrowser fragment;
		private final File file;

		SignerResultCallback(Context context, FileBrowser fragment, File file) {
		    this.context = context;
		    this.fragment = fragment;
		    this.file = file;
		}

		@Override
		public void onKeysLoaded(Signer signer, boolean continuous) {
		    try {
			SingleFileSignTask task = new SingleFileSignTask(context, fragment, signer);
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, file);
		    } catch (RejectedExecutionException r) {
			Toaster.showToast(context, R.string.error_try_again);
		    }
		}
        }
    }

    /**
     * Submits an ApkOptimizer for the file using the mode in ids[0], read at run time.
     */
    static class TaskStarter implements Runnable {

        private final Context context;
        private final FileBrowser fragment;
        private final int[] ids;
        private final File file;

        TaskStarter(Context context, FileBrowser fragment, int[] ids, File file) {
            this.context = context;
            this.fragment = fragment;
            this.ids = ids;
            this.file = file;
        }

        @Override
        public void run() {
            // The task is built outside the try, so only the submit is guarded against rejection.
            ApkOptimizer task = new ApkOptimizer(context, fragment, ids[0]);
            try {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, file);
            } catch (RejectedExecutionException e) {
                Toaster.showToast(context, R.string.error_try_again);
            }
        }
    }

	/**
	 * Submits a Prefs task for the file with the value in ids[0], read when run executes.
	 */
	static class AnTaskRunnable implements Runnable {

        private final Context context;
        private final FileBrowser fragment;
        private final int[] ids;
        private final File file;

        AnTaskRunnable(Context context, FileBrowser fragment, int[] ids, File file) {
            this.context = context;
            this.fragment = fragment;
            this.ids = ids;
            this.file = file;
        }

        @Override
        public void run() {
            Prefs task = new Prefs(context, fragment, ids[0]);
            try {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, file);
            } catch (RejectedExecutionException e) {
                Toaster.showToast(context, R.string.error_try_again);
            }
        }
    }

	/**
	 * Submits a CheckTask for the file; it uses ids[0] as is and passes true only when ids[2] is
	 * 0.
	 */
	static class CheckTaskStarter implements Runnable {

        private final Context context;
        private final FileBrowser fragment;
        private final int[] ids;
        private final File file;

        CheckTaskStarter(Context context, FileBrowser fragment, int[] ids, File file) {
            this.context = context;
            this.fragment = fragment;
            this.ids = ids;
            this.file = file;
        }

        @Override
        public void run() {
            try {
                // The array must hold at least three elements, or reading ids[2] throws
                // ArrayIndexOutOfBoundsException, which the catch does not handle.
                new CheckTask(context, fragment, ids[0], ids[2] == 0).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, file);
            } catch (RejectedExecutionException e) {
                Toaster.showToast(context, R.string.error_try_again);
            }
        }
    }
}
