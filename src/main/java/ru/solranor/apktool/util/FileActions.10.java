/*
 * Wires file-browser menu items and dialog controls to background tasks and stored preferences:
 * importing a framework, confirming a scheme import, splitting by architecture, starting archive
 * tasks, choosing a signing key and signature, and saving or resetting optimization and aapt2
 * options. Several listeners share one small int array by reference: slot 0 holds the chosen
 * signature, slot 1 an offset applied to the spinner position, and slot 2 a checkbox flag, so
 * values written by one dialog are read later by the runnable it launches. The architecture dialog
 * listeners also share one exclusion list, and each change to it is written back under
 * "exclude_arch". Runnables chained after a dialog closes are posted about 100 ms later rather
 * than run inside the click.
 */
package ru.solranor.apktool.util;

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

import ru.solranor.apktool.fragment.browser.FileBrowser;
import ru.solranor.apktool.task.ArchiveTask;
import ru.solranor.apktool.task.ImportFrameworkTask;
import ru.solranor.apktool.task.SplitArchTask;
import ru.solranor.apktool.util.search.SearchHistory;
import ru.solranor.apktoom.R;

public class FileActions {

    /**
     * Extensions are written in lowercase and without a leading dot.
     */
    private static final String[] IMAGE_EXTENSIONS = new String[]{"gif", "png", "jpg", "jpeg", "bmp", "webp"};

    /**
     * Starts an ImportFrameworkTask on the given file when its menu item is clicked.
     */
    class ArchiveMenuListener implements MenuItem.OnMenuItemClickListener {

        private final Context context;

        private final File file;

        ArchiveMenuListener(Context context, File file) {
            this.context = context;
            this.file = file;
        }

        @Override
        public boolean onMenuItemClick(MenuItem p1) {
            try {
                // The thread pool executor lets this task run in parallel with other AsyncTasks
                // rather than waiting on the serial default executor; when the pool cannot accept
                // more work it throws RejectedExecutionException, which is turned into a retry
                // toast here.
                new ImportFrameworkTask(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, file);
            } catch (RejectedExecutionException e) {
                Toaster.show(context, R.string.error_try_again);
            }
            // Returning true marks the click as handled, so the menu does not pass it on to other
            // handlers.
            return true;
        }

    }

    /**
     * Asks for confirmation, showing the file's absolute path, before any scheme import takes
     * place.
     */
    class ImportMenuListener implements MenuItem.OnMenuItemClickListener {

        private final Context context;

        private final File file;

        ImportMenuListener(Context context, File file) {
            this.context = context;
            this.file = file;
        }

        @Override
        public boolean onMenuItemClick(MenuItem p1) {
            final ImportRunnable importRunnable = new ImportRunnable(context, file);
            // The import runnable is handed over as the positive action, so nothing is imported if
            // the user cancels.
            new DialogHelper(context).setMessage(context.getString(R.string.import_scheme_confirm, file.getAbsolutePath())).setPositiveButton(R.string.yes, importRunnable).setNegativeButtonOnly(R.string.cancel).show();
            return true;
        }

        /**
         * Creates a fresh SchemeImporter on each run, so no importer state carries over from one
         * import to the next.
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
     * Handles the positive button of the multi-choice architecture dialog: it gathers the checked
     * entries and, when there is at least one, opens the signing dialog with a split task queued
     * behind it.
     */
    class ArchSelectionListener implements DialogInterface.OnClickListener {

        private final Context context;

        private final FileBrowser callback;

        /**
         * Shared with the signing dialog; slot 0 is read later by the split task and slot 1 is set
         * here before that dialog opens.
         */
        private final int[] archs;

        private final File file;

        ArchSelectionListener(int[] archArr, Context context, FileBrowser fileBrowser, File file) {
            this.archs = archArr;
            this.context = context;
            this.callback = fileBrowser;
            this.file = file;
        }


        @Override
        public void onClick(DialogInterface dialog, int i) {
            List<String> list = new ArrayList<String>();
            ListView listView = ((AlertDialog) dialog).getListView();
            // Positions are read straight from the dialog's list view, so the selection reflects
            // its check state at the moment of the click.
            for (int checked = 0; checked < listView.getCount(); checked++) {
                if (listView.isItemChecked(checked)) {
                    list.add((String) listView.getItemAtPosition(checked));
                }
            }

            // With nothing checked the dialog just closes and no task is created.
            if (list.isEmpty()) {
                dialog.dismiss();
            } else {
                // Sets the offset used by SignatureChoiceListener: with slot 1 at 3, its formula
                // "position + 3 - slot1" leaves the spinner position unchanged, so position 2 is
                // stored as 2.
                archs[1] = 3;
                final ArchSelectionTask archRun = new ArchSelectionTask(context, callback, list, archs, file);
                FileActions.showSignDialog(context, archs, archRun, null);
                dialog.dismiss();
            }
        }

        /**
         * Runnable that starts the split once the signing dialog has run it.
         */
        class ArchSelectionTask implements Runnable {

            private final Context context;

            private final FileBrowser callback;

            private final List<String> selected;

            private final int[] archs;

            private final File file;

            ArchSelectionTask(Context context, FileBrowser fileBrowser, List<String> list, int[] archArr, File file) {
                this.context = context;
                this.callback = fileBrowser;
                this.selected = list;
                this.archs = archArr;
                this.file = file;
            }

            @Override
            public void run() {
                try {
                    // Slot 0 is read when run() executes rather than when the task object is
                    // built, so a signature written into the array after construction is still
                    // seen.
                    new SplitArchTask(context, callback, this.selected, this.archs[0]).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, file);
                } catch (RejectedExecutionException e) {
                    Toaster.show(context, R.string.error_try_again);
                }
            }

        }

    }

    /**
     * Once the architecture dialog is visible, checks every entry not in the excluded list,
     * enables the positive button only if something is checked, and attaches the item, toggle and
     * clear handlers.
     */
    class ArchListDialogShow implements DialogInterface.OnShowListener {

        private final AlertDialog dialog;

        /**
         * One list object is passed to all three child listeners, so they read and change the same
         * exclusion state.
         */
        private final List<String> excluded;

        private final Context context;

        ArchListDialogShow(AlertDialog alertDialog, List<String> list, Context context) {
            this.dialog = alertDialog;
            this.excluded = list;
            this.context = context;
        }

        @Override
        public void onShow(DialogInterface dialogInterface) {
            // Dialog buttons and the list view are only reachable after the dialog is shown, which
            // is why this setup runs in onShow.
            Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            ListView listView = dialog.getListView();
            boolean hasChecked = false;
            for (int i = 0; i < listView.getCount(); i++) {
                // Example: with items arm64-v8a, armeabi-v7a and x86 and the excluded list holding
                // only x86, the first two are checked and the button is enabled.
                boolean contains = excluded.contains((String) listView.getItemAtPosition(i));
                listView.setItemChecked(i, !contains);
                if (!contains) {
                    hasChecked = true;
                }
            }
            button.setEnabled(hasChecked);
            listView.setOnItemClickListener(new ArchItemClickListener(listView, excluded, button, context));
            Button button2 = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
            button2.setOnClickListener(new ArchToggleClickListener(listView, excluded, button, context));
            button2.setOnLongClickListener(new ArchClearLongClickListener(listView, excluded, context, button));
        }

        /**
         * Rebuilds the exclusion list from the current check states after every tap and saves it.
         */
        class ArchItemClickListener implements AdapterView.OnItemClickListener {

            private final ListView listView;

            private final List<String> excluded;

            private final Button button;

            private final Context context;

            ArchItemClickListener(ListView listView, List<String> list, Button button, Context context) {
                this.listView = listView;
                this.excluded = list;
                this.button = button;
                this.context = context;
            }

            @Override
            public void onItemClick(AdapterView<?> adapterView, View p2, int position, long p4) {
                boolean hasChecked = false;
                // Scans all rows, not only the tapped one, so the list always mirrors the whole
                // view.
                for (int i = 0; i < this.listView.getCount(); i++) {
                    String current = (String) this.listView.getItemAtPosition(i);
                    if (this.listView.isItemChecked(i)) {
                        this.excluded.remove(current);
                        hasChecked = true;
                    } else if (!this.excluded.contains(current)) {
                        this.excluded.add(current);
                    }
                }
                // Leaving every row unchecked disables the positive button, so an empty selection
                // cannot be confirmed.
                this.button.setEnabled(hasChecked);
                Prefs.putString(context, "exclude_arch", new org.d.a_2(this.excluded).toString());
            }


        }

        /**
         * Inverts the check state of every row when the neutral button is tapped, then saves the
         * result.
         */
        class ArchToggleClickListener implements View.OnClickListener {

            private final ListView listView;

            private final List<String> excluded;

            private final Button button;

            private final Context context;

            ArchToggleClickListener(ListView listView, List<String> list, Button button, Context context) {
                this.listView = listView;
                this.excluded = list;
                this.button = button;
                this.context = context;
            }

            @Override
            public void onClick(View p1) {
                boolean hasChecked = false;
                for (int i = 0; i < this.listView.getCount(); i++) {
                    String current = (String) this.listView.getItemAtPosition(i);
                    boolean isChecked = this.listView.isItemChecked(i);
                    // A checked row becomes unchecked and is added to the excluded list; an
                    // unchecked row becomes checked and is removed. Three rows with one checked
                    // therefore end with the other two checked.
                    this.listView.setItemChecked(i, !isChecked);
                    if (!isChecked) {
                        this.excluded.remove(current);
                        hasChecked = true;
                    } else if (!this.excluded.contains(current)) {
                        this.excluded.add(current);
                    }
                }
                this.button.setEnabled(hasChecked);
                Prefs.putString(context, "exclude_arch", new org.d.a_2(this.excluded).toString());
            }


        }

        /**
         * Long-pressing the neutral button checks every row and removes all listed entries from
         * the exclusion list.
         */
        class ArchClearLongClickListener implements View.OnLongClickListener {

            private final ListView listView;

            private final List<String> excluded;

            private final Context context;

            private final Button button;

            ArchClearLongClickListener(ListView listView, List<String> list, Context context, Button button) {
                this.listView = listView;
                this.excluded = list;
                this.context = context;
                this.button = button;
            }

            @Override
            public boolean onLongClick(View p1) {
                for (int i = 0; i < this.listView.getCount(); i++) {
                    // Only entries that appear in the list view are removed; excluded values not
                    // shown in this dialog stay stored.
                    excluded.remove((String) this.listView.getItemAtPosition(i));
                    this.listView.setItemChecked(i, true);
                }
                Prefs.putString(context, "exclude_arch", new org.d.a_2(this.excluded).toString());
                // The button is enabled without counting rows, because every row has just been
                // checked.
                this.button.setEnabled(true);
                return true;
            }

        }

    }

    /**
     * Starts an ArchiveTask with false as its flag and the mode taken from slot 0 of the shared
     * array.
     */
    class ListStarter implements Runnable {

        private final Context context;

        private final int[] mode;

        private final File path;

        ListStarter(Context context, int[] flags, File file) {
            this.context = context;
            this.mode = flags;
            this.path = file;
        }

        @Override
        public void run() {
            try {
                // Slot 0 is read at run time, so a value written into the array after this
                // runnable was built is used.
                new ArchiveTask(context, false, mode[0]).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, path);
            } catch (RejectedExecutionException e) {
                Toaster.show(context, R.string.error_try_again);
            }
        }

    }

    /**
     * Same as ListStarter except that ArchiveTask gets true as its second argument.
     */
    class ListWithFlagStarter implements Runnable {

        private final Context context;

        private final int[] mode;

        private final File path;

        ListWithFlagStarter(Context context, int[] flags, File file) {
            this.context = context;
            this.mode = flags;
            this.path = file;
        }


        @Override
        public void run() {
            try {
                new ArchiveTask(context, true, mode[0]).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, path);
            } catch (RejectedExecutionException e) {
                Toaster.show(context, R.string.error_try_again);
            }
        }

    }

    /**
     * Mirrors a checkbox into slot 2 of the shared array as 1 for checked and 0 for unchecked.
     */
    class CheckBoxFlagClickListener implements View.OnClickListener {

        private final CheckBox checkBox;

        private final int[] mode;

        CheckBoxFlagClickListener(CheckBox checkBox, int[] flags) {
            this.checkBox = checkBox;
            this.mode = flags;
        }

        @Override
        public void onClick(View p1) {
            // A click listener runs only on user taps, not when code calls setChecked, so slot 2
            // keeps its earlier value until the box is first tapped.
            if (checkBox.isChecked()) {
                this.mode[2] = 1;
            } else {
                this.mode[2] = 0;
            }
        }

    }

    /**
     * On a long press, opens a single-choice list of key names with the current default key
     * preselected.
     */
    class DefaultKeyLongClickListener implements View.OnLongClickListener {

        private final String[] keys;

        private final Context context;

        private final Spinner spinner;

        private final String[] values;

        DefaultKeyLongClickListener(String[] keys, Context context, Spinner spinner, String[] values) {
            this.keys = keys;
            this.context = context;
            this.spinner = spinner;
            this.values = values;
        }

        @Override
        public boolean onLongClick(View p1) {
            // Stays -1 when no key equals Prefs.defaultKey, and a single-choice list given -1
            // starts with no item checked.
            int index = -1;
            for (int i = 0; i < this.keys.length; i++) {
                if (this.keys[i].equals(Prefs.defaultKey)) {
                    index = i;
                    break;
                }
            }
            new AlertDialog.Builder(context).a(R.string.default_key)
                    .setSingleChoiceItems(this.keys, index, new DefaultKeyChooser(context, this.keys, this.spinner, this.values))
                    .a(R.string.cancel, (DialogInterface.OnClickListener)null)
                    .b().show();
            return true;
        }

        /**
         * Saves the picked key as the default, refreshes the copied key files, and relabels the
         * signature spinner to show the new key.
         */
        class DefaultKeyChooser implements DialogInterface.OnClickListener {

            private final Context context;

            private final String[] keys;

            private final Spinner spinner;

            private final String[] values;

            DefaultKeyChooser(Context context, String[] keys, Spinner spinner, String[] values) {
                this.context = context;
                this.keys = keys;
                this.spinner = spinner;
                this.values = values;
            }


            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The choice is both stored under "default_key" and put in the static field, so
                // code reading either one sees the new key.
                Prefs.putString(context, "default_key", keys[which]);
                Prefs.defaultKey = keys[which];
                try {
                    Prefs.copyKeys(context.getAssets(), context.getFilesDir());
                    String signature = context.getString(R.string.default_signature_file);
                    int selected = spinner.getSelectedItemPosition();
                    // Relabel the default signature entry with the newly chosen key
                    for (int i = 0; i < values.length; i++) {
                        // Matching with startsWith also finds an entry relabeled earlier: with
                        // "Default" as the signature string and key "testkey", both "Default" and
                        // "Default (old)" become "Default (testkey)".
                        if (values[i].startsWith(signature)) {
                            values[i] = signature + " (" + Prefs.defaultKey + ")";
                            // The spinner moves to the relabeled entry; if no entry matches, it
                            // keeps its previous position.
                            selected = i;
                            break;
                        }
                    }
                    // A new adapter is built over the edited array and set on the spinner so the
                    // new label is displayed.
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, values);
                    spinner.setAdapter(adapter);
                    spinner.setSelection(selected);
                } catch (Exception e) {
                    Toaster.show(context, R.string.error);
                }
                // Dismisses the dialog whether or not the refresh succeeded.
                dialog.dismiss();
            }

        }

    }

    /**
     * Positive-button handler that posts an optional runnable instead of running it within the
     * click.
     */
    class DelayedRunOnClickListener implements DialogInterface.OnClickListener {

        private final Runnable action;

        DelayedRunOnClickListener(Runnable runnable) {
            this.action = runnable;
        }

        @Override
        public void onClick(DialogInterface p1, int p2) {
            if (this.action != null) {
                // The Handler is bound to the calling thread's looper, so the action runs on that
                // thread about 100 ms after the click handling returns; a null action is skipped.
                new Handler().postDelayed(this.action, 100L);
            }
        }

    }

    /**
     * Stores the chosen signature and optionally the aapt or aapt2 choice, then posts the
     * follow-up action.
     */
    class SignatureChoiceListener implements DialogInterface.OnClickListener {

        private final int[] selection;

        private final Spinner spinner;

        private final Context context;

        private final boolean applyAapt2;

        private final RadioButton aapt2Radio;

        private final Runnable action;

        SignatureChoiceListener(int[] selectionHolder, Spinner spinner, Context context, boolean operator, RadioButton aapt2Pair, Runnable runnable) {
            this.selection = selectionHolder;
            this.spinner = spinner;
            this.context = context;
            this.applyAapt2 = operator;
            this.aapt2Radio = aapt2Pair;
            this.action = runnable;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Position 0 with slot 1 at 0 is stored as 3, while with slot 1 at 3 it is stored as
            // 0; the result is also persisted as "selected_signature".
            this.selection[0] = this.spinner.getSelectedItemPosition() + 3 - this.selection[1];
            Prefs.putInt(context, "selected_signature", this.selection[0]);
            // Only when the flag given at construction is set is the radio button read at all, so
            // it is used only in that case.
            if (this.applyAapt2) {
                boolean checked = this.aapt2Radio.isChecked();
                a.a.d_2 settings = a.a.d_2.t;
                // Switch the build tool between aapt2 and aapt
                if (checked) {
                    settings.r = Prefs.aapt2Path;
                    settings.s = 2;
                } else {
                    settings.r = Prefs.aaptPath;
                    settings.s = 1;
                }
                // The choice is persisted under "use_aapt2" and mirrored in Prefs.useAapt2 so
                // later reads match the settings written just above.
                Prefs.putBoolean(context, "use_aapt2", checked);
                Prefs.useAapt2 = checked;
            }
            // A null action is skipped; any other action is posted with the same 100 ms delay as
            // DelayedRunOnClickListener.
            if (this.action != null) {
                new Handler().postDelayed(this.action, 100L);
            }
        }

    }

    /**
     * Attaches a custom handler to the neutral button once the dialog is shown, unless the option
     * is 0.
     */
    class DialogActionOnShowListener implements DialogInterface.OnShowListener {

        private final int choice;

        private final AlertDialog dialog;

        private final Context context;

        DialogActionOnShowListener(int option, AlertDialog alertDialog, Context context) {
            this.choice = option;
            this.dialog = alertDialog;
            this.context = context;
        }

        @Override
        public void onShow(DialogInterface dialogInterface) {
            if (this.choice != 0) {
                // Setting the listener directly on the button replaces the dialog's own click
                // handling, so tapping it opens a sub-dialog without closing this one.
                dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new DialogActionButtonClick(this.choice, context));
            }
        }

        class DialogActionButtonClick implements View.OnClickListener {

            private final int choice;

            private final Context context;

            DialogActionButtonClick(int option, Context context) {
                this.choice = option;
                this.context = context;
            }

            @Override
            public void onClick(View view) {
                // Options 2 and 3 open the same aapt2 options dialog with prefix "" or "enc_", the
                // strings Aapt2SaveListener and Aapt2ResetListener put in front of their keys,
                // giving two separate option sets. Values other than 1 to 3 do nothing.
                switch (choice) {
                    case 1:
                        FileActions.showOptimizationDialog(context);
                        break;
                    case 2:
                        FileActions.showAapt2Options(context, "");
                        break;
                    case 3:
                        FileActions.showAapt2Options(context, "enc_");
                        break;
                }
            }

        }

    }

    /**
     * Runs the same delayed action when the dialog is cancelled by back or an outside touch, so
     * leaving without a button still continues the flow.
     */
    class DelayedRunOnCancelListener implements DialogInterface.OnCancelListener {

        private final Runnable action;

        DelayedRunOnCancelListener(Runnable runnable) {
            this.action = runnable;
        }


        @Override
        public void onCancel(DialogInterface dialogInterface) {
            if (this.action != null) {
                new Handler().postDelayed(this.action, 100L);
            }
        }

    }

    /**
     * Stores false under "encript_notice_dialog" and closes the dialog.
     */
    class EncryptNoticeDismissListener implements DialogInterface.OnClickListener {

        private final Context context;

        EncryptNoticeDismissListener(Context context) {
            this.context = context;
        }

        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            Prefs.putBoolean(context, "encript_notice_dialog", false);
            dialogInterface.dismiss();
        }

    }

    /**
     * Saves the optimization rule text, both checkboxes and the spinner position to preferences.
     */
    class OptimizationRulesSaveListener implements DialogInterface.OnClickListener {

        private final EditText editor;

        private final Context context;

        private final CheckBox overCheck;

        private final CheckBox zaCheck;

        private final Spinner senlSpinner;

        OptimizationRulesSaveListener(EditText editText, Context context, CheckBox checkBox1, CheckBox checkBox2, Spinner spinner) {
            this.editor = editText;
            this.context = context;
            this.overCheck = checkBox1;
            this.zaCheck = checkBox2;
            this.senlSpinner = spinner;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            try {
                String rules = this.editor.getText().toString();
                org.d.a_2 rulesArr = new org.d.a_2();
                // Each line becomes one element, in order. Trailing empty lines are dropped by
                // split, while empty text still gives one empty element.
                String[] rule = rules.split("\n");
                for (int i = 0; i < rule.length; i++) {
                    rulesArr.a(rule[i]);
                }
                // The four values are written in sequence, so an exception partway through can
                // leave the earlier ones saved while an error toast is shown.
                Prefs.putString(context, "optimization_rules", rulesArr.toString());
                Prefs.putBoolean(context, "optimization_over", this.overCheck.isChecked());
                Prefs.putBoolean(context, "optimization_za", this.zaCheck.isChecked());
                Prefs.putInt(context, "optimization_senl", this.senlSpinner.getSelectedItemPosition());
                Toaster.show(context, R.string.success);
            } catch (Exception e) {
                Toaster.show(context, R.string.error);
            }
            // cancel is called in both the success and the error case, so a cancel listener on the
            // dialog, if one is set, also runs after saving.
            dialog.cancel();
        }

    }

    /**
     * Removes the same four keys the save listener writes, so later reads fall back to their
     * defaults.
     */
    class OptimizationRulesResetListener implements DialogInterface.OnClickListener {

        private final Context context;

        OptimizationRulesResetListener(Context context) {
            this.context = context;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            Prefs.remove(context, "optimization_rules");
            Prefs.remove(context, "optimization_over");
            Prefs.remove(context, "optimization_za");
            Prefs.remove(context, "optimization_senl");
            dialog.cancel();
        }

    }

    /**
     * Enables or disables the density or configuration input group depending on which checkbox was
     * clicked.
     */
    class Aapt2OptionCheckChangeListener implements View.OnClickListener {

        private final EditText densityEdit;

        private final TextView densityLabel;

        private final ImageView densityIcon;

        private final EditText configEdit;

        private final TextView configLabel;

        private final ImageView configIcon;

        Aapt2OptionCheckChangeListener(EditText editText1, TextView textView1, ImageView imageView1, EditText editText2, TextView textView2, ImageView imageView2) {
            this.densityEdit = editText1;
            this.densityLabel = textView1;
            this.densityIcon = imageView1;
            this.configEdit = editText2;
            this.configLabel = textView2;
            this.configIcon = imageView2;
        }

        @Override
        public void onClick(View view) {
            // Assumes the clicked view is a CheckBox; ids other than the two below are ignored.
            boolean isChecked = ((CheckBox) view).isChecked();
            switch (view.getId()) {
                case R.id.aapt2optionsCheckBox1:
                    densityEdit.setEnabled(isChecked);
                    densityLabel.setEnabled(isChecked);
                    densityIcon.setEnabled(isChecked);
                    break;
                case R.id.aapt2optionsCheckBox2:
                    configEdit.setEnabled(isChecked);
                    configLabel.setEnabled(isChecked);
                    configIcon.setEnabled(isChecked);
                    break;
            }
        }

    }

    /**
     * Hands the icon and text field to the history helper when the icon is clicked.
     */
    class ConfigPickerClickListener implements View.OnClickListener {

        private final SearchHistory helper;

        private final ImageView icon;

        private final EditText edit;

        ConfigPickerClickListener(SearchHistory searchHistory, ImageView imageView, EditText editText) {
            this.helper = searchHistory;
            this.icon = imageView;
            this.edit = editText;
        }

        @Override
        public void onClick(View view) {
            helper.show(icon, edit);
        }

    }

    /**
     * Works the same way as ConfigPickerClickListener: it passes its icon and field to its own
     * history helper.
     */
    class ConfigPickClickListener implements View.OnClickListener {

        private final SearchHistory helper;

        private final ImageView icon;

        private final EditText edit;

        ConfigPickClickListener(SearchHistory searchHistory, ImageView imageView, EditText editText) {
            this.helper = searchHistory;
            this.icon = imageView;
            this.edit = editText;
        }

        @Override
        public void onClick(View view) {
            helper.show(icon, edit);
        }

    }

    /**
     * Writes the aapt2 options under keys that begin with the given prefix, so "" and "enc_" keep
     * separate settings.
     */
    class Aapt2SaveListener implements DialogInterface.OnClickListener {

        private final Context context;
        private final String prefix;
        private final CheckBox densitiesCheck;
        private final EditText densitiesEdit;
        private final SearchHistory densitiesHelper;
        private final CheckBox configCheck;
        private final EditText configEdit;
        private final SearchHistory configHelper;
        private final Spinner minSdkSpinner;
        private final Spinner targetSdkSpinner;

        Aapt2SaveListener(Context context, String prefix, CheckBox densitiesCheck, EditText densitiesEdit, SearchHistory densitiesHelper, CheckBox configCheck, EditText configEdit, SearchHistory configHelper, Spinner minSdkSpinner, Spinner targetSdkSpinner) {
            this.context = context;
            this.prefix = prefix;
            this.densitiesCheck = densitiesCheck;
            this.densitiesEdit = densitiesEdit;
            this.densitiesHelper = densitiesHelper;
            this.configCheck = configCheck;
            this.configEdit = configEdit;
            this.configHelper = configHelper;
            this.minSdkSpinner = minSdkSpinner;
            this.targetSdkSpinner = targetSdkSpinner;
        }

        @Override
        public void onClick(DialogInterface p1, int p2) {
            // The enable flags are always saved, but text is stored only while its box is checked,
            // so unchecking keeps the last saved text.
            Prefs.putBoolean(context, prefix + "aapt2_densities_enable", densitiesCheck.isChecked());
            if (densitiesCheck.isChecked()) {
                // All whitespace is removed before storing, so "hdpi, xhdpi" is saved as
                // "hdpi,xhdpi" and added to the history in that form.
                String densities = densitiesEdit.getText().toString().replaceAll("\\s", "");
                Prefs.putString(context, prefix + "aapt2_target_densities", densities);
                densitiesHelper.add(densities);
            }
            Prefs.putBoolean(context, prefix + "aapt2_configurations_enable", configCheck.isChecked());
            if (configCheck.isChecked()) {
                String configs = configEdit.getText().toString().replaceAll("\\s", "");
                Prefs.putString(context, prefix + "aapt2_configurations_include", configs);
                configHelper.add(configs);
            }
            // Spinner positions are stored, not the SDK values they show, so changing the spinner
            // entries changes what a stored index means.
            Prefs.putInt(context, prefix + "aapt2_minSdk", minSdkSpinner.getSelectedItemPosition());
            Prefs.putInt(context, prefix + "aapt2_targetSdk", targetSdkSpinner.getSelectedItemPosition());
            Toaster.show(context, R.string.success);
            p1.cancel();
        }

    }

    /**
     * Removes the six keys that Aapt2SaveListener writes for the same prefix and cancels the
     * dialog.
     */
    class Aapt2ResetListener implements DialogInterface.OnClickListener {

        private final Context context;
        private final String prefix;

        Aapt2ResetListener(Context context, String prefix) {
            this.context = context;
            this.prefix = prefix;
        }

        @Override
        public void onClick(DialogInterface p1, int p2) {
            Prefs.remove(context, prefix + "aapt2_densities_enable");
            Prefs.remove(context, prefix + "aapt2_target_densities");
            Prefs.remove(context, prefix + "aapt2_configurations_enable");
            Prefs.remove(context, prefix + "aapt2_configurations_include");
            Prefs.remove(context, prefix + "aapt2_minSdk");
            Prefs.remove(context, prefix + "aapt2_targetSdk");
            p1.cancel();
        }
    }

}
