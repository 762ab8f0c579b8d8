/*
 * Gathers file helpers for a file browser: a one-pass checksum of a file, a request to the system
 * package installer for an APK, and dialogs for quick-editing an APK's manifest values, converting
 * vectors to PNG at a chosen size, renaming one file and renaming many. Each dialog method
 * inflates a layout and fills its views from preferences or from ApkInfo. It then wires small
 * listener classes that keep the views they act on in final fields. Work done on save, show or
 * confirm is left to those listeners and to the FileBrowser callback, which is asked to refresh
 * after a rename. Preferences written by listeners, such as the quick-icon flag and the PNG size,
 * are read back the next time a dialog opens.
 */
package ru.solranor.apktool.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Checksum;
import ru.solranor.apktool.fragment.apps.FileBrowser;
import ru.solranor.apktool.tasks.VectorToPngTask;
import ru.solranor.apktool.util.search.SearchHistory;
import ru.solranor.apktoom.R;

/**
 * Holds only static helpers and static nested listener classes, so there is no instance state to
 * set up or share.
 */
public class FileActions {

    /**
     * Reads the file once and feeds every chunk to one CRC32 and up to six MessageDigest objects
     * at the same time, so a large file is not read once per algorithm. Returns a map from
     * algorithm name to formatted text, with the extra key "Long_CRC32" holding the decimal CRC.
     */
    public static Map<String, String> getChecksums(Context context, String path) {
        // Both flags come from preferences: uppercase changes letter case, and separate puts a
        // colon between hex byte pairs of the digests but not of the CRC.
        boolean uppercase = Prefs.getBoolean(context, "checksum_upper", false);
        boolean separate = Prefs.getBoolean(context, "checksum_separate", false);

        // Insertion order is kept, so callers see Long_CRC32, then CRC32, then the digests in the
        // order of the algorithms array.
        Map<String, String> result = new LinkedHashMap<String, String>();
        String[] algorithms = {"MD5", "SHA-1", "SHA-224", "SHA-256", "SHA-384", "SHA-512"};

        try (InputStream is = new FileInputStream(path)) {

            byte[] data = new byte[FileSignatures.getBufferSize()];

            Checksum crc = new CRC32();

            // Slots line up with the algorithms array by index; an algorithm the platform lacks
            // leaves its slot null and is then left out of both the update loop and the result.
            MessageDigest[] md = new MessageDigest[algorithms.length];
            
            for (int i = 0; i < algorithms.length; i++) {
                String algorithm = algorithms[i];
                try {
                    md[i] = MessageDigest.getInstance(algorithm);
                } catch (NoSuchAlgorithmException e1) {
                    md[i] = null;
                }
            }

            int length;
            // read returns -1 only at end of stream; only the first length bytes of the buffer are
            // valid on each pass, so every update is bounded by length rather than by the buffer
            // size.
            while ((length = is.read(data)) != -1) {
                crc.update(data, 0, length);
                for (int i = 0; i < algorithms.length; i++) {
                    if (md[i] != null) {
                        md[i].update(data, 0, length);
                    }
                }
            }

            // decimal CRC32 value alongside the hex one
            result.put("Long_" + "CRC32", String.valueOf(crc.getValue()));
            // Long.toHexString adds no leading zeros, so a CRC of 0x0000ABCD becomes "abcd" rather
            // than "0000abcd".
            String crcStr = Long.toHexString(crc.getValue());
            result.put("CRC32", uppercase ? crcStr.toUpperCase() : crcStr.toLowerCase());

            for (int i = 0; i < algorithms.length; i++) {
                String algorithm = algorithms[i];
                if (md[i] != null) {
                    String hash = Utils.toHex(md[i].digest());
                    if (separate) {
                      // The pattern matches each two-character pair not at the end of the string,
                      // so "a1b2c3" becomes "a1:b2:c3" with no trailing colon.
                      hash = hash.replaceAll("..(?!$)", "$0:");
                    }
                    hash = uppercase ? hash.toUpperCase() : hash.toLowerCase();
                    result.put(algorithm, hash);
                }
            }

            is.close();
                
        } catch (Exception e) {
            // Any failure, such as a missing file, is only printed; the map is still returned with
            // whatever entries were added before the failure, which may be none.
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Starts the installer activity for the given APK, choosing the URI form by platform level;
     * FLAG_ACTIVITY_NEW_TASK lets this run from a non-activity context.
     */
    public static void installPackage(Context context, File t) {
        Uri uri = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri.Builder builder = new Uri.Builder();
            builder.authority(context.getPackageName() + ".fileprovider");
            builder.scheme("content");
            // The absolute path is Base64-encoded into the URI path under the authority of the
            // package name plus ".fileprovider"; the bytes come from the platform default charset.
            builder.path(Base64.encodeToString(t.getAbsolutePath().getBytes(), 2));
            uri = builder.build();
        } else {
            uri = Uri.fromFile(t);
        }
        Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
        intent.setDataAndType(uri,"application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Grants the installer read access to the content URI for this one intent.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(intent);
    }

    /**
     * Builds and shows the quick-edit dialog for one APK, prefilled from ApkInfo, and hands every
     * editable view to QuickEditSaveListener for the Save button. Returns early with a toast when
     * no usable output directory can be found.
     */
    public static void showQuickEditDialog(Context context, File file, FileBrowser callback) {
        ApkInfo ai = new ApkInfo(context, file);
        String outDir;
        // The result goes next to the source file only when that location is writable and the
        // "all_to_out_dir" preference is off; otherwise the configured output directory is used.
        if (isWritableLocation(context, file) && !Prefs.getBoolean(context, "all_to_out_dir", false)) {
            outDir = file.getParent();
        } else {
            outDir = Prefs.outputDir;
            if (outDir == null) {
                Utils.showToast(context, context.getString(R.string.output_directory_not_set));
                return;
            }
            File dir = new File(outDir);
            // mkdirs runs only when the directory is missing; a path that exists but is a file
            // passes this check and is caught by isDirectory below.
            if (!dir.exists() && !dir.mkdirs()) {
                Utils.showToast(context, context.getString(R.string.output_directory_not_extsts, outDir));
                return;
            }
            if (!dir.isDirectory()) {
                Utils.showToast(context, context.getString(R.string.not_directory, outDir));
                return;
            }
        }
        // One shared array of three buttons is handed to both text watchers and to the show
        // listener, so they all read and write the same slots.
        Button[] buttons = new Button[3];
        List<String> permissions = ai.getPermissions();
        String iconName;
        if (ai.getIconRef() == null) {
            iconName = "";
        } else {
            // Keeps the text after the first colon of the icon reference, so "a:b" gives "b".
            iconName = ai.getIconRef().split(":")[1];
        }
        String roundIconName = ai.getRoundIconRef() == null ? "" : ai.getRoundIconRef().split(":")[1];
        // A one-element array works as a mutable holder: the icon click listener and the save
        // listener get the same array, so a picked bitmap is visible to the save step.
        Bitmap[] newIcon = {null};
        // The SDK lists always run at least to level 34, and further when the APK targets a higher
        // level, so the target level always has an entry.
        int maxSdk = Math.max(34, ai.getTargetSdk());

        LayoutInflater inflater = LayoutInflater.from(context);
        View editView = inflater.inflate(R.layout.edit_dialog, null);
        ((LinearLayout) editView.findViewById(R.id.editdialogLinearLayout2)).setVisibility(View.VISIBLE);

        int selectedSign = Prefs.getInt(context, "selected_signature", 1);
        boolean customSign = Prefs.getBoolean(context, "custom_signature_file", false);
        // The custom signature entry exists only when that preference is on.
        String[] signs = new String[customSign ? 3 : 2];
        signs[0] = context.getString(R.string.not_sign);
        signs[1] = context.getString(R.string.default_signature_file) + " (" + Prefs.defaultKeyName + ")";
        if (customSign) {
            signs[2] = context.getString(R.string.custom_signature_file);
        } else {
            // With only two entries, a stored choice of 2 is clamped to 1 so the spinner selection
            // stays in range.
            selectedSign = selectedSign > 1 ? 1 : selectedSign;
        }
        String[] keys = context.getResources().getStringArray(R.array.keys);
        Spinner signSpinner = editView.findViewById(R.id.editdialogSpinner3);
        signSpinner.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, signs));
        signSpinner.setSelection(selectedSign);
        signSpinner.setOnLongClickListener(new SignatureLongClickListener(keys, context, signSpinner, signs));

        CheckBox iconCheck = editView.findViewById(R.id.editdialogCheckBox2);
        CheckBox quickIconCheck = editView.findViewById(R.id.editdialogCheckBox5);
        // Enables the quick-icon box only while the icon box is checked; this runs on clicks only,
        // so the initial enabled state is whatever the layout sets.
        iconCheck.setOnClickListener(new DependentCheckBoxListener(quickIconCheck, iconCheck));
        quickIconCheck.setChecked(Prefs.getBoolean(context, "qe_qicon", true));
        quickIconCheck.setOnClickListener(new QuickIconPrefListener(context, quickIconCheck));

        LinearLayout iconLayout = editView.findViewById(R.id.editdialogLinearLayout1);
        // The icon row is shown only when there is both a drawable and a reference to name; a long
        // press on the image goes to IconLongClickListener with the output directory.
        if (ai.getIcon() != null && ai.getIconRef() != null) {
            TextView iconText = editView.findViewById(R.id.editdialogTextView1);
            iconText.setText("@" + iconName);
            iconText.setOnLongClickListener(new CopyTextLongClickListener(context, iconText));
            ImageView iconImage = editView.findViewById(R.id.editdialogImageView1);
            IconClickListener iconClick = new IconClickListener(context, newIcon, iconImage, iconText, iconCheck, quickIconCheck);
            iconImage.setOnLongClickListener(new IconLongClickListener(context, outDir, ai, iconName, callback));
            iconImage.setOnClickListener(iconClick);
            iconText.setOnClickListener(iconClick);
            iconImage.setImageDrawable(ai.getIcon());
        } else {
            iconLayout.setVisibility(View.GONE);
        }

        EditText labelEdit = editView.findViewById(R.id.editdialogEditText1);
        labelEdit.setHint(ai.getLabel());
        labelEdit.setText(ai.getLabel());
        // The label field is editable only when the device's own SDK level is at least the APK's
        // minSdk.
        labelEdit.setEnabled(ai.getMinSdk() <= Build.VERSION.SDK_INT);
        EditText packageEdit = editView.findViewById(R.id.editdialogEditText2);
        packageEdit.addTextChangedListener(new PackageNameWatcher(buttons));
        packageEdit.setHint(ai.getPackageName());
        packageEdit.setText(ai.getPackageName());
        EditText versionNameEdit = editView.findViewById(R.id.editdialogEditText3);
        versionNameEdit.setHint(ai.getVersionName());
        versionNameEdit.setText(ai.getVersionName());
        EditText versionCodeEdit = editView.findViewById(R.id.editdialogEditText4);
        versionCodeEdit.addTextChangedListener(new VersionCodeWatcher(buttons));
        versionCodeEdit.setHint(String.valueOf(ai.getVersionCode()));
        versionCodeEdit.setText(String.valueOf(ai.getVersionCode()));

        // SDK levels are listed from the highest down, the current one is marked
        String[] minSdkItems = new String[maxSdk];
        // Index i holds level maxSdk - i, so the list runs from maxSdk down to level 1, and level
        // L sits at index maxSdk - L.
        for (int i = 0; i < maxSdk; i++) {
            minSdkItems[i] = (maxSdk - i) + " (" + AndroidVersions.getName(maxSdk - i, true) + ")"
                + (ai.getMinSdk() == maxSdk - i ? " \u2713" : "");
        }
        ArrayAdapter<String> minSdkAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, minSdkItems);
        String[] targetSdkItems = new String[maxSdk];
        for (int i = 0; i < maxSdk; i++) {
            targetSdkItems[i] = (maxSdk - i) + " (" + AndroidVersions.getName(maxSdk - i, true) + ")"
                + (ai.getTargetSdk() == maxSdk - i ? " \u2713" : "");
        }
        ArrayAdapter<String> targetSdkAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, targetSdkItems);
        Spinner minSdkSpinner = editView.findViewById(R.id.editdialogSpinner1);
        minSdkSpinner.setAdapter(minSdkAdapter);
        if (ai.getMinSdk() > 0) {
            // With maxSdk 34 and minSdk 21, the selection is index 13, the entry for level 21.
            minSdkSpinner.setSelection(maxSdk - ai.getMinSdk());
        } else {
            // An unknown minSdk selects the last entry, level 1, and locks the spinner.
            minSdkSpinner.setSelection(maxSdk - 1);
            minSdkSpinner.setEnabled(false);
        }
        Spinner targetSdkSpinner = editView.findViewById(R.id.editdialogSpinner2);
        targetSdkSpinner.setAdapter(targetSdkAdapter);
        if (ai.getTargetSdk() > 0) {
            targetSdkSpinner.setSelection(maxSdk - ai.getTargetSdk());
        } else {
            // An unknown targetSdk selects the first entry, the highest level, and locks the
            // spinner.
            targetSdkSpinner.setSelection(0);
            targetSdkSpinner.setEnabled(false);
        }
        ArrayAdapter<String> locationAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item,
            context.getResources().getStringArray(R.array.installLocation));
        Spinner locationSpinner = editView.findViewById(R.id.editdialogSpinner4);
        locationSpinner.setAdapter(locationAdapter);
        // The adapter index is the install location plus one, so a value of -1 selects index 0 and
        // a value of 0 selects index 1.
        locationSpinner.setSelection(ai.getInstallLocation() + 1);

        CheckBox flagCheck1 = editView.findViewById(R.id.editdialogCheckBox1);
        // Each flag checkbox is hidden when ApkInfo reports that flag as not editable, so the save
        // step only sees visible boxes that can apply.
        if (!ai.isFirstFlagEditable()) {
            flagCheck1.setVisibility(View.GONE);
        }
        CheckBox flagCheck2 = editView.findViewById(R.id.editdialogCheckBox3);
        if (!ai.isSecondFlagEditable()) {
            flagCheck2.setVisibility(View.GONE);
        }
        CheckBox flagCheck3 = editView.findViewById(R.id.editdialogCheckBox4);
        if (!ai.isThirdFlagEditable()) {
            flagCheck3.setVisibility(View.GONE);
        }
        CheckBox extraCheck = editView.findViewById(R.id.editdialogCheckBox7);
        if (ai.getExtraFlag() == null) {
            extraCheck.setVisibility(View.GONE);
        }
        CheckBox iconExtraCheck = editView.findViewById(R.id.editdialogCheckBox6);
        if (ai.getIcon() == null || ai.getIconRef() == null) {
            iconExtraCheck.setVisibility(View.GONE);
        }

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setTitle(R.string.mapp_quickedit);
        alertDialogBuilder.setView(editView);
        // The save listener gets every input view plus the derived icon names, permissions, maxSdk
        // and output directory; it reads their state only when Save is pressed.
        alertDialogBuilder.setPositiveButton(R.string.save,
            new QuickEditSaveListener(outDir, context, labelEdit, ai, packageEdit, versionNameEdit, versionCodeEdit, maxSdk,
                minSdkSpinner, targetSdkSpinner, signSpinner, callback, locationSpinner, flagCheck1, flagCheck2, flagCheck3,
                extraCheck, newIcon, iconCheck, quickIconCheck, iconName, permissions, roundIconName, iconExtraCheck, file));
        alertDialogBuilder.setNegativeButton(R.string.cancel, null);
        // The permissions button gets no click listener here; the show listener receives the
        // permissions list and the shared buttons array.
        alertDialogBuilder.setNeutralButton(R.string.permissions, null);
        AlertDialog alertDialog = alertDialogBuilder.create();
        Window window = alertDialog.getWindow();
        // Resizes the window when the keyboard opens, so the long form stays scrollable above it.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        alertDialog.setOnShowListener(new QuickEditShowListener(labelEdit, buttons, alertDialog, permissions, context));
        alertDialog.show();
    }

    /**
     * Opens the search history for its store, anchored at the image and targeting the given field.
     */
    static class HistoryToggleListener implements View.OnClickListener {
        private final SearchHistory history;
        private final ImageView imageView;
        private final EditText field;

        HistoryToggleListener(SearchHistory history, ImageView imageView, EditText field) {
            this.history = history;
            this.imageView = imageView;
            this.field = field;
        }

        @Override
        public void onClick(View v) {
            history.showHistory(imageView, field);
        }
    }

    /**
     * Acts the same as HistoryToggleListener: it passes its image and field to showHistory.
     */
    static class HistoryExpandListener implements View.OnClickListener {
        private final SearchHistory history;
        private final ImageView button;
        private final EditText field;

        HistoryExpandListener(SearchHistory history, ImageView button, EditText field) {
            this.history = history;
            this.button = button;
            this.field = field;
        }

        @Override
        public void onClick(View v) {
            history.showHistory(button, field);
        }
    }

    /**
     * Keeps one checkbox enabled only while another is checked.
     */
    static class DependentCheckBoxListener implements View.OnClickListener {
        private final CheckBox dependent;
        private final CheckBox source;

        DependentCheckBoxListener(CheckBox dependent, CheckBox source) {
            this.dependent = dependent;
            this.source = source;
        }

        @Override
        public void onClick(View v) {
            dependent.setEnabled(source.isChecked());
        }
    }

    /**
     * Saves the quick-icon choice on each click, which is read back as the checkbox default the
     * next time the dialog opens.
     */
    static class QuickIconPrefListener implements View.OnClickListener {
        private final Context context;
        private final CheckBox box;

        QuickIconPrefListener(Context context, CheckBox box) {
            this.context = context;
            this.box = box;
        }

        @Override
        public void onClick(View v) {
            Prefs.putBoolean(context, "qe_qicon", box.isChecked());
        }
    }

    /**
     * Copies the text view's current text on a long press.
     */
    static class CopyTextLongClickListener implements View.OnLongClickListener {
        private final Context context;
        private final TextView textView;

        CopyTextLongClickListener(Context context, TextView textView) {
            this.context = context;
            this.textView = textView;
        }

        @Override
        public boolean onLongClick(View v) {
            Utils.copyText(context, textView.getText().toString());
            // Returning true consumes the long press, so no normal click follows it.
            return true;
        }
    }

    /**
     * Asks for the PNG size, prefilled with the last saved value or 0, and starts the given task
     * on the chosen files when OK is pressed.
     */
    private static void showPngSizeDialog(Context context, VectorToPngTask task, File[] files) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View sizeDialog = inflater.inflate(R.layout.mdialog, null);
        TextView c = sizeDialog.findViewById(R.id.mdialogTextView1);
        c.setText(R.string.custom_size_info_vc);
        EditText editText = sizeDialog.findViewById(R.id.mdialogEditText1);
        editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        editText.setText(String.valueOf(Prefs.getInt(context, "vcto_png_size", 0)));
        editText.setHint(R.string.custom_size);
        AlertDialog alertDialog = new AlertDialog.Builder(context)
            .setTitle(R.string.to_png)
            .setView(sizeDialog)
            .setPositiveButton(R.string.ok, new PngSizeDialogListener(editText, context, task, files))
            .setNegativeButton(R.string.cancel, null)
            .create();
        Window window = alertDialog.getWindow();
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        alertDialog.setOnShowListener(new SelectAllOnShowListener(editText));
        alertDialog.show();
    }

    static class PngSizeDialogListener implements DialogInterface.OnClickListener {
        private final EditText input;
        private final Context context;
        private final VectorToPngTask task;
        private final File[] files;

        PngSizeDialogListener(EditText input, Context context, VectorToPngTask task, File[] files) {
            this.input = input;
            this.context = context;
            this.task = task;
            this.files = files;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            try {
                // A decimal entry such as "1.5" fails parseInt and ends in the error toast; a
                // negative entry such as "-64" becomes 64.
                int size = Math.abs(Integer.parseInt(input.getText().toString()));
                Prefs.putInt(context, "vcto_png_size", size);
                task.setSize(size);
                // The size is saved before the task starts, so the next dialog shows it even when
                // the run fails. An AsyncTask can run only once, so a second execute throws and
                // lands in the error toast.
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, files);
            } catch (Exception e) {
                Utils.toast(context, R.string.error);
            }
            // The dialog is closed whether the parse and start succeeded or not.
            dialog.cancel();
        }
    }

    /**
     * Focuses the field and selects all its text on show, so typing replaces the prefilled value.
     */
    static class SelectAllOnShowListener implements DialogInterface.OnShowListener {
        private final EditText input;

        SelectAllOnShowListener(EditText input) {
            this.input = input;
        }

        @Override
        public void onShow(DialogInterface dialog) {
            input.requestFocus();
            input.selectAll();
        }
    }

    /**
     * Shows a rename dialog for one file or directory. The OK button stays off until the typed
     * name is non-empty and names no existing entry in the same directory.
     */
    private static void showRenameDialog(Context context, FileBrowser callback, File file) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View reDialog = inflater.inflate(R.layout.rename_one, null);
        EditText t = reDialog.findViewById(R.id.renameoneEditText1);
        t.setSingleLine(true);
        t.setText(file.getName());

        // The title is formatted differently for a directory and for a file; tapping it inserts
        // the original name and a long press copies it.
        String title = file.isDirectory() ? context.getString(R.string.dirf, file.getName()) : context.getString(R.string.filef, file.getName());
        TextView f = reDialog.findViewById(R.id.renameoneTextView1);
        Utils.setFormattedText(f, title);
        f.setOnClickListener(new FileNameCopyListener(t, file));
        f.setOnLongClickListener(new FileNameToastListener(context, file));

        AlertDialog.Builder alertDialogBuilder =
            new AlertDialog.Builder(context)
                .setTitle(R.string.rename)
                .setView(reDialog)
                .setPositiveButton(R.string.ok,
                    new RenameClickListener(file, t, context, callback))
                .setNegativeButton(R.string.cancel, null);
        ApkInfo ai = null;
        // ApkInfo is only built for names ending in ".apk", so other files never offer the
        // auto-rename button.
        if (file.getName().endsWith(".apk")) {
            ai = new ApkInfo(context, file);
        }
        if (ai != null && ai.canAutoRename()) {
          alertDialogBuilder.setNeutralButton(R.string.mauto, null);
        } else {
          // Without auto-rename the neutral button is labelled "{}"; neither label gets a click
          // listener here, and the show listener receives the dialog, ApkInfo (possibly null),
          // field and file.
          alertDialogBuilder.setNeutralButton("{}", null);
        }
        AlertDialog alertDialog = alertDialogBuilder.create();
        Window window = alertDialog.getWindow();
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        alertDialog.setOnShowListener(
            new ApkNameDialogShowListener(alertDialog, ai, context, t, file));
        alertDialog.show();
        // getButton returns a button only after show, so the watcher is attached here; the button
        // starts disabled because the prefilled name is the file's own, which already exists.
        Button apply = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        t.addTextChangedListener(new FileNameValidator(apply, file));
        apply.setEnabled(false);
    }

    /**
     * Passes the file's original name to Utils.insertText for the input field.
     */
    static class FileNameCopyListener implements View.OnClickListener {
        private final EditText input;
        private final File file;

        FileNameCopyListener(EditText input, File file) {
            this.input = input;
            this.file = file;
        }

        @Override
        public void onClick(View v) {
            Utils.insertText(input, file.getName());
        }
    }

    /**
     * Copies the file's name on a long press and consumes the event.
     */
    static class FileNameToastListener implements View.OnLongClickListener {
        private final Context context;
        private final File file;

        FileNameToastListener(Context context, File file) {
            this.context = context;
            this.file = file;
        }

        @Override
        public boolean onLongClick(View v) {
            Utils.copyText(context, file.getName());
            return true;
        }
    }

    /**
     * Renames within the same parent directory, so a typed name only changes the last path part.
     */
    static class RenameClickListener implements DialogInterface.OnClickListener {
        private final File file;
        private final EditText input;
        private final Context context;
        private final FileBrowser callback;

        RenameClickListener(File file, EditText input, Context context, FileBrowser callback) {
            this.file = file;
            this.input = input;
            this.context = context;
            this.callback = callback;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            File orig = file;
            String origName = orig.getName();
            String newName = input.getText().toString();
            // An unchanged name does nothing, with no rename and no refresh.
            if (!origName.equals(newName)) {
                File dest = new File(orig.getParentFile(), newName);
                if (!orig.renameTo(dest)) {
                    Utils.showToast(context, context.getString(R.string.error));
                }
                // The browser refreshes after every attempt, even when the rename failed and only
                // the error toast was shown.
                callback.refresh();
            }
        }
    }

    /**
     * Enables the button only for a non-empty name whose target does not exist, checked on every
     * edit.
     */
    static class FileNameValidator implements TextWatcher {
        private final Button button;
        private final File file;

        FileNameValidator(Button button, File file) {
            this.button = button;
            this.file = file;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void afterTextChanged(Editable s) {
            if (s.length() == 0) {
                button.setEnabled(false);
            } else {
                File dest = new File(file.getParentFile(), s.toString());
                // With a sibling "b.txt" present, typing "b.txt" disables OK; the file's own name
                // also counts as existing.
                if (dest.exists()) {
                    button.setEnabled(false);
                } else {
                    button.setEnabled(true);
                }
            }
        }
    }

    /**
     * Shows the batch rename dialog for the given files, with find, replace and template fields
     * backed by three stored histories. Its buttons get no listeners here; the show listener
     * receives every view, history and file.
     */
    private static void showBatchRenameDialog(Context context, FileBrowser callback, File[] files) {
        // A null or empty selection shows an error toast and opens nothing.
        if (files == null || files.length == 0) {
            Utils.showToast(context, context.getString(R.string.error));
            return;
        }
        // Each field has its own history store under its own key, so entries for one field never
        // show in another.
        final SearchHistory templateHistory = new SearchHistory(context, "rename_template");
        final SearchHistory searchHistory = new SearchHistory(context, "rename_search");
        final SearchHistory replaceHistory = new SearchHistory(context, "rename_replace");

        LayoutInflater inflater = LayoutInflater.from(context);
        View reNameView = inflater.inflate(R.layout.rename, null);
        EditText find = reNameView.findViewById(R.id.renameEditText1);
        EditText replace = reNameView.findViewById(R.id.renameEditText2);
        EditText template = reNameView.findViewById(R.id.renameEditText3);

        ImageView templateHistoryImage = reNameView.findViewById(R.id.renameImageView1);
        ImageView searchHistoryImage = reNameView.findViewById(R.id.renameImageView2);
        ImageView replaceHistoryImage = reNameView.findViewById(R.id.renameImageView3);

        CheckBox regex = reNameView.findViewById(R.id.renameCheckBox1);
        regex.setText(context.getString(R.string.search_regexp).toLowerCase());

        // Picks the collapse icon that matches the light or dark theme.
        int drop = Prefs.lightTheme ? R.drawable.ic_collapse : R.drawable.ic_collapse_dark;
        templateHistoryImage.setImageResource(drop);
        searchHistoryImage.setImageResource(drop);
        replaceHistoryImage.setImageResource(drop);

        templateHistoryImage.setClickable(true);
        searchHistoryImage.setClickable(true);
        replaceHistoryImage.setClickable(true);

        List<String> list = templateHistory.getItems();
        // An empty history hides its icon; otherwise the latest entry, the last in the list, is
        // put in the find field.
        if (list.isEmpty()) {
            templateHistoryImage.setVisibility(View.GONE);
        } else {
            find.setText(list.get(list.size() - 1));
        }

        if (searchHistory.getItems().isEmpty()) {
            searchHistoryImage.setVisibility(View.GONE);
        }

        if (replaceHistory.getItems().isEmpty()) {
            replaceHistoryImage.setVisibility(View.GONE);
        }

        templateHistoryImage.setOnClickListener(new HistoryToggleListener(templateHistory, templateHistoryImage, find));
        searchHistoryImage.setOnClickListener(new HistoryExpandListener(searchHistory, searchHistoryImage, replace));
        replaceHistoryImage.setOnClickListener(new HistoryDropListener(replaceHistory, replaceHistoryImage, template));

        TextView textView1 = reNameView.findViewById(R.id.renameTextView1);
        // The help text is filled with the current date and time in the yyyyMMdd and HHmmss
        // patterns as examples.
        textView1.setText(context.getString(R.string.rename_help, Utils.formatDate("yyyyMMdd"), Utils.formatDate("HHmmss")));

        // The title adds the selection count, so five files give " (5)" after the rename label.
        AlertDialog alertDialog = new AlertDialog.Builder(context)
            .setTitle(context.getString(R.string.rename) + " (" + files.length + ")")
            .setView(reNameView)
            .setPositiveButton(R.string.preview, null)
            .setNegativeButton(R.string.cancel, null)
            .setNeutralButton("{}", null)
            .create();
        Window window = alertDialog.getWindow();
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        alertDialog.setOnShowListener(
            new ConvertDialogShowListener(alertDialog, find, replace, template, templateHistory, templateHistoryImage,
                searchHistory, searchHistoryImage, replaceHistory, replaceHistoryImage, context, callback, regex, files));
        alertDialog.show();
    }
}
