/*
 * Supplies the callbacks behind the file browser's dialogs and menus: importing a framework or
 * scheme file, turning vector files into PNG at a chosen size, naming APK files from a stored
 * template, batch renaming with history, compressing and deleting. Each inner class takes the
 * views, context and files it needs through its constructor and acts only when Android calls it
 * back. Dialog flows run in two stages: an OnShowListener wires handlers onto the shown dialog's
 * buttons, and those handlers read the current field values and start a background task on
 * AsyncTask.THREAD_POOL_EXECUTOR. State is shared through Prefs keys such as apk_name_tpl,
 * vcto_png_size and compression_level, and through SearchHistory lists.
 */
package ru.solranor.apktool.util;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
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

import java.io.File;
import java.util.concurrent.RejectedExecutionException;

import androidx.appcompat.app.AlertDialog;
import ru.solranor.apktool.fragment.browser.FileBrowser;
import ru.solranor.apktool.task.CompressTask;
import ru.solranor.apktool.task.DeleteTask;
import ru.solranor.apktool.task.ImportFrameworkTask;
import ru.solranor.apktool.task.RenamePreviewTask;
import ru.solranor.apktool.task.VectorToPngTask;
import ru.solranor.apktool.util.search.SearchHistory;
import ru.solranor.apktoom.R;

/**
 * Holds only non-static inner classes, so each listener is created through a FileActions instance
 * and keeps a reference to it.
 */
public class FileActions {

    // Image file extensions
    private static final String[] IMAGE_EXTENSIONS = {"gif", "png", "jpg", "jpeg", "bmp", "webp"};

    /**
     * Menu handler that hands one file to ImportFrameworkTask to run in the background.
     */
    class ArchiveMenuListener implements MenuItem.OnMenuItemClickListener {

        private final Context context;
        private final File file;

        ArchiveMenuListener(Context context, File file) {
            super();
            this.context = context;
            this.file = file;
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // executeOnExecutor throws RejectedExecutionException when the pool refuses the task,
            // and the user then gets a retry toast instead of a crash.
            try {
                new ImportFrameworkTask(context)
                .executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR, 
                    file
                );
            } catch (RejectedExecutionException e) {
                StringUtil.showToast(context, R.string.error_try_again);
            }
            // Returning true marks the click as consumed, so the menu does not process it further.
            return true;
        }

    }

    /**
     * Button handler that puts the target file's name into an input field through
     * StringUtil.insertText.
     */
    class FileNameCopyListener implements View.OnClickListener {

        private final EditText input;
        private final File file;

        FileNameCopyListener(EditText input, File file) {
            super();
            this.input = input;
            this.file = file;
        }

        @Override
        public void onClick(View v) {
            StringUtil.insertText(input, file.getName());
        }

    }

    /**
     * Menu handler that asks for confirmation before importing a scheme file; the import runs only
     * from the dialog's positive button.
     */
    class ImportMenuListener implements MenuItem.OnMenuItemClickListener {

        private final Context context;
        private final File file;

        ImportMenuListener(Context context, File file) {
            super();
            this.context = context;
            this.file = file;
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // The runnable is built first and passed to DialogBuilder, so nothing is imported if
            // the user cancels.
            ImportRunnable importRun = new ImportRunnable(context, file);  
            new DialogBuilder(context)
            .setMessage(context.getString(R.string.import_scheme_confirm, file.getAbsolutePath()))
            .setPositiveButton(R.string.yes, importRun)
            .setNegativeButtonOnly(R.string.cancel)
            .show(); 
            return true;
        }

        /**
         * Runs SchemeImporter.importScheme with its own copies of the context and file when
         * DialogBuilder invokes it.
         */
        class ImportRunnable implements Runnable {

            private final Context context;
            private final File file;

            ImportRunnable(Context context, File file) {
                super();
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
     * Positive-button handler of the PNG size dialog: reads the size, stores it and starts the
     * prepared vector-to-PNG task on the given files.
     */
    class PngSizeConfirmListener implements DialogInterface.OnClickListener {

        private final EditText sizeField;
        private final Context context;
        private final VectorToPngTask task;
        private final File[] files;

        PngSizeConfirmListener(EditText sizeField, Context context, VectorToPngTask task, File[] files) {
            super();
            this.sizeField = sizeField;
            this.context = context;
            this.task = task;
            this.files = files;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            try {
                // Math.abs turns a typed "-64" into 64; empty or non-numeric text makes parseInt
                // throw, and the catch below turns that into an error toast.
                int size = Math.abs(Integer.parseInt(sizeField.getText().toString()));
                // The size is saved before the task starts, so it is kept even if execution then
                // fails.
                Prefs.save(context, "vcto_png_size", size);
                task.setSize(size);
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, files);
            } catch (Exception e) {
                StringUtil.showToast(context, R.string.error);
            }
            // Runs on both paths, so the dialog closes whether or not the task started.
            dialog.cancel();
        }

    }

    /**
     * Once the dialog appears, focuses the field and selects all its text so typing replaces the
     * old value.
     */
    class InputFocusShowListener implements DialogInterface.OnShowListener {

        private final EditText field;

        InputFocusShowListener(EditText field) {
            super();
            this.field = field;
        }

        @Override
        public void onShow(DialogInterface dialog) {
            field.requestFocus();
            field.selectAll();
        }

    }

    /**
     * Fills the name field with a file name built from the APK's data and the stored template.
     */
    class ApkNameGenerateListener implements View.OnClickListener {

        private final Context context;
        private final ApkInfo callback;
        private final EditText nameField;

        ApkNameGenerateListener(Context context, ApkInfo callback, EditText nameField) {
            super();
            this.context = context;
            this.callback = callback;
            this.nameField = nameField;
        }

        @Override
        public void onClick(View v) {
            // This default template must match the one used by TemplateResetListener and
            // TemplateEditorLongClick, or reset and first use would give different names.
            String newName, template = Prefs.getString(context, "apk_name_tpl", "{LABEL}_v{VERSION}({CODE})");
            try {
                newName = StringUtil.sanitizeFileName(StringUtil.fillTemplate(callback, template));
            } catch (Exception e) {
                // Any failure while filling or sanitizing the template falls back to "file_"
                // followed by the current time in milliseconds.
                newName = "file_" + System.currentTimeMillis();
            }
            nameField.setText(newName + ".apk");
            nameField.requestFocus();
            // Selects only the base name: for newName "App_v2(7)" the field holds "App_v2(7).apk"
            // and characters 0 to 9 are selected, leaving ".apk" unselected.
            nameField.setSelection(0, newName.length());
        }

    }

    /**
     * Opens a popup listing StringUtil.PLACEHOLDERS under the tapped view; picking one inserts its
     * text into the field.
     */
    class PlaceholderMenuClickListener implements View.OnClickListener {

        private final Context context;
        private final EditText field;

        PlaceholderMenuClickListener(Context context, EditText field) {
            super();
            this.context = context;
            this.field = field;
        }

        @Override
        public void onClick(View v) {
            PopupMenu popup = new PopupMenu(context, v);
            for (int i = 0; i < StringUtil.PLACEHOLDERS.length; i++) {
                // Item ids start at 1100 and serve only as labels; the inserted text comes from
                // the item's title, not its id.
                popup.getMenu()
                .add(Menu.NONE, i + 1100, Menu.NONE, StringUtil.PLACEHOLDERS[i])
                .setOnMenuItemClickListener(new PlaceholderItemListener(field));
            }
            popup.show(); 
        }

        /**
         * Inserts the clicked item's title, so the menu text and the inserted placeholder are
         * always the same string.
         */
        class PlaceholderItemListener implements MenuItem.OnMenuItemClickListener {

            private final EditText field;

            PlaceholderItemListener(EditText field) {
                super();
                this.field = field;
            }

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                StringUtil.insertText(field, item.getTitle().toString()); 
                return true;
            }

        }

    }

    /**
     * Save button of the template editor: stores the text as the new apk_name_tpl and records it
     * in the history list.
     */
    class TemplateSaveListener implements DialogInterface.OnClickListener {

        private final EditText field;
        private final Context context;
        private final SearchHistory history;

        TemplateSaveListener(EditText field, Context context, SearchHistory history) {
            super();
            this.field = field;
            this.context = context;
            this.history = history;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            String value = field.getText().toString();
            // ApkNameGenerateListener reads this key on every click, so the new template takes
            // effect on the next generate.
            Prefs.save(context, "apk_name_tpl", value);
            history.add(value);
            dialog.dismiss(); 
        }

    }

    /**
     * Neutral button of the template editor: writes the default template back to apk_name_tpl.
     */
    class TemplateResetListener implements DialogInterface.OnClickListener {

        private final Context context;

        TemplateResetListener(Context context) {
            super();
            this.context = context;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            Prefs.save(context, "apk_name_tpl", "{LABEL}_v{VERSION}({CODE})");
            dialog.dismiss(); 
        }

    }

    /**
     * Same focus-and-select step as InputFocusShowListener, applied to the template field.
     */
    class TemplateEditorShowListener implements DialogInterface.OnShowListener {

        private final EditText field;

        TemplateEditorShowListener(EditText field) {
            super();
            this.field = field;
        }

        @Override
        public void onShow(DialogInterface dialog) {
            field.requestFocus();
            field.selectAll();
        }

    }

    /**
     * Shows the saved history for the template field, anchored at the history button.
     */
    class HistoryPickListener implements View.OnClickListener {

        private final SearchHistory history;
        private final ImageView button;
        private final EditText field;

        HistoryPickListener(SearchHistory history, ImageView button, EditText field) {
            super();
            this.history = history;
            this.button = button;
            this.field = field;
        }

        @Override
        public void onClick(View v) {
            history.show(button, field); 
        }

    }

    /**
     * Clears the stored history and hides its button, since nothing is left to pick.
     */
    class HistoryClearAction implements Runnable {

        private final SearchHistory history;
        private final ImageView button;

        HistoryClearAction(SearchHistory history, ImageView button) {
            super();
            this.history = history;
            this.button = button;
        }

        @Override
        public void run() {
            history.clear();
            button.setVisibility(View.GONE); 
        }

    }

    /**
     * A long press on the history button asks for confirmation before clearing; returning true
     * keeps the press from also counting as a click.
     */
    class HistoryClearLongClickListener implements View.OnLongClickListener {

        private final SearchHistory history;
        private final ImageView button;
        private final Context context;

        HistoryClearLongClickListener(SearchHistory history, ImageView button, Context context) {
            super();
            this.history = history;
            this.button = button;
            this.context = context;
        }

        @Override
        public boolean onLongClick(View v) {
            HistoryClearAction action = new HistoryClearAction(history, button);
            new DialogBuilder(context)
            .setMessageRes(R.string.clear_history)
            .setPositiveButton(R.string.yes, action)
            .setNegativeButtonOnly(R.string.cancel)
            .show(); 
            return true;
        }

    }

    /**
     * A long press on the generate button opens an editor for the APK name template, wired to
     * history, placeholders, save and reset.
     */
    class TemplateEditorLongClick implements View.OnLongClickListener {

        private final Context context;

        TemplateEditorLongClick(Context context) {
            super();
            this.context = context;
        }

        @Override
        public boolean onLongClick(View v) {
            LayoutInflater inflater = LayoutInflater.from(context);
            String value = Prefs.getString(context, "apk_name_tpl", "{LABEL}_v{VERSION}({CODE})");
            // Inflated with a null parent because the view is handed to the dialog through
            // setView, which attaches it.
            View view = inflater.inflate(R.layout.aname_tpl, null);
            EditText field = view.findViewById(R.id.anametplEditText1);
            field.setText(value);
            field.setHint("{LABEL}_v{VERSION}({CODE})");
            // The "apk_name" history is the same store that TemplateSaveListener adds to when Save
            // is pressed.
            SearchHistory history = new SearchHistory(context, "apk_name");
            ImageView button = view.findViewById(R.id.anametplImageView1);
            button.setClickable(true);
            // Picks the icon from the theme flag: ic_collapse for the dark theme, ic_collapse_dark
            // otherwise.
            if (Prefs.darkTheme) {
                button.setImageResource(R.drawable.ic_collapse);
            } else {
                button.setImageResource(R.drawable.ic_collapse_dark);
            }
            // Hides the history button when the list is empty; HistoryClearAction hides it again
            // after clearing.
            if (history.getItems().isEmpty()) {
                button.setVisibility(View.GONE);
            }
            button.setOnClickListener(new HistoryPickListener(history, button, field));
            button.setOnLongClickListener(new HistoryClearLongClickListener(history, button, context));
            Button menuBtn = view.findViewById(R.id.anametplButton1);
            menuBtn.setOnClickListener(new PlaceholderMenuClickListener(context, field));
            // Cancel has a null listener, so it only closes the dialog and leaves the stored
            // template unchanged.
            AlertDialog dialog = new AlertDialog.Builder(context)
            .setView(view)
            .setTitle(R.string.apk_template)
            .setPositiveButton(R.string.save, new TemplateSaveListener(field, context, history))
            .setNeutralButton(R.string.search_reset, new TemplateResetListener(context))
            .setNegativeButton(R.string.cancel, null)
            .create();   
            // The soft input mode is set after create and before show, so the keyboard opens
            // together with the dialog.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            dialog.setOnShowListener(new TemplateEditorShowListener(field)); 
            dialog.show();
            return true;
        }

    }

    /**
     * Inserts the chosen date or time string into the name field.
     */
    class DateTemplateItemListener implements MenuItem.OnMenuItemClickListener {

        private final EditText field;

        DateTemplateItemListener(EditText field) {
            super();
            this.field = field;
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            StringUtil.insertText(field, item.getTitle().toString()); 
            return true;
        }

    }

    /**
     * Fallback for the generate button when no valid APK data exists: offers the current date and
     * the current time as text to insert.
     */
    class DateTemplateMenuClickListener implements View.OnClickListener {

        private final Context context;
        private final EditText field;

        DateTemplateMenuClickListener(Context context, EditText field) {
            super();
            this.context = context;
            this.field = field;
        }

        @Override
        public void onClick(View v) {
            // Both values are formatted at click time, one with pattern yyyy-MM-dd and one with
            // HH-mm-ss, so the time uses hyphens instead of colons.
            String[] values = {StringUtil.formatDate("yyyy-MM-dd"), StringUtil.formatDate("HH-mm-ss")};
            PopupMenu popup = new PopupMenu(context, v);
            for (int i = 0; i < values.length; i++) {
                popup.getMenu()
                .add(Menu.NONE, i + 1100, Menu.NONE, values[i])
                .setOnMenuItemClickListener(new DateTemplateItemListener(field));
            }
            popup.show(); 
        }

    }

    /**
     * Wires the rename dialog once it appears: chooses what the neutral button does and
     * pre-selects part of the current name.
     */
    class ApkNameDialogShowListener implements DialogInterface.OnShowListener {

        private final AlertDialog dialog;
        private final ApkInfo callback;
        private final Context context;
        private final EditText nameField;
        private final File file;

        ApkNameDialogShowListener(
            AlertDialog dialog, 
            ApkInfo callback, 
            Context context, 
            EditText nameField, 
            File file
        ) {
            super();
            this.dialog = dialog;
            this.callback = callback;
            this.context = context;
            this.nameField = nameField;
            this.file = file;
        }

        @Override
        public void onShow(DialogInterface dialogInterface) {
            // AlertDialog buttons can be fetched only after the dialog is shown, which is why this
            // runs in onShow; setting the Button's own listener replaces the dialog's default
            // handler, so a press does not close the dialog.
            Button generateButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
            // With valid APK data the button generates a name from the template, and its long
            // press opens the template editor; otherwise it offers date and time strings.
            if (callback != null && callback.isValid()) {
                generateButton.setOnClickListener(new ApkNameGenerateListener(context, callback, nameField));
                generateButton.setOnLongClickListener(new TemplateEditorLongClick(context));
            } else {
                generateButton.setOnClickListener(new DateTemplateMenuClickListener(context, nameField));
            }
            // The selection indices below come from the file's name, so the field is expected to
            // hold that name already.
            nameField.requestFocus();
            String name = file.getName();
            int index = name.lastIndexOf('.');
            // For "base.apk.bak" the last dot is at 8, so characters 8 to 12, ".bak", are
            // selected.
            if (name.endsWith(".bak")) {
                nameField.setSelection(index, name.length());
            } else {
                // For a file "app.apk" the last dot is at 3 and "app" is selected; a directory, a
                // name with no dot, or a name like ".nomedia" whose only dot is at 0 selects the
                // whole name.
                nameField.setSelection(0, index > 0 && !file.isDirectory() ? index : name.length());
            }
        }

    }

    /**
     * Opens the history list for a field, anchored at its image button.
     */
    class HistoryExpandListener implements View.OnClickListener {

        private final SearchHistory history;
        private final ImageView button;
        private final EditText field;

        HistoryExpandListener(SearchHistory history, ImageView button, EditText field) {
            super();
            this.history = history;
            this.button = button;
            this.field = field;
        }

        @Override
        public void onClick(View v) {
            history.show(button, field);
        }
    }

    /**
     * Positive button of the batch rename dialog: reads the three pattern fields, records them in
     * their histories and starts a rename preview.
     */
    class ConvertConfirmListener implements View.OnClickListener {

        private final EditText nameField, extField, suffixField;
        private final SearchHistory nameHistory, extHistory, suffixHistory;
        private final ImageView nameButton, extButton, suffixButton;

        private final Context context;
        private final FileBrowser fragment;
        private final CheckBox checkbox;
        private final File[] files;
        private final AlertDialog dialog;

        ConvertConfirmListener(
            EditText nameField,
            EditText extField,
            EditText suffixField,
            SearchHistory nameHistory,
            ImageView nameButton,
            SearchHistory extHistory,
            ImageView extButton,
            SearchHistory suffixHistory,
            ImageView suffixButton,
            Context context,
            FileBrowser fragment,
            CheckBox checkbox,
            AlertDialog dialog,
            File[] files
        ) {
            super();
            this.nameField = nameField;
            this.extField = extField;
            this.suffixField = suffixField;
            this.nameHistory = nameHistory;
            this.nameButton = nameButton;
            this.extHistory = extHistory;
            this.extButton = extButton;
            this.suffixHistory = suffixHistory;
            this.suffixButton = suffixButton;
            this.context = context;
            this.fragment = fragment;
            this.checkbox = checkbox;
            this.dialog = dialog;
            this.files = files;
        }

        @Override
        public void onClick(View view) {
            String name = nameField.getText().toString();
            // An empty name or extension is passed on as null, while the suffix is always passed
            // as a string, even when empty.
            if (name.isEmpty()) name = null;
            String ext = extField.getText().toString();
            if (ext.isEmpty()) ext = null;
            String suffix = suffixField.getText().toString();
            // Each add is tried on its own; when add returns true the matching history button is
            // shown, which brings back a button hidden while its list was empty.
            if (nameHistory.add(name)) nameButton.setVisibility(View.VISIBLE);
            if (extHistory.add(ext)) extButton.setVisibility(View.VISIBLE);
            if (suffixHistory.add(suffix)) suffixButton.setVisibility(View.VISIBLE);
            // Nothing here dismisses the dialog; it is handed to RenamePreviewTask together with
            // the values and the checkbox state.
            try {
                new RenamePreviewTask(
                    context, 
                    fragment, 
                    name, 
                    ext, 
                    suffix, 
                    checkbox.isChecked(), 
                    dialog
                ).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, files);
            } catch (RejectedExecutionException e) {
                StringUtil.showToast(context, R.string.error_try_again);
            }
        }

    }

    /**
     * Runs once the rename dialog is shown and puts the real handlers on its positive and neutral
     * buttons, which cannot be fetched before then.
     */
    class ConvertDialogShowListener implements DialogInterface.OnShowListener {

        private final AlertDialog dialog;
        private final EditText nameField, extField, suffixField;
        private final SearchHistory nameHistory, extHistory, suffixHistory;
        private final ImageView nameButton, extButton, suffixButton;

        private final Context context;
        private final FileBrowser fragment;
        private final CheckBox checkbox;
        private final File[] files;

        ConvertDialogShowListener(
            AlertDialog dialog,
            EditText nameField,
            EditText extField,
            EditText suffixField,
            SearchHistory nameHistory,
            ImageView nameButton,
            SearchHistory extHistory,
            ImageView extButton,
            SearchHistory suffixHistory,
            ImageView suffixButton,
            Context context,
            FileBrowser fragment,
            CheckBox checkbox,
            File[] files
        ) {
            super();
            this.dialog = dialog;
            this.nameField = nameField;
            this.extField = extField;
            this.suffixField = suffixField;
            this.nameHistory = nameHistory;
            this.nameButton = nameButton;
            this.extHistory = extHistory;
            this.extButton = extButton;
            this.suffixHistory = suffixHistory;
            this.suffixButton = suffixButton;
            this.context = context;
            this.fragment = fragment;
            this.checkbox = checkbox;
            this.files = files;
        }

        @Override
        public void onShow(DialogInterface dialogInterface) {
            Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            Button buttonHelp = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
            // Because the listener is set on the Button itself, the dialog stays open after a
            // press instead of closing automatically.
            button.setOnClickListener(new ConvertConfirmListener(
                nameField, extField, suffixField, 
                nameHistory, nameButton, extHistory, extButton, suffixHistory, suffixButton, 
                context, fragment, checkbox, dialog, files
            ));
            buttonHelp.setOnClickListener(new PlaceholderPopupListener(context, nameField));
            nameField.requestFocus();
            // Places the cursor at the end of any prefilled name instead of selecting it.
            nameField.setSelection(nameField.getText().toString().length());
        }

        /**
         * Inserts the chosen placeholder's title text into the name field.
         */
        class PlaceholderInsertListener implements MenuItem.OnMenuItemClickListener {

            private final EditText field;

            PlaceholderInsertListener(EditText field) {
                super();
                this.field = field;
            }

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                StringUtil.insertText(field, item.getTitle().toString()); 
                return true;
            }
        }

        class PlaceholderPopupListener implements View.OnClickListener {

            private final Context context;
            private final EditText field;

            PlaceholderPopupListener(Context context, EditText field) {
                super();
                this.context = context;
                this.field = field;
            }

            @Override
            public void onClick(View view) {
                // The rename placeholders are a fixed list here, separate from
                // StringUtil.PLACEHOLDERS used by the APK name template.
                String[] values = {
                        "{NAME}", "{EXT}",
                        "{DATE}", "{TIME}", 
                        "{0}"
                };
                PopupMenu popup = new PopupMenu(context, view);
                for (int i = 0; i < values.length; i++) {
                    popup
                    .getMenu()
                    .add(Menu.NONE, i + 1100, Menu.NONE, values[i])
                    .setOnMenuItemClickListener(new PlaceholderInsertListener(field));
                }
                popup.show(); 
            }
        }
    }

    /**
     * Opens the given history list for the field, anchored at the image view.
     */
    class HistoryToggleListener implements View.OnClickListener {

        private final SearchHistory history;
        private final ImageView imageView;
        private final EditText field;

        HistoryToggleListener(SearchHistory history, ImageView imageView, EditText field) {
            super();
            this.history = history;
            this.imageView = imageView;
            this.field = field;
        }

        @Override
        public void onClick(View v) {
            history.show(imageView, field);
        }
    }

    /**
     * Same history popup as HistoryToggleListener, for another field and button pair.
     */
    class HistoryDropListener implements View.OnClickListener {

        private final SearchHistory history;
        private final ImageView button;
        private final EditText field;

        HistoryDropListener(SearchHistory history, ImageView button, EditText field) {
            super();
            this.history = history;
            this.button = button;
            this.field = field;
        }

        @Override
        public void onClick(View v) {
            history.show(button, field);
        }
    }

    /**
     * Keeps the confirm button enabled only while the typed name is non-empty and no entry with
     * that name exists beside the original file.
     */
    class FileNameValidator implements TextWatcher {

        private final Button btn;
        private final File file;

        FileNameValidator(Button btn, File file) {
            super();
            this.btn = btn;
            this.file = file;
        }

        @Override
        public void onTextChanged(
            CharSequence p1,
            int p2,
            int p3,
            int p4
        ) {}

        @Override
        public void beforeTextChanged(
            CharSequence p1,
            int p2,
            int p3,
            int p4
        ) {}

        /**
         * Only this callback does any work; the other two are required by TextWatcher and left
         * empty.
         */
        @Override
        public void afterTextChanged(Editable p1) {
            if (p1.length() == 0) {
                btn.setEnabled(false);
            } else {
                // The check uses the original file's parent: renaming "a.txt" next to a "b.txt"
                // disables the button for "b.txt", and also for "a.txt" itself, because that file
                // exists.
                File newFile = new File(file.getParentFile(), p1.toString());
                if (newFile.exists()) {
                    btn.setEnabled(false);
                } else {
                    btn.setEnabled(true);
                }
            }
        }
    }

    /**
     * Positive button of the compress dialog: derives the level and output path from the dialog
     * controls and starts CompressTask on the selected files.
     */
    class CompressConfirmListener implements DialogInterface.OnClickListener {

        private final Spinner compressionSpinner;
        /**
         * A one-element array read at click time, so a change to element 0 made elsewhere after
         * construction is still seen here.
         */
        private final boolean[] useCustomPath; 
        private final Spinner formatSpinner;
        private final EditText nameField;
        private final Context context;
        private final TextView pathView;
        private final String directory;
        private final FileBrowser fragment;
        private final File[] files;

        CompressConfirmListener(
            Spinner compressionSpinner, 
            boolean[] useCustomPath, 
            Spinner formatSpinner, 
            EditText nameField, 
            Context context, 
            TextView pathView, 
            String directory, 
            FileBrowser fragment, 
            File[] files
        ) {
            super();
            this.compressionSpinner = compressionSpinner;
            this.useCustomPath = useCustomPath;
            this.formatSpinner = formatSpinner;
            this.nameField = nameField;
            this.context = context;
            this.pathView = pathView;
            this.directory = directory;
            this.fragment = fragment;
            this.files = files;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // With the custom-path flag set, the compression spinner position is shifted down by
            // one, so position 0 becomes -1 and position 3 becomes 2.
            int level = compressionSpinner.getSelectedItemPosition();
            if (useCustomPath[0]) {
                level--;
            } 
            int selectedIndex = formatSpinner.getSelectedItemPosition();          
            // The typed name is sanitized and then split; elements 0 and 1 of the split are joined
            // back with a dot when the default output path is built.
            String name = StringUtil.sanitizeFileName(nameField.getText().toString());
            String[] fileName = FileActions.splitFileName(name);
            // Only a non-negative level is stored, so the -1 from the shift above leaves the saved
            // compression_level unchanged.
            if (level >= 0) {
                Prefs.save(context, "compression_level", level);
            }
            // The output is the path view's text when the flag is set; otherwise it is directory +
            // "/" + the name returned by getUniqueFileName, called with 0 as its last argument.
            CompressTask task = new CompressTask(
                context, 
                useCustomPath[0] ? pathView.getText().toString() : 
                directory + "/" + FileActions.getUniqueFileName(context, directory, fileName[0], "." + fileName[1], 0), 
                level, 
                fragment
            );
            // Kill protection follows the same flag as the custom output path.
            task.setKillProtection(useCustomPath[0]);
            task.setLevel(selectedIndex);
            try {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, files);
            } catch (RejectedExecutionException e) {
                StringUtil.showToast(context, R.string.error_try_again);
            }
        }
    }

    /**
     * Positive button of the delete confirmation: starts DeleteTask on the files with the browser
     * fragment as its callback, and shows a retry toast if the pool rejects the task.
     */
    class DeleteConfirmListener implements DialogInterface.OnClickListener {

        private final Context context;
        private final FileBrowser callback;
        private final File[] files;

        DeleteConfirmListener(Context context, FileBrowser callback, File[] files) {
            super();
            this.context = context;
            this.callback = callback;
            this.files = files;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            try {
                new DeleteTask(context, callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, files);
            } catch (RejectedExecutionException e) {
                StringUtil.showToast(context, R.string.error_try_again);
            }
        }

    }

}
