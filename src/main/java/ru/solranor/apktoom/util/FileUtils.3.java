package ru.solranor.apktoom.util;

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
import ru.solranor.apktoom.R;
import ru.solranor.apktoom.fragment.apps.FileBrowser;
import ru.solranor.apktoom.task.ImageConvertTask;
import ru.solranor.apktoom.util.text.SearchHistory;

public class FileUtils {

    /**
     * Reads the file once and feeds every sum from the same buffer. Keys keep insertion order:
     * Long_CRC32, CRC32, then the digests in array order. An open or read failure is only printed
     * and returns an empty map, since nothing is put until the loop ends.
     */
    public static Map<String, String> computeChecksums(Context ctx, String path) {
        boolean upper = Prefs.getBoolean(ctx, "checksum_upper", false);
        boolean separate = Prefs.getBoolean(ctx, "checksum_separate", false);
        Map<String, String> result = new LinkedHashMap<>();
        String[] algs = {"MD5", "SHA-1", "SHA-224", "SHA-256", "SHA-384", "SHA-512"};
        try {
            InputStream fis = new FileInputStream(path);
            byte[] buffer = new byte[Constants.bufferSize()];
            Checksum crc32 = new CRC32();
            MessageDigest[] digests = new MessageDigest[algs.length];
            for (int c = 0; c < algs.length; c++) {
                try {
                    // An algorithm the runtime lacks stays null and is left out of the result,
                    // without stopping the other sums.
                    digests[c] = MessageDigest.getInstance(algs[c]);
                } catch (NoSuchAlgorithmException e) {
                    digests[c] = null;
                }
            }
            int ch;
            // Only the first ch bytes of the buffer are valid on each pass. Feeding the whole
            // buffer would mix in stale bytes from the previous read.
            while ((ch = fis.read(buffer)) != -1) {
                crc32.update(buffer, 0, ch);
                for (int c = 0; c < algs.length; c++) {
                    if (digests[c] != null) {
                        digests[c].update(buffer, 0, ch);
                    }
                }
            }
            // Decimal form of the CRC. getValue() is a long holding 32 unsigned bits, so it is
            // never negative; 0xFFFFFFFF gives "4294967295".
            result.put("Long_CRC32", String.valueOf(crc32.getValue()));
            // toHexString drops leading zeros, so 0x0000ABCD gives "abcd", not eight digits.
            String sum = Long.toHexString(crc32.getValue());
            result.put("CRC32", upper ? sum.toUpperCase() : sum.toLowerCase());
            for (int c = 0; c < algs.length; c++) {
                if (digests[c] != null) {
                    String digest = Toaster.toHex(digests[c].digest());
                    // With separate on, "a1b2c3" becomes "a1:b2:c3"; the (?!$) lookahead keeps a
                    // colon off the end.
                    if (separate) {
                        // put a colon between each pair of hex digits
                        digest = digest.replaceAll("..(?!$)", "$0:");
                    }
                    digest = upper ? digest.toUpperCase() : digest.toLowerCase();
                    result.put(algs[c], digest);
                }
            }
            fis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static void installApk(Context context, File file) {
        Uri uri;
        if (Build.VERSION.SDK_INT < 24) {
            uri = Uri.fromFile(file);
        } else {
            // the app's own provider decodes the Base64 path back to the file
            Uri.Builder builder = new Uri.Builder();
            // The authority must match the provider this package declares, or the installer cannot
            // resolve the URI.
            builder.authority(context.getPackageName() + ".fileprovider");
            builder.scheme("content");
            // NO_WRAP keeps the encoded path on one line. The default Base64 flags insert line
            // breaks, which would end up inside the URI path.
            builder.path(Base64.encodeToString(file.getAbsolutePath().getBytes(), Base64.NO_WRAP));
            uri = builder.build();
        }
        Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // NEW_TASK is required when the context is not an Activity, since startActivity from such
        // a context otherwise throws.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Gives the installer read access to the content URI for this intent only.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(intent);
    }

    /**
     * Builds the quick-edit dialog for an APK. Output goes beside the APK when that folder is
     * writable and "all_to_out_dir" is off. Otherwise it goes to Prefs.outputDir, which must be
     * set and be, or become, a directory; if not, a message is shown and no dialog opens.
     */
    public static void showQuickEditDialog(final Context context, final File apk, final FileBrowser browser) {
        final ApkInfo apkinfo = new ApkInfo(context, apk);
        String filesDir = null;
        if (canModifyFile(context, apk) && !Prefs.getBoolean(context, "all_to_out_dir", false)) {
            filesDir = apk.getParent();
        } else {
            filesDir = Prefs.outputDir;
            if (filesDir == null) {
                Toaster.showMessage(context, context.getString(R.string.output_directory_not_set));
                return;
            }
            File dir = new File(filesDir);
            if (!dir.exists()) {
                // mkdirs also creates missing parents. Failure stops here before the dialog is
                // built.
                if (!dir.mkdirs()) {
                    Toaster.showMessage(context, context.getString(R.string.output_directory_not_extsts, filesDir));
                    return;
                }
            }
            // Also rejects an existing path that is a plain file.
            if (!dir.isDirectory()) {
                Toaster.showMessage(context, context.getString(R.string.not_directory, filesDir));
                return;
            }
        }
        // Passed by reference to the text watchers and the show listener, which all see the same
        // array.
        final Button[] buttons = new Button[3];
        final List<String> nativeLibs = apkinfo.getNativeLibs();
        // Keeps the text between the first and second ':', so "app:drawable/ic" gives
        // "drawable/ic". A non-null name must contain a colon.
        final String iconName = (apkinfo.getIconResName() == null) ? "" : apkinfo.getIconResName().split(":")[1];
        final String roundIconName = (apkinfo.getRoundIconResName() == null) ? "" : apkinfo.getRoundIconResName().split(":")[1];
        final String savePath = filesDir;
        // One-element array so listeners can swap in a chosen bitmap while the captured reference
        // stays final.
        final Bitmap[] newicon = {null};
        final File finalApk = apk;
        // The SDK spinners list values from MAX_ABI down to 1. There are at least 34 entries, more
        // when getSecondaryAbi() is higher, so the current value always has an entry.
        final int MAX_ABI = Math.max(34, apkinfo.getSecondaryAbi());
        View dialogView = LayoutInflater.from(context).inflate(R.layout.edit_dialog, null);
        ((LinearLayout) dialogView.findViewById(R.id.editdialogLinearLayout2)).setVisibility(View.VISIBLE);
        int defaultSignature = Prefs.getInt(context, "selected_signature", 1);
        boolean haveCustomSignature = Prefs.getBoolean(context, "custom_signature_file", false);
        // The third entry exists only while a custom signature file is enabled.
        String[] signNames = new String[haveCustomSignature ? 3 : 2];
        signNames[0] = context.getString(R.string.not_sign);
        signNames[1] = context.getString(R.string.default_signature_file) + " ("+Prefs.defaultKeyName+")";
        if (haveCustomSignature) {
            signNames[2] = context.getString(R.string.custom_signature_file);
        } else {
            // Without the custom entry only indices 0 and 1 exist, so a stored 2 is clamped to 1
            // to stay in range.
            defaultSignature = defaultSignature > 1 ? 1 : defaultSignature;
        }
        String[] keys = context.getResources().getStringArray(R.array.keys);
        
        Spinner keySpinner = dialogView.findViewById(R.id.editdialogSpinner3);
        keySpinner.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, signNames));
        keySpinner.setSelection(defaultSignature);
        keySpinner.setOnLongClickListener(new DefaultKeyLongClickListener2(keys, context, keySpinner, signNames));
        
        CheckBox resign = dialogView.findViewById(R.id.editdialogCheckBox2);
        CheckBox rename = dialogView.findViewById(R.id.editdialogCheckBox5);
        resign.setOnClickListener(new CheckBoxEnableListener(rename, resign));
        
        rename.setChecked(Prefs.getBoolean(context, "qe_qicon", true));
        rename.setOnClickListener(new QiconClickListener(context, rename));
        
        LinearLayout punew = dialogView.findViewById(R.id.editdialogLinearLayout1);
        if (apkinfo.getIcon() != null && apkinfo.getIconResName() != null) {
            final TextView iconResTextView = (TextView) dialogView.findViewById(R.id.editdialogTextView1);
            iconResTextView.setText("@" + iconName);
            iconResTextView.setOnLongClickListener(new CopyTextLongClickListener(context, iconResTextView));
            ImageView icon = (ImageView) dialogView.findViewById(R.id.editdialogImageView1);
            final View.OnClickListener chooseImage = new ChooseImageClickListener(context, newicon, icon, iconResTextView, resign, rename);
            icon.setOnLongClickListener(new ExtractLongClickListener(context, savePath, apkinfo, iconName, browser));
            icon.setOnClickListener(chooseImage);
            iconResTextView.setOnClickListener(chooseImage);
            icon.setImageDrawable(apkinfo.getIcon());
        } else {
            punew.setVisibility(View.GONE);
        };
        EditText appname = (EditText) dialogView.findViewById(R.id.editdialogEditText1);
        appname.setHint(apkinfo.getLabel());
        appname.setText(apkinfo.getLabel());
        // The label is editable only when getPrimaryAbi() does not exceed the device's SDK_INT.
        appname.setEnabled(apkinfo.getPrimaryAbi() <= Build.VERSION.SDK_INT);
        EditText packageName = (EditText) dialogView.findViewById(R.id.editdialogEditText2);
        packageName.addTextChangedListener(new ForegroundColorWatcher(buttons));
        packageName.setHint(apkinfo.getPackageName());
        packageName.setText(apkinfo.getPackageName());
        EditText versionName = (EditText) dialogView.findViewById(R.id.editdialogEditText3);
        versionName.setHint(apkinfo.getVersionName());
        versionName.setText(apkinfo.getVersionName());
        EditText versionCode = (EditText) dialogView.findViewById(R.id.editdialogEditText4);
        versionCode.addTextChangedListener(new IntegerTextWatcher(buttons));;
        versionCode.setHint("" + apkinfo.getVersionCode());
        versionCode.setText("" + apkinfo.getVersionCode());
        String[] primary = new String[MAX_ABI];
        for (int i = 0; i < MAX_ABI; i++) {
            // Entry i shows the value MAX_ABI - i. With MAX_ABI 34, index 0 is 34 and index 33 is
            // 1. The APK's current value is marked with a check.
            primary[i] = new StringBuffer().append(MAX_ABI - i).append(" (").append(AppUtils.getAndroidVersionName(MAX_ABI - i, true)).append(")").append(apkinfo.getPrimaryAbi() == MAX_ABI - i ? " ✓" : "").toString();
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, primary);
        String[] secondary = new String[MAX_ABI];
        for (int i = 0; i < MAX_ABI; i++) {
            secondary[i] = new StringBuffer().append(MAX_ABI - i).append(" (").append(AppUtils.getAndroidVersionName(MAX_ABI - i, true)).append(")").append(apkinfo.getSecondaryAbi() == MAX_ABI - i ? " ✓" : "").toString();
        }
        ArrayAdapter<String> secondadapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, secondary);
        Spinner minsdk = (Spinner) dialogView.findViewById(R.id.editdialogSpinner1);
        minsdk.setAdapter(adapter);
        if (apkinfo.getPrimaryAbi() > 0) {
            // Inverse of that mapping: with MAX_ABI 34, a value of 21 selects index 13.
            minsdk.setSelection(MAX_ABI - apkinfo.getPrimaryAbi());
        }  else {
            // With no positive value, the last entry (1) is selected and the spinner is locked.
            minsdk.setSelection(MAX_ABI - 1);
            minsdk.setEnabled(false);
        }
        Spinner maxsdk = (Spinner) dialogView.findViewById(R.id.editdialogSpinner2);
        maxsdk.setAdapter(secondadapter);
        if (apkinfo.getSecondaryAbi() > 0) {
            maxsdk.setSelection(MAX_ABI - apkinfo.getSecondaryAbi());
        }  else {
            // Here the fallback is index 0, the highest value, and the spinner is locked.
            maxsdk.setSelection(0);
            maxsdk.setEnabled(false);
        }
        ArrayAdapter<String> installAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, context.getResources().getStringArray(R.array.installLocation));
        Spinner installSpinner = (Spinner) dialogView.findViewById(R.id.editdialogSpinner4);
        installSpinner.setAdapter(installAdapter);
        // Offset by one: getMinSdk() of -1 selects entry 0 and 0 selects entry 1. The
        // installLocation array order must follow this.
        installSpinner.setSelection(apkinfo.getMinSdk() + 1);
        CheckBox rebuild = (CheckBox) dialogView.findViewById(R.id.editdialogCheckBox1);;
        if (!apkinfo.isRebuildable()) {
            rebuild.setVisibility(View.GONE);
        }
        CheckBox debug = (CheckBox) dialogView.findViewById(R.id.editdialogCheckBox3);;
        if (!apkinfo.isDebuggable()) {
            debug.setVisibility(View.GONE);
        }
        CheckBox addlib = (CheckBox) dialogView.findViewById(R.id.editdialogCheckBox4);;
        if (!apkinfo.hasNativeLibs()) {
            addlib.setVisibility(View.GONE);
        }
        CheckBox requirednative = (CheckBox) dialogView.findViewById(R.id.editdialogCheckBox7);;
        if (apkinfo.getSharedUserId() == null) {
            requirednative.setVisibility(View.GONE);
        }
        CheckBox icondpi = (CheckBox) dialogView.findViewById(R.id.editdialogCheckBox6);;
        if (apkinfo.getIcon() == null || apkinfo.getIconResName() == null) {
            icondpi.setVisibility(View.GONE);
        }
        final EditText finalInputApp = appname;
        final ApkInfo finalApkInfo = apkinfo;
        final EditText finalInputPackage = packageName;
        final EditText finalInputVersionName = versionName;
        final EditText finalInputVersionCode = versionCode;
        final int finalMAX_ABI = MAX_ABI;
        final CheckBox finalResign = resign;
        final CheckBox finalRebuild = rebuild;
        final CheckBox finalDebug = debug;
        final CheckBox finalRequiredNative = requirednative;
        final CheckBox finalAddlib = addlib;
        final CheckBox finalIncludeDpi = icondpi;
        final Spinner finalInstallSpinner = installSpinner;
        final Spinner finalMinsdk = minsdk;
        final Spinner finalMaxsdk = maxsdk;
        final Spinner finalKeySpinner = keySpinner;
        final FileBrowser finalBrowser = browser;
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
            .setTitle(R.string.mapp_quickedit)
            .setView(dialogView)
            .setPositiveButton(R.string.save, new ModifySaveClickListener(savePath, context, finalInputApp, finalApkInfo, finalInputPackage, finalInputVersionName, finalInputVersionCode, finalMAX_ABI, finalMinsdk, finalMaxsdk, finalKeySpinner, finalBrowser, finalInstallSpinner, finalRebuild, finalDebug, finalAddlib, finalRequiredNative, newicon, finalResign, rename, iconName, nativeLibs, roundIconName, finalIncludeDpi, finalApk))
            .setNegativeButton(R.string.cancel, null)
            .setNeutralButton(R.string.permissions, null);
        final AlertDialog alertDialog = builder.create();
        // ADJUST_RESIZE shrinks the long form above the keyboard instead of letting the keyboard
        // cover it.
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        alertDialog.setOnShowListener(new PermissionsShowListener(finalInputApp, buttons, alertDialog, nativeLibs, context));
        alertDialog.show();
    }
    
    /**
     * Asks for a size before starting the conversion, prefilled with the last value saved under
     * "vcto_png_size".
     */
    private static void showToPngDialog(final Context ctx, final ImageConvertTask task, final File[] files) {
        View v = LayoutInflater.from(ctx).inflate(R.layout.mdialog, null);
        ((TextView) v.findViewById(R.id.mdialogTextView1)).setText(R.string.custom_size_info_vc);
        EditText size = v.findViewById(R.id.mdialogEditText1);
        size.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        size.setText("" + Prefs.getInt(ctx, "vcto_png_size", 0));
        size.setHint(R.string.custom_size);
        AlertDialog alertDialog = new AlertDialog.Builder(ctx).setTitle(R.string.to_png)
            .setView(v)
            .setPositiveButton(R.string.ok, new ConfirmSizeListener(size, ctx, task, files))
            .setNegativeButton(R.string.cancel, null)
            .create();
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        alertDialog.setOnShowListener(new SelectAllOnShow(size));
        alertDialog.show();
    }
    
    /**
     * Rename dialog for a single file. OK stays disabled until RenameTextWatcher accepts the typed
     * name.
     */
    private static void showRenameDialog(final Context context, final FileBrowser browser, final File file) {
        View dialogView = LayoutInflater.from(context).inflate(R.layout.rename_one, null);
        EditText nameInput = (EditText) dialogView.findViewById(R.id.renameoneEditText1);
        nameInput.setSingleLine(true);
        nameInput.setText(file.getName());
        String filename = null;
        if (file.isDirectory()) {
            filename = context.getString(R.string.dirf, file.getName());
        } else {
            filename = context.getString(R.string.filef, file.getName());
        }
        TextView currentView = (TextView) dialogView.findViewById(R.id.renameoneTextView1);
        Toaster.setFormattedText(currentView, filename);
        currentView.setOnClickListener(new CopyNameClickListener(nameInput, file));
        currentView.setOnLongClickListener(new CopyNameLongClickListener(context, file));
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
            .setTitle(R.string.rename)
            .setView(dialogView)
            .setPositiveButton(R.string.ok, new RenameConfirmListener(file, nameInput, context, browser))
            .setNegativeButton(R.string.cancel, null);
        // Only names ending in lowercase ".apk" are parsed; any other file gets the "{}" button.
        ApkInfo apkInfo = (file.getName().endsWith(".apk")) ? new ApkInfo(context, file) : null ;
        if (apkInfo != null && apkInfo.isLoaded()) {
            builder.setNeutralButton(R.string.mauto, (DialogInterface.OnClickListener) null);
        } else {
            builder.setNeutralButton("{}", null);
        }
        AlertDialog alertDialog = builder.create();
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        alertDialog.setOnShowListener(new RenameShowListener(alertDialog, apkInfo, context, nameInput, file));
        alertDialog.show();
        // Dialog buttons exist only after show(), so the button is fetched and the watcher
        // attached afterwards.
        Button button = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        nameInput.addTextChangedListener(new RenameTextWatcher(button, file));
        // Starts disabled because the prefilled text is the current name, which already exists.
        button.setEnabled(false);
    }

    private static void showBatchRenameDialog(final Context context, final FileBrowser browser, final File[] files) {
        // A null or empty selection is rejected before any history is loaded.
        if (files == null || files.length == 0) {
            Toaster.showMessage(context, context.getString(R.string.error));
            return;
        }
        final SearchHistory templateHistory = new SearchHistory(context, "rename_template");
        final SearchHistory searchHistory = new SearchHistory(context, "rename_search");
        final SearchHistory replaceHistory = new SearchHistory(context, "rename_replace");
        View dialogView = LayoutInflater.from(context).inflate(R.layout.rename, null);
        EditText templateInput = (EditText) dialogView.findViewById(R.id.renameEditText1);
        EditText searchInput = (EditText) dialogView.findViewById(R.id.renameEditText2);
        EditText replaceInput = (EditText) dialogView.findViewById(R.id.renameEditText3);
        ImageView templateEdit = (ImageView) dialogView.findViewById(R.id.renameImageView1);
        ImageView searchEdit = (ImageView) dialogView.findViewById(R.id.renameImageView2);
        ImageView replaceEdit = (ImageView) dialogView.findViewById(R.id.renameImageView3);
        CheckBox regexp = (CheckBox) dialogView.findViewById(R.id.renameCheckBox1);
        regexp.setText(context.getString(R.string.search_regexp).toLowerCase());
        int icon;
        if (Prefs.lightTheme) {
            icon = R.drawable.ic_collapse;
        } else {
            icon = R.drawable.ic_collapse_dark;
        }
        templateEdit.setImageResource(icon);
        searchEdit.setImageResource(icon);
        replaceEdit.setImageResource(icon);
        templateEdit.setClickable(true);
        searchEdit.setClickable(true);
        replaceEdit.setClickable(true);
        List<String> templates = templateHistory.getItems();
        if (templates.isEmpty()) {
            // Each dropdown arrow is hidden while its history is empty.
            templateEdit.setVisibility(View.GONE);
        } else {
            // The last stored template is prefilled.
            templateInput.setText(templates.get(templates.size() - 1));
        }
        if (searchHistory.getItems().isEmpty()) {
            searchEdit.setVisibility(View.GONE);
        }
        if (replaceHistory.getItems().isEmpty()) {
            replaceEdit.setVisibility(View.GONE);
        }
        templateEdit.setOnClickListener(new EditClickListener(templateHistory, templateEdit, templateInput));
        searchEdit.setOnClickListener(new SearchHistoryClickListener(searchHistory, searchEdit, searchInput));
        replaceEdit.setOnClickListener(new ReplaceClickListener(replaceHistory, replaceEdit, replaceInput));
        TextView help = (TextView) dialogView.findViewById(R.id.renameTextView1);
        help.setText(context.getString(R.string.rename_help, Toaster.formatDate("yyyyMMdd"), Toaster.formatDate("HHmmss")));
        // The title carries the file count, e.g. " (5)" appended for five files.
        AlertDialog alertDialog = new AlertDialog.Builder(context)
            .setTitle(new StringBuffer().append(context.getString(R.string.rename)).append(" (").append(files.length).append(")").toString())
            .setView(dialogView)
            .setPositiveButton(R.string.preview, null)
            .setNegativeButton(R.string.cancel, null)
            .setNeutralButton("{}", null)
            .create();
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        alertDialog.setOnShowListener(new RenameBatchShowListener(alertDialog, templateInput, searchInput, replaceInput, templateHistory, templateEdit, searchHistory, searchEdit, replaceHistory, replaceEdit, context, browser, regexp, files));
        alertDialog.show();
    }
    
    static class ConfirmSizeListener implements DialogInterface.OnClickListener {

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
        public void onClick(DialogInterface dialog, int which) {
            try {
                // Negative input is made positive. Empty or non-integer text throws, shows the
                // error toast, and leaves the task unstarted.
                int size = Math.abs(Integer.parseInt(sizeInput.getText().toString()));
                Prefs.putInt(context, "vcto_png_size", size);
                task.setSize(size);
                // The size is saved and set before execution. THREAD_POOL_EXECUTOR runs the task
                // in parallel instead of queueing on the serial default. A task already executed
                // throws here and ends in the error toast.
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, files);
            } catch (Exception e) {
                Toaster.toast(context, R.string.error);
            }
            // The dialog closes whether or not the task started.
            dialog.cancel();
        }
    }

    static class SelectAllOnShow implements DialogInterface.OnShowListener {

        private final EditText input;

        SelectAllOnShow(EditText input) {
            this.input = input;
        }

        @Override
        public void onShow(DialogInterface dialog) {
            input.requestFocus();
            input.selectAll();
        }
    }

    static class CopyNameClickListener implements View.OnClickListener {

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

    static class CopyNameLongClickListener implements View.OnLongClickListener {

        private final Context context;
        private final File file;

        CopyNameLongClickListener(Context context, File file) {
            this.context = context;
            this.file = file;
        }

        @Override
        public boolean onLongClick(View view) {
            Toaster.copyToClipboard(context, file.getName());
            // Returning true consumes the long press, so no click follows it.
            return true;
        }
    }

    static class RenameConfirmListener implements DialogInterface.OnClickListener {

        private final File file;
        private final EditText nameInput;
        private final Context context;
        private final FileBrowser browser;

        RenameConfirmListener(File file, EditText nameInput, Context context, FileBrowser browser) {
            this.file = file;
            this.nameInput = nameInput;
            this.context = context;
            this.browser = browser;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            File renameFile = file;
            String oldName = renameFile.getName();
            String newName = nameInput.getText().toString();
            // An unchanged name does nothing, not even a refresh. After any rename attempt, failed
            // or not, the browser is cleared.
            if (!oldName.equals(newName)) {
                if (!renameFile.renameTo(new File(renameFile.getParentFile(), newName))) {
                    Toaster.showMessage(context, context.getString(R.string.error));
                }
                browser.clear();
            }
        }
    }

    static class RenameTextWatcher implements TextWatcher {

        private final Button okButton;
        private final File file;

        RenameTextWatcher(Button okButton, File file) {
            this.okButton = okButton;
            this.file = file;
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // An empty name, or one already present in the same directory, keeps OK disabled. This
            // includes the unchanged current name.
            if (editable.length() == 0) {
                okButton.setEnabled(false);
            } else {
                File newFile = new File(file.getParentFile(), editable.toString());
                if (newFile.exists()) {
                    okButton.setEnabled(false);
                } else {
                    okButton.setEnabled(true);
                }
            }
        }

        @Override
        public void beforeTextChanged(CharSequence text, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence text, int start, int before, int count) {}
        
    }

    static class EditClickListener implements View.OnClickListener {

        private final SearchHistory history;
        private final ImageView imageView;
        private final EditText editText;

        EditClickListener(SearchHistory history, ImageView imageView, EditText editText) {
            this.history = history;
            this.imageView = imageView;
            this.editText = editText;
        }

        @Override
        public void onClick(View view) {
            history.showDropdown(imageView, editText);
        }
    }

    static class SearchHistoryClickListener implements View.OnClickListener {

        private final SearchHistory history;
        private final ImageView imageView;
        private final EditText editText;

        SearchHistoryClickListener(SearchHistory history, ImageView imageView, EditText editText) {
            this.history = history;
            this.imageView = imageView;
            this.editText = editText;
        }

        @Override
        public void onClick(View view) {
            history.showDropdown(imageView, editText);
        }
    }

    static class CheckBoxEnableListener implements View.OnClickListener {

        private final CheckBox target;
        private final CheckBox source;

        /**
         * The target's enabled state follows the source only after a click; nothing here sets it
         * at construction.
         */
        CheckBoxEnableListener(CheckBox target, CheckBox source) {
            this.target = target;
            this.source = source;
        }

        @Override
        public void onClick(View view) {
            target.setEnabled(source.isChecked());
        }
    }

    static class QiconClickListener implements View.OnClickListener {

        private final Context context;
        private final CheckBox checkBox;

        QiconClickListener(Context context, CheckBox checkBox) {
            this.context = context;
            this.checkBox = checkBox;
        }

        @Override
        public void onClick(View view) {
            // Saved on every click so the next dialog restores it through "qe_qicon".
            Prefs.putBoolean(context, "qe_qicon", checkBox.isChecked());
        }
    }

    static class CopyTextLongClickListener implements View.OnLongClickListener {

        private final Context context;
        private final TextView textView;

        CopyTextLongClickListener(Context context, TextView textView) {
            this.context = context;
            this.textView = textView;
        }

        @Override
        public boolean onLongClick(View view) {
            // Copies the text as currently shown, including the leading "@".
            Toaster.copyToClipboard(context, textView.getText().toString());
            return true;
        }
    }
}
