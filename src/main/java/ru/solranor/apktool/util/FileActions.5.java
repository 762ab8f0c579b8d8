/*
 * Static helpers that a file browser uses to classify and act on files. Header checks open a file,
 * read its first 4 or 8 bytes and compare them with constants in Buffers, and some checks build on
 * others: isTextFile consults hasHeaderH, and getFileExtension maps the result of
 * detectFormatIndex. Storage checks decide whether a file may be edited or modified, and
 * getTotalSize sums sizes recursively. The aapt2 options dialog loads six preference keys under a
 * caller-given prefix, wires listeners that toggle its rows, and hands saving or removing those
 * same keys to its button listeners. The menu helpers choose between a popup menu, a plugin
 * download dialog or opening the file directly.
 */
package ru.solranor.apktool.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;

import org.b.a.a.f;
import ru.solranor.apktoom.R;
import ru.solranor.apktool.fragment.apps.FileBrowser;
import ru.solranor.apktool.util.search.SearchHistory;

public class FileActions {

    /**
     * Lowercase image extensions, stored without a leading dot.
     */
    private static final String[] IMAGE_EXTENSIONS = {"gif", "png", "jpg", "jpeg", "bmp", "webp"};

    // Enables the densities or configurations row that belongs to the clicked check box
    static class Aapt2CheckBoxListener implements View.OnClickListener {

        private final EditText densitiesText;
        private final TextView densitiesLabel;
        private final ImageView densitiesButton;
        private final EditText configurationsText;
        private final TextView configurationsLabel;
        private final ImageView configurationsButton;

        Aapt2CheckBoxListener(EditText densitiesText, TextView densitiesLabel, ImageView densitiesButton,
                EditText configurationsText, TextView configurationsLabel, ImageView configurationsButton) {
            this.densitiesText = densitiesText;
            this.densitiesLabel = densitiesLabel;
            this.densitiesButton = densitiesButton;
            this.configurationsText = configurationsText;
            this.configurationsLabel = configurationsLabel;
            this.configurationsButton = configurationsButton;
        }

        @Override
        public void onClick(View view) {
            // The cast assumes the listener is only attached to check boxes; isChecked already
            // reflects the state after the click.
            boolean checked = ((CheckBox) view).isChecked();
            // One instance serves both check boxes, so the view id picks the row; clicks from any
            // other id are ignored.
            switch (view.getId()) {
                case R.id.aapt2optionsCheckBox1:
                    densitiesText.setEnabled(checked);
                    densitiesLabel.setEnabled(checked);
                    densitiesButton.setEnabled(checked);
                    break;
                case R.id.aapt2optionsCheckBox2:
                    configurationsText.setEnabled(checked);
                    configurationsLabel.setEnabled(checked);
                    configurationsButton.setEnabled(checked);
                    break;
                default:
                    break;
            }
        }
    }

    static class DensitiesHistoryListener implements View.OnClickListener {

        private final SearchHistory history;
        private final ImageView button;
        private final EditText text;

        DensitiesHistoryListener(SearchHistory history, ImageView button, EditText text) {
            this.history = history;
            this.button = button;
            this.text = text;
        }

        @Override
        public void onClick(View view) {
            // The clicked view is not used; the popup is shown for the stored button and fills the
            // stored text field.
            history.showPopup(button, text);
        }
    }

    static class ConfigurationsHistoryListener implements View.OnClickListener {

        private final SearchHistory history;
        private final ImageView button;
        private final EditText text;

        ConfigurationsHistoryListener(SearchHistory history, ImageView button, EditText text) {
            this.history = history;
            this.button = button;
            this.text = text;
        }

        @Override
        public void onClick(View view) {
            // Same as the densities listener but bound to the configurations history, button and
            // field.
            history.showPopup(button, text);
        }
    }

    static class ResetAapt2OptionsListener implements DialogInterface.OnClickListener {

        private final Context context;
        private final String prefix;

        ResetAapt2OptionsListener(Context context, String prefix) {
            this.context = context;
            this.prefix = prefix;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // These six keys, with the same prefix, are the ones showAapt2Options reads; a prefix
            // of "apk_" removes "apk_aapt2_minSdk" and so on, so options under other prefixes stay
            // intact.
            Preferences.remove(context, prefix + "aapt2_densities_enable");
            Preferences.remove(context, prefix + "aapt2_target_densities");
            Preferences.remove(context, prefix + "aapt2_configurations_enable");
            Preferences.remove(context, prefix + "aapt2_configurations_include");
            Preferences.remove(context, prefix + "aapt2_minSdk");
            Preferences.remove(context, prefix + "aapt2_targetSdk");
            // Closes the dialog after the stored values are removed, so the next opening shows the
            // defaults again.
            dialog.cancel();
        }
    }

    /**
     * Returns the hashCode of each signature in the archive's package info; equal signatures
     * collapse into one set entry.
     */
    public static HashSet<Integer> getApkSignatureHashes(Context context, String filePath) {
        HashSet<Integer> signatureHashes = new HashSet<Integer>();
        try {
            // getPackageArchiveInfo returns null for an archive it cannot parse, and signatures
            // can be null, so either case ends in the catch below.
            Signature sigs[] = context.getPackageManager().getPackageArchiveInfo(filePath, PackageManager.GET_SIGNATURES).signatures;
            for (int i = 0; i < sigs.length; i++) {
                Signature signature = sigs[i];
                int code = signature.hashCode();
                signatureHashes.add(code);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure yields an empty set, never null, and drops hashes that were already
            // added.
            signatureHashes = new HashSet<Integer>();
        }
        return signatureHashes;
    }

    /**
     * True only when the file lies on a storage volume (isEditableFile) and the needed directory
     * is writable.
     */
    public static boolean canModifyFile(Context context, File file) {
        boolean canWrite = false;
        if (file.isDirectory()) {
            canWrite = file.canWrite();
        } else {
            // For a regular file the parent directory is checked, since renaming, deleting or
            // replacing a file writes that directory.
            File parent = file.getParentFile();
            canWrite = parent.canWrite();
        }
        return isEditableFile(context, file) && canWrite;
    }

    /**
     * True when the first 4 bytes equal any of Buffers.HEADER_F1, HEADER_F2 or HEADER_F3.
     */
    public static boolean hasArchiveHeader(File file) {
        if (file == null) return false;
        byte[] buffer = new byte[4];
        InputStream is = null;
        try {
            is = new FileInputStream(file);
            // A file shorter than 4 bytes cannot match, so it returns false before any comparison.
            if (is.read(buffer) != buffer.length) return false;

            return Arrays.equals(buffer, Buffers.HEADER_F1) ||
                    Arrays.equals(buffer, Buffers.HEADER_F2) ||
                    Arrays.equals(buffer, Buffers.HEADER_F3);
        } catch (Exception e) {
            // Missing or unreadable files count as not matching rather than throwing.
            return false;
        } finally {
            // Close errors are ignored so the result already computed is returned.
            if (is != null) try {
                is.close();
            } catch (IOException e) {

            }
        }
    }

    public static boolean isEditableFile(Context context, File file) {
        // A null file is never editable; otherwise the file must fall inside one of the storage
        // volume paths.
        return file == null ? false : isInPaths(getStorageVolumes(context), file);
    }

    public static boolean isSupportedFile(Context context, File file) {
        if (file == null) return false;
        // The absolute path is checked, so relative files are resolved against the working
        // directory first.
        String path = file.getAbsolutePath();
        return isOnStorageVolume(context, path);
    }

    /**
     * Sums regular file lengths recursively; a directory adds nothing itself, so a folder holding
     * files of 10 and 20 bytes plus a subfolder with a 5-byte file gives 35.
     */
    public static long getTotalSize(Context context, File file) {
        if (file.isDirectory()) {
            long totalSize = 0;
            // listFiles returns null when the directory cannot be read, unlike an empty array for
            // an empty directory.
            File[] files = file.listFiles();
            // Directories that cannot be listed directly are listed through the fallback
            if (files == null && !isEditableFile(context, file))
                files = MountEntry.findMountedDirs(context, file.getAbsolutePath(), true);
            // When no listing is available even through the fallback, the directory counts as 0.
            if (files != null)
                for (int i = 0; i < files.length; i++) {
                    long fileSize = getTotalSize(context, files[i]);
                    totalSize += fileSize;
                }
            return totalSize;
        } else return file.length();

    }

    /**
     * Decides first by extension and only when none matches by MIME type; the first extension in
     * Toaster.TEXT_EXTENSIONS that the name ends with settles the result.
     */
    public static boolean isTextFile(Context context, File file) {
        boolean extensionLooks = false;
        for (String ext : Toaster.TEXT_EXTENSIONS) {
            // The name is lowercased, so "Strings.XML" matches the "xml" entry if the list holds
            // one.
            if (file.getName().toLowerCase().endsWith("." + ext)) {
                extensionLooks = true;
                // A compiled xml is not text
                if (ext.equals("xml") && hasHeaderH(file))
                    extensionLooks = false;
                // Returns on the first matching extension, so later entries and the MIME lookup
                // are never consulted for it.
                return extensionLooks;
            }
        }
        boolean looksLikeTextFile = false;
        String fileType;
        // From API 24 the type comes from the content resolver for a FileProvider uri under the
        // app's ".outprovider" authority; earlier versions derive it from a file uri string.
        if (Build.VERSION.SDK_INT >= 24) {
            Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".outprovider", file);
            fileType = context.getContentResolver().getType(uri);
        } else fileType = getMimeType(Uri.fromFile(file).toString());
        // A null type, or one outside the "text/" family, means the file is not treated as text.
        if (fileType != null &&
                fileType.startsWith("text/"))
            looksLikeTextFile = true;
        return looksLikeTextFile;
    }

    /**
     * Same 4-byte read as hasArchiveHeader, compared only with Buffers.HEADER_D; short, missing or
     * unreadable files give false.
     */
    public static boolean hasHeaderD(File file) {
        if (file == null) return false;
        byte[] buffer = new byte[4];
        InputStream is = null;
        try {
            is = new FileInputStream(file);
            if (is.read(buffer) != buffer.length) return false;

            return Arrays.equals(buffer, Buffers.HEADER_D);
        } catch (Exception e) {
            return false;
        } finally {
            if (is != null) try {
                is.close();
            } catch (IOException e) {

            }
        }
    }

    /**
     * Same 4-byte check against Buffers.HEADER_E.
     */
    public static boolean hasHeaderE(File file) {
        if (file == null) return false;
        byte[] buffer = new byte[4];
        InputStream is = null;
        try {
            is = new FileInputStream(file);
            if (is.read(buffer) != buffer.length) return false;

            return Arrays.equals(buffer, Buffers.HEADER_E);
        } catch (Exception e) {
            return false;
        } finally {
            if (is != null) try {
                is.close();
            } catch (IOException e) {

            }
        }
    }

    /**
     * Same 4-byte check against Buffers.HEADER_G.
     */
    public static boolean hasHeaderG(File file) {
        if (file == null) return false;
        byte[] buffer = new byte[4];
        InputStream is = null;
        try {
            is = new FileInputStream(file);
            if (is.read(buffer) != buffer.length) return false;

            return Arrays.equals(buffer, Buffers.HEADER_G);
        } catch (Exception e) {
            return false;
        } finally {
            if (is != null) try {
                is.close();
            } catch (IOException e) {

            }
        }
    }

    /**
     * Same 4-byte check against Buffers.HEADER_H; isTextFile uses it to reject files named .xml.
     */
    public static boolean hasHeaderH(File file) {
        if (file == null) return false;
        byte[] buffer = new byte[4];
        InputStream is = null;
        try {
            is = new FileInputStream(file);
            if (is.read(buffer) != buffer.length) return false;

            return Arrays.equals(buffer, Buffers.HEADER_H);
        } catch (Exception e) {
            return false;
        } finally {
            if (is != null) try {
                is.close();
            } catch (IOException e) {

            }
        }
    }

    public static String getFileExtension(File file) {
        // The bounds check keeps a -1 or an index past the end of AppUtils.dexVersions from being
        // used; both give null, while index 2 gives dexVersions[2].
        int formatIndex = detectFormatIndex(file);
        return formatIndex >= 0 && formatIndex < AppUtils.dexVersions.length ? AppUtils.dexVersions[detectFormatIndex(file)] : null;
    }

    /**
     * Reads 8 bytes and returns the position (0 to 3) of the FORMAT_HEADER constant they equal, or
     * -1 for no match, a null or short file, or any read error.
     */
    public static int detectFormatIndex(File file) {
        if (file == null) return -1;
        byte[] buffer = new byte[8];
        InputStream is = null;
        try {
            is = new FileInputStream(file);
            if (is.read(buffer) != buffer.length) return -1;

            if (Arrays.equals(buffer, Buffers.FORMAT_HEADER_0)) return 0;

            if (Arrays.equals(buffer, Buffers.FORMAT_HEADER_1)) return 1;

            if (Arrays.equals(buffer, Buffers.FORMAT_HEADER_2)) return 2;

            if (Arrays.equals(buffer, Buffers.FORMAT_HEADER_3)) return 3;

            return -1;
        } catch (Exception e) {
            return -1;
        } finally {
            if (is != null) try {
                is.close();
            } catch (IOException e) {

            }
        }
    }

    /**
     * The prefix namespaces every preference key, so separate callers keep separate option sets
     * while sharing the two history lists, whose names carry no prefix.
     */
    private static void showAapt2Options(Context context, String prefix) {
        View view = LayoutInflater.from(context).inflate(R.layout.aapt2_options, (ViewGroup) null);
        // Item 0 means "not set", the others are API levels
        String[] sdkNames = new String[35];
        // Position i holds API level i, so the stored int is used directly as the spinner
        // position: 21 selects "21 (...)", while 0 selects the dash meaning not set.
        sdkNames[0] = "\u2014";
        for (int i = 1; i <= 34; i++) {
            sdkNames[i] = i + " (" + AppUtils.getAndroidVersion(i, true) + ")";
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, sdkNames);
        Spinner minSdkSpinner = (Spinner) view.findViewById(R.id.aapt2optionsSpinner1);
        Spinner targetSdkSpinner = (Spinner) view.findViewById(R.id.aapt2optionsSpinner2);
        minSdkSpinner.setAdapter(adapter);
        // Both spinners share one adapter because they offer the same list of levels.
        targetSdkSpinner.setAdapter(adapter);
        minSdkSpinner.setSelection(Preferences.getInt(context, prefix + "aapt2_minSdk", 0));
        targetSdkSpinner.setSelection(Preferences.getInt(context, prefix + "aapt2_targetSdk", 0));
        EditText densitiesText = (EditText) view.findViewById(R.id.aapt2optionsEditText1);
        EditText configurationsText = (EditText) view.findViewById(R.id.aapt2optionsEditText2);
        CheckBox densitiesBox = (CheckBox) view.findViewById(R.id.aapt2optionsCheckBox1);
        CheckBox configurationsBox = (CheckBox) view.findViewById(R.id.aapt2optionsCheckBox2);
        TextView densitiesLabel = (TextView) view.findViewById(R.id.aapt2optionsTextView1);
        TextView configurationsLabel = (TextView) view.findViewById(R.id.aapt2optionsTextView2);
        ImageView densitiesButton = (ImageView) view.findViewById(R.id.aapt2optionsImageView1);
        ImageView configurationsButton = (ImageView) view.findViewById(R.id.aapt2optionsImageView2);
        SearchHistory densitiesHistory = new SearchHistory(context, "aapt2_densities");
        SearchHistory configurationsHistory = new SearchHistory(context, "aapt2_configurations");
        String defaultConfigurations = AppUtils.getLanguageCode(context);
        // The current screen density and language code serve both as the stored-value fallback and
        // as the hint shown once the field is cleared.
        String defaultDensity = AppUtils.getScreenDensity(context).toLowerCase();
        int collapseIcon;
        if (Preferences.lightTheme) {
            collapseIcon = R.drawable.ic_collapse;
        } else {
            collapseIcon = R.drawable.ic_collapse_dark;
        }
        densitiesButton.setImageResource(collapseIcon);
        configurationsButton.setImageResource(collapseIcon);
        densitiesText.setText(Preferences.getString(context, prefix + "aapt2_target_densities", defaultDensity));
        densitiesText.setHint(defaultDensity);
        configurationsText.setText(Preferences.getString(context, prefix + "aapt2_configurations_include", defaultConfigurations));
        configurationsText.setHint(defaultConfigurations);
        Toaster.setupLabel(densitiesLabel);
        Toaster.setupLabel(configurationsLabel);
        // Rows are enabled from the stored flags before the listener is attached, so each row
        // starts in step with its check box.
        boolean densitiesEnabled = Preferences.getBoolean(context, prefix + "aapt2_densities_enable", false);
        boolean configurationsEnabled = Preferences.getBoolean(context, prefix + "aapt2_configurations_enable", false);
        densitiesBox.setChecked(densitiesEnabled);
        densitiesText.setEnabled(densitiesEnabled);
        densitiesLabel.setEnabled(densitiesEnabled);
        densitiesButton.setEnabled(densitiesEnabled);
        configurationsBox.setChecked(configurationsEnabled);
        configurationsText.setEnabled(configurationsEnabled);
        configurationsLabel.setEnabled(configurationsEnabled);
        configurationsButton.setEnabled(configurationsEnabled);
        Aapt2CheckBoxListener checkBoxListener = new Aapt2CheckBoxListener(densitiesText, densitiesLabel, densitiesButton,
                configurationsText, configurationsLabel, configurationsButton);
        densitiesBox.setOnClickListener(checkBoxListener);
        configurationsBox.setOnClickListener(checkBoxListener);
        // A history button is hidden when its history holds nothing to pick from.
        if (densitiesHistory.isEmpty()) {
            densitiesButton.setVisibility(View.GONE);
        }
        if (configurationsHistory.isEmpty()) {
            configurationsButton.setVisibility(View.GONE);
        }
        densitiesButton.setOnClickListener(new DensitiesHistoryListener(densitiesHistory, densitiesButton, densitiesText));
        configurationsButton.setOnClickListener(new ConfigurationsHistoryListener(configurationsHistory, configurationsButton, configurationsText));
        // Save passes the views to SaveAapt2OptionsListener, Cancel only dismisses, and Reset
        // removes the prefixed keys.
        new AlertDialog.Builder(context).setTitle(R.string.settings).setView(view)
                .setPositiveButton(R.string.save, new SaveAapt2OptionsListener(context, prefix, densitiesBox, densitiesText,
                        densitiesHistory, configurationsBox, configurationsText, configurationsHistory, minSdkSpinner, targetSdkSpinner))
                .setNegativeButton(R.string.cancel, (DialogInterface.OnClickListener) null)
                .setNeutralButton(R.string.search_reset, new ResetAapt2OptionsListener(context, prefix)).create().show();
        // After the dialog is shown, the first enabled field gets focus with the cursor at the end
        // of its text; if neither is enabled, focus is left as is.
        if (densitiesEnabled) {
            densitiesText.requestFocus();
            densitiesText.setSelection(densitiesText.getText().length());
        } else if (configurationsEnabled) {
            configurationsText.requestFocus();
            configurationsText.setSelection(configurationsText.getText().length());
        }
    }

    private static void showApkmMenu(File file, View target, FileBrowser fragment) {
        // Files for which hasArchiveSignature is true get the other archive menu instead.
        if (hasArchiveSignature(file)) {
            showApksMenu(file, target, fragment);
            return;
        }
        Context context = target.getContext();
        // The plugin is looked up under this app's own package name plus ".unapkm".
        String apkmPackage = context.getPackageName() + ".unapkm";
        if (!isPackageInstalled(apkmPackage, context.getPackageManager())) {
            // From KitKat the user may download the plugin, cancel, or open the file elsewhere;
            // older versions open the file at once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(context);
                dialog.setMessage(R.string.mapp_down_plugin);
                dialog.setNegativeButton(R.string.cancel, (DialogInterface.OnClickListener) null);
                dialog.setPositiveButton(R.string.mplugin_down, new DownloadPluginListener(context));
                dialog.setNeutralButton(R.string.open_in, new FileActionClickListener(context, file));
                dialog.create().show();
                return;
            } else openFile(context, file);
        } else PopupMenuHelper.show(target, R.menu.apkm, new PluginFileActions(context, fragment, file));
    }

    static class DownloadPluginListener implements DialogInterface.OnClickListener {

        private final Context context;

        DownloadPluginListener(Context context) {
            this.context = context;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Opens the plugin download address, adding the current language code as a query
            // parameter.
            AppUtils.openUrl(context, "https://downloads.example/apktool/UnApkm.apk?lang=" + AppUtils.getLanguageCode(context));
        }

    }

    static class FileActionClickListener implements DialogInterface.OnClickListener {

        private final Context context;
        private final File file;

        FileActionClickListener(Context context, File file) {
            this.context = context;
            this.file = file;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Opens the file the dialog was built for; the dialog and button index are not used.
            FileActions.openFile(context, file);
        }

    }

    private static void showDictMenu(File file, View target, final FileBrowser fragment) {
        // Menu items from R.menu.dict are handled by a DictionaryFileActions bound to this file
        // and fragment.
        PopupMenuHelper.show(target, R.menu.dict, new DictionaryFileActions(file, fragment));
    }

    private static void showDexMenu(File file, View v, FileBrowser fragment) {
        // Menu items from R.menu.dex are handled by a DexFileActions bound to this file and
        // fragment.
        PopupMenuHelper.show(v, R.menu.dex, new DexFileActions(file, fragment));
    }

    /**
     * Holds everything a file popup menu's handler needs; each value is set once in the
     * constructor and kept final.
     */
    static class FileMenuListener implements PopupMenuHelper.OnMenuActionListener {

        private final File file;
        private final FileBrowser fragment;
        private final String[] names;
        private final int[] ids;
        private final Context context;
        private final boolean enabled;
        private final FileMenuState menuState;
        private final Drawable icon;
        private final f source;

        FileMenuListener(File file, FileBrowser fragment, String[] names, int[] ids, Context context, boolean enabled,
                FileMenuState menuState, Drawable icon, f source) {
            this.file = file;
            this.fragment = fragment;
            this.names = names;
            this.ids = ids;
            this.context = context;
            this.enabled = enabled;
            this.menuState = menuState;
            this.icon = icon;
            this.source = source;
        }
    }

}
