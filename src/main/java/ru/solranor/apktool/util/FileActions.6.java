package ru.solranor.apktool.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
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

import common.io.DirectoryUtils;

import java.io.File;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import ru.solranor.apktool.fragment.apps.FileBrowser;
import ru.solranor.apktool.task.ApkOptimizer;
import ru.solranor.apktool.task.DecompileTask;
import ru.solranor.apktool.task.DexJarConvertTask;
import ru.solranor.apktool.task.FileTask;
import ru.solranor.apktool.task.ImageConvertTask;
import ru.solranor.apktool.task.InvertImagesTask;
import ru.solranor.apktool.task.PngQuantTask;
import ru.solranor.apktool.task.SignatureCompareTask;
import ru.solranor.apktool.task.SmaliDecompileTask;
import ru.solranor.apktool.task.ZipAlignTask;
import ru.solranor.apktool.util.search.SearchHistory;
import ru.solranor.apktoom.R;

/**
 * Menu handling is done by non-static inner classes, so a FileActions instance must exist before a
 * FileMenuCallback or SelectAllOnShowListener can be created.
 */
public class FileActions {

    /**
     * Image file extensions in lowercase with no leading dot, so a suffix compared against them
     * must be lowercased and have its dot removed first.
     */
    private static final String[] IMAGE_EXTENSIONS = {"gif", "png", "jpg", "jpeg", "bmp", "webp"};

    /**
     * Dialog show listener for dialogs that open with an editable text field.
     */
    class SelectAllOnShowListener implements DialogInterface.OnShowListener {

        private final EditText editText;

        SelectAllOnShowListener(EditText editText) {
            this.editText = editText;
        }

        @Override
        public void onShow(DialogInterface dialog) {
            // Focus comes first and the whole text is then selected, so the first keystroke
            // replaces the prefilled text instead of adding to it.
            editText.requestFocus();
            editText.selectAll();
        }
    }

    /**
     * Receives the chosen menu item for one file and carries everything the actions need: the
     * tapped file, its icon and name parts, the browser fragment, bookmark storage, a preview
     * state and a mutable choice array.
     */
    class FileMenuCallback implements PopupMenuHelper.OnMenuActionListener {
        
        /**
         * Used only by the vector preview action, where it goes to FileActions.previewVector
         * together with the icon and file.
         */
        private final PreviewState dialog;
        
        /**
         * Bookmark store; the add and remove actions both call save after the change, whether or
         * not the change succeeded.
         */
        private final BookmarkManager handler;
        
        private final FileBrowser fragment;
        
        private final Drawable icon;
        
        /**
         * Only element 0 is read: as the folder name for extract-to-name, and as the copied name
         * when copy_with_ext is on.
         */
        private final String[] names;
        
        /**
         * In create_list, true writes the list next to the file and false uses the configured
         * output directory. The flag is also passed to both split runnables.
         */
        private final boolean recursive;
        
        private final Context context;
        
        /**
         * Shared by reference with every runnable built from it. Tasks read index 0 as their mode,
         * and several actions store 2 or 3 into index 1 before starting.
         */
        private final int[] choice;
        
        private final File file;
        
        /**
         * Only references are stored, so the arrays and the fragment stay shared with the caller
         * and with the runnables created later.
         */
        FileMenuCallback(FileBrowser fragment, String[] names, File file, Drawable icon, boolean recursive, PreviewState dialog, BookmarkManager handler, Context context, int[] choice) {
            this.fragment = fragment;
            this.names = names;
            this.file = file;
            this.icon = icon;
            this.recursive = recursive;
            this.dialog = dialog;
            this.handler = handler;
            this.context = context;
            this.choice = choice;
        }

        
        class CopyCleanupRunnable implements Runnable {
            
            private final FileBrowser callback;
            
            private final File[] files;
            
            CopyCleanupRunnable(File[] files, FileBrowser callback) {
                this.files = files;
                this.callback = callback;
            }
            
            @Override
            public void run() {
                // Slot 0 stays null until some other step stores a File in it, and only an
                // existing path is deleted, so running this early or twice is a no-op.
                if ((files[0] != null) && files[0].exists()) {
                    DirectoryUtils.delete(files[0]);
                }
                
                // A null browser skips the refresh; the deletion has already happened.
                if (callback != null)
                    callback.refresh();
            }
        }
        
        
        class DecompileResRunnable implements Runnable {
            
            private final int action; 
            
            private final File[] files;
            
            private final Context fallbackContext; 
            
            private final Context context;
            
            private final int[] choice;
            
            private final FileBrowser callback;
            
            DecompileResRunnable(Context context, FileBrowser callback, int action, int[] choice, File[] files, Context fallbackContext) {
                this.context = context;
                this.callback = callback;
                this.action = action;
                this.choice = choice;
                this.files = files;
                this.fallbackContext = fallbackContext;
            }
            
            @Override
            public void run() {
                // The task gets the browser as its callback and no extra string argument.
                DecompileTask task = new DecompileTask(context, callback, (String) null);
                // The global running flag is raised before execution is requested.
                FileTask.setRunning(true);
                boolean decodeResources = (action == R.id.decompile_res) ? true : false;
                task.setDecodeResources(decodeResources);
                // The mode is read from choice[0] at run time, so a value stored into the shared
                // array after this runnable was built still takes effect.
                task.setMode(choice[0]);
                try {
                    // The files array becomes the task's varargs input, so it holds whatever the
                    // split step wrote into each slot by this point.
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, files);
                } catch (RejectedExecutionException e) {
                    // If the thread pool refuses the task, the user sees a retry toast built from
                    // the fallback context instead of getting an exception.
                    Toaster.show(fallbackContext, R.string.error_try_again);
                }
            }
        }
        
        /**
         * Single-choice dialog listener that records the tapped row in a caller-owned array.
         */
        class SelectedIndexListener implements DialogInterface.OnClickListener {
            
            private final int[] selection;
            
            SelectedIndexListener(int[] selection) {
                this.selection = selection;
            }
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Each tap overwrites slot 0, so a listener given the same array later sees the
                // last row tapped, for example 2 after the rows at 0 and then 2 are tapped.
                selection[0] = which;
            }
        }
        
        
        /**
         * Cleanup for the install-and-sign split path. Like the copy cleanup, it deletes slot 0 of
         * its array if that file exists, then refreshes the browser.
         */
        class CleanupRunnable implements Runnable {
            
            private final FileBrowser callback;
            
            private final File[] files;
            
            CleanupRunnable(File[] files, FileBrowser callback) {
                this.files = files;
                this.callback = callback;
            }
            
            @Override
            public void run() {
                if ((files[0] != null) && files[0].exists()) {
                    DirectoryUtils.delete(files[0]);
                }
                
                if (callback != null)
                    callback.refresh();
            }
        }
        
        
        class DexVersionClickListener implements DialogInterface.OnClickListener {
            
            private final Context fallbackContext; 
            
            private final Context context;
            
            private final Spinner spinner;
            
            private final FileBrowser callback;
            
            DexVersionClickListener(Context context, Spinner spinner, FileBrowser callback, Context fallbackContext) {
                this.context = context;
                this.spinner = spinner;
                this.callback = callback;
                this.fallbackContext = fallbackContext;
            }
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // ApkUtils.dexApiLevels is indexed by the same spinner position whose labels
                    // come from ApkUtils.dexVersionNames, so the two arrays must line up entry by
                    // entry. The input is the current selection, not the file that was tapped.
                    new SmaliDecompileTask(context, ApkUtils.dexApiLevels[spinner.getSelectedItemPosition()], callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, callback.getSelectedFiles());
                } catch (RejectedExecutionException e) {
                    Toaster.show(fallbackContext, R.string.error_try_again);
                }
                // The dialog is dismissed whether the task started or was rejected.
                dialog.dismiss();
            }
        }
        
        
        /**
         * Opens the archive view for one file and then closes the progress dialog that was shown
         * while it was prepared.
         */
        class ExtractAndDismissRunnable implements Runnable {

            private final File file;

            private final Context context;
            
            private final AlertDialog dialog;
            
            private final FileBrowser callback;
            
            ExtractAndDismissRunnable(Context context, File file, FileBrowser callback, AlertDialog dialog) {
                this.context = context;
                this.file = file;
                this.callback = callback;
                this.dialog = dialog;
            }
            
            @Override
            public void run() {
                // The dialog is cancelled only after showArchiveDialog returns, so the progress
                // view stays up for the whole time it takes.
                showArchiveDialog(context, file, callback);
                dialog.cancel();
            }
        }
        
        
        /**
         * Deferred zipalign over the current selection, with the mode taken from choice[0] when
         * run is called.
         */
        class ZipAlignRunnable implements Runnable {

            private final Context fallbackContext; 

            private final Context context;
            
            private final int[] choice;
            
            private final FileBrowser callback;
            
            ZipAlignRunnable(Context context, FileBrowser callback, int[] choice, Context fallbackContext) {
                this.context = context;
                this.callback = callback;
                this.choice = choice;
                this.fallbackContext = fallbackContext;
            }
            
            @Override
            public void run() {
                // choice[0] is read here, not in the constructor, so whatever the confirm step
                // left in the shared array is used.
                ZipAlignTask task = new ZipAlignTask(context, callback, choice[0]);
                try {
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, callback.getSelectedFiles());
                } catch (RejectedExecutionException e) {
                    Toaster.show(fallbackContext, R.string.error_try_again);
                }
            }
        }
        
        
        /**
         * Deferred ApkOptimizer run over the selected files, with the mode taken from choice[0] at
         * run time.
         */
        class ApkTaskRunnable implements Runnable {

            private final Context fallbackContext; 

            private final Context context;
            
            private final int[] choice;
            
            private final FileBrowser callback;
            
            ApkTaskRunnable(Context context, FileBrowser callback, int[] choice, Context fallbackContext) {
                this.context = context;
                this.callback = callback;
                this.choice = choice;
                this.fallbackContext = fallbackContext;
            }
            
            @Override
            public void run() {
                // The same pattern as ZipAlignRunnable: build the task when run is called, then
                // submit the current selection to the thread pool.
                ApkOptimizer task = new ApkOptimizer(context, callback, choice[0]);
                try {
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, callback.getSelectedFiles());
                } catch (RejectedExecutionException e) {
                    Toaster.show(fallbackContext, R.string.error_try_again);
                }
            }
        }

        /**
         * Dispatches one menu item id. Ids that match no case fall to default and do nothing.
         */
        @Override
        public void onMenuAction(Context context, int itemId) {
            LayoutInflater inflater = LayoutInflater.from(context);
            // This progress view is inflated on every call but used only by the cases that build a
            // non-cancelable please-wait dialog. Each call creates a new view, so it never has an
            // earlier parent.
            View view = inflater.inflate(R.layout.search_progress, (ViewGroup) null);
            ((TextView) view.findViewById(R.id.searchprogressTextView1)).setText(R.string.mplease_wait);
            // Every case ends in break; the try blocks break in both the success branch and the
            // rejection branch, so no case falls through into the next.
            switch (itemId) {
                case R.id.decompile:
                    ApkUtils.startDecompile(context, fragment, fragment.getSelectedFiles(), context.getString(R.string.decompile), (String) null);
                    break;
                case R.id.sign:
                    {
                        // For signing, choice[1] is set to 2 before the runnable gets the shared
                        // array.
                        choice[1] = 2;
                        SignRunnable task = new SignRunnable(context, choice, fragment, this.context);
                        // With the custom_signature_file preference on, signing goes through
                        // FileActions.confirmAndRun with no cleanup runnable. Otherwise it is
                        // posted directly.
                        if (Prefs.getBoolean(context, "custom_signature_file", false)) {
                            FileActions.confirmAndRun(context, choice, task, (Runnable) null);
                            break;
                        }
                        // postDelayed on a Handler bound to this thread's looper returns control
                        // first and runs the task about 100 ms later.
                        new Handler().postDelayed(task, 100L);
                        break;
                    }
                case R.id.encrypt:
                    {
                        choice[1] = 3;
                        EncryptRunnable task = new EncryptRunnable(fragment, file, this.context, choice);
                        // Encrypt, optimize, second optimize and ultrazip all pass through
                        // confirmAndRunWithMode with a different integer argument (3, 1, 2 and 0)
                        // and no cancel runnable. Ultrazip is the only one whose last flag is
                        // true.
                        FileActions.confirmAndRunWithMode(this.context, choice, task, (Runnable) null, false, 3, false);
                        break;
                    }
                case R.id.optimize:
                    {
                        choice[1] = 3;
                        ApkTaskRunnable task = new ApkTaskRunnable(context, fragment, choice, this.context);
                        FileActions.confirmAndRunWithMode(context, choice, task, (Runnable) null, false, 1, false);
                        break;
                    }
                case R.id.optimize2:
                    {
                        choice[1] = 3;
                        SecondOptimizeRunnable task = new SecondOptimizeRunnable(fragment, file, this.context, choice);
                        FileActions.confirmAndRunWithMode(this.context, choice, task, (Runnable) null, false, 2, false);
                        break;
                    }
                case R.id.zipalign:
                    {
                        choice[1] = 3;
                        ZipAlignRunnable task = new ZipAlignRunnable(context, fragment, choice, this.context);
                        // Zipalign uses the confirm variant that takes a single boolean and no
                        // mode number.
                        FileActions.confirmAndRunWithFlag(context, choice, task, (Runnable) null, false);
                        break;
                    }
                case R.id.ultrazip:
                    {
                        choice[1] = 3;
                        UltraZipRunnable task = new UltraZipRunnable(fragment, file, context, choice, this.context);
                        // The two contexts can differ: the method argument builds the task, while
                        // this.context is kept as the fallback for rejection toasts.
                        FileActions.confirmAndRunWithMode(context, choice, task, (Runnable) null, false, 0, true);
                        break;
                    }
                case R.id.open_in:
                    FileActions.openWith(context, file);
                    break;
                case R.id.sharing_file:
                    // In selection mode every selected file is shared; otherwise a one-element
                    // array with the tapped file.
                    if (fragment.isSelectionMode()) {
                        FileActions.shareFiles(context, fragment.getSelectedFiles());
                        break;
                    }
                    FileActions.shareFiles(context, new File[]{file});
                    break;
                case R.id.installSplit:
                case R.id.installnsignSplit:
                    // Both split install items do nothing below API 21, and the menu still closes
                    // normally.
                    if (Build.VERSION.SDK_INT >= 21) {
                        choice[1] = 2;
                        AlertDialog progress = new AlertDialog.Builder(context).setView(view).setCancelable(false).create();
                        progress.show();
                        // One-slot array shared between the split runnable and CleanupRunnable, so
                        // the cleanup deletes whatever File sits in slot 0 when it runs.
                        File[] cleanupFiles = new File[1];
                        TempSplitRunnable task = new TempSplitRunnable(recursive, context, progress, cleanupFiles, file, fragment, choice, itemId, this.context);
                        // The confirm-and-cleanup route applies only when the custom signature
                        // preference is on and the item is install-and-sign. Plain split install,
                        // or signing without that preference, is posted straight away.
                        if (Prefs.getBoolean(context, "custom_signature_file", false) && itemId == R.id.installnsignSplit) {
                            CleanupRunnable cleanup = new CleanupRunnable(cleanupFiles, fragment);
                            FileActions.confirmAndRun(context, choice, task, cleanup);
                            // The progress dialog is closed as soon as the work is handed to the
                            // confirm helper, so it does not sit behind the confirmation.
                            progress.cancel();
                            break;
                        }
                        // The progress dialog shown above stays open while this posted task runs.
                        new Handler().postDelayed(task, 100L);
                    }
                    break;
                case R.id.antisplit:
                case R.id.decompile_res:
                    {
                        choice[1] = 3;
                        File[] files = fragment.getSelectedFiles();
                        File[] outputFiles = new File[files.length];
                        // The split step can store a file here for CopyCleanupRunnable to delete
                        // afterwards.
                        File[] cleanupFiles = new File[1];
                        CopyCleanupRunnable cleanup = new CopyCleanupRunnable(cleanupFiles, fragment);
                        DecompileResRunnable decompile = new DecompileResRunnable(context, fragment, itemId, choice, outputFiles, this.context);
                        AlertDialog progress = new AlertDialog.Builder(context).setView(view).setCancelable(false).create();
                        progress.show();
                        SplitOutputRunnable task = new SplitOutputRunnable(context, recursive, progress, cleanupFiles, file, files, outputFiles, itemId, decompile, choice, cleanup);
                        // Posting 100 ms later lets the progress dialog appear before the split
                        // work starts.
                        new Handler().postDelayed(task, 100L);
                        break;
                    }
                case R.id.exhere:
                    // Extract-here uses the archive's own folder as the target.
                    FileActions.extractArchive(context, fragment, file, file.getParentFile());
                    break;
                case R.id.extoname:
                    {
                        // The target folder is a sibling of the archive, named by names[0], and is
                        // created if it is missing.
                        File targetDir = new File(file.getParent() + "/" + names[0]);
                        if (!targetDir.exists()) {
                            targetDir.mkdirs();
                        }
                        FileActions.extractArchive(context, fragment, file, targetDir);
                        break;
                    }
                case R.id.open_zip:
                    {
                        AlertDialog progress = new AlertDialog.Builder(context).setView(view).setCancelable(false).create();
                        progress.show();
                        // The runnable receives the progress dialog so that it can cancel it once
                        // the archive view has been built.
                        ExtractAndDismissRunnable task = new ExtractAndDismissRunnable(context, file, fragment, progress);
                        new Handler().postDelayed(task, 100L);
                        break;
                    }
                case R.id.jar2dex:
                    try {
                        // jar2dex and dex2jar use the same task class and differ only in the
                        // boolean passed here, true for jar2dex and false for dex2jar. Both act on
                        // the selection.
                        new DexJarConvertTask(context, fragment, true)
                                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, fragment.getSelectedFiles());
                        break;
                    } catch (RejectedExecutionException e) {
                        Toaster.show(this.context, R.string.error_try_again);
                        break;
                    }
                case R.id.decompile_dex:
                    {
                        View spinnerView = LayoutInflater.from(context).inflate(R.layout.spinner_layout, (ViewGroup) null);
                        Spinner spinner = (Spinner) spinnerView.findViewById(R.id.spinnerlayoutSpinner1);
                        // The spinner shows the dex version names and starts at position 0.
                        spinner.setAdapter(new ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item,
                                ApkUtils.dexVersionNames));
                        spinner.setSelection(0);
                        // Cancel has no listener, so it only closes the dialog and starts nothing.
                        new AlertDialog.Builder(context).setTitle(R.string.dex_version).setView(spinnerView)
                                .setPositiveButton(R.string.ok, new DexVersionClickListener(context, spinner, fragment, this.context))
                                .setNegativeButton(R.string.cancel, (DialogInterface.OnClickListener) null).create().show();
                        break;
                    }
                case R.id.dex2jar:
                    try {
                        new DexJarConvertTask(context, fragment, false)
                                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, fragment.getSelectedFiles());
                        break;
                    } catch (RejectedExecutionException e) {
                        Toaster.show(this.context, R.string.error_try_again);
                        break;
                    }
                case R.id.open_in_editor:
                    fragment.getMainActivity().openEditor(file);
                    fragment.refresh();
                    break;
                case R.id.mpatcher:
                    {
                        // The file is exposed through a content URI, while its absolute path is
                        // added below as a separate extra.
                        Uri uri = FileActions.getFileUri(context, file);
                        Intent intent = new Intent("android.intent.action.VIEW");
                        intent.addCategory("android.intent.category.DEFAULT");
                        intent.setPackage("com.example.sheller");
                        intent.setDataAndType(uri, "application/com.example.sheller-patch");
                        intent.putExtra("realPath", file.getAbsolutePath());
                        // new task plus read and write URI permission
                        intent.addFlags(268435459);
                        context.startActivity(intent);
                        break;
                    }
                case R.id.set_as_output_directory:
                    // Stores the tapped entry's absolute path as the output directory that later
                    // actions such as create_list read.
                    Prefs.setOutputDirectory(file.getAbsolutePath(), context);
                    break;
                case R.id.bookmark_add:
                    {
                        // The toast reports only the boolean returned by the bookmark store; the
                        // refresh and save after it run in both cases.
                        if (handler.addBookmark(file)) {
                            Toaster.show(this.context, R.string.success);
                        } else {
                            Toaster.show(this.context, R.string.error);
                        }
                        fragment.refresh();
                        handler.save();
                        break;
                    }
                case R.id.bookmark_remove:
                    {
                        if (handler.removeBookmark(file)) {
                            Toaster.show(this.context, R.string.success);
                        } else {
                            Toaster.show(this.context, R.string.error);
                        }
                        fragment.refresh();
                        handler.save();
                        break;
                    }
                case R.id.build_dex:
                    {
                        View spinnerView = LayoutInflater.from(context).inflate(R.layout.spinner_layout, (ViewGroup) null);
                        Spinner spinner = (Spinner) spinnerView.findViewById(R.id.spinnerlayoutSpinner1);
                        spinner.setAdapter(new ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item,
                                ApkUtils.dexVersionNames));
                        spinner.setSelection(0);
                        new AlertDialog.Builder(context).setTitle(R.string.dex_version).setView(spinnerView)
                                .setPositiveButton(R.string.ok, new SpinnerPickListener(context, spinner, fragment, file, this.context))
                                .setNegativeButton(R.string.cancel, (DialogInterface.OnClickListener) null).create().show();
                        break;
                    }
                case R.id.delete:
                    // Delete always acts on the tapped file alone, even in selection mode.
                    FileActions.deleteFiles(context, new File[]{file}, fragment);
                    break;
                case R.id.rename:
                    // A selection of exactly one file uses the single-file rename dialog; larger
                    // selections use the batch rename. Outside selection mode the tapped file is
                    // renamed.
                    if (fragment.isSelectionMode()) {
                        File[] files = fragment.getSelectedFiles();
                        if (files.length == 1) {
                            FileActions.renameFile(context, fragment, files[0]);
                            break;
                        }
                        FileActions.renameFiles(context, fragment, files);
                        break;
                    }
                    FileActions.renameFile(context, fragment, file);
                    break;
                case R.id.to_vector:
                    {
                        // One-element array so that SelectedIndexListener can update the choice
                        // and VectorModeListener can read it after the user presses Select.
                        int[] mode = {Prefs.getInt(context, "to_vector_mode", 0)};
                        // A stored value outside 0..2 is reset, so a saved 5 or -1 preselects row
                        // 0 instead of an out-of-range row.
                        if (mode[0] < 0 || mode[0] > 2) {
                            mode[0] = 0;
                        }
                        String title = this.context.getString(R.string.to_vector);
                        // In selection mode the title shows the selection count, for example a
                        // base title followed by " (3)" when three files are selected.
                        String fullTitle = fragment.isSelectionMode()
                                ? title + " (" + fragment.getSelectedList().size() + ")"
                                : title;
                        new AlertDialog.Builder(context).setTitle(fullTitle).setSingleChoiceItems(R.array.to_vector_values, mode[0], new SelectedIndexListener(mode))
                                .setPositiveButton(R.string.mselect, new VectorModeListener(context, mode, fragment, file, this.context))
                                .setNegativeButton(R.string.cancel, (DialogInterface.OnClickListener) null).create().show();
                        break;
                    }
                case R.id.to_svg:
                case R.id.to_xml:
                case R.id.to_png:
                    {
                        File[] files;
                        if (fragment.isSelectionMode()) {
                            files = fragment.getSelectedFiles();
                        } else {
                            files = new File[]{file};
                        }
                        int mode;
                        // to_xml gives mode 2 and to_png gives mode 3. to_svg falls to the default
                        // branch and gives mode 1.
                        switch (itemId) {
                            case R.id.to_xml:
                                mode = 2;
                                break;
                            case R.id.to_png:
                                mode = 3;
                                break;
                            default:
                                mode = 1;
                                break;
                        }
                        ImageConvertTask task = new ImageConvertTask(context, fragment);
                        task.setMode(mode);
                        // PNG output goes through FileActions.runPngConversion instead of being
                        // submitted here. Modes 1 and 2 start on the thread pool directly.
                        if (mode == 3) {
                            FileActions.runPngConversion(context, task, files);
                            break;
                        }
                        try {
                            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, files);
                            break;
                        } catch (RejectedExecutionException e) {
                            Toaster.show(this.context, R.string.error_try_again);
                            break;
                        }
                    }
                case R.id.prev_vector:
                    FileActions.previewVector(context, dialog, icon, file);
                    break;
                case R.id.invert_color:
                    {
                        // Color inversion and pngquant take the selection in selection mode and
                        // the tapped file otherwise.
                        File[] files = fragment.isSelectionMode() ? fragment.getSelectedFiles() : new File[]{file};
                        try {
                            new InvertImagesTask(context, fragment)
                                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, files);
                            break;
                        } catch (RejectedExecutionException e) {
                            Toaster.show(this.context, R.string.error_try_again);
                            break;
                        }
                    }
                case R.id.pngquant:
                    {
                        File[] files = fragment.isSelectionMode() ? fragment.getSelectedFiles() : new File[]{file};
                        PngQuantTask task = new PngQuantTask(context, fragment);
                        try {
                            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, files);
                            break;
                        } catch (RejectedExecutionException e) {
                            Toaster.show(this.context, R.string.error_try_again);
                            break;
                        }
                    }
                case R.id.compress:
                    if (fragment.isSelectionMode()) {
                        File[] files = fragment.getSelectedFiles();
                        // The .apks extension is used only when the selection is a split selection
                        // with more than one file. One selected file or a non-split selection
                        // gives .zip.
                        String extension = fragment.isSplitSelection() && files.length > 1 ? ".apks" : ".zip";
                        FileActions.compressFiles(context, fragment, files, extension);
                        break;
                    }
                    FileActions.compressFiles(context, fragment, new File[]{file}, ".zip");
                    break;
                case R.id.file_details:
                    ApkUtils.showFileDetails(context, file, fragment);
                    break;
                case R.id.mark_file:
                    // Marks the file by absolute path, then refreshes so the list reflects the
                    // change.
                    ApkUtils.markFile(context, file.getAbsolutePath());
                    fragment.refresh();
                    break;
                case R.id.copy_file:
                case R.id.cut_file:
                    {
                        // The clipboard entry is a two-element JSON array holding the parent
                        // folder and the file name, stored in that order.
                        JSONArray clip = new JSONArray();
                        try {
                            clip.put(0, file.getParent());
                            clip.put(1, file.getName());
                        } catch (JSONException e) {
                            // If building the entry fails, an error message is shown and the
                            // stored clipboard is left untouched.
                            Toaster.showMessage(context, context.getString(R.string.error));
                            break;
                        }
                        // Copy and cut store the same path entry. Only the separate cut_file_mode
                        // flag tells a paste which one it was.
                        Prefs.putString(context, "copy_file_path", clip.toString());
                        Prefs.putBoolean(context, "cut_file_mode", itemId == R.id.cut_file);
                        fragment.refresh();
                        break;
                    }
                case R.id.select_file:
                    fragment.selectFile(file.getAbsolutePath());
                    break;
                case R.id.select_to:
                    fragment.selectTo(file.getAbsolutePath());
                    break;
                case R.id.select_all:
                    fragment.selectAll(false);
                    break;
                case R.id.compare_sign:
                    try {
                        new SignatureCompareTask(context, fragment)
                                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, fragment.getSelectedFiles());
                        break;
                    } catch (RejectedExecutionException e) {
                        Toaster.show(this.context, R.string.error_try_again);
                        break;
                    }
                case R.id.cp_name:
                    // With copy_with_ext on, names[0] is copied, and for a .9.png file its last
                    // two characters are dropped, so a six-character value keeps its first four.
                    // With the preference off, the full file name is copied.
                    if (Prefs.getBoolean(context, "copy_with_ext", false)) {
                        if (file.getName().toLowerCase().endsWith(".9.png")) {
                            Toaster.copyToClipboard(context, names[0].substring(0, names[0].length() - 2));
                            break;
                        }
                        Toaster.copyToClipboard(context, names[0]);
                        break;
                    }
                    Toaster.copyToClipboard(context, file.getName());
                    break;
                case R.id.copy_path:
                    // Copies the absolute path of the tapped file, even in selection mode.
                    Toaster.copyToClipboard(context, file.getAbsolutePath());
                    break;
                case R.id.create_list:
                    if (fragment.isSelectionMode()) {
                        // The default list name uses the current time in milliseconds, so two
                        // lists created within the same millisecond get the same name.
                        String defaultName = "LIST_" + System.currentTimeMillis() + ".txt";
                        File outputDirectory;
                        // Without the recursive flag the list goes to the configured output
                        // directory. If none is set, a message is shown and no dialog opens.
                        if (!recursive) {
                            String outputPath = Prefs.outputDirectory;
                            if (outputPath == null) {
                                Toaster.showMessage(context, context.getString(R.string.output_directory_not_set));
                                break;
                            }
                            outputDirectory = new File(outputPath);
                        } else {
                            outputDirectory = new File(file.getParent());
                        }
                        // Earlier list names are stored under the list_names key and offered again
                        // through the history button.
                        SearchHistory history = new SearchHistory(this.context, "list_names");
                        View listView = inflater.inflate(R.layout.create_list, (ViewGroup) null);
                        EditText inputField = (EditText) listView.findViewById(R.id.createlistEditText1);
                        CheckBox firstBox = (CheckBox) listView.findViewById(R.id.createlistCheckBox1);
                        CheckBox secondBox = (CheckBox) listView.findViewById(R.id.createlistCheckBox2);
                        ImageView historyButton = (ImageView) listView.findViewById(R.id.createlistImageView1);
                        // The icon is chosen from the dark-theme preference, ic_collapse when it
                        // is on and ic_collapse_dark when it is off.
                        historyButton.setImageResource(Prefs.darkTheme ? R.drawable.ic_collapse : R.drawable.ic_collapse_dark);
                        historyButton.setClickable(true);
                        List<String> recentNames = history.getItems();
                        // With no history, the history button is hidden and the time-based default
                        // name is filled in.
                        if (recentNames.isEmpty()) {
                            historyButton.setVisibility(View.GONE);
                            inputField.setText(defaultName);
                        } else {
                            // prefill with the most recently used name
                            inputField.setText(recentNames.get(recentNames.size() - 1));
                        }
                        inputField.setHint(R.string.name);
                        // The history button gets the store and the text field, so picking an
                        // earlier name can fill the input.
                        historyButton.setOnClickListener(new ImageEditClickListener(history, historyButton, inputField));
                        // SaveDialogListener receives the typed field, the default name, both
                        // checkboxes, the history and the chosen output folder, and does the list
                        // writing when Create is pressed.
                        new AlertDialog.Builder(context).setTitle(R.string.create_list).setView(listView)
                                .setPositiveButton(R.string.mtr_create, new SaveDialogListener(inputField, defaultName, history, secondBox, file, fragment, firstBox, outputDirectory, context))
                                .setNegativeButton(R.string.cancel, (DialogInterface.OnClickListener) null).create().show();
                    }
                    break;
                case R.id.add_media:
                    // The toast reports only whether ApkUtils.addToMediaStore returned true for
                    // this single file.
                    if (ApkUtils.addToMediaStore(context, file)) {
                        Toaster.show(this.context, R.string.success);
                        break;
                    }
                    Toaster.show(this.context, R.string.error);
                    break;
                default:
                    break;
            }
        }
    }
    
}
