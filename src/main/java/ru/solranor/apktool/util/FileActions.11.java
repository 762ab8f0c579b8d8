/*
 * Connects the file browser's menu items and dialogs to background work on APK, DEX, plugin,
 * dictionary and scheme files. A menu or dialog listener captures the context, target file,
 * browser fragment and sometimes a shared int[] options array. It then either starts a task at
 * once, posts a runnable, or defers through showSignDialog and Signer.loadKeys to a
 * SignerCallback. Every task goes through AsyncTask.THREAD_POOL_EXECUTOR, and a
 * RejectedExecutionException becomes an error_try_again toast. Runnables that prepare a temporary
 * directory either hand the found .apk files on to a task or delete the directory and refresh the
 * fragment.
 */
package ru.solranor.apktool.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import common.errors.FileOperationException;
import common.io.DirectoryUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

import ru.solranor.apktoom.R;
import ru.solranor.apktool.fragment.apps.FileBrowser;
import ru.solranor.apktool.task.DecompileTask;
import ru.solranor.apktool.task.DexJarConvertTask;
import ru.solranor.apktool.task.ExtractTask;
import ru.solranor.apktool.tasks.FileMenuTask;
import ru.solranor.apktool.task.FileTask;
import ru.solranor.apktool.tasks.PluginConvertTask;
import ru.solranor.apktool.task.Signer;
import ru.solranor.apktool.task.SingleFileSignTask;
import ru.solranor.apktool.task.SmaliDecompileTask;
import ru.solranor.apktool.task.SplitInstallTask;
import ru.solranor.apktool.tasks.ZipAlignTask;

public class FileActions {

    /**
     * Image extensions, lowercase and without the leading dot. Nothing in the code below reads
     * this array.
     */
    private static final String[] IMAGE_EXTENSIONS = {"gif", "png", "jpg", "jpeg", "bmp", "webp"};

    /**
     * Menu listener that runs FileMenuTask on the one file captured when the menu was built.
     */
    class RunTaskMenuListener implements MenuItem.OnMenuItemClickListener {
        private Context context;
        private File file;

        RunTaskMenuListener(Context ctx, File f) {
            this.context = ctx;
            this.file = f;
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            try {
                // The pool rejects new work when it cannot accept more; the catch turns that into
                // a toast instead of a crash.
                new FileMenuTask(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new File[] {file});
            } catch (RejectedExecutionException e) {
                Toaster.show(context, R.string.error_try_again);
            }
            // Returning true marks the click as consumed, so no other handler also acts on the
            // item.
            return true;
        }
    }

    /**
     * Dialog button listener that opens the captured file through the enclosing class's openFile,
     * whichever button index is passed.
     */
    class FileActionClickListener implements DialogInterface.OnClickListener {
        private Context context;
        private File file;

        public FileActionClickListener(Context ctx, File f) {
            this.context = ctx;
            this.file = f;
        }

        @Override
        public void onClick(DialogInterface dialog, int i) {
            openFile(context, file);
        }
    }

    /**
     * Dialog button listener that deletes the captured file, for any button it is attached to.
     */
    class DeleteFileClickListener implements DialogInterface.OnClickListener {
        private File file;

        public DeleteFileClickListener(File f) {
            this.file = f;
        }

        @Override
        public void onClick(DialogInterface dialog, int i) {
            // The exists check skips files that are already gone. The boolean from delete is
            // ignored, so a failed delete is silent.
            if (file.exists()) {
                file.delete();
            }
        }
    }

    /**
     * Cancel counterpart of DeleteFileClickListener: dismissing the dialog by back or outside
     * touch also deletes the file.
     */
    class DeleteFileCancelListener implements DialogInterface.OnCancelListener {
        private File file;

        public DeleteFileCancelListener(File f) {
            this.file = f;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            if (file.exists()) {
                file.delete();
            }
        }
    }

    class HiddenFileFilter implements FilenameFilter {
        @Override
        public boolean accept(File file, String str) {
            // A name such as ".nomedia" is accepted only while Prefs.showHiddenFiles is true.
            // Names without a leading dot always pass.
            return !str.startsWith(".") || Prefs.showHiddenFiles;
        }
    }

    /**
     * Dialog button listener that opens a download page in the user's language.
     */
    class DownloadPluginListener implements DialogInterface.OnClickListener {
        private Context context;

        public DownloadPluginListener(Context ctx) {
            this.context = ctx;
        }

        @Override
        public void onClick(DialogInterface dialog, int i) {
            // The language code comes from ApkUtils.getLanguageCode and is appended as the lang
            // query parameter. The URL is then handed to ApkUtils.openUrl.
            String url = new StringBuffer()
                .append("https://downloads.example/apktool/UnApkm.apk")
                .append("?lang=")
                .append(ApkUtils.getLanguageCode(context))
                .toString();
            ApkUtils.openUrl(context, url);
        }
    }

    /**
     * Takes a directory of extracted .apk files, optionally restores its Android folder to
     * external storage, then installs the files through SplitInstallTask, signing them only in
     * mode 2.
     */
    class ApkFilesProcessor implements Runnable {
        private File directory;
        private Context context;
        private FileBrowser fragment;
        /**
         * Shared options array; options[0] is passed to Signer.loadKeys as the key selection.
         */
        private int[] options;
        /**
         * Mode from processFile: 2 means install and sign. Any other value gives SplitInstallTask
         * a false sign flag.
         */
        private int mode;

        ApkFilesProcessor(File dir, Context ctx, FileBrowser frag, int[] opts, int modeValue) {
            this.directory = dir;
            this.context = ctx;
            this.fragment = frag;
            this.options = opts;
            this.mode = modeValue;
        }

        @Override
        public void run() {
            // listFiles returns null when the path is not a readable directory, so both null and
            // empty are treated as failure below.
            File[] files = directory.listFiles(new ApkFilenameFilter());
            if (files == null || files.length == 0) {
                Toaster.show(this.context, this.context.getString(R.string.error));
                // The unusable directory is removed and the browser refreshed, so no half-prepared
                // folder stays in the listing.
                DirectoryUtils.delete(directory);
                this.fragment.refresh();
                return;
            }
            // The leading slash in "/Android" still makes it a child of directory, because
            // File(File, String) joins the two paths.
            File androidDir = new File(directory, "/Android");
            if (androidDir.exists() && androidDir.isDirectory()) {
                try {
                    // Merges the bundled Android folder into the external storage root. A
                    // FileOperationException is swallowed, so the install still runs without it.
                    DirectoryUtils.copyDirectory(androidDir, new File(Environment.getExternalStorageDirectory(), "/Android"));
                } catch (FileOperationException e) {
                    // copying the Android folder is optional, failures are ignored
                }
            }
            ApkBatchRunnable batchRunnable = new ApkBatchRunnable(this.context, this.options, this.fragment, this.mode, files);
            // The custom key dialog is shown only in sign mode (2) with the custom_signature_file
            // preference on. The cleanup runnable lets the dialog delete the directory and refresh
            // the browser.
            if (Prefs.getBoolean(this.context, "custom_signature_file", false) && this.mode == 2) {
                TempFileCleanupRunnable cleanupRunnable = new TempFileCleanupRunnable(directory, this.fragment);
                showSignDialog(this.context, this.options, batchRunnable, cleanupRunnable);
            } else {
                // Handler() binds to the calling thread's Looper, so run must execute on a thread
                // that has one. The 100 ms delay runs the batch after the current event finishes.
                new Handler().postDelayed(batchRunnable, 100L);
            }
        }

        /**
         * Second stage of the APK batch: loads signing keys, then starts the install through the
         * callback below.
         */
        class ApkBatchRunnable implements Runnable {
            private Context context;
            private int[] options;
            private FileBrowser fragment;
            private int mode;
            private File[] files;

            ApkBatchRunnable(Context ctx, int[] opts, FileBrowser frag, int modeValue, File[] filesToProcess) {
                this.context = ctx;
                this.options = opts;
                this.fragment = frag;
                this.mode = modeValue;
                this.files = filesToProcess;
            }

            @Override
            public void run() {
                // Key loading is asynchronous. The install starts only when the callback's
                // onSelected fires, using the key chosen by options[0].
                Signer.loadKeys(this.context, this.options[0], new ApkBatchCallback(this.context, this.fragment, this.mode, this.files));
            }

            class ApkBatchCallback implements Signer.SignerCallback {
                private Context context;
                private FileBrowser fragment;
                private int mode;
                private File[] files;

                ApkBatchCallback(Context ctx, FileBrowser frag, int modeValue, File[] filesToProcess) {
                    this.context = ctx;
                    this.fragment = frag;
                    this.mode = modeValue;
                    this.files = filesToProcess;
                }

                @Override
                public void onSelected(Signer signer, boolean autoPackage) {
                    try {
                        // mode == 2 becomes the task's sign flag. All collected .apk files go to
                        // one task execution as its varargs.
                        new SplitInstallTask(this.context, this.fragment, signer, this.mode == 2).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this.files);
                    } catch (RejectedExecutionException e) {
                        Toaster.show(this.context, R.string.error_try_again);
                    }
                }
            }
        }

        class ApkFilenameFilter implements FilenameFilter {
            @Override
            public boolean accept(File file, String str) {
                // The check is case-sensitive: "base.apk" matches, but "BASE.APK" is skipped.
                return str.endsWith(".apk");
            }
        }

        /**
         * Cleanup passed to the sign dialog. It deletes the temporary directory if it still
         * exists, then refreshes the fragment; null fields are tolerated.
         */
        class TempFileCleanupRunnable implements Runnable {
            private File file;
            private FileBrowser fragment;

            public TempFileCleanupRunnable(File f, FileBrowser frag) {
                this.file = f;
                this.fragment = frag;
            }

            @Override
            public void run() {
                if (file != null && file.exists()) {
                    DirectoryUtils.delete(file);
                }
                if (fragment != null) {
                    fragment.refresh();
                }
            }
        }
    }

    class ApkDirProcessor implements Runnable {
        private boolean elementDirExists;
        private File dirToRemove;
        private File directory;
        private Context context;
        private FileBrowser fragment;
        private boolean keepTemp;
        private int[] options;

        ApkDirProcessor(boolean exists, File dirToDelete, File dir, Context ctx, FileBrowser frag, boolean keepExistingFiles, int[] opts) {
            this.elementDirExists = exists;
            this.dirToRemove = dirToDelete;
            this.directory = dir;
            this.context = ctx;
            this.fragment = frag;
            this.keepTemp = keepExistingFiles;
            this.options = opts;
        }

        @Override
        public void run() {
            // File.delete removes only files or empty directories; the result is not checked.
            if (elementDirExists) {
                dirToRemove.delete();
            }
            // Only names ending in ".apk", case-sensitive; null or empty listings lead to the same
            // error path as in ApkFilesProcessor.
            File[] files = directory.listFiles(new ApkNameFilter());
            if (files == null || files.length == 0) {
                Toaster.show(this.context, this.context.getString(R.string.error));
                DirectoryUtils.delete(directory);
                this.fragment.refresh();
                return;
            }
            Runnable taskRunnable = new ApkTaskRunnable(this.context, this.fragment, this.keepTemp, this.options, files);
            // When keepTemp is true the task starts synchronously on the current thread and no
            // dialog or cleanup is prepared. Otherwise the 5-argument showSignDialog gets both the
            // task and a cleanup runnable.
            if (keepTemp) {
                taskRunnable.run();
            } else {
                Runnable cleanupRunnable = new TempCleanupRunnable(directory, this.fragment);
                showSignDialog(this.context, this.options, taskRunnable, cleanupRunnable, true);
            }
        }

        class ApkNameFilter implements FilenameFilter {
            @Override
            public boolean accept(File file, String str) {
                return str.endsWith(".apk");
            }
        }

        class ApkTaskRunnable implements Runnable {
            private Context context;
            private FileBrowser fragment;
            private boolean keepTemp;
            private int[] options;
            private File[] files;

            ApkTaskRunnable(Context ctx, FileBrowser frag, boolean keepExistingFiles, int[] opts, File[] filesToProcess) {
                this.context = ctx;
                this.fragment = frag;
                this.keepTemp = keepExistingFiles;
                this.options = opts;
                this.files = filesToProcess;
            }

            @Override
            public void run() {
                DecompileTask task = new DecompileTask(this.context, this.fragment, (String) null);
                // The shared running flag is raised before execution, so other code checking
                // FileTask sees work in progress even before the task reaches the pool.
                FileTask.setRunning(true);
                // keepTemp is forwarded as the recursive flag, and options[0] as the task mode.
                task.setRecursive(this.keepTemp);
                task.setMode(this.options[0]);
                try {
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this.files);
                } catch (RejectedExecutionException e) {
                    Toaster.show(this.context, R.string.error_try_again);
                }
            }
        }

        /**
         * Same cleanup as TempFileCleanupRunnable: delete the working directory if present, then
         * refresh the browser.
         */
        class TempCleanupRunnable implements Runnable {
            private File file;
            private FileBrowser fragment;

            public TempCleanupRunnable(File f, FileBrowser frag) {
                this.file = f;
                this.fragment = frag;
            }

            @Override
            public void run() {
                if (file != null && file.exists()) {
                    DirectoryUtils.delete(file);
                }
                if (fragment != null) {
                    fragment.refresh();
                }
            }
        }
    }

    /**
     * Confirms a multi-choice dialog and extracts the checked entries, plus any preselected ones,
     * from apkFile into outputDir.
     */
    class CheckedItemsConfirmListener implements DialogInterface.OnClickListener {
        private Context context;
        private List selectedFiles;
        private FileBrowser fragment;
        private Runnable callback;
        private File outputDir;
        private File apkFile;

        public CheckedItemsConfirmListener(File outDir, List selected, Context ctx, FileBrowser frag, Runnable callback, File file) {
            this.outputDir = outDir;
            this.selectedFiles = selected;
            this.context = ctx;
            this.fragment = frag;
            this.callback = callback;
            this.apkFile = file;
        }

        @Override
        public void onClick(DialogInterface dialog, int i) {
            // Reads the checked state straight from the dialog's ListView, so dialog must be an
            // androidx AlertDialog and every item a String.
            List selectedNames = new ArrayList();
            ListView listView = ((AlertDialog) dialog).getListView();
            for (int position = 0; position < listView.getCount(); position++) {
                if (listView.isItemChecked(position)) {
                    selectedNames.add((String) listView.getItemAtPosition(position));
                }
            }
            // With nothing checked the click does nothing: no directory is made and no task
            // starts, even if selectedFiles has entries.
            if (!selectedNames.isEmpty()) {
                if (!outputDir.exists()) {
                    outputDir.mkdirs();
                }
                // Preselected names are appended after the checked ones, so a name in both lists
                // appears twice in the list ExtractTask gets.
                if (!selectedFiles.isEmpty()) {
                    selectedNames.addAll(selectedFiles);
                }
                try {
                    // Output directory creation above happens before the task, but the mkdirs
                    // result is not checked.
                    new ExtractTask(this.context, this.fragment, this.outputDir, selectedNames, this.callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new File[] {this.apkFile});
                } catch (RejectedExecutionException e) {
                    Toaster.show(this.context, R.string.error_try_again);
                }
            }
        }
    }

    /**
     * Dispatches the APK file menu. Each id maps to a processing mode, a signing flow, zipalign, a
     * conversion task, an archive view or an extraction target.
     */
    class FileMenuActions implements FileMenu.OnMenuActionListener {
        private File file;
        private boolean allowSplitInstall;
        private FileBrowser fragment;
        private String folderName;
        private int[] options;

        FileMenuActions(File f, boolean allowInstallRaw, FileBrowser frag, String dirName, int[] opts) {
            this.file = f;
            this.allowSplitInstall = allowInstallRaw;
            this.fragment = frag;
            this.folderName = dirName;
            this.options = opts;
        }

        @Override
        public void onMenuSelected(Context context, int id) {
            switch (id) {
                case R.id.decompile:
                case R.id.antisplit:
                    FileActions.processFile(context, file, fragment, 0, id == R.id.decompile);
                    break;
                case R.id.installSplit:
                case R.id.installnsignSplit:
                    if (allowSplitInstall) {
                        // installnsignSplit maps to mode 2 (sign) and installSplit to mode 1. When
                        // allowSplitInstall is false both ids do nothing.
                        FileActions.processFile(context, file, fragment, id != R.id.installSplit ? 2 : 1, false);
                    }
                    break;
                case R.id.sign:
                    // Writes into the caller's shared options array, so the value 2 in options[1]
                    // stays for later users of the same array.
                    options[1] = 2;
                    SignRunnable signRunnable = new SignRunnable(context, options, fragment, file);
                    // With a custom signature file the key dialog drives SignRunnable and has no
                    // cleanup step. Otherwise signing starts after a 100 ms post with the key from
                    // options[0].
                    if (Prefs.getBoolean(context, "custom_signature_file", false)) {
                        showSignDialog(context, options, signRunnable, (Runnable) null);
                        break;
                    }
                    new Handler().postDelayed(signRunnable, 100L);
                    break;
                case R.id.zipalign:
                    // prepare() is called before execution; the task is built with 0 as its third
                    // argument.
                    ZipAlignTask alignTask = new ZipAlignTask(context, fragment, 0);
                    alignTask.prepare();
                    try {
                        alignTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new File[] {file});
                        break;
                    } catch (RejectedExecutionException e) {
                        Toaster.show(context, R.string.error_try_again);
                        break;
                    }
                case R.id.jar2dex:
                    try {
                        new DexJarConvertTask(context, fragment, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new File[] {file});
                    } catch (RejectedExecutionException e) {
                        Toaster.show(context, R.string.error_try_again);
                    }
                    break;
                case R.id.open_zip:
                    // The inflated progress view has no parent. The dialog is not cancelable, so
                    // only ProgressDismissRunnable closes it.
                    View progressView = LayoutInflater.from(context).inflate(R.layout.search_progress, null);
                    ((TextView) progressView.findViewById(R.id.searchprogressTextView1)).setText(R.string.mplease_wait);
                    final AlertDialog progressDialog = new AlertDialog.Builder(context).setView(progressView).setCancelable(false).create();
                    progressDialog.show();
                    // opening the archive is posted so the progress dialog can appear first
                    ProgressDismissRunnable archiveRunnable = new ProgressDismissRunnable(context, file, fragment, progressDialog);
                    // The 100 ms delay lets the progress dialog draw before showArchiveDialog does
                    // its work on the same thread.
                    new Handler().postDelayed(archiveRunnable, 100L);
                    break;
                case R.id.app_details:
                    ApkUtils.showScanProgress(context, file, (PackageInfo) null, (PackageManager) null);
                    break;
                case R.id.exhere:
                    // Extracts next to the file, into its parent directory.
                    runSplitTask(context, fragment, file, file.getParentFile());
                    break;
                case R.id.extoname:
                    // Builds parent + "/" + folderName; for example /sdcard/app.apk with
                    // folderName "app" gives /sdcard/app. That directory is created before
                    // extraction.
                    File newDir = new File(new StringBuffer().append(new StringBuffer().append(file.getParent()).append("/").toString()).append(folderName).toString());
                    if (!newDir.exists()) {
                        newDir.mkdirs();
                    }
                    runSplitTask(context, fragment, file, newDir);
                    break;
                default:
                    break;
            }
        }

        /**
         * Loads the signing keys selected by options[0], then signs the single file through
         * SingleFileSignTask.
         */
        class SignRunnable implements Runnable {
            private Context context;
            private int[] options;
            private FileBrowser fragment;
            private File file;

            SignRunnable(Context ctx, int[] opts, FileBrowser frag, File f) {
                this.context = ctx;
                this.options = opts;
                this.fragment = frag;
                this.file = f;
            }

            @Override
            public void run() {
                // Signing waits for the key callback; autoPackage is not used by SignCallback.
                Signer.loadKeys(this.context, this.options[0], new SignCallback(this.context, this.fragment, this.file));
            }

            class SignCallback implements Signer.SignerCallback {
                private Context context;
                private FileBrowser fragment;
                private File file;

                SignCallback(Context ctx, FileBrowser frag, File f) {
                    this.context = ctx;
                    this.fragment = frag;
                    this.file = f;
                }

                @Override
                public void onSelected(Signer signer, boolean autoPackage) {
                    try {
                        new SingleFileSignTask(this.context, this.fragment, signer).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new File[] {this.file});
                    } catch (RejectedExecutionException e) {
                        Toaster.show(this.context, R.string.error_try_again);
                    }
                }
            }
        }

        /**
         * Opens the archive dialog and then closes the progress dialog, in that order, so the
         * spinner stays up until the archive view is built.
         */
        class ProgressDismissRunnable implements Runnable {
            private Context context;
            private File file;
            private FileBrowser fragment;
            private AlertDialog dialog;

            ProgressDismissRunnable(Context ctx, File f, FileBrowser frag, AlertDialog dlg) {
                this.context = ctx;
                this.file = f;
                this.fragment = frag;
                this.dialog = dlg;
            }

            @Override
            public void run() {
                // If showArchiveDialog throws, cancel is never reached and the non-cancelable
                // progress dialog stays on screen.
                showArchiveDialog(this.context, this.file, this.fragment);
                this.dialog.cancel();
            }
        }
    }

    /**
     * Menu listener that asks for confirmation, naming the file's absolute path, before importing
     * it as a scheme.
     */
    class ImportMenuListener implements MenuItem.OnMenuItemClickListener {
        private Context context;
        private File file;

        ImportMenuListener(Context ctx, File f) {
            this.context = ctx;
            this.file = f;
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            ImportRunnable importRunnable = new ImportRunnable(context, file);
            // Only the positive button carries work; cancel just closes the dialog.
            new DialogHelper(context).setMessage(context.getString(R.string.import_scheme_confirm, file.getAbsolutePath())).setPositiveButton(R.string.yes, importRunnable).setNegativeButtonOnly(R.string.cancel).show();
            return true;
        }

        /**
         * Runs the import on the thread that delivers the confirmation click, with a new
         * SchemeImporter each time.
         */
        class ImportRunnable implements Runnable {
            private Context context;
            private File file;

            ImportRunnable(Context ctx, File f) {
                this.context = ctx;
                this.file = f;
            }

            @Override
            public void run() {
                new SchemeImporter().importScheme(this.context, this.file);
            }
        }
    }

    class DexFileActions implements FileMenu.OnMenuActionListener {
        private File file;
        private FileBrowser fragment;

        DexFileActions(File f, FileBrowser frag) {
            this.file = f;
            this.fragment = frag;
        }

        @Override
        public void onMenuSelected(Context context, int id) {
            switch (id) {
                case R.id.open_in:
                    FileActions.openFile(context, file);
                    break;
                case R.id.sharing_file:
                    FileActions.shareFiles(context, new File[] {file});
                    break;
                case R.id.dex2jar:
                    try {
                        new DexJarConvertTask(context, fragment, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new File[] {file});
                    } catch (RejectedExecutionException e) {
                        Toaster.show(context, R.string.error_try_again);
                    }
                    break;
                case R.id.decompile_dex:
                    // A negative index from detectFormatIndex means the format was not matched;
                    // the spinner then defaults to its first entry.
                    int defaultSelection = FileActions.detectFormatIndex(file);
                    if (defaultSelection < 0) {
                        defaultSelection = 0;
                    }
                    View spinnerView = LayoutInflater.from(context).inflate(R.layout.spinner_layout, null);
                    final Spinner spinner = (Spinner) spinnerView.findViewById(R.id.spinnerlayoutSpinner1);
                    // Spinner positions index dexVersions here and dexApiLevels on confirm.
                    // dexApiLevels must therefore have at least as many entries as dexVersions, or
                    // a high selection throws ArrayIndexOutOfBoundsException.
                    spinner.setAdapter(new ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, ApkUtils.dexVersions));
                    spinner.setSelection(defaultSelection);
                    new AlertDialog.Builder(context).setTitle(R.string.dex_version).setView(spinnerView).setPositiveButton(R.string.ok, new DexVersionConfirmListener(context, spinner, fragment, file)).setNegativeButton(R.string.cancel, null).create().show();
                    break;
                default:
                    break;
            }
        }

        class DexVersionConfirmListener implements DialogInterface.OnClickListener {
            private Context context;
            private Spinner spinner;
            private FileBrowser fragment;
            private File dexFile;

            DexVersionConfirmListener(Context ctx, Spinner spin, FileBrowser frag, File f) {
                this.context = ctx;
                this.spinner = spin;
                this.fragment = frag;
                this.dexFile = f;
            }

            @Override
            public void onClick(DialogInterface dialog, int i) {
                try {
                    // The API level is chosen by the spinner's position at click time, not by the
                    // default set when the dialog was built.
                    new SmaliDecompileTask(this.context, ApkUtils.dexApiLevels[this.spinner.getSelectedItemPosition()], this.fragment).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new File[] {this.dexFile});
                } catch (RejectedExecutionException e) {
                    Toaster.show(this.context, R.string.error_try_again);
                }
                dialog.dismiss();
            }
        }
    }

    /**
     * Dispatches the plugin file menu. Conversion to APKS runs only after the user either has
     * opted in or the app passes the signature check.
     */
    class PluginFileActions implements FileMenu.OnMenuActionListener {
        private Context context;
        private FileBrowser fragment;
        private File file;

        PluginFileActions(Context ctx, FileBrowser frag, File f) {
            this.context = ctx;
            this.fragment = frag;
            this.file = f;
        }

        @Override
        public void onMenuSelected(Context context, int id) {
            switch (id) {
                case R.id.open_in:
                    FileActions.openFile(context, file);
                    break;
                case R.id.sharing_file:
                    FileActions.shareFiles(context, new File[] {file});
                    break;
                case R.id.to_apks:
                    // Either the saved plugin_mod_nrm flag or a passing
                    // ApkUtils.isSignedByAppVariant check lets conversion start at once without
                    // the warning dialog.
                    if (Prefs.getBoolean(context, "plugin_mod_nrm", false) || ApkUtils.isSignedByAppVariant(this.context, true)) {
                        try {
                            new PluginConvertTask(context, fragment).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new File[] {file});
                        } catch (RejectedExecutionException e) {
                            Toaster.show(this.context, R.string.error_try_again);
                        }
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle(R.string.attention);
                        builder.setMessage(R.string.plugin_modif);
                        builder.setNegativeButton(R.string.cancel, null);
                        // Positive button uninstalls the companion package, and neutral saves the
                        // opt-in and converts. Cancel does nothing.
                        builder.setPositiveButton(R.string.delete, new DeleteUnapkmClickListener(context));
                        // The menu context drives prefs and the task, while the listener's own
                        // context is kept for the error toast.
                        builder.setNeutralButton(R.string.not_remind, new EnablePluginClickListener(context, fragment, file, this.context));
                        builder.create().show();
                    }
                    break;
                default:
                    break;
            }
        }

        class DeleteUnapkmClickListener implements DialogInterface.OnClickListener {
            private Context context;

            DeleteUnapkmClickListener(Context ctx) {
                this.context = ctx;
            }

            @Override
            public void onClick(DialogInterface dialog, int i) {
                // Package name is this app's package name plus ".unapkm".
                ApkUtils.uninstallPackage(context, new StringBuffer().append(context.getPackageName()).append(".unapkm").toString());
            }
        }

        /**
         * Records the user's choice so later conversions skip the warning, then starts the
         * conversion.
         */
        class EnablePluginClickListener implements DialogInterface.OnClickListener {
            private Context context;
            private FileBrowser fragment;
            private File file;
            private Context context2;

            EnablePluginClickListener(Context ctx1, FileBrowser frag, File f, Context ctx2) {
                this.context = ctx1;
                this.fragment = frag;
                this.file = f;
                this.context2 = ctx2;
            }

            @Override
            public void onClick(DialogInterface dialog, int i) {
                // The flag is written before the task starts, so it stays set even if the pool
                // rejects the task.
                Prefs.putBoolean(context, "plugin_mod_nrm", true);
                try {
                    new PluginConvertTask(context, fragment).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new File[] {file});
                } catch (RejectedExecutionException e) {
                    // Error toast uses the second context, the one captured by PluginFileActions.
                    Toaster.show(this.context2, R.string.error_try_again);
                }
            }
        }
    }

    /**
     * Dispatches the dictionary file menu: edit in the fragment's editor, or copy into the output
     * directory's dictionary folder as a .amd file.
     */
    class DictionaryFileActions implements FileMenu.OnMenuActionListener {
        private File sourceFile;
        private FileBrowser fragment;

        DictionaryFileActions(File f, FileBrowser frag) {
            this.sourceFile = f;
            this.fragment = frag;
        }

        @Override
        public void onMenuSelected(Context context, int id) {
            switch (id) {
                case R.id.open_in_editor:
                    fragment.getEditor().openFile(sourceFile);
                    break;
                case R.id.add_dict:
                    // A null Prefs.outputDirectory stops the copy with a toast, before any folder
                    // is touched.
                    if (Prefs.outputDirectory == null) {
                        Toaster.show(context, context.getString(R.string.output_directory_not_set));
                        return;
                    }
                    File dictionaryDir = new File(Prefs.outputDirectory, "dictionary");
                    // mkdir creates one level only and its result is not checked; a missing output
                    // directory is not created here.
                    if (!dictionaryDir.exists() || !dictionaryDir.isDirectory()) {
                        dictionaryDir.mkdir();
                    }
                    // 46 is the character code of '.'. A name without a dot gives -1, and the
                    // substring call below then throws StringIndexOutOfBoundsException.
                    int dotPosition = sourceFile.getName().lastIndexOf(46);
                    // The base name drops the last extension, so "words.txt" is passed as "words"
                    // with ".amd" as the suffix, starting from counter 0.
                    String uniqueName = FileActions.getUniqueFileName(context, dictionaryDir.getAbsolutePath(), sourceFile.getName().substring(0, dotPosition), ".amd", 0, true);
                    File destination = new File(dictionaryDir, uniqueName);
                    FileActions.copyFile(sourceFile, destination);
                    fragment.refresh();
                    // The browser is refreshed and success is shown right after copyFile returns;
                    // no result from the copy is checked.
                    Toaster.show(context, context.getString(R.string.success));
                    break;
                default:
                    break;
            }
        }
    }
}
