/*
 * Represents the compile-project entry shown in the browser list for a project folder. Tapping its
 * row or icon checks that an apktool.json config exists, creating it from apktool.yml when needed.
 * It then shows a dialog for the signing choice and for aapt versus aapt2. Confirming stores the
 * choices in preferences and shared settings and loads signing keys through ApkSignHelper;
 * CompileCallback then runs BuildTask on the project folder. A long press on the signing spinner
 * opens a second dialog that changes the default key and relabels the spinner.
 */
package ru.solranor.apktoom.fragment.apps;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.util.concurrent.RejectedExecutionException;

import a.a.d_2;
import ru.solranor.apktoom.R;
import ru.solranor.apktoom.fragment.FilesPagerFragment;
import ru.solranor.apktoom.task.ApkSignHelper;
import ru.solranor.apktoom.task.BuildTask;
import ru.solranor.apktoom.util.ApkInfoParser;
import ru.solranor.apktoom.util.AppSettings;
import ru.solranor.apktoom.util.Toaster;

public class ProjectCompileItem implements ListItem {

    private final File projectDir;

    public ProjectCompileItem(File projectDir) {
        this.projectDir = projectDir;
    }

    @Override
    public int getType() {
        // -2 lets compareWith place this entry before file rows of type 0.
        return -2;
    }

    @Override
    public String getPath() {
        // This entry has no path; anything reading getPath() here gets null.
        return null;
    }

    @Override
    public void openIn(FileCollector collector) {

    }

    @Override
    public int compareWith(ListItem item) {
        // Returns -2 minus the other item's type. Against a FileItem (0) this gives -2, so this
        // entry sorts first; against another compile item (-2) it gives 0.
        return -2 - item.getType();
    }

    @Override
    public void bind(View v, final ImageView icon, final TextView titleView, TextView sumView, final FileBrowser browser) {
        final Context ctx = v.getContext();
        // Sets a transparent background so no row tint shows behind this entry.
        v.setBackgroundColor(0x0);
        icon.setImageResource(AppSettings.lightTheme ? R.drawable.ic_play_light : R.drawable.ic_play_dark);
        String label = v.getContext().getString(R.string.compile_project);
        titleView.setText(label);
        titleView.setContentDescription(label);
        sumView.setVisibility(View.GONE);
        icon.setContentDescription(label);
        // Icon clicks run select with the row view. Long presses on the icon return false and are
        // not consumed.
        icon.setOnClickListener(new OpenClickListener(v, browser));
        icon.setOnLongClickListener(new NoopLongClickListener());
    }

    // Creates apktool.json from apktool.yml when the JSON config is missing or empty
    private boolean ensureJsonConfig() {
        File jsonFile = new File(projectDir, "apktool.json");
        // A present, non-empty JSON file is accepted as is; its contents are not checked.
        if (jsonFile.isFile() && jsonFile.length() > 0) return true;
        File ymlFile = new File(projectDir, "apktool.yml");
        if (ymlFile.isFile() && ymlFile.length() > 0) {
            try {
                // Any parse failure is swallowed and reported by returning false below.
                new ApkInfoParser(ymlFile).parse(jsonFile);
                return true;
            } catch (Exception e) {
            }
        }
        return false;
    }

    @Override
    public boolean select(final View v, final FileBrowser browser) {
        final Context ctx = v.getContext();
        
        // Without a usable config, a generic error toast shows and no dialog opens.
        if (!ensureJsonConfig()) {
            Toaster.showMessage(ctx, ctx.getString(R.string.error));
            return false;
        }

        View compileView = LayoutInflater.from(ctx).inflate(R.layout.compile, null);
        TextView lblConfirm = compileView.findViewById(R.id.compileTextView1);
        compileView.findViewById(R.id.compileLinearLayout1).setVisibility(View.VISIBLE);

        boolean customSign = AppSettings.getPrefBoolean(ctx, "custom_signature_file", false);
        int lastIndex = AppSettings.getPrefInt(ctx, "selected_signature", 1);
        // Entries are: 0 copy original files, 1 no signing, 2 default key with its name, and 3
        // custom signature file, which exists only when that preference is on.
        String[] signOpts = new String[(customSign ? 4 : 3)];
        signOpts[0] = ctx.getString(R.string.copyOriginalFiles);
        signOpts[1] = ctx.getString(R.string.not_sign);
        signOpts[2] = ctx.getString(R.string.default_signature_file) + " (" + AppSettings.defaultKey + ")";
        if (customSign) {
            signOpts[3] = ctx.getString(R.string.custom_signature_file);
        } else if (lastIndex > 1) {
            lastIndex = 1;
        }

        String[] keyNames = ctx.getResources().getStringArray(R.array.keys);
        final Spinner signSpin = (Spinner) compileView.findViewById(R.id.compileSpinner1);
        signSpin.setAdapter(new ArrayAdapter<String>(ctx, android.R.layout.simple_spinner_dropdown_item, signOpts));

        // A saved copy-original choice takes precedence. Otherwise the position is the saved index
        // + 1; for example, the default 1 selects position 2, the default key.
        if (AppSettings.getPrefBoolean(ctx, "copyOriginalFiles", false)) {
            signSpin.setSelection(0);
        } else {
            signSpin.setSelection(lastIndex + 1);
        }
        
        signSpin.setOnLongClickListener(new SignatureLongClickListener(keyNames, ctx, signSpin, signOpts));

        String label = ctx.getString(R.string.use_aapt2);
        lblConfirm.setText(ctx.getString(R.string.confirmb, projectDir.getName()));

        final RadioButton aapt0Btn = (RadioButton) compileView.findViewById(R.id.compileRadioButton1);
        final RadioButton aapt2Btn = (RadioButton) compileView.findViewById(R.id.compileRadioButton2);
        // The aapt button's label is the aapt2 label with "aapt2" replaced by "aapt".
        aapt0Btn.setText(label.replace("aapt2", "aapt"));
        aapt2Btn.setText(label);
        aapt2Btn.setChecked(AppSettings.useAapt2);

        AlertDialog.Builder dlg = new AlertDialog.Builder(ctx);
        dlg.setView(compileView);
        dlg.setNegativeButton(R.string.cancel, null);
        dlg.setPositiveButton(R.string.ok,
            new CompileDialogListener(signSpin, ctx, aapt2Btn, browser));
        dlg.create().show();
        
        return true;
    }

    private void startBuild(Context ctx, FileBrowser browser, int selectedSignature) {
        // Keys are loaded for the chosen index, and the build starts only from the callback.
        ApkSignHelper.loadSigningKeys(ctx, selectedSignature, new CompileCallback(ctx, browser));
    }

    public File getFile() {
        return projectDir;
    }

    public boolean isInsideProject(File file) {
        // Path prefix test on whole folder names: "/x/app2/a" does not count as inside "/x/app".
        String path = file.getAbsolutePath();
        String dir = projectDir.getAbsolutePath();
        // The separator is added only when it is missing, which avoids doubling it for a root such
        // as "/".
        return path.equals(dir) || path.startsWith(dir.endsWith(File.separator) ? dir : dir + File.separator);
    }

    @Override
    public boolean longSelect(View v, FileBrowser b) {
        return false;
    }

    @Override
    public boolean openFile(FilesPagerFragment filesPagerFragment) {
        return false;
    }

    @Override
    public boolean isHighlighted() {
        return false;
    }

    @Override
    public void unbind() {

    }

    @Override
    public void reset() {

    }

    /**
     * Throws ClassCastException for anything that is not a ListItem.
     */
    public int compareTo(Object object) {
        return compareWith((ListItem) object);
    }
    
    class NoopLongClickListener implements View.OnLongClickListener {
        @Override
        public boolean onLongClick(View v) {
            return false;
        }
    }
    
    class CompileCallback implements ApkSignHelper.SignCallback {
        private final Context context;
        private final FileBrowser browser;

        CompileCallback(Context context, FileBrowser browser) {
            this.context = context;
            this.browser = browser;
        }

        @Override
        public void onSigned(ApkSignHelper helper, boolean noSign) {
            try {
                // noSign reaches BuildTask exactly as the dialog set it. If the pool rejects the
                // task, a retry toast shows and no build runs.
                new BuildTask(context, browser, helper, noSign)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, projectDir);
            } catch (RejectedExecutionException e) {
                Toaster.show(context, R.string.error_try_again);
            }
        }
    }

    class CompileDialogListener implements DialogInterface.OnClickListener {
        private final Spinner signatureSpinner;
        private final Context context;
        private final RadioButton aapt2Radio;
        private final FileBrowser browser;

        CompileDialogListener(Spinner spinner, Context context, RadioButton aapt2, FileBrowser browser) {
            this.signatureSpinner = spinner;
            this.context = context;
            this.aapt2Radio = aapt2;
            this.browser = browser;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Position 0 keeps sigIndex at 0 and sets noSign. Positions 1, 2 and 3 save 0, 1 and 2
            // with noSign false. So copying originals and not signing both pass 0 to startBuild
            // and differ only in noSign.
            int sigIndex = signatureSpinner.getSelectedItemPosition();
            boolean noSign = false;
            
            // The first spinner entry stands for copying the original files
            if (sigIndex > 0) {
                noSign = false;
                sigIndex--;
                AppSettings.setPrefInt(context, "selected_signature", sigIndex);
            } else {
                noSign = true;
            }

            boolean useAapt2 = aapt2Radio.isChecked();
            // d_2.t.r receives the chosen tool path, and d_2.t.s receives 2 for aapt2 or 1 for
            // aapt, all before startBuild is called.
            d_2.t.noSigning = noSign;
            
            if (useAapt2) {
                d_2.t.r = AppSettings.aapt2Path;
                d_2.t.s = 2;
            } else {
                d_2.t.r = AppSettings.aaptPath;
                d_2.t.s = 1;
            }
            
            // Saved so the next dialog opens with the same tool and copy-original choice.
            AppSettings.setPrefBoolean(context, "use_aapt2", useAapt2);
            AppSettings.setPrefBoolean(context, "copyOriginalFiles", noSign);
            AppSettings.useAapt2 = useAapt2;
            startBuild(context, browser, sigIndex);
        }
    }
    
    class SignatureLongClickListener implements View.OnLongClickListener {
        private final String[] keyFiles;
        private final Context context;
        private final Spinner spinner;
        private final String[] adapterData;

        SignatureLongClickListener(String[] keyFiles, Context context, Spinner spinner, String[] adapterData) {
            this.keyFiles = keyFiles;
            this.context = context;
            this.spinner = spinner;
            this.adapterData = adapterData;
        }

        @Override
        public boolean onLongClick(View v) {
            // checkedItem stays -1, leaving no item preselected, when the current default key is
            // not in the key list.
            int checkedItem = -1;
            for (int i = 0; i < keyFiles.length; ++i) {
                if (keyFiles[i].equals(AppSettings.defaultKey)) {
                    checkedItem = i;
                    break;
                }
            }
            
            AlertDialog.Builder dialog = new AlertDialog.Builder(context);
            
            dialog.setTitle(R.string.default_key)
                .setSingleChoiceItems(keyFiles, checkedItem, new KeyChoiceListener(context, keyFiles, spinner, adapterData))
                .setPositiveButton(R.string.cancel, null)
                .create().show();
            return true;
        }
        
        class KeyChoiceListener implements DialogInterface.OnClickListener {
            private final Context context;
            private final String[] keyFiles;
            private final Spinner spinner;
            private final String[] labels;

            KeyChoiceListener(Context context, String[] keyFiles, Spinner spinner, String[] labels) {
                this.context = context;
                this.keyFiles = keyFiles;
                this.spinner = spinner;
                this.labels = labels;
            }

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The choice is saved to preferences and to the in-memory setting before the keys
                // are copied.
                AppSettings.setPrefString(context, "default_key", keyFiles[which]);
                AppSettings.defaultKey = keyFiles[which];
                
                try {
                    // If copying fails, the spinner stays as it was and an error toast shows; the
                    // dialog is still dismissed.
                    AppSettings.copyKeys(context.getAssets(), context.getFilesDir());
                    String label = context.getString(R.string.default_signature_file);
                    // selected starts at the current position and moves to the default-key entry
                    // when that entry is found by its label prefix.
                    int selected = spinner.getSelectedItemPosition();
                    
                    // Refresh the default key entry so it shows the newly chosen key
                    for (int i = 0; i < labels.length; ++i) {
                        if (labels[i].startsWith(label)) {
                            labels[i] = label + " (" + AppSettings.defaultKey + ")";
                            selected = i;
                            break;
                        }
                    }
                    
                    ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, labels);
                    // A new adapter over the edited array makes the spinner show the updated
                    // label.
                    spinner.setAdapter(adapter);
                    spinner.setSelection(selected);
                } catch (Exception e) {
                    Toaster.show(context, R.string.error);
                }
                
                dialog.dismiss();
            }
        }
    }
    
    class OpenClickListener implements View.OnClickListener {
        private final View view;
        private final FileBrowser browser;

        OpenClickListener(View v, FileBrowser b) {
            this.view = v;
            this.browser = b;
        }

        @Override
        public void onClick(View v) {
            // Uses the row view captured at bind time, not the clicked icon.
            ProjectCompileItem.this.select(this.view, this.browser);
        }
    }

    public File getProjectDir() {
        return projectDir;
    }
}
