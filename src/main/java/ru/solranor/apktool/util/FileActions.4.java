/*
 * Builds the file browser's popup menus and the dialogs behind some of their items, and supplies
 * file helpers used by them. showFileMenu reads the file's name and extension through
 * splitFileName, write access through canModifyFile and the browser's selection state, then
 * switches items of a menu resource on or off: batch actions by the type of the selected files in
 * selection mode, single-file actions otherwise. The nested listeners keep the Context and File
 * captured when the menu is built and act on click: starting a framework import, confirming a
 * scheme import, or clearing the optimization preferences. The static helpers split names, derive
 * output names, read storage volumes by reflection, build shareable URIs and check file headers.
 */
package ru.solranor.apktool.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.storage.StorageManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.RejectedExecutionException;

import ru.solranor.apktoom.R;
import ru.solranor.apktool.fragment.apps.FileBrowser;
import ru.solranor.apktool.task.ImportFrameworkTask;

// Menus, dialogs and helpers for acting on files.
public class FileActions {

    /**
     * Matched case-insensitively against the exact extension text in single-file mode, so both
     * "jpg" and "jpeg" must be listed to offer vector conversion and colour inversion for each.
     */
    private static final String IMAGE_EXTENSIONS[] = new String[]{"gif", "png", "jpg", "jpeg", "bmp", "webp"};

    // Imports a jar as an apktool framework.
    static class ArchiveMenuListener implements MenuItem.OnMenuItemClickListener {

        private final Context c;
        private final File file;

        ArchiveMenuListener(Context context, File f) {
            c = context;
            file = f;
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            try {
                // The task runs on the shared thread pool rather than the default serial executor;
                // when the pool refuses it, RejectedExecutionException is turned into a toast
                // asking to retry.
                new ImportFrameworkTask(c).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, file);
            } catch (RejectedExecutionException e) {
                Toaster.show(c, R.string.error_try_again);
            }
            // Returning true marks the click as handled.
            return true;
        }

    }

    // Asks for confirmation and imports a colour scheme from a json file.
    static class ImportMenuListener implements MenuItem.OnMenuItemClickListener {

        private final Context c;
        private final File file;

        ImportMenuListener(Context context, File f) {
            c = context;
            file = f;
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            ImportRunnable listener = new ImportRunnable(c, file);
            // The import is deferred to the positive button through ImportRunnable; cancel only
            // closes the dialog, and the message shows the file's absolute path so the user
            // confirms the exact file.
            new DialogHelper(c).setMessage(c.getString(R.string.import_scheme_confirm, file.getAbsolutePath())).setPositiveButton(R.string.yes, listener).setNegativeButton(R.string.cancel).show();
            return true;
        }

        class ImportRunnable implements Runnable {

            private final Context c;
            private final File file;

            ImportRunnable(Context context, File f) {
                c = context;
                file = f;
            }

            @Override
            public void run() {
                // A new SchemeImporter is made for each confirmed import, so no state carries over
                // between imports.
                new SchemeImporter().importScheme(c, file);
            }

        }

    }

    // Removes the saved optimization settings.
    static class OptimizationRulesResetListener implements DialogInterface.OnClickListener {

        private final Context c;

        OptimizationRulesResetListener(Context context) {
            c = context;
        }

        @Override
        public void onClick(DialogInterface dialogInterface, int p2) {
            // All four keys that showOptimizationDialog reads are removed, so the next dialog
            // falls back to its defaults: the built-in rules, "over" off, zip-align on and spinner
            // position 0.
            Prefs.remove(c, "optimization_rules");
            Prefs.remove(c, "optimization_over");
            Prefs.remove(c, "optimization_za");
            Prefs.remove(c, "optimization_senl");
            // Closes the settings dialog after the reset, without saving the edited fields.
            dialogInterface.cancel();
        }

    }

    /**
     * Builds the compress dialog for the given files; a null or empty array shows an error toast
     * and returns before any view is built. The archive goes next to the first file, and its
     * suggested name comes from getUniqueFileName with the extension passed in.
     */
    private static void showZipDialog(Context context, FileBrowser browser, File[] files, String ext) {
        Context c = context;
        FileBrowser fm = browser;
        File[] selectedFiles = files;
        if (selectedFiles == null || selectedFiles.length == 0) {
            Toaster.showMessage(c, c.getString(R.string.error));
            return;
        }
        String parentPath = selectedFiles[0].getParent();
        // Several files take the name of the first file's folder, e.g. two files inside "res" give
        // "res"; a single "app.apk" gives "app".
        String baseName = selectedFiles.length > 1 ? selectedFiles[0].getParentFile().getName() : FileActions.splitFileName(selectedFiles[0].getName())[0];
        View view = LayoutInflater.from(c).inflate(R.layout.zip, null);
        final EditText nameField = view.findViewById(R.id.zipEditText1);
        final TextView dirField = view.findViewById(R.id.zipTextView1);
        Spinner modeSpinner = view.findViewById(R.id.zipSpinner2);
        String[] modes = {c.getString(R.string.add_to_archive), c.getString(R.string.replace_to_archive), c.getString(R.string.skip_to_archive)};
        modeSpinner.setAdapter(new ArrayAdapter(c, android.R.layout.simple_spinner_dropdown_item, modes));
        Spinner levelSpinner = view.findViewById(R.id.zipSpinner1);
        String[] levels = new String[10];
        String label = c.getString(R.string.compress_level);
        // Ten entries labelled 0 to 9, so a spinner position is also the compression level it
        // stands for.
        for (int i = 0; i < levels.length; i++) {
            levels[i] = label + " - " + String.valueOf(i);
        }
        // A one-element array so the confirm listener and the show listener share one mutable flag
        // that starts false.
        final boolean[] dismissGuard = {false};
        ArrayAdapter<String> levelAdapter = new ArrayAdapter<>(c, android.R.layout.simple_spinner_dropdown_item, levels);
        int selectedLevel = Prefs.getInt(c, "compression_level", 5);
        // A stored level outside 0..9 would be an invalid spinner position, so it falls back to 5,
        // the same as the default.
        if (selectedLevel < 0 || selectedLevel > 9) {
            selectedLevel = 5;
        }
        levelSpinner.setAdapter(levelAdapter);
        levelSpinner.setSelection(selectedLevel);
        nameField.setText(getUniqueFileName(c, parentPath, baseName, ext, 0));
        // The negative and neutral buttons get no listener here; FileNameDialogShowListener
        // receives the dialog and its views once the dialog is shown.
        AlertDialog dialog = new AlertDialog.Builder(c).setTitle(R.string.mcompress).setView(view)
            .setPositiveButton(R.string.ok, new CompressConfirmListener(levelSpinner, dismissGuard, modeSpinner, nameField, c, dirField, parentPath, fm, selectedFiles))
            .setNegativeButton(R.string.cancel, (DialogInterface.OnClickListener) null)
            .setNeutralButton(R.string.to_archive, (DialogInterface.OnClickListener) null).create();
        // Called after create() because the window exists from then on; it opens the keyboard for
        // the name field.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.setOnShowListener(new FileNameDialogShowListener(nameField, dialog, c, modeSpinner, dirField, dismissGuard, levelSpinner));
        dialog.show();
    }

    /**
     * Shows the popup menu for one file and then adjusts item visibility on the returned menu, so
     * every change below applies after PopupMenuHelper has inflated R.menu.file with its
     * FileMenuCallback.
     */
    public static void showFileMenu(File selectedFile, View anchorView, final FileBrowser browser) {
        Menu menu;
        Context ctx = anchorView.getContext();
        File currentFile = selectedFile;
        String[] nameParts = FileActions.splitFileName(currentFile.getName());
        boolean canModify = canModifyFile(ctx, currentFile);
        int[] targetFlags = {1, 2, 0};
        PreviewState vectorPreview = null;
        // A PreviewState is built only for existing .xml or .svg files; for anything else it stays
        // null and the vector checks further down are skipped.
        if (currentFile.isFile() && (nameParts[1].equalsIgnoreCase("xml") || nameParts[1].equalsIgnoreCase("svg"))) vectorPreview = new PreviewState(ctx, currentFile);
        Drawable xmlDrawable = null;
        // The drawable load runs only outside selection mode and only for .xml files PreviewState
        // did not accept as vectors, e.g. a layout XML; a non-null result turns on the preview
        // item later.
        if (!browser.isSelectionMode() && (vectorPreview == null || !vectorPreview.isVector()) && currentFile.isFile() && nameParts[1].equalsIgnoreCase("xml")) xmlDrawable = BitmapUtil.loadDrawableFile(ctx, currentFile);
        PreviewState previewState = vectorPreview;
        BookmarkManager bookmarkManager = new BookmarkManager(ctx, browser);
        menu = PopupMenuHelper.show(anchorView, R.menu.file, new FileMenuCallback(currentFile, browser, nameParts, targetFlags, ctx, canModify, previewState, xmlDrawable, bookmarkManager));
        // Selection mode hides single-file actions and shows batch actions only for the types the
        // browser reports for the whole selection.
        if (browser.isSelectionMode()) {
            menu.findItem(R.id.select_all).setVisible(false);
            menu.findItem(R.id.copy_file).setVisible(false);
            menu.findItem(R.id.cut_file).setVisible(false);
            menu.findItem(R.id.delete).setVisible(false);
            menu.findItem(R.id.cp_name).setVisible(false);
            menu.findItem(R.id.copy_path).setVisible(false);
            menu.findItem(R.id.set_as_output_directory).setVisible(false);
            menu.findItem(R.id.open_in).setVisible(false);
            menu.findItem(R.id.open_in_editor).setVisible(false);
            menu.findItem(R.id.exhere).setVisible(false);
            menu.findItem(R.id.extoname).setVisible(false);
            menu.findItem(R.id.open_zip).setVisible(false);
            menu.findItem(R.id.file_details).setVisible(false);
            menu.findItem(R.id.mpatcher).setVisible(false);
            menu.findItem(R.id.bookmark_add).setVisible(false);
            menu.findItem(R.id.bookmark_remove).setVisible(false);
            // A tapped file that is not in the selection offers select_to instead of the actions
            // that work on the selection.
            if (!browser.isSelected(currentFile.getAbsolutePath())) {
                menu.findItem(R.id.rename).setVisible(false);
                menu.findItem(R.id.compress).setVisible(false);
                menu.findItem(R.id.sharing_file).setVisible(false);
                menu.findItem(R.id.select_to).setVisible(true);
                menu.findItem(R.id.build_dex).setVisible(false);
            } else {
                // Each conversion appears only when the browser reports that every selected file
                // is of the matching type.
                menu.findItem(R.id.invert_color).setVisible(browser.hasOnlyImages());
                menu.findItem(R.id.to_vector).setVisible(browser.hasOnlyImages());
                menu.findItem(R.id.to_svg).setVisible(browser.hasOnlyVectorXml());
                menu.findItem(R.id.to_xml).setVisible(browser.hasOnlySvg());
                menu.findItem(R.id.to_png).setVisible(browser.hasOnlySvg() || browser.hasOnlyVectorXml());
                menu.findItem(R.id.pngquant).setVisible(browser.hasOnlyPng());
                menu.findItem(R.id.compress).setVisible(canModify);
                menu.findItem(R.id.rename).setVisible(canModify);
                menu.findItem(R.id.select_file).setVisible(false);
                menu.findItem(R.id.create_list).setVisible(true);
                // Dex building needs every selected file to be a smali directory; an empty
                // selection passes the check because allSmaliDirectories finds nothing to reject.
                menu.findItem(R.id.build_dex).setVisible(FileActions.allSmaliDirectories(browser.getSelectedFiles()));
            }
            // APK, dex and jar actions are exclusive branches, and each also needs the tapped file
            // to be part of the selection.
            if (browser.hasOnlyApks() && browser.isSelected(currentFile.getAbsolutePath())) {
                menu.findItem(R.id.decompile).setVisible(true);
                menu.findItem(R.id.decompile_res).setVisible(true);
                menu.findItem(R.id.antisplit).setVisible(true);
                menu.findItem(R.id.zipalign).setVisible(true);
                menu.findItem(R.id.ultrazip).setVisible(true);
                menu.findItem(R.id.optimize).setVisible(true);
                menu.findItem(R.id.optimize2).setVisible(true);
                menu.findItem(R.id.encrypt).setVisible(true);
                menu.findItem(R.id.sign).setVisible(true);
                menu.findItem(R.id.decompile_res).setTitle(ctx.getString(R.string.decompile_res) + " (" + ctx.getString(R.string.split).toLowerCase() + ")");
                // Split installs are offered only from API 21, the same level showSplitMenu and
                // showApkMenu require for session installs.
                if (Build.VERSION.SDK_INT >= 21) {
                    menu.findItem(R.id.installSplit).setTitle(ctx.getString(R.string.install) + " (" + ctx.getString(R.string.split).toLowerCase() + ")");
                    menu.findItem(R.id.installnsignSplit).setTitle(ctx.getString(R.string.install_sign) + " (" + ctx.getString(R.string.split).toLowerCase() + ")");
                    menu.findItem(R.id.installSplit).setVisible(true);
                    menu.findItem(R.id.installnsignSplit).setVisible(true);
                }
                // Signature comparison needs exactly two selected APKs.
                if (browser.getSelectedFiles().length == 2) {
                    menu.findItem(R.id.compare_sign).setVisible(true);
                }
            } else if (browser.hasOnlyDex() && browser.isSelected(currentFile.getAbsolutePath())) {
                menu.findItem(R.id.decompile_dex).setVisible(true);
                menu.findItem(R.id.dex2jar).setVisible(true);
            } else if (browser.hasOnlyJars() && browser.isSelected(currentFile.getAbsolutePath())) {
                menu.findItem(R.id.jar2dex).setVisible(true);
            }
        } else {
            // Single-file mode: the loop stops at the first matching image extension, and both
            // image items are shown together.
            for (String imgExt : IMAGE_EXTENSIONS) {
                if (nameParts[1].equalsIgnoreCase(imgExt)) {
                    menu.findItem(R.id.to_vector).setVisible(true);
                    menu.findItem(R.id.invert_color).setVisible(true);
                    break;
                }
            }
            // Extensions treated as zip-like archives, which unlock opening and, when the file can
            // be modified, extracting.
            boolean archiveFile = currentFile.isFile() && (nameParts[1].equalsIgnoreCase("apk") || nameParts[1].equalsIgnoreCase("xapk") || nameParts[1].equalsIgnoreCase("apks") || nameParts[1].equalsIgnoreCase("zip") || nameParts[1].equalsIgnoreCase("jar") || nameParts[1].equalsIgnoreCase("hwt"));
            if (currentFile.isFile() && nameParts[1].equalsIgnoreCase("jar")) {
                // Items 1000 and 1001 are added at runtime with their own click listeners, so
                // their clicks are handled by those listeners rather than through the resource's
                // item IDs.
                menu.add(0, 1000, 0, ctx.getString(R.string.import_framework)).setOnMenuItemClickListener(new ArchiveMenuListener(ctx, currentFile));
            }
            if (currentFile.isFile() && nameParts[1].equalsIgnoreCase("json")) {
                menu.add(0, 1001, 0, ctx.getString(R.string.import_scheme)).setOnMenuItemClickListener(new ImportMenuListener(ctx, currentFile));
            }
            // Same rule as allSmaliDirectories, applied to the single file: a directory whose name
            // starts with "smali", e.g. "smali_classes2".
            menu.findItem(R.id.build_dex).setVisible(currentFile.isDirectory() && currentFile.getName().startsWith("smali"));
            menu.findItem(R.id.open_in).setVisible(!currentFile.isDirectory());
            menu.findItem(R.id.open_in_editor).setVisible(!currentFile.isDirectory());
            menu.findItem(R.id.mark_file).setVisible(!currentFile.isDirectory());
            menu.findItem(R.id.sharing_file).setVisible(!currentFile.isDirectory());
            // The extract-to title carries the base name, so "app.apk" reads as extracting to
            // "app".
            menu.findItem(R.id.extoname).setTitle(ctx.getString(R.string.mextract_zip_to, nameParts[0]));
            menu.findItem(R.id.pngquant).setVisible(currentFile.isFile() && nameParts[1].equalsIgnoreCase("png"));
            menu.findItem(R.id.delete).setVisible(canModify);
            menu.findItem(R.id.compress).setVisible(canModify);
            menu.findItem(R.id.rename).setVisible(canModify);
            menu.findItem(R.id.cut_file).setVisible(canModify);
            // Only a directory the user can modify can become the output directory.
            menu.findItem(R.id.set_as_output_directory).setVisible(canModify && currentFile.isDirectory());
            menu.findItem(R.id.exhere).setVisible(canModify && archiveFile);
            menu.findItem(R.id.extoname).setVisible(canModify && archiveFile);
            menu.findItem(R.id.open_zip).setVisible(archiveFile);
            // The patcher item depends only on whether one specific package is installed, not on
            // the file.
            menu.findItem(R.id.mpatcher).setVisible(FileActions.isPackageInstalled("com.example.sheller", ctx.getPackageManager()));
            // For a recognised vector, .xml offers conversion to SVG and .svg conversion to XML;
            // both can be previewed and rendered to PNG.
            if (vectorPreview != null) {
                menu.findItem(R.id.prev_vector).setVisible(vectorPreview.isVector());
                if (nameParts[1].equalsIgnoreCase("xml")) {
                    menu.findItem(R.id.to_svg).setVisible(vectorPreview.isVector());
                } else if (nameParts[1].equalsIgnoreCase("svg")) {
                    menu.findItem(R.id.to_xml).setVisible(vectorPreview.isVector());
                }
                menu.findItem(R.id.to_png).setVisible(vectorPreview.isVector());
            }
            // Shows the preview for XML that loaded as a drawable even when PreviewState did not
            // accept it.
            if (xmlDrawable != null) {
                menu.findItem(R.id.prev_vector).setVisible(true);
            }
            // Exactly one of add and remove is shown, chosen by whether the file is already
            // bookmarked.
            if (bookmarkManager.containsFile(currentFile)) {
                menu.findItem(R.id.bookmark_add).setVisible(false);
                menu.findItem(R.id.bookmark_remove).setVisible(true);
            } else {
                menu.findItem(R.id.bookmark_add).setVisible(true);
                menu.findItem(R.id.bookmark_remove).setVisible(false);
            }
            // The add-to-media item is opt-in through the "amdm" preference, off by default.
            menu.findItem(R.id.add_media).setVisible(Prefs.getBoolean(ctx, "amdm", false));
        }
    }

    // Checks whether the first four bytes of the file match one of the known magic headers.
    public static boolean startsWithKnownMagic(File file) {
        if (file == null) {
            return false;
        }
        byte[] header = new byte[4];
        InputStream stream = null;
        try {
            stream = new FileInputStream(file);
            // A file shorter than four bytes, or a read that returns fewer than four, counts as no
            // match.
            if (stream.read(header) != header.length) {
                return false;
            }
            // The header must equal one of three fixed four-byte constants exactly.
            return Arrays.equals(header, Constants.MAGIC_PRIMARY) || Arrays.equals(header, Constants.MAGIC_SECONDARY) || Arrays.equals(header, Constants.MAGIC_TERTIARY);
        } catch (Exception e) {
            // Any failure, such as a missing or unreadable file, yields false rather than an
            // exception.
            return false;
        } finally {
            // The stream is closed on every path, including the early returns; a failure while
            // closing is ignored.
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * File.renameTo reports failure as false instead of throwing, so callers must check the
     * result.
     */
    public static boolean renameFile(File src, File dst) {
        return src.renameTo(dst);
    }

    // True when every file is a directory whose name starts with "smali".
    private static boolean allSmaliDirectories(File[] files) {
        // A null array is rejected, but an empty one returns true because the loop has nothing to
        // reject.
        if (files == null) {
            return false;
        }
        for (File file : files) {
            if (!file.isDirectory() || !file.getName().startsWith("smali")) {
                return false;
            }
        }
        return true;
    }

    // Returns the paths of all storage volumes, read through reflection, or null on failure.
    public static String[] getStorageVolumes(Context context) {
        // getVolumeList and StorageVolume.getPath are looked up by name at run time; any lookup or
        // call failure is caught and turned into null.
        StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        try {
            Class<?> volumeClass = Class.forName("android.os.storage.StorageVolume");
            Method getVolumeList = storageManager.getClass().getMethod("getVolumeList");
            Method getPath = volumeClass.getMethod("getPath");
            Object volumes = getVolumeList.invoke(storageManager);
            // The volume list is read through java.lang.reflect.Array, so the code needs no
            // compile-time reference to the StorageVolume array type.
            int length = Array.getLength(volumes);
            String[] paths = new String[length];
            for (int i = 0; i < length; i++) {
                paths[i] = (String) getPath.invoke(Array.get(volumes, i));
            }
            return paths;
        } catch (Exception e) {
            return null;
        }
    }

    // Splits a file name into the name without extension and the extension.
    public static String[] splitFileName(String name) {
        // A null name gives two empty strings, so callers can index [0] and [1] without a null
        // check.
        if (name == null) {
            return new String[]{"", ""};
        }
        String ext = "";
        // 46 is the character code of '.'; dot > 0 keeps hidden names whole, so ".nomedia" gives
        // [".nomedia", ""].
        int dot = name.lastIndexOf(46);
        if (dot > 0) {
            String base = name.substring(0, dot);
            ext = name.substring(dot + 1);
            // A separator after the last dot means the dot belongs to a folder, e.g. "dir.d/file"
            // keeps its full text with no extension; "archive.tar.gz" gives ["archive.tar", "gz"].
            if (ext.indexOf(File.separator) >= 0) {
                ext = "";
            } else {
                name = base;
            }
        }
        return new String[]{name, ext};
    }

    /**
     * Returns a base name with targetExtension appended, plus an extension that is always "apk".
     * For example "app.apk" with "_signed" gives ["app_signed", "apk"], "lib.zip" gives
     * ["lib.zip_signed", "apk"], and a name with no dot after the first character, or one
     * Toaster.isEmpty rejects, gives ["out_signed", "apk"].
     */
    public static String[] buildOutputName(String name, String targetExtension) {
        String baseName = "out" + targetExtension;
        String ext = "apk";
        if (!Toaster.isEmpty(name)) {
            int dot = name.lastIndexOf(46);
            if (dot > 0) {
                baseName = name.substring(0, dot) + targetExtension;
                ext = name.substring(dot + 1);
                if (!ext.equalsIgnoreCase("apk")) {
                    baseName = name + targetExtension;
                    ext = "apk";
                }
            }
        }
        return new String[]{baseName, ext};
    }

    private static void showOptimizationDialog(Context context) {
        // The saved "optimization_senl" value is used as a position in these three entries.
        String[] options = {"\u2014", "true", "false"};
        View view = LayoutInflater.from(context).inflate(R.layout.optimization, null);
        EditText rulesField = view.findViewById(R.id.optimizationEditText1);
        CheckBox overBox = view.findViewById(R.id.optimizationCheckBox1);
        CheckBox zipAlignBox = view.findViewById(R.id.optimizationCheckBox2);
        Spinner modeSpinner = view.findViewById(R.id.optimizationSpinner1);
        modeSpinner.setAdapter(new ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, options));
        overBox.setChecked(Prefs.getBoolean(context, "optimization_over", false));
        zipAlignBox.setChecked(Prefs.getBoolean(context, "optimization_za", true));
        modeSpinner.setSelection(Prefs.getInt(context, "optimization_senl", 0));
        String savedRules = Prefs.getString(context, "optimization_rules", null);
        try {
            // The saved rules text, or Constants.DEFAULT_OPTIMIZATION_RULES when none is saved,
            // goes to org.d.a_2; the loop joins the values of rules.a(i) with newlines, putting
            // none before the first.
            org.d.a_2 rules;
            if (savedRules == null) {
                rules = new org.d.a_2(Constants.DEFAULT_OPTIMIZATION_RULES);
            } else {
                rules = new org.d.a_2(savedRules);
            }
            String text = "";
            for (int i = 0; i < rules.a(); i++) {
                if (i > 0) {
                    text = text + "\n";
                }
                text = text + rules.a(i);
            }
            rulesField.setText(text);
        } catch (Exception e) {
            rulesField.setText("");
        }
        // Save writes the fields through OptimizationRulesSaveListener; the neutral button clears
        // all four keys through OptimizationRulesResetListener.
        new AlertDialog.Builder(context).setTitle(R.string.settings).setView(view)
            .setPositiveButton(R.string.save, new OptimizationRulesSaveListener(rulesField, context, overBox, zipAlignBox, modeSpinner))
            .setNegativeButton(R.string.cancel, (DialogInterface.OnClickListener) null)
            .setNeutralButton(R.string.search_reset, new OptimizationRulesResetListener(context))
            .create().show();
    }

    public static void openFile(Context context, File file) {
        Context ctx = context;
        try {
            Uri uri = getFileUri(ctx, file);
            String mime = getMimeType(uri.toString());
            if (Toaster.isEmpty(mime) || mime.equals("application/octet-stream")) {
                mime = "*/*";
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, mime);
            // NEW_TASK is needed because the context may not be an activity; the grant flags let
            // the receiving app read and write the content URI.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            ctx.startActivity(intent);
        } catch (Exception e) {
            // Any failure, such as no matching app or a path FileProvider cannot map, is shown as
            // a toast with the exception message.
            Toaster.showMessage(ctx, ctx.getString(R.string.errorf, e.getMessage()));
        }
    }

    private static void showApkMenu(File file, View view, final FileBrowser browser) {
        Menu menu = PopupMenuHelper.show(view, R.menu.apk, new FileActionCallback(file, browser));
        // Session installs need API 21, and the ABI split item appears only when the manifest
        // reader lists more than one native ABI.
        menu.findItem(R.id.install_session).setVisible(Build.VERSION.SDK_INT >= 21);
        menu.findItem(R.id.split_arch).setVisible(new ManifestReader(file).getNativeAbis().size() > 1);
    }

    // True when the path lies on none of the storage volumes; false when they cannot be read.
    public static boolean isOutsideStorage(Context context, String path) {
        // Uses the application context, so the caller's context is not kept by the storage service
        // lookup.
        String[] volumes = getStorageVolumes(context.getApplicationContext());
        // When the volumes cannot be read, the path counts as inside storage, e.g. every call
        // returns false.
        if (volumes == null) {
            return false;
        }
        for (String volume : volumes) {
            // A plain prefix test: with volume "/storage/emulated/0", the path "/data/local/tmp"
            // matches nothing and returns true.
            if (path.startsWith(volume)) {
                return false;
            }
        }
        return true;
    }

    public static boolean hasAnySignature(File file) {
        // Short-circuits in order, so the later checks run only when the earlier ones fail.
        return hasFirstSignature(file) || hasSecondSignature(file) || hasThirdSignature(file) || hasFourthSignature(file);
    }

    public static Uri getFileUri(Context context, File file) {
        // From API 24 a content URI is built with the authority packageName + ".outprovider",
        // which must match a declared provider; FileProvider throws IllegalArgumentException for
        // files outside its configured paths. Older releases get a plain file URI.
        return Build.VERSION.SDK_INT >= 24
            ? FileProvider.getUriForFile(context, context.getPackageName() + ".outprovider", file)
            : Uri.fromFile(file);
    }

    public static HashSet<Integer> getPackageSignatureHashes(Context context, String packageName) {
        HashSet<Integer> hashes;
        try {
            // The installed package's base APK path is passed to getApkSignatureHashes; any
            // failure, such as an unknown package, is logged and gives an empty set, so callers
            // cannot tell a missing package from an APK with no signatures.
            hashes = getApkSignatureHashes(context, context.getPackageManager().getPackageInfo(packageName, 0).applicationInfo.sourceDir);
        } catch (Exception e) {
            e.printStackTrace();
            hashes = new HashSet<>();
        }
        return hashes;
    }

    private static void showSplitMenu(File file, View view, final FileBrowser browser) {
        // The extract items depend on whether the parent directory is writable, not the file
        // itself.
        boolean canWrite = file.getParentFile().canWrite();
        boolean sessionSupported = Build.VERSION.SDK_INT >= 21;
        String baseName = splitFileName(file.getName())[0];
        Menu menu = PopupMenuHelper.show(view, R.menu.apks, new FileMenuActions(file, sessionSupported, browser, baseName, new int[]{1, 2}));
        // Bundles are recognised by case-sensitive suffix, so "APP.APKS" is treated as a plain
        // archive.
        boolean isBundle = file.getName().endsWith(".apks") || file.getName().endsWith(".xapk") || file.getName().endsWith(".apkm");
        menu.findItem(R.id.app_details).setVisible(isBundle);
        menu.findItem(R.id.installSplit).setVisible(sessionSupported && isBundle);
        menu.findItem(R.id.installnsignSplit).setVisible(sessionSupported && isBundle);
        menu.findItem(R.id.antisplit).setVisible(isBundle);
        menu.findItem(R.id.decompile).setVisible(isBundle);
        menu.findItem(R.id.exhere).setVisible(canWrite);
        menu.findItem(R.id.extoname).setVisible(canWrite);
        menu.findItem(R.id.extoname).setTitle(view.getContext().getString(R.string.mextract_zip_to, baseName));
        menu.findItem(R.id.sign).setVisible(!isBundle);
        menu.findItem(R.id.jar2dex).setVisible(file.getName().endsWith(".jar"));
    }

}
