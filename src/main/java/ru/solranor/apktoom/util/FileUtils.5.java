package ru.solranor.apktoom.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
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

import ru.solranor.apktoom.R;
import ru.solranor.apktoom.fragment.apps.FileBrowser;
import ru.solranor.apktoom.util.text.SearchHistory;

/**
 * Static helpers for classifying files by header bytes, checking storage locations and building
 * the file-browser menus and dialogs.
 */
public class FileUtils {

    private static final String[] IMAGE_EXTENSIONS = new String[]{
        "gif",
        "png",
        "jpg",
        "jpeg",
        "bmp",
        "webp",
    };

    /**
     * One listener serves both option checkboxes: the clicked view's id picks which group of
     * input, label and icon follows the box's checked state. The clicked view must be a CheckBox
     * or the cast fails.
     */
    static class Aapt2OptionsToggleListener implements View.OnClickListener {

        private final EditText densityInput;
        private final TextView densityLabel;
        private final ImageView densityIcon;
        private final EditText configInput;
        private final TextView configLabel;
        private final ImageView configIcon;

        Aapt2OptionsToggleListener(EditText densityInput, TextView densityLabel, ImageView densityIcon, EditText configInput, TextView configLabel, ImageView configIcon) {
            this.densityInput = densityInput;
            this.densityLabel = densityLabel;
            this.densityIcon = densityIcon;
            this.configInput = configInput;
            this.configLabel = configLabel;
            this.configIcon = configIcon;
        }

        @Override
        public void onClick(View v) {
            boolean checked = ((CheckBox) v).isChecked();
            switch (v.getId()) {
                case R.id.aapt2optionsCheckBox1: {
                    densityInput.setEnabled(checked);
                    densityLabel.setEnabled(checked);
                    densityIcon.setEnabled(checked);
                    break;
                }
                case R.id.aapt2optionsCheckBox2: {
                    configInput.setEnabled(checked);
                    configLabel.setEnabled(checked);
                    configIcon.setEnabled(checked);
                    break;
                }
            }
        }

    }

    /**
     * Opens the saved density history under its icon. The icon is hidden when that history is
     * empty, so this only runs when there are entries.
     */
    static class DensityIconClickListener implements View.OnClickListener {

        private final SearchHistory helper;
        private final ImageView icon;
        private final EditText input;

        DensityIconClickListener(SearchHistory helper, ImageView icon, EditText input) {
            this.helper = helper;
            this.icon = icon;
            this.input = input;
        }

        @Override
        public void onClick(View v) {
            helper.showDropdown(icon, input);
        }

    }

    /**
     * Opens the saved configuration history under its icon. The icon is hidden when that history
     * is empty.
     */
    static class ConfigIconClickListener implements View.OnClickListener {

        private final SearchHistory helper;
        private final ImageView icon;
        private final EditText input;

        ConfigIconClickListener(SearchHistory helper, ImageView icon, EditText input) {
            this.helper = helper;
            this.icon = icon;
            this.input = input;
        }

        @Override
        public void onClick(View v) {
            helper.showDropdown(icon, input);
        }

    }

    /**
     * Clears every aapt2 setting under the given prefix. The keys must stay the same as the ones
     * read in showAapt2OptionsDialog, or reset will leave stale values behind.
     */
    static class Aapt2ResetListener implements DialogInterface.OnClickListener {

        private final Context context;
        private final String on;

        Aapt2ResetListener(Context context, String on) {
            this.context = context;
            this.on = on;
        }

        @Override
        public void onClick(DialogInterface p1, int p2) {
            AppSettings.removePref(context, on + "aapt2_densities_enable");
            AppSettings.removePref(context, on + "aapt2_target_densities");
            AppSettings.removePref(context, on + "aapt2_configurations_enable");
            AppSettings.removePref(context, on + "aapt2_configurations_include");
            AppSettings.removePref(context, on + "aapt2_minSdk");
            AppSettings.removePref(context, on + "aapt2_targetSdk");
            p1.cancel();
        }

    }

    static class PluginDownloadClickListener implements DialogInterface.OnClickListener {

        private final Context context;

        PluginDownloadClickListener(Context context) {
            this.context = context;
        }

        @Override
        public void onClick(DialogInterface p1, int p2) {
            // The app's language is added to the query so the download matches the user's locale.
            AppUtils.openUrl(context, "https://downloads.example/apktool/UnApkm.apk?lang=" + AppUtils.getLanguage(context));
        }

    }

    static class FileOpClickListener implements DialogInterface.OnClickListener {

        private final Context context;
        private final File file;

        FileOpClickListener(Context context, File file) {
            this.context = context;
            this.file = file;
        }

        @Override
        public void onClick(DialogInterface p1, int p2) {
            openFile(context, file);
        }

    }

    /**
     * True only when the first four bytes equal Constants.FILE_MAGIC. A null or missing file, one
     * shorter than four bytes, or any read error all give false.
     */
    public static boolean hasFileMagic(File file) {
        if (file == null) {
            return false;
        }
        final byte[] buf = new byte[4];
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            int readBytes = in.read(buf);
            if (readBytes != buf.length) {
                return false;
            }
            return Arrays.equals(buf, Constants.FILE_MAGIC);
        } catch (Exception e) {
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
        return false;
    }

    /**
     * Hash codes of the signatures in an APK that is not installed. Any exception, including
     * failure to read the archive, gives an empty set instead of propagating.
     */
    public static HashSet<Integer> getSignatureHashes(Context ctx, String apkPath) {
        try {
            HashSet<Integer> signatures = new HashSet<>();
            for (Signature sig : ctx.getPackageManager().getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES).signatures)
                signatures.add(new Integer(sig.hashCode()));
            return signatures;
        } catch (Exception e) {
            e.printStackTrace();
            return new HashSet<Integer>();
        }
    }

    private static void showApkMenu(File f, View v, FileBrowser fb) {
        // Archives with their own signature get the split-APK menu. Everything else needs the
        // companion package, named this app's package plus ".unapkm".
        if (hasArchiveSignature(f))
            populateApksMenu(f, v, fb);
        else {
            Context context = v.getContext();
            if (!isPackageInstalled(context.getPackageName() + ".unapkm", context.getPackageManager())) {
                // Without the plugin, KitKat and later offer to download it or open the file
                // elsewhere. Older releases open the file directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.b(R.string.mapp_down_plugin);
                    builder.b(R.string.cancel, null);
                    builder.a(R.string.mplugin_down, new PluginDownloadClickListener(context));
                    builder.c(R.string.open_in, new FileOpClickListener(context, f));
                    builder.b().show();
                } else
                    openFile(context, f);
            } else
                PopupMenuHelper.showPopupMenu(v, R.menu.apkm, new ApkmMenuListener(context, fb, f));
        }
    }

    /**
     * True only inside a storage volume and where the entry can be changed. For a regular file the
     * parent directory's write permission decides, since creating, deleting or renaming entries
     * writes to the parent.
     */
    public static boolean canModifyFile(Context context, File file) {
        boolean retval;
        if (file.isDirectory()) {
            retval = file.canWrite();
        } else {
            retval = file.getParentFile().canWrite();
        }
        return isInAllowedDirectory(context, file) && retval;
    }

    /**
     * Same check as hasFileMagic, against Constants.ALT_FILE_MAGIC.
     */
    public static boolean hasAltFileMagic(File file) {
        if (file == null) {
            return false;
        }
        final byte[] buf = new byte[4];
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            int readBytes = in.read(buf);
            if (readBytes != buf.length) {
                return false;
            }
            return Arrays.equals(buf, Constants.ALT_FILE_MAGIC);
        } catch (Exception e) {
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
        return false;
    }

    /**
     * Builds the aapt2 options dialog. Every preference key is prefixed with on, so separate
     * option sets don't share values.
     */
    private static void showAapt2OptionsDialog(Context context, String on) {
        View v = LayoutInflater.from(context).inflate(R.layout.aapt2_options, null);
        // Spinner position equals API level: position 0 ("—") means unset, and position 21 shows
        // "21 (…)" and is saved as 21. Saved values above 34 have no matching entry.
        String[] values = new String[35];
        values[0] = "—";
        for (int i = 1; i <= 34; i++)
            values[i] = i + " (" + AppUtils.getAndroidVersionLabel(i, true) + ")";
        ArrayAdapter<String> sdkAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, values);
        Spinner minSdk = (Spinner) v.findViewById(R.id.aapt2optionsSpinner1);
        Spinner targetSdk = (Spinner) v.findViewById(R.id.aapt2optionsSpinner2);
        minSdk.setAdapter(sdkAdapter);
        targetSdk.setAdapter(sdkAdapter);
        minSdk.setSelection(AppSettings.getPrefInt(context, on + "aapt2_minSdk", 0));
        targetSdk.setSelection(AppSettings.getPrefInt(context, on + "aapt2_targetSdk", 0));
        final EditText densityInput = (EditText) v.findViewById(R.id.aapt2optionsEditText1);
        final EditText configInput = (EditText) v.findViewById(R.id.aapt2optionsEditText2);
        final CheckBox densityCheck = (CheckBox) v.findViewById(R.id.aapt2optionsCheckBox1);
        final CheckBox configCheck = (CheckBox) v.findViewById(R.id.aapt2optionsCheckBox2);
        final TextView densityLabel = (TextView) v.findViewById(R.id.aapt2optionsTextView1);
        final TextView configLabel = (TextView) v.findViewById(R.id.aapt2optionsTextView2);
        final ImageView densityIcon = (ImageView) v.findViewById(R.id.aapt2optionsImageView1);
        final ImageView configIcon = (ImageView) v.findViewById(R.id.aapt2optionsImageView2);
        SearchHistory densityHelper = new SearchHistory(context, "aapt2_densities");
        SearchHistory configHelper = new SearchHistory(context, "aapt2_configurations");
        String defLang = AppUtils.getLanguage(context);
        String defDensity = AppUtils.getDensityBucket(context).toLowerCase();
        int icon = AppSettings.darkTheme ? R.drawable.ic_collapse : R.drawable.ic_collapse_dark;
        densityIcon.setImageResource(icon);
        configIcon.setImageResource(icon);
        // With no saved value, the fields are prefilled with the device's density bucket and the
        // app language, which also appear as hints.
        densityInput.setText(AppSettings.getPrefString(context, on + "aapt2_target_densities", defDensity));
        densityInput.setHint(defDensity);
        configInput.setText(AppSettings.getPrefString(context, on + "aapt2_configurations_include", defLang));
        configInput.setHint(defLang);
        Toaster.styleLabel(densityLabel);
        Toaster.styleLabel(configLabel);
        boolean checked1 = AppSettings.getPrefBoolean(context, on + "aapt2_densities_enable", false);
        boolean checked2 = AppSettings.getPrefBoolean(context, on + "aapt2_configurations_enable", false);
        // Initial enabled states must match what Aapt2OptionsToggleListener sets on click, so a
        // reopened dialog looks the same as one just toggled.
        densityCheck.setChecked(checked1);
        densityInput.setEnabled(checked1);
        densityLabel.setEnabled(checked1);
        densityIcon.setEnabled(checked1);
        configCheck.setChecked(checked2);
        configInput.setEnabled(checked2);
        configLabel.setEnabled(checked2);
        configIcon.setEnabled(checked2);
        View.OnClickListener listener = new Aapt2OptionsToggleListener(densityInput, densityLabel, densityIcon, configInput, configLabel, configIcon);
        densityCheck.setOnClickListener(listener);
        configCheck.setOnClickListener(listener);
        if (densityHelper.isEmpty())
            densityIcon.setVisibility(View.GONE);
        if (configHelper.isEmpty())
            configIcon.setVisibility(View.GONE);
        densityIcon.setOnClickListener(new DensityIconClickListener(densityHelper, densityIcon, densityInput));
        configIcon.setOnClickListener(new ConfigIconClickListener(configHelper, configIcon, configInput));
        new AlertDialog.Builder(context).a(R.string.settings).b(v).a(R.string.save, new Aapt2SaveListener(context, on, densityCheck, densityInput, densityHelper, configCheck, configInput, configHelper, minSdk, targetSdk)).b(R.string.cancel, null).c(R.string.search_reset, new Aapt2ResetListener(context, on)).b().show();
        // Runs after show() so focus lands in the first enabled field, with the cursor placed
        // after its text.
        if (checked1) {
            densityInput.requestFocus();
            densityInput.setSelection(densityInput.getText().length());
        } else if (checked2) {
            configInput.requestFocus();
            configInput.setSelection(configInput.getText().length());
        }
    }

    private static void showDexMenu(File file, View v, FileBrowser fb) {
        PopupMenuHelper.showPopupMenu(v, R.menu.dex, new DexFileActionListener(file, fb));
    }

    /**
     * True only when the file lies under one of the storage volume paths. Null gives false.
     */
    public static boolean isInAllowedDirectory(Context context, File file) {
        if (file == null) {
            return false;
        }
        return isUnderAnyPath(getStorageVolumePaths(context), file);
    }

    /**
     * Accepts any of three archive headers in the first four bytes. Short, missing or unreadable
     * files give false.
     */
    public static boolean hasArchiveHeader(File file) {
        if (file == null) {
            return false;
        }
        final byte[] buf = new byte[4];
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            int readBytes = in.read(buf);
            if (readBytes != buf.length) {
                return false;
            }
            return Arrays.equals(buf, Constants.ARCHIVE_MAGIC) || Arrays.equals(buf, Constants.ALT_ARCHIVE_MAGIC) || Arrays.equals(buf, Constants.EXTRA_ARCHIVE_MAGIC);
        } catch (Exception e) {
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
        return false;
    }

    /**
     * Recursive total size in bytes; a plain file returns its length. A directory that cannot be
     * listed outside the storage volumes falls back to its mounted subdirectories. If that also
     * gives nothing, it counts as 0.
     */
    public static long computeSize(Context context, File f) {
        long size = 0;
        if (f.isDirectory()) {
            File[] files = f.listFiles();
            if ((files == null) && !FileUtils.isInAllowedDirectory(context, f))
                files = MountEntry.getMountedDirs(context, f.getAbsolutePath(), true);
            if (files != null) {
                for (int i = 0; i < files.length; i++)
                    size += computeSize(context, files[i]);
                return size;
            }
        } else
            return f.length();
        return 0;
    }

    private static void showDictMenu(File f, View v, FileBrowser fb) {
        PopupMenuHelper.showPopupMenu(v, R.menu.dict, new DictFileActionListener(f, fb));
    }

    /**
     * Same check as hasFileMagic, against Constants.EXTRA_FILE_MAGIC.
     */
    public static boolean hasExtraFileMagic(File file) {
        if (file == null) {
            return false;
        }
        final byte[] buf = new byte[4];
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            int readBytes = in.read(buf);
            if (readBytes != buf.length) {
                return false;
            }
            return Arrays.equals(buf, Constants.EXTRA_FILE_MAGIC);
        } catch (Exception e) {
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
        return false;
    }

    /**
     * Null gives false; otherwise the absolute path is checked against internal locations.
     */
    public static boolean isSupportedPath(Context context, File file) {
        if (file == null) {
            return false;
        }
        return isInternalPath(context, file.getAbsolutePath());
    }

    /**
     * Compiled XML is recognised by its four-byte header, not by its extension.
     */
    public static boolean isBinaryXml(File file) {
        if (file == null) {
            return false;
        }
        final byte[] buf = new byte[4];
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            int readBytes = in.read(buf);
            if (readBytes != buf.length) {
                return false;
            }
            return Arrays.equals(buf, Constants.BINARY_XML_MAGIC);
        } catch (Exception e) {
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
        return false;
    }

    /**
     * Null when the header matches no known format or its index falls outside
     * AppUtils.DEX_VERSIONS.
     */
    public static String getKnownExtension(File file) {
        int formatIdx = detectFormatIndex(file);
        return (formatIdx >= 0 && formatIdx < AppUtils.DEX_VERSIONS.length) ? AppUtils.DEX_VERSIONS[detectFormatIndex(file)] : null;
    }

    /**
     * Known text extensions win first. Otherwise the MIME type decides, and only "text/" types
     * count.
     */
    public static boolean isViewableAsText(Context context, File file) {
        boolean retval = false;
        for (final String type : Toaster.TEXT_EXTENSIONS) {
            if (file.getName().toLowerCase().endsWith("." + type)) {
                // a compiled (binary) xml is not readable as text
                if (type.equals("xml")) {
                    if (isBinaryXml(file))
                        return false;
                    return true;
                }
                return true;
            }
        }
        String mimeType = null;
        // On N and later the type is asked of this app's own ".outprovider" FileProvider. The file
        // must lie under one of that provider's configured roots, or getUriForFile throws
        // IllegalArgumentException.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            final Uri contentUri = FileProvider.getUriForFile(context, context.getPackageName() + ".outprovider", file);
            mimeType = context.getContentResolver().getType(contentUri);
        } else
            mimeType = getMimeType(Uri.fromFile(file).toString());
        if ((mimeType != null) && mimeType.startsWith("text/"))
            retval = true;
        return retval;
    }

    // Returns the index into AppUtils.DEX_VERSIONS matching the 8-byte header, or -1
    public static int detectFormatIndex(File file) {
        if (file == null) {
            return -1;
        }
        final byte[] buf = new byte[8];
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            int readBytes = in.read(buf);
            if (readBytes != buf.length) {
                return -1;
            }
            // The returned indices match positions in AppUtils.DEX_VERSIONS, so reordering these
            // checks or that array changes which name getKnownExtension reports.
            if (Arrays.equals(buf, Constants.FORMAT_MAGIC_0))
                return 0;
            else if (Arrays.equals(buf, Constants.FORMAT_MAGIC_1))
                return 1;
            else if (Arrays.equals(buf, Constants.FORMAT_MAGIC_2))
                return 2;
            else if (Arrays.equals(buf, Constants.FORMAT_MAGIC_3))
                return 3;
            return -1;
        } catch (Exception e) {
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
        return -1;
    }

    /**
     * Holds everything a popup item click needs for one file entry: the target, the browser, the
     * parallel option labels and action ids, and selection state.
     */
    static class FileActionCallback implements PopupMenuHelper.ItemClickCallback {

        private final File file;
        private final FileBrowser fb;
        private final String[] opts;
        private final int[] act;
        private final Context context;
        private final boolean multiSelection;
        private final FileEntry fe;
        private final Drawable icon;
        private final Bookmarks bookmarks;

        FileActionCallback(File file, FileBrowser fb, String[] opts, int[] act, Context context, boolean multiSelection, FileEntry fe, Drawable icon, Bookmarks bookmarks) {
            this.file = file;
            this.fb = fb;
            this.opts = opts;
            this.act = act;
            this.context = context;
            this.multiSelection = multiSelection;
            this.fe = fe;
            this.icon = icon;
            this.bookmarks = bookmarks;
        }

    }

}
