package ru.solranor.apktoom.util;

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
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

import lib.core.FileOperationException;
import lib.io.DirectoryUtils;
import ru.solranor.apktoom.R;
import ru.solranor.apktoom.task.AbstractTask;
import ru.solranor.apktoom.task.AlignTask;
import ru.solranor.apktoom.task.ApkExtractTask;
import ru.solranor.apktoom.task.ApkSignHelper;
import ru.solranor.apktoom.task.ApksConvertTask;
import ru.solranor.apktoom.task.DecompileTask;
import ru.solranor.apktoom.task.DexConvertTask;
import ru.solranor.apktoom.task.FrameworkImportTask;
import ru.solranor.apktoom.task.SignTask;
import ru.solranor.apktoom.task.SmaliTask;
import ru.solranor.apktoom.task.SplitInstallTask;

/**
 * Listeners and runnables behind the file browser's per-file actions. Each nested class keeps its
 * own copies of the values it needs, so it can be run later from a dialog or a posted message.
 */
public class FileUtils {

    private static final String[] IMAGE_EXTENSIONS = {"gif", "png", "jpg", "jpeg", "bmp", "webp"};

    /**
     * Runs after the APK files have been produced in apkDir. It either starts the build straight
     * away or first asks for a signature through a dialog.
     */
    static class ApkDirRunnable implements Runnable {

        @Override
        public void run() {
            // The source is removed before apkDir is checked, so it is gone even when the error
            // branch below runs.
            if (deleteSource) {
                sourceFile.delete();
            }
        
            // The match is case-sensitive: "base.apk" is accepted, "BASE.APK" is not.
            File[] files = apkDir.listFiles(new ApkSuffixFilterDir());
            // A missing or unreadable directory gives null, and an empty one gives length 0. Both
            // count as failure: the directory is deleted and the list is refreshed.
            if ((files == null) || (files.length == 0)) {
                Toaster.showText(context, context.getString(R.string.error));
                DirectoryUtils.deleteDirectory(apkDir);
                itemsFragment.refresh();
                return;
            }
        
            Runnable apkRunnable = new ApkBuildRunnable(context, itemsFragment, recursive, flags, files);
 
            // In recursive mode the build starts with no dialog. Otherwise the dialog decides, and
            // cleanup deletes apkDir if that path is chosen.
            if (recursive) {
                apkRunnable.run();
            } else {
                DirCleanupRunnable cleanupRunnable = new DirCleanupRunnable(apkDir, itemsFragment);
                FileUtils.showSignatureDialog(context, flags, apkRunnable, cleanupRunnable, true);
            }
        }

        class ApkBuildRunnable implements Runnable {

            @Override
            public void run() {
                DecompileTask task = new DecompileTask(context, itemsFragment, (String) null);
                // The running flag is set before the task is submitted. It stays set even if the
                // executor rejects the task.
                AbstractTask.setRunning(true);
                task.setRecursive(recursive);
                // flags[0] is read when run() executes, not when this object is built. Any change
                // made to the shared array before then is used.
                task.setSignatureType(flags[0]);
                try {
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, apks);
                } catch (RejectedExecutionException unused) {
                    // THREAD_POOL_EXECUTOR throws this when its queue is full. The user is asked
                    // to try again and nothing else is undone.
                    Toaster.show(context, R.string.error_try_again);
                }
            }

            private final Context context;
            private final ru.solranor.apktoom.fragment.apps.FileBrowser itemsFragment;
            private final boolean recursive;
            private final int[] flags;
            private final File[] apks;

            ApkBuildRunnable(Context context, ru.solranor.apktoom.fragment.apps.FileBrowser itemsFragment, boolean recursive, int[] flags, File[] apks) {
                this.context = context;
                this.itemsFragment = itemsFragment;
                this.recursive = recursive;
                this.flags = flags;
                this.apks = apks;
            }
        }

        /**
         * Deletes the temporary directory, if it still exists, and refreshes the list. Both fields
         * may be null.
         */
        class DirCleanupRunnable implements Runnable {

            @Override
            public void run() {
                if ((tempFile != null) && tempFile.exists()) {
                    DirectoryUtils.deleteDirectory(tempFile);
                }
                if (itemsFragment != null) {
                    itemsFragment.refresh();
                }
            }

            private final File tempFile;
            private final ru.solranor.apktoom.fragment.apps.FileBrowser itemsFragment;

            DirCleanupRunnable(File tempFile, ru.solranor.apktoom.fragment.apps.FileBrowser itemsFragment) {
                this.tempFile = tempFile;
                this.itemsFragment = itemsFragment;
            }
        }

        class ApkSuffixFilterDir implements FilenameFilter {

            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(".apk");
            }
        }

        private final boolean deleteSource;
        private final File sourceFile;
        private final File apkDir;
        private final Context context;
        private final ru.solranor.apktoom.fragment.apps.FileBrowser itemsFragment;
        private final boolean recursive;
        private final int[] flags;

        ApkDirRunnable(boolean deleteSource, File sourceFile, File apkDir, Context context, ru.solranor.apktoom.fragment.apps.FileBrowser itemsFragment, boolean recursive, int[] flags) {
            this.deleteSource = deleteSource;
            this.sourceFile = sourceFile;
            this.apkDir = apkDir;
            this.context = context;
            this.itemsFragment = itemsFragment;
            this.recursive = recursive;
            this.flags = flags;
        }
    }

    /**
     * Runs once APKs have been unpacked into apkDir for a split install. mode 2 means install with
     * signing, and that value is passed on to SplitInstallTask as a boolean.
     */
    static class ApkScanRunnable implements Runnable {

        @Override
        public void run() {
            File[] apks = apkDir.listFiles(new ApkSuffixFilter());
            // With no APK present, the unpacked directory is removed and the install is abandoned.
            if ((apks == null) || (apks.length == 0)) {
                Toaster.showText(context, context.getString(R.string.error));
                DirectoryUtils.deleteDirectory(apkDir);
                itemsFragment.refresh();
                return;
            }
        
            // The leading slash still resolves under apkDir. If an Android folder is present, its
            // content is merged into external storage's Android folder before installing.
            File androidDir = new File(apkDir, "/Android");
            if (androidDir.exists() && androidDir.isDirectory()) {
                try {
                    DirectoryUtils.copyDirectory(androidDir, new File(Environment.getExternalStorageDirectory(), "/Android"));
                } catch (FileOperationException ignored) {
                    // пропускаем ошибку
                }
            }
            Runnable signRunnable = new ApkSignStarter(context, flags, itemsFragment, mode, apks);
 
            boolean hasSignature = AppSettings.getPrefBoolean(context, "custom_signature_file", false);
            boolean isSignMode = (mode == 2);
            // The signature dialog appears only when a custom signature file is enabled and the
            // mode is 2. Modes 0 and 1 always go straight to signing.
            if (hasSignature && isSignMode) {
                CleanupRunnable cleanupRunnable = new CleanupRunnable(apkDir, itemsFragment);
                FileUtils.showSignatureDialog(context, flags, signRunnable, cleanupRunnable);
            } else {
                // new Handler() binds to the calling thread's looper, so this must run on a thread
                // that has one. The 100 ms post defers the work to a later message.
                new Handler().postDelayed(signRunnable, 100L);
            }
        }

        class ApkSignStarter implements Runnable {

            @Override
            public void run() {
                // Keys are loaded for the signature type in flags[0], and the install starts only
                // from the callback.
                ApkSignHelper.loadSigningKeys(context, flags[0], new SignedListener(context, itemsFragment, mode, apks));
            }

            private final Context context;
            private final int[] flags;
            private final ru.solranor.apktoom.fragment.apps.FileBrowser itemsFragment;
            private final int mode;
            private final File[] apks;

            ApkSignStarter(Context context, int[] flags, ru.solranor.apktoom.fragment.apps.FileBrowser itemsFragment, int mode, File[] apks) {
                this.context = context;
                this.flags = flags;
                this.itemsFragment = itemsFragment;
                this.mode = mode;
                this.apks = apks;
            }

            class SignedListener implements ApkSignHelper.SignCallback {

                @Override
                public void onSigned(ApkSignHelper signer, boolean useMemory) {
                    try {
                        // All APKs go to one task. mode == 2 selects signing before install.
                        new SplitInstallTask(context, itemsFragment, signer, mode == 2).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, apks);
                    } catch (RejectedExecutionException err) {
                        Toaster.show(context, R.string.error_try_again);
                    }
                }

                private final Context context;
                private final ru.solranor.apktoom.fragment.apps.FileBrowser itemsFragment;
                private final int mode;
                private final File[] apks;

                SignedListener(Context context, ru.solranor.apktoom.fragment.apps.FileBrowser itemsFragment, int mode, File[] apks) {
                    this.context = context;
                    this.itemsFragment = itemsFragment;
                    this.mode = mode;
                    this.apks = apks;
                }
            }
        }

        /**
         * Cleanup for a cancelled signature dialog: removes the unpacked directory and refreshes.
         * Both fields may be null.
         */
        class CleanupRunnable implements Runnable {

            @Override
            public void run() {
                if ((tempFile != null) && tempFile.exists()) {
                    DirectoryUtils.deleteDirectory(tempFile);
                }
                if (itemsFragment != null) {
                    itemsFragment.refresh();
                }
            }

            private final File tempFile;
            private final ru.solranor.apktoom.fragment.apps.FileBrowser itemsFragment;

            CleanupRunnable(File tempFile, ru.solranor.apktoom.fragment.apps.FileBrowser itemsFragment) {
                this.tempFile = tempFile;
                this.itemsFragment = itemsFragment;
            }
        }

        class ApkSuffixFilter implements FilenameFilter {

            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(".apk");
            }
        }

        private final File apkDir;
        private final Context context;
        private final ru.solranor.apktoom.fragment.apps.FileBrowser itemsFragment;
        private final int[] flags;
        private final int mode;

        ApkScanRunnable(File apkDir, Context context, ru.solranor.apktoom.fragment.apps.FileBrowser itemsFragment, int[] flags, int mode) {
            this.apkDir = apkDir;
            this.context = context;
            this.itemsFragment = itemsFragment;
            this.flags = flags;
            this.mode = mode;
        }
    }

    /**
     * Handles the action menu for a single archive file, dispatching on the menu item id. Every
     * branch returns after handling its own id.
     */
    static class FileActionListener implements ActionMenu.OnActionListener {

        @Override
        public void onOptionSelected(Context context, int itemId) {
            if (itemId == R.id.app_details) {
                AppUtils.showPackageDialog(context, file, (PackageInfo) null, (PackageManager) null);
                return;
            }
        
            if (itemId == R.id.decompile || itemId == R.id.antisplit) {
                FileUtils.startSplitOperation(context, file, itemsFragment, 0, itemId == R.id.decompile);
                return;
            }
        
            if (itemId == R.id.sign) {
                // Writes into the caller's array, so the caller sees the change as well. It is set
                // before the dialog or the delayed runnable reads the flags.
                signFlags[1] = 2;
                SignRunnable signRunnable = new SignRunnable(context, signFlags, itemsFragment, file);
                if (AppSettings.getPrefBoolean(context, "custom_signature_file", false)) {
                    // No cleanup runnable is passed here, so nothing is deleted if the dialog goes
                    // down that path.
                    FileUtils.showSignatureDialog(context, signFlags, signRunnable, (Runnable) null);
                } else {
                    new Handler().postDelayed(signRunnable, 100L);
                }
                return;
            }
        
            if (itemId == R.id.zipalign) {
                AlignTask task = new AlignTask(context, itemsFragment, 0);
                // The file is aligned in place instead of into a new output file.
                task.setInPlace();
                try {
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new File[] {file});
                } catch (RejectedExecutionException unused) {
                    Toaster.show(context, R.string.error_try_again);
                }
                return;
            }
        
            if (itemId == R.id.installSplit || itemId == R.id.installnsignSplit) {
                // When installing is disabled, both install items are ignored silently.
                if (installEnabled) {
                    boolean installAndSign = itemId != R.id.installSplit;
                    // installSplit gives mode 1 and installnsignSplit gives mode 2. The last
                    // argument is always false here.
                    FileUtils.startSplitOperation(context, file, itemsFragment, installAndSign ? 2 : 1, false);
                }
                return;
            }
        
            if (itemId == R.id.exhere) {
                runSplitTask(context, itemsFragment, file, file.getParentFile());
                return;
            }
        
            if (itemId == R.id.extoname) {
                // The target folder is named newName and sits next to the archive. The result of
                // mkdirs is not checked.
                File extractDir = new File(file.getParent() + "/" + newName);
                if (!extractDir.exists()) {
                    extractDir.mkdirs();
                }
                runSplitTask(context, itemsFragment, file, extractDir);
                return;
            }
        
            if (itemId == R.id.open_zip) {
                View progressView = LayoutInflater.from(context)
                                              .inflate(R.layout.search_progress, (ViewGroup) null);
                ((TextView) progressView.findViewById(R.id.searchprogressTextView1))
                    .setText(R.string.mplease_wait);
                // The dialog cannot be cancelled, so it stays up until OpenZipRunnable cancels it.
                AlertDialog progressDialog = new AlertDialog.Builder(context)
                    .setView(progressView).setCancelable(false).create();
                progressDialog.show();
                // Posting with a delay returns to the message loop first, so the progress dialog
                // can appear before the archive dialog is built on this same thread.
                new Handler().postDelayed(new OpenZipRunnable(context, file, itemsFragment, progressDialog), 100L);
                return;
            }
        
            if (itemId == R.id.jar2dex) {
                try {
                    new DexConvertTask(context, itemsFragment, true)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new File[]{file});
                } catch (RejectedExecutionException ignored) {
                    Toaster.show(context, R.string.error_try_again);
                }
            }
        }

        /**
         * Builds the archive dialog and only then closes the progress dialog, so the progress
         * dialog covers the whole build.
         */
        class OpenZipRunnable implements Runnable {
            @Override
            public void run() {
                FileUtils.showArchiveDialog(context, file, itemsFragment);
                progressDialog.cancel();
            }

            private final Context context;
            private final File file;
            private final ru.solranor.apktoom.fragment.apps.FileBrowser itemsFragment;
            private final AlertDialog progressDialog;

            OpenZipRunnable(Context context, File file,
                            ru.solranor.apktoom.fragment.apps.FileBrowser itemsFragment,
                            AlertDialog progressDialog) {
                this.context = context;
                this.file = file;
                this.itemsFragment = itemsFragment;
                this.progressDialog = progressDialog;
            }
        }

        /**
         * Loads signing keys for flags[0] and signs the single file once the keys are ready.
         */
        class SignRunnable implements Runnable {
            @Override
            public void run() {
                ApkSignHelper.loadSigningKeys(
                        context,
                        flags[0],
                        new SignChoiceListener(context, itemsFragment, file)
                );
            }

            class SignChoiceListener implements ApkSignHelper.SignCallback {
                @Override
                public void onSigned(ApkSignHelper signer, boolean useMemory) {
                    try {
                        new SignTask(context, itemsFragment, signer)
                                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new File[]{file});
                    } catch (RejectedExecutionException e) {
                        Toaster.show(context, R.string.error_try_again);
                    }
                }

                private final Context context;
                private final ru.solranor.apktoom.fragment.apps.FileBrowser itemsFragment;
                private final File file;

                SignChoiceListener(Context context,
                                   ru.solranor.apktoom.fragment.apps.FileBrowser itemsFragment,
                                   File file) {
                    this.context = context;
                    this.itemsFragment = itemsFragment;
                    this.file = file;
                }
            }

            private final Context context;
            private final int[] flags;
            private final ru.solranor.apktoom.fragment.apps.FileBrowser itemsFragment;
            private final File file;

            SignRunnable(Context context, int[] flags,
                         ru.solranor.apktoom.fragment.apps.FileBrowser itemsFragment,
                         File file) {
                this.context = context;
                this.flags = flags;
                this.itemsFragment = itemsFragment;
                this.file = file;
            }
        }

        private final File file;
        private final boolean installEnabled;
        private final ru.solranor.apktoom.fragment.apps.FileBrowser itemsFragment;
        private final String newName;
        private final int[] signFlags;

        FileActionListener(File file,
                           boolean installEnabled,
                           ru.solranor.apktoom.fragment.apps.FileBrowser itemsFragment,
                           String newName,
                           int[] signFlags) {
            this.file = file;
            this.installEnabled = installEnabled;
            this.itemsFragment = itemsFragment;
            this.newName = newName;
            this.signFlags = signFlags;
        }
    }

    static class FileOpClickListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            FileUtils.openFile(context, file);
        }

        private final Context context;
        private final File file;

        FileOpClickListener(Context context, File file) {
            this.context = context;
            this.file = file;
        }
    }

    /**
     * Extracts the entries checked in a multi-choice dialog from apk into target.
     */
    static class ItemSelectionListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            List selectedItems = new ArrayList();
        
            ListView listView = ((AlertDialog) dialog).getListView();
        
            // The selection is read back from the dialog's ListView rather than tracked
            // separately. Each checked row's item must be a String.
            for (int position = 0; position < listView.getCount(); position++) {
                if (listView.isItemChecked(position)) {
                    String name = (String) listView.getItemAtPosition(position);
                    selectedItems.add(name);
                }
            }
        
            // With nothing checked, no task starts and target is not created.
            if (selectedItems.isEmpty()) return;
        
            if (!target.exists()) {
                target.mkdirs();
            }
        
            // The fixed items are appended after the checked ones. For example, checked [a] with
            // items [b] gives [a, b].
            if (!items.isEmpty()) {
                selectedItems.addAll(items);
            }
        
            try {
                new ApkExtractTask(
                    context,
                    itemsFragment,
                    target,
                    selectedItems,
                    onDone
                ).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new File[] { apk });
            } catch (RejectedExecutionException ignored) {
                Toaster.show(context, R.string.error_try_again);
            }
        }

        private final File target;
        private final List items;
        private final Context context;
        private final ru.solranor.apktoom.fragment.apps.FileBrowser itemsFragment;
        private final Runnable onDone;
        private final File apk;

        ItemSelectionListener(File target,
                              List items,
                              Context context,
                              ru.solranor.apktoom.fragment.apps.FileBrowser itemsFragment,
                              Runnable onDone,
                              File apk) {
            this.target = target;
            this.items = items;
            this.context = context;
            this.itemsFragment = itemsFragment;
            this.onDone = onDone;
            this.apk = apk;
        }
    }

    /**
     * Names starting with a dot pass only while AppSettings.hideFiles is true. All other names
     * always pass.
     */
    static class NonHiddenFilter implements FilenameFilter {

        @Override
        public boolean accept(File dir, String name) {
            return !name.startsWith(".") || AppSettings.hideFiles;
        }
    }

    static class PluginDownloadClickListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The app's current language is added as a query parameter.
            String url = "https://downloads.example/apktool/UnApkm.apk?lang="
                         + AppUtils.getLanguage(context);
            AppUtils.openUrl(context, url);
        }

        private final Context context;

        PluginDownloadClickListener(Context context) {
            this.context = context;
        }
    }

    static class CompressMenuItemListener implements MenuItem.OnMenuItemClickListener {

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // Returning true consumes the click even when the executor rejects the task.
            try {
                new FrameworkImportTask(context)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new File[] { file });
            } catch (RejectedExecutionException unused) {
                Toaster.show(context, R.string.error_try_again);
            }
            return true;
        }

        private final Context context;
        private final File file;

        CompressMenuItemListener(Context context, File file) {
            this.context = context;
            this.file = file;
        }
    }

    static class ImportMenuListener implements MenuItem.OnMenuItemClickListener {

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // The import runs only if the user confirms. Cancel does nothing.
            ImportRunnable runnable = new ImportRunnable(context, file);
            new AlertDialogHelper(context)
                .setMessage(context.getString(R.string.import_scheme_confirm, file.getAbsolutePath()))
                .setPositiveButton(R.string.yes, runnable)
                .setNegativeButton(R.string.cancel)
                .show();
            return true;
        }

        class ImportRunnable implements Runnable {
            @Override
            public void run() {
                new SchemeImporter().importScheme(context, file);
            }

            private final Context context;
            private final File file;

            ImportRunnable(Context context, File file) {
                this.context = context;
                this.file = file;
            }
        }

        private final Context context;
        private final File file;

        ImportMenuListener(Context context, File file) {
            this.context = context;
            this.file = file;
        }
    }

    /**
     * Action menu for an APK file: open, share, or convert to APKS.
     */
    static class ApkFileActionListener implements ActionMenu.OnActionListener {

        @Override
        public void onOptionSelected(Context context, int itemId) {
            if (itemId == R.id.open_in) {
                FileUtils.openFile(context, file);
            } else if (itemId == R.id.sharing_file) {
                FileUtils.shareFiles(context, new File[] { file });
            } else if (itemId == R.id.to_apks) {
                // Conversion skips the dialog when the user has chosen not to be reminded, or when
                // the signature check on the stored context passes.
                if (AppSettings.getPrefBoolean(context, "plugin_mod_nrm", false)
                        || AppUtils.isOriginalSignature(this.context, true)) {
                    try {
                        new ApksConvertTask(context, itemsFragment)
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new File[] { file });
                    } catch (RejectedExecutionException unused) {
                        // Errors here use the stored context, not the menu's context parameter.
                        Toaster.show(this.context, R.string.error_try_again);
                    }
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(R.string.attention);
                    builder.setMessage(R.string.plugin_modif);
                    builder.setNegativeButton(R.string.cancel, (DialogInterface.OnClickListener) null);
                    // The positive button uninstalls the helper package instead of converting.
                    builder.setPositiveButton(R.string.delete, new UnApkmDeleteListener(context));
                    builder.setNeutralButton(R.string.not_remind,
                              new PluginConfirmListener(context, itemsFragment, file, this.context));
                    builder.create().show();
                }
            }
        }

        /**
         * "Do not remind" choice: the flag is saved first, then the conversion starts, so later
         * attempts skip the dialog even if this run is rejected.
         */
        class PluginConfirmListener implements DialogInterface.OnClickListener {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AppSettings.setPrefBoolean(context, "plugin_mod_nrm", true);
                try {
                    new ApksConvertTask(context, itemsFragment)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new File[] { file });
                } catch (RejectedExecutionException unused) {
                    Toaster.show(errorContext, R.string.error_try_again);
                }
            }

            private final Context context;
            private final ru.solranor.apktoom.fragment.apps.FileBrowser itemsFragment;
            private final File file;
            private final Context errorContext;

            PluginConfirmListener(Context context,
                                  ru.solranor.apktoom.fragment.apps.FileBrowser itemsFragment,
                                  File file,
                                  Context errorContext) {
                this.context = context;
                this.itemsFragment = itemsFragment;
                this.file = file;
                this.errorContext = errorContext;
            }
        }

        class UnApkmDeleteListener implements DialogInterface.OnClickListener {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String unapkmPackage = context.getPackageName();
                // The helper's package name is this app's package name plus ".unapkm".
                AppUtils.uninstallApp(context, unapkmPackage + ".unapkm");
            }

            private final Context context;
            UnApkmDeleteListener(Context context) {
                this.context = context;
            }
        }

        private final Context context;
        private final ru.solranor.apktoom.fragment.apps.FileBrowser itemsFragment;
        private final File file;

        ApkFileActionListener(Context context,
                              ru.solranor.apktoom.fragment.apps.FileBrowser itemsFragment,
                              File file) {
            this.context = context;
            this.itemsFragment = itemsFragment;
            this.file = file;
        }
    }

    /**
     * Deletes the file when the dialog is cancelled. A file that is already gone is skipped, and
     * the result of delete is ignored.
     */
    static class DeleteFileCancelListener implements DialogInterface.OnCancelListener {

        @Override
        public void onCancel(DialogInterface dialog) {
            if (file.exists()) {
                file.delete();
            }
        }

        private final File file;

        DeleteFileCancelListener(File file) {
            this.file = file;
        }
    }

    /**
     * Same deletion as the cancel listener, run from a button. A missing file is skipped.
     */
    static class DeleteFileClickListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (file.exists()) {
                file.delete();
            }
        }

        private final File file;

        DeleteFileClickListener(File file) {
            this.file = file;
        }
    }

    static class DexFileActionListener implements ActionMenu.OnActionListener {

        @Override
        public void onOptionSelected(Context context, int itemId) {
            if (itemId == R.id.open_in) {
                FileUtils.openFile(context, file);
            } else if (itemId == R.id.sharing_file) {
                FileUtils.shareFiles(context, new File[] { file });
            } else if (itemId == R.id.decompile_dex) {
                // A negative result means the format was not recognised. It is clamped to 0 so
                // setSelection gets a valid position.
                int suggestedIndex = FileUtils.detectFormatIndex(file);
                if (suggestedIndex < 0) {
                    suggestedIndex = 0;
                }
                View spinnerView = LayoutInflater.from(context)
                                                 .inflate(R.layout.spinner_layout, (ViewGroup) null);
                Spinner spinner = (Spinner) spinnerView.findViewById(R.id.spinnerlayoutSpinner1);
                spinner.setAdapter(new ArrayAdapter(context,
                                                    android.R.layout.simple_spinner_dropdown_item,
                                                    AppUtils.DEX_VERSIONS));
                spinner.setSelection(suggestedIndex);

                new AlertDialog.Builder(context)
                    .setTitle(R.string.dex_version)
                    .setView(spinnerView)
                    .setPositiveButton(R.string.ok,
                       new DexVersionDialogListener(context, spinner, itemsFragment, file))
                    .setNegativeButton(R.string.cancel, (DialogInterface.OnClickListener) null)
                    .create().show();
            } else if (itemId == R.id.dex2jar) {
                try {
                    new DexConvertTask(context, itemsFragment, false)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new File[] { file });
                } catch (RejectedExecutionException unused) {
                    Toaster.show(context, R.string.error_try_again);
                }
            }
        }

        /**
         * Runs SmaliTask with the SDK level that matches the chosen dex version.
         */
        class DexVersionDialogListener implements DialogInterface.OnClickListener {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    new SmaliTask(context,
                                  AppUtils.DEX_SDK_LEVELS[spinner.getSelectedItemPosition()],
                                  itemsFragment)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, file);
                } catch (RejectedExecutionException unused) {
                    Toaster.show(context, R.string.error_try_again);
                }
                // The dialog is dismissed even when the executor rejects the task.
                dialog.dismiss();
            }

            private final Context context;
            private final Spinner spinner;
            private final ru.solranor.apktoom.fragment.apps.FileBrowser itemsFragment;
            private final File file;

            DexVersionDialogListener(Context context, Spinner spinner,
                                     ru.solranor.apktoom.fragment.apps.FileBrowser itemsFragment,
                                     File file) {
                this.context = context;
                this.spinner = spinner;
                this.itemsFragment = itemsFragment;
                this.file = file;
            }
        }

        private final File file;
        private final ru.solranor.apktoom.fragment.apps.FileBrowser itemsFragment;

        DexFileActionListener(File file, ru.solranor.apktoom.fragment.apps.FileBrowser itemsFragment) {
            this.file = file;
            this.itemsFragment = itemsFragment;
        }
    }

    static class DictFileActionListener implements ActionMenu.OnActionListener {

        @Override
        public void onOptionSelected(Context context, int itemId) {
            if (itemId == R.id.add_dict) {
                // Without an output directory nothing is copied and only a message is shown.
                if (AppSettings.outputDirectory == null) {
                    Toaster.showText(context, context.getString(R.string.output_directory_not_set));
                    return;
                }
        
                File dictDir = new File(AppSettings.outputDirectory, "dictionary");
                if (!dictDir.exists() || !dictDir.isDirectory()) {
                    // mkdir does not create missing parents, so the output directory itself must
                    // already exist.
                    dictDir.mkdir();
                }
        
                String originalName = file.getName();
                // The name must contain a dot. The prefix is everything before the last dot, so
                // "words.txt" becomes "words" and "a.b.txt" becomes "a.b".
                int dotIndex = originalName.lastIndexOf('.');
                String namePrefix = originalName.substring(0, dotIndex);
                String legacyExt = ".amd";
        
                // The copy always gets the .amd extension, whatever the source extension was.
                String uniqueName = FileUtils.getUniqueFileName(
                    context,
                    dictDir.getAbsolutePath(),
                    namePrefix,
                    legacyExt,
                    0,
                    true
                );
 
                File targetFile = new File(dictDir, uniqueName);
                FileUtils.copyFile(file, targetFile);
                // The list is refreshed and success is reported without checking the result of the
                // copy.
                itemsFragment.refresh();
                Toaster.showText(context, context.getString(R.string.success));
            } else if (itemId == R.id.open_in_editor) {
                itemsFragment.getMainActivity().openInEditor(file);
            }
        }

        private final File file;
        private final ru.solranor.apktoom.fragment.apps.FileBrowser itemsFragment;

        DictFileActionListener(File file, ru.solranor.apktoom.fragment.apps.FileBrowser itemsFragment) {
            this.file = file;
            this.itemsFragment = itemsFragment;
        }
    }

}
