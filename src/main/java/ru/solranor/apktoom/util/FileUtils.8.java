package ru.solranor.apktoom.util;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.util.concurrent.RejectedExecutionException;

import ru.solranor.apktoom.R;
import ru.solranor.apktoom.fragment.apps.FileBrowser;
import ru.solranor.apktoom.task.CompressTask;
import ru.solranor.apktoom.task.DeleteTask;
import ru.solranor.apktoom.task.FrameworkImportTask;
import ru.solranor.apktoom.task.ImageConvertTask;
import ru.solranor.apktoom.task.RenameTask;
import ru.solranor.apktoom.util.text.SearchHistory;

/**
 * Listener classes behind the file browser's menus and dialogs. Each one captures what it needs
 * through its constructor.
 */
public class FileUtils {
    
    private static final String[] IMAGE_EXTENSIONS = new String[]{"gif","png","jpg","jpeg","bmp","webp"};
    
    /**
     * Menu action that asks for confirmation before importing the file as a scheme.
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
            // The absolute path is shown in the confirmation, and the import runs only after the
            // positive button.
            new AlertDialogHelper(context)
                    .setMessage(context.getString(R.string.import_scheme_confirm, file.getAbsolutePath()))
                    .setPositiveButton(R.string.yes, new ImportRunnable(context, file))
                    .setNegativeButtonText(R.string.cancel)
                    .show();
            return true;
        }
        
        class ImportRunnable implements Runnable {

            private final Context context;

            private final File file;

            ImportRunnable(Context context, File file) {
                this.context = context;
                this.file = file;
            }

            @Override
            public void run() {
                // A new SchemeImporter is made for each confirmed import.
                new SchemeImporter().importScheme(context, file);
            }

        }

    }

    /**
     * Menu action that starts a FrameworkImportTask for this single file on the shared pool.
     */
    class CompressMenuItemListener implements MenuItem.OnMenuItemClickListener {

        private final Context context;

        private final File file;

        CompressMenuItemListener(Context context, File file) {
            this.context = context;
            this.file = file;
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            try {
                // THREAD_POOL_EXECUTOR throws RejectedExecutionException when it can't take more
                // work. The user is asked to retry instead of the app crashing.
                new FrameworkImportTask(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new File[]{file});
            } catch (RejectedExecutionException e) {
                Toaster.showToast(context, R.string.error_try_again);
            }
            return true;
        }

    }
    
    /**
     * Positive-button handler that reads the typed size, saves it as a preference and starts the
     * image conversion for all given files.
     */
    class ConfirmSizeListener implements DialogInterface.OnClickListener {

        private final EditText sizeInput;

        private final Context context;

        private final ImageConvertTask task;

        private final File[] files;

        ConfirmSizeListener(EditText sizeInput, Context context, ImageConvertTask task, File[] files) {
            this.sizeInput = sizeInput;
            this.context = context;
            this.task = task;
            this.files = files;
        }

        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            try {
                // Math.abs turns a typed "-512" into 512. Empty or non-numeric text throws
                // NumberFormatException, which the catch reports as a plain error.
                int size = Math.abs(Integer.parseInt(sizeInput.getText().toString()));
                // The size is saved before the task starts, so it is kept even if starting the
                // task then fails.
                AppSettings.setPrefInt(context, "vcto_png_size", size);
                task.setScale(size);
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, files);
            } catch (Exception e) {
                Toaster.showToast(context, R.string.error);
            }
            // The dialog is cancelled whether the task started or an error was shown.
            dialogInterface.cancel();
        }

    }
    
    /**
     * Focuses the field and selects all of its text when the dialog appears, so typing replaces
     * it.
     */
    class SelectAllOnShow implements DialogInterface.OnShowListener {

        private final EditText input;

        SelectAllOnShow(EditText input) {
            this.input = input;
        }

        @Override
        public void onShow(DialogInterface dialogInterface) {
            input.requestFocus();
            input.selectAll();
        }
    }

    /**
     * Inserts the file's current name into the name field.
     */
    class CopyNameClickListener implements View.OnClickListener {

        private final EditText nameInput;

        private final File file;

        CopyNameClickListener(EditText nameInput, File file) {
            this.nameInput = nameInput;
            this.file = file;
        }

        @Override
        public void onClick(View view) {
            Toaster.insertText(nameInput, file.getName());
        }

    }

    /**
     * Sets up the rename dialog once it is shown: the neutral button's action and the initial
     * selection in the name field.
     */
    class ApkNameDialogListener implements DialogInterface.OnShowListener {

        private final AlertDialog dialog;

        private final ApkInfo apkInfo;

        private final Context context;

        private final EditText nameInput;

        private final File file;

        ApkNameDialogListener(AlertDialog dialog, ApkInfo apkInfo, Context context, EditText nameInput, File file) {
            this.dialog = dialog;
            this.apkInfo = apkInfo;
            this.context = context;
            this.nameInput = nameInput;
            this.file = file;
        }

        @Override
        public void onShow(DialogInterface dialogInterface) {

            Button copyNameButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);

            // apkInfo may be null or not yet loaded. In that case the neutral button offers
            // date/time stamps instead of the APK name template, and no long-press editor is
            // attached.
            if (apkInfo == null || !apkInfo.isLoaded()) {
                copyNameButton.setOnClickListener(new DateInsertClickListener(context, nameInput));
            } else {
                copyNameButton.setOnClickListener(new ApkTemplateClickListener(context, apkInfo, nameInput));
                copyNameButton.setOnLongClickListener(new ApkTemplateLongClickListener(context));
            }

            nameInput.requestFocus();

            // Backups get their ".bak" suffix selected, other files their base name
            String fileName = file.getName();
            // lastDot > 0 leaves out names whose only dot is the first character, such as
            // ".nomedia", so the whole name is selected. For "app.apk.bak", lastDot is 7 and 7..11
            // selects ".bak". For "app.apk", 0..3 selects "app".
            int lastDot = fileName.lastIndexOf('.');
            if (fileName.endsWith(".bak")) {
                nameInput.setSelection(lastDot, fileName.length());
            } else if (lastDot > 0 && !file.isDirectory()) {
                nameInput.setSelection(0, lastDot);
            } else {
                nameInput.setSelection(0, fileName.length());
            }

        }

        class ApkTemplateClickListener implements View.OnClickListener {

            private final Context context;

            private final ApkInfo apkInfo;

            private final EditText nameInput;

            ApkTemplateClickListener(Context context, ApkInfo apkInfo, EditText nameInput) {
                this.context = context;
                this.apkInfo = apkInfo;
                this.nameInput = nameInput;
            }

            @Override
            public void onClick(View view) {
                // The default template literal also appears in the long-press editor, its hint and
                // the reset handler. All copies must match.
                String tpl = AppSettings.getPrefString(context, "apk_name_tpl", "{LABEL}_v{VERSION}({CODE})");
                String formatted;
                try {
                    formatted = Toaster.sanitizeFileName(Toaster.formatApkName(apkInfo, tpl));
                } catch (Exception e) {
                    // If the template can't be formatted or sanitized, a timestamped name is used,
                    // so the field is never left unchanged or empty.
                    formatted = "file_" + System.currentTimeMillis();
                }
                // ".apk" is always appended, and the selection covers only the part before it. For
                // example, "App_v1.0(1)" selects 0..11, so typing keeps the extension.
                nameInput.setText(formatted + ".apk");
                nameInput.requestFocus();
                nameInput.setSelection(0, formatted.length());
            }

        }

        /**
         * Long press opens an editor for the APK name template, with its own history and variable
         * menu.
         */
        class ApkTemplateLongClickListener implements View.OnLongClickListener {

            private final Context context;

            ApkTemplateLongClickListener(Context context) {
                this.context = context;
            }

            @Override
            public boolean onLongClick(View view) {
                LayoutInflater li = LayoutInflater.from(context);
                final String template = AppSettings.getPrefString(context, "apk_name_tpl", "{LABEL}_v{VERSION}({CODE})");
                final View dialogView = li.inflate(R.layout.aname_tpl, null);
                EditText input = (EditText) dialogView.findViewById(R.id.anametplEditText1);
                input.setText(template);
                input.setHint("{LABEL}_v{VERSION}({CODE})");
                SearchHistory history = new SearchHistory(context, "apk_name");
                final ImageView historyDropdown = (ImageView) dialogView.findViewById(R.id.anametplImageView1);
                historyDropdown.setClickable(true);
                historyDropdown.setImageResource(AppSettings.darkTheme ? R.drawable.ic_collapse : R.drawable.ic_collapse_dark);
                // With no history, the dropdown icon starts hidden. Its listeners are still
                // attached so it works once it is shown again.
                if (history.getItems().isEmpty()) {
                    historyDropdown.setVisibility(View.GONE);
                }
                historyDropdown.setOnClickListener(new ApkHistoryDropdownClickListener(history, historyDropdown, input));
                historyDropdown.setOnLongClickListener(new ApkHistoryLongClickListener(history, historyDropdown, context));
                Button varsButton = (Button) dialogView.findViewById(R.id.anametplButton1);
                varsButton.setOnClickListener(new TemplateVariableClickListener(context, input));

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                AlertDialog tplDialog = builder
                        .setView(dialogView)
                        .setTitle(R.string.apk_template)
                        .setPositiveButton(R.string.save, new TemplateSaveClickListener(input, context, history))
                        .setNeutralButton(R.string.search_reset, new TemplateResetClickListener(context))
                        .setNegativeButton(R.string.cancel, null)
                        .create();
                // The keyboard is requested as soon as the template dialog appears, so the
                // selected text can be overwritten directly.
                tplDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                tplDialog.setOnShowListener(new TemplateShowListener(input));
                tplDialog.show();
                return true;
            }

            class ApkHistoryDropdownClickListener implements View.OnClickListener {

                private final SearchHistory history;

                private final ImageView historyDropdown;

                private final EditText input;

                ApkHistoryDropdownClickListener(SearchHistory history, ImageView historyDropdown, EditText input) {
                    this.history = history;
                    this.historyDropdown = historyDropdown;
                    this.input = input;
                }

                @Override
                public void onClick(View view) {
                    history.showDropdown(historyDropdown, input);
                }

            }

            class ApkHistoryLongClickListener implements View.OnLongClickListener {

                private final SearchHistory history;

                private final ImageView historyDropdown;

                private final Context context;

                ApkHistoryLongClickListener(SearchHistory history, ImageView historyDropdown, Context context) {
                    this.history = history;
                    this.historyDropdown = historyDropdown;
                    this.context = context;
                }

                @Override
                public boolean onLongClick(View view) {
                    new AlertDialogHelper(context)
                            .setMessageResource(R.string.clear_history)
                            .setPositiveButton(R.string.yes, new ClearHistoryRunnable(history, historyDropdown))
                            .setNegativeButtonText(R.string.cancel)
                            .show();
                    return true;
                }

                class ClearHistoryRunnable implements Runnable {

                    private final SearchHistory history;

                    private final ImageView historyDropdown;

                    ClearHistoryRunnable(SearchHistory history, ImageView historyDropdown) {
                        this.history = history;
                        this.historyDropdown = historyDropdown;
                    }

                    @Override
                    public void run() {
                        history.clear();
                        // The icon is hidden right after clearing, since there is nothing left to
                        // drop down.
                        historyDropdown.setVisibility(View.GONE);
                    }

                }

            }

            class TemplateVariableClickListener implements View.OnClickListener {

                private final Context context;

                private final EditText nameInput;

                TemplateVariableClickListener(Context context, EditText nameInput) {
                    this.context = context;
                    this.nameInput = nameInput;
                }

                @Override
                public void onClick(View view) {
                    PopupMenu menu = new PopupMenu(context, view);
                    for (int i = 0; i < Toaster.apkNameVariables.length; i++) {
                        String item = Toaster.apkNameVariables[i];
                        // Item ids are the index plus 1100. The listener inserts the item title,
                        // so the id isn't read here.
                        menu.getMenu().add(0, i + 1100, 0, item).setOnMenuItemClickListener(new TemplateVariableMenuListener(nameInput));
                    }
                    menu.show();
                }

                class TemplateVariableMenuListener implements MenuItem.OnMenuItemClickListener {

                    private final EditText nameInput;

                    TemplateVariableMenuListener(EditText nameInput) {
                        this.nameInput = nameInput;
                    }

                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        String text = item.getTitle().toString();
                        Toaster.insertText(nameInput, text);
                        return true;
                    }

                }

            }

            class TemplateSaveClickListener implements DialogInterface.OnClickListener {

                private final EditText nameInput;

                private final Context context;

                private final SearchHistory history;

                TemplateSaveClickListener(EditText nameInput, Context context, SearchHistory history) {
                    this.nameInput = nameInput;
                    this.context = context;
                    this.history = history;
                }

                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    String value = nameInput.getText().toString();
                    // The template is stored as typed, with no validation. Sanitizing happens only
                    // when a name is built from it.
                    AppSettings.setPrefString(context, "apk_name_tpl", value);
                    history.add(value);
                    // The dialog is dismissed only after the template has been saved and added to
                    // history.
                    dialogInterface.dismiss();
                }

            }

            class TemplateResetClickListener implements DialogInterface.OnClickListener {

                private final Context context;

                TemplateResetClickListener(Context context) {
                    this.context = context;
                }

                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Reset writes the default template but leaves the template history untouched.
                    AppSettings.setPrefString(context, "apk_name_tpl", "{LABEL}_v{VERSION}({CODE})");
                    dialogInterface.dismiss();
                }

            }

            class TemplateShowListener implements DialogInterface.OnShowListener {

                private final EditText nameInput;

                TemplateShowListener(EditText nameInput) {
                    this.nameInput = nameInput;
                }

                @Override
                public void onShow(DialogInterface dialogInterface) {
                    nameInput.requestFocus();
                    nameInput.selectAll();
                }

            }

        }

        class DateInsertClickListener implements View.OnClickListener {

            private final Context context;

            private final EditText nameInput;

            DateInsertClickListener(Context context, EditText nameInput) {
                this.context = context;
                this.nameInput = nameInput;
            }

            @Override
            public void onClick(View view) {
                // Date and time are formatted on each click, so the menu shows the moment of the
                // click rather than when the dialog opened.
                String[] timestamps = new String[]{
                    Toaster.formatNow("yyyy-MM-dd"),
                    Toaster.formatNow("HH-mm-ss")
                };
                PopupMenu menu = new PopupMenu(context, view);
                for (int i = 0; i < timestamps.length; i++) {
                    menu.getMenu().add(0, i + 1100, 0, timestamps[i]).setOnMenuItemClickListener(new DateMenuItemListener(nameInput));
                }
                menu.show();
            }

            class DateMenuItemListener implements MenuItem.OnMenuItemClickListener {

                private final EditText nameInput;

                DateMenuItemListener(EditText nameInput) {
                    this.nameInput = nameInput;
                }

                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    String text = item.getTitle().toString();
                    Toaster.insertText(nameInput, text);
                    return true;
                }

            }

        }

    }

    /**
     * Keeps the OK button in step with whether the typed name can be used as a new sibling of the
     * file.
     */
    class CheckTextWatcher implements TextWatcher {

        private final Button okButton;

        private final File file;

        CheckTextWatcher(Button okButton, File file) {
            this.okButton = okButton;
            this.file = file;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // OK is disabled for an empty name or when a file with that name already exists in the
            // same parent. Leaving the current name unchanged therefore also keeps OK disabled.
            if (editable.length() == 0) {
                okButton.setEnabled(false);
            } else {
                // The check is re-run on every edit, so the button state always follows the latest
                // text.
                File newFile = new File(file.getParentFile(), editable.toString());
                if (newFile.exists()) {
                    okButton.setEnabled(false);
                } else {
                    okButton.setEnabled(true);
                }
            }
        }

    }

    /**
     * Shows the history dropdown anchored at its icon for the given field.
     */
    class EditClickListener implements View.OnClickListener {

        private final SearchHistory history;

        private final ImageView historyDropdown;

        private final EditText nameInput;

        EditClickListener(SearchHistory history, ImageView historyDropdown, EditText nameInput) {
            this.history = history;
            this.historyDropdown = historyDropdown;
            this.nameInput = nameInput;
        }

        @Override
        public void onClick(View view) {
            history.showDropdown(historyDropdown, nameInput);
        }

    }
    
    class SearchHistoryClickListener implements View.OnClickListener {

        private final SearchHistory history;

        private final ImageView historyDropdown;

        private final EditText nameInput;

        SearchHistoryClickListener(SearchHistory history, ImageView historyDropdown, EditText nameInput) {
            this.history = history;
            this.historyDropdown = historyDropdown;
            this.nameInput = nameInput;
        }

        @Override
        public void onClick(View view) {
            history.showDropdown(historyDropdown, nameInput);
        }

    }
    
    class HistoryClickListener implements View.OnClickListener {

        private final SearchHistory history;

        private final ImageView historyDropdown;

        private final EditText nameInput;

        HistoryClickListener(SearchHistory history, ImageView historyDropdown, EditText nameInput) {
            this.history = history;
            this.historyDropdown = historyDropdown;
            this.nameInput = nameInput;
        }

        @Override
        public void onClick(View view) {
            history.showDropdown(historyDropdown, nameInput);
        }

    }

    /**
     * Wires the batch rename dialog once its buttons exist and puts the caret at the end of the
     * name.
     */
    class RenameDialogShowListener implements DialogInterface.OnShowListener {

        private final AlertDialog dialog;

        private final EditText nameEdit;

        private final EditText prefixEdit;

        private final EditText suffixEdit;

        private final SearchHistory prefixHistory;

        private final ImageView prefixIcon;

        private final SearchHistory suffixHistory;

        private final ImageView suffixIcon;

        private final SearchHistory templateHistory;

        private final ImageView templateIcon;

        private final Context context;

        private final FileBrowser fileBrowser;

        private final CheckBox useRegexCheck;

        private final File[] files;

        RenameDialogShowListener(AlertDialog dialog, EditText nameEdit, EditText prefixEdit, EditText suffixEdit, SearchHistory prefixHistory, ImageView prefixIcon, SearchHistory suffixHistory, ImageView suffixIcon, SearchHistory templateHistory, ImageView templateIcon, Context context, FileBrowser fileBrowser, CheckBox useRegexCheck, File[] files) {
            this.dialog = dialog;
            this.nameEdit = nameEdit;
            this.prefixEdit = prefixEdit;
            this.suffixEdit = suffixEdit;
            this.prefixHistory = prefixHistory;
            this.prefixIcon = prefixIcon;
            this.suffixHistory = suffixHistory;
            this.suffixIcon = suffixIcon;
            this.templateHistory = templateHistory;
            this.templateIcon = templateIcon;
            this.context = context;
            this.fileBrowser = fileBrowser;
            this.useRegexCheck = useRegexCheck;
            this.files = files;
        }

        @Override
        public void onShow(DialogInterface dialogInterface) {
            Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            Button varsButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
            // Putting the listener on the button itself, after the dialog is shown, replaces the
            // dialog's own click handling. Pressing OK therefore doesn't dismiss the dialog.
            // getButton returns the buttons only once the dialog has been shown, which is why this
            // is done in onShow.
            okButton.setOnClickListener(new RenameOkListener(
                    nameEdit,
                    prefixEdit,
                    suffixEdit,
                    prefixHistory,
                    prefixIcon,
                    suffixHistory,
                    suffixIcon,
                    templateHistory,
                    templateIcon,
                    context,
                    fileBrowser,
                    useRegexCheck,
                    dialog,
                    files));
            varsButton.setOnClickListener(new ReplacementVariableClickListener(context, nameEdit));
            nameEdit.requestFocus();
            Editable nameText = nameEdit.getText();
            // The caret is put at the end of the name rather than selecting it, so text is
            // appended by default.
            nameEdit.setSelection(nameText.toString().length());

        }

        class RenameOkListener implements View.OnClickListener {

            private final EditText nameEdit;

            private final EditText prefixEdit;

            private final EditText suffixEdit;

            private final SearchHistory prefixHistory;

            private final ImageView prefixIcon;

            private final SearchHistory suffixHistory;

            private final ImageView suffixIcon;

            private final SearchHistory templateHistory;

            private final ImageView templateIcon;

            private final Context context;

            private final FileBrowser fileBrowser;

            private final CheckBox useRegexCheck;

            private final AlertDialog dialog;

            private final File[] files;

            RenameOkListener(EditText nameEdit, EditText prefixEdit, EditText suffixEdit, SearchHistory prefixHistory, ImageView prefixIcon, SearchHistory suffixHistory, ImageView suffixIcon, SearchHistory templateHistory, ImageView templateIcon, Context context, FileBrowser fileBrowser, CheckBox useRegexCheck, AlertDialog dialog, File[] files) {
                this.nameEdit = nameEdit;
                this.prefixEdit = prefixEdit;
                this.suffixEdit = suffixEdit;
                this.prefixHistory = prefixHistory;
                this.prefixIcon = prefixIcon;
                this.suffixHistory = suffixHistory;
                this.suffixIcon = suffixIcon;
                this.templateHistory = templateHistory;
                this.templateIcon = templateIcon;
                this.context = context;
                this.fileBrowser = fileBrowser;
                this.useRegexCheck = useRegexCheck;
                this.dialog = dialog;
                this.files = files;
            }

            @Override
            public void onClick(View view) {
                // An empty name or prefix becomes null before it reaches history and RenameTask.
                // The text from suffixEdit is passed on even when empty.
                String nameValue = nameEdit.getText().toString();
                if (nameValue.isEmpty()) {
                    nameValue = null;
                }
                String prefixValue = prefixEdit.getText().toString();
                if (prefixValue.isEmpty()) {
                    prefixValue = null;
                }
                String templateValue = suffixEdit.getText().toString();
                // Each value goes to the history paired with it here. An icon is made visible only
                // when add reports that the history changed.
                if (prefixHistory.add(nameValue)) {
                    prefixIcon.setVisibility(View.VISIBLE);
                }
                if (suffixHistory.add(prefixValue)) {
                    suffixIcon.setVisibility(View.VISIBLE);
                }
                if (templateHistory.add(templateValue)) {
                    templateIcon.setVisibility(View.VISIBLE);
                }
                try {
                    // The dialog is handed to RenameTask because this click handler doesn't close
                    // it.
                    new RenameTask(
                            context,
                            fileBrowser,
                            nameValue,
                            prefixValue,
                            templateValue,
                            useRegexCheck.isChecked(),
                            dialog
                    ).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, files);
                } catch (RejectedExecutionException e) {
                    Toaster.showToast(context, R.string.error_try_again);
                }
            }

        }

        class ReplacementVariableClickListener implements View.OnClickListener {

            private final Context context;

            private final EditText nameEdit;

            ReplacementVariableClickListener(Context context, EditText nameEdit) {
                this.context = context;
                this.nameEdit = nameEdit;
            }

            @Override
            public void onClick(View view) {
                // These tokens are inserted into the name field verbatim as the menu item titles.
                String[] replacementVars = {
                    "{NAME}",
                    "{EXT}",
                    "{DATE}",
                    "{TIME}",
                    "{0}"
                };
                PopupMenu menu = new PopupMenu(context, view);
                for (int i = 0; i < replacementVars.length; i++) {
                    String var = replacementVars[i];
                    menu.getMenu().add(0, i + 1100, 0, var)
                            .setOnMenuItemClickListener(new VariableMenuItemListener(nameEdit));
                }
                menu.show();
            }

            class VariableMenuItemListener implements MenuItem.OnMenuItemClickListener {

                private final EditText nameEdit;

                VariableMenuItemListener(EditText nameEdit) {
                    this.nameEdit = nameEdit;
                }

                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    String text = item.getTitle().toString();
                    Toaster.insertText(nameEdit, text);
                    return true;
                }

            }

        }

    }

    /**
     * Starts deleting the given files on the shared pool after confirmation.
     */
    class DeleteConfirmListener implements DialogInterface.OnClickListener {

        private final Context context;

        private final FileBrowser fileBrowser;

        private final File[] files;

        DeleteConfirmListener(Context context, FileBrowser fileBrowser, File[] files) {
            this.context = context;
            this.fileBrowser = fileBrowser;
            this.files = files;
        }

        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            try {
                // A rejected start leaves the files untouched and shows a retry toast.
                new DeleteTask(context, fileBrowser).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, files);
            } catch (RejectedExecutionException e) {
                Toaster.showToast(context, R.string.error_try_again);
            }
        }

    }

    /**
     * Reads the compression dialog's choices, picks the output path and starts CompressTask on the
     * selected files.
     */
    class CompressOkListener implements DialogInterface.OnClickListener {

        private final Spinner methodSpinner;

        private final boolean[] useCustomPath;

        private final Spinner levelSpinner;

        private final EditText pathEdit;

        private final Context context;

        private final TextView customPathView;

        private final String baseDir;

        private final FileBrowser fileBrowser;

        private final File[] files;

        CompressOkListener(Spinner methodSpinner, boolean[] useCustomPath, Spinner levelSpinner, EditText pathEdit, Context context, TextView customPathView, String baseDir, FileBrowser fileBrowser, File[] files) {
            this.methodSpinner = methodSpinner;
            this.useCustomPath = useCustomPath;
            this.levelSpinner = levelSpinner;
            this.pathEdit = pathEdit;
            this.context = context;
            this.customPathView = customPathView;
            this.baseDir = baseDir;
            this.fileBrowser = fileBrowser;
            this.files = files;
        }

        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            // With a custom path the method spinner's positions are shifted down by one, so
            // position 0 becomes -1. For example, position 3 gives method 2, and position 0 gives
            // -1. A method of -1 is still passed to CompressTask but is never stored as the
            // preference.
            int method = methodSpinner.getSelectedItemPosition();
            // useCustomPath is a one-element array shared with the dialog, so the flag is read at
            // click time and reflects whatever the dialog last set.
            if (useCustomPath[0]) {
                method--;
            }
            int level = levelSpinner.getSelectedItemPosition();
            String newName = pathEdit.getText().toString();
            newName = Toaster.sanitizeFileName(newName);
            String[] nameParts = splitNameAndExtension(newName);
            // Only a non-negative method is remembered as "compression_level". The shifted -1 from
            // the custom-path case is left out so it never overwrites the saved choice.
            if (method >= 0) {
                AppSettings.setPrefInt(context, "compression_level", method);
            }
            CompressTask task = new CompressTask(
                    context,
                    useCustomPath[0] ? customPathView.getText().toString() : (baseDir + "/" + getUniqueFileName(context, baseDir, nameParts[0], "." + nameParts[1], 0)),
                    method,
                    fileBrowser);

            // Only the custom-path case sets this flag; the default output under baseDir leaves it
            // false.
            task.setDontKillApp(useCustomPath[0]);
            task.setLevel(level);
            try {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, files);
            } catch (RejectedExecutionException e) {
                Toaster.showToast(context, R.string.error_try_again);
            }
        }

    }

}
