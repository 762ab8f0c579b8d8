package ru.solranor.apktoom.fragment.apps;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.concurrent.RejectedExecutionException;

import androidx.appcompat.app.AlertDialog;

import lib.io.DirectoryUtils;

import ru.solranor.apktoom.R;
import ru.solranor.apktoom.task.AbstractTask;
import ru.solranor.apktoom.task.DecompileTask;
import ru.solranor.apktoom.task.ExtractApkTask;
import ru.solranor.apktoom.task.FrameworkImportTask;
import ru.solranor.apktoom.task.HashVerifyTask;
import ru.solranor.apktoom.task.ThumbnailTask2;
import ru.solranor.apktoom.util.ApkInfo;
import ru.solranor.apktoom.util.AppSettings;
import ru.solranor.apktoom.util.AppUtils;
import ru.solranor.apktoom.util.ColorUtils;
import ru.solranor.apktoom.util.FileUtils;
import ru.solranor.apktoom.util.IconCache;
import ru.solranor.apktoom.util.PopupMenuHelper;
import ru.solranor.apktoom.util.Toaster;

/**
 * Parent node; its context, IconCache and default icon are reached by every PackageItem child
 * through inner-class access, so children hold no copies of them.
 */
public class ApkItem extends TreeNode {

    private final Context context;

    private final String splitLabel;

    private final IconCache iconCache;

    private final Bitmap defaultIcon;

    /**
     * Selects which of the two tint colors onBindIcon paints the parent icon with.
     */
    private final boolean useVideoColor;

    /**
     * The split label and the rounding choice are read once here, so a later change to
     * AppSettings.roundIcons does not affect icons drawn by an item that already exists.
     */
    public ApkItem(Context context, CharSequence title, CharSequence subtitle, boolean useVideoColor) {
        super(title, subtitle);
        this.context = context;
        splitLabel = this.context.getString(R.string.split);
        this.useVideoColor = useVideoColor;
        iconCache = new IconCache(this.context);
        iconCache.setRounded(AppSettings.roundIcons);
        // Grey placeholder, built once per item and reused by every PackageItem child.
        defaultIcon = iconCache.getIcon(ColorUtils.getColor(context, R.color.grey), R.drawable.ic_apk);
    }

    /**
     * Each call adds one child. The subtitle has the form "package, vVersionName(versionCode)",
     * for example "com.example, v1.2(12)", and gets a block-icon prefix when the package is
     * disabled.
     */
    public void bindPackage(final PackageInfo packageInfo, final PackageManager packageManager) {
        int state = packageManager.getApplicationEnabledSetting(packageInfo.packageName);
        CharSequence details;
        // Disabled packages are marked with a block icon
        if (state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED || state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER) {
            details = new StringBuffer().append(context.getString(R.string.block_icon)).append(" ").append(packageInfo.packageName).append(", v").append(packageInfo.versionName).append("(").append(packageInfo.versionCode).append(")").toString();
        } else {
            details = new StringBuffer().append(packageInfo.packageName).append(", v").append(packageInfo.versionName).append("(").append(packageInfo.versionCode).append(")").toString();
        }
        // The length of this array decides both the split tag here and which menu items the child
        // later shows.
        File[] apk = AppUtils.getApkFiles(packageInfo);
        if (apk.length > 1) {
            // The text is a space, the label, two spaces, then the details; the colored span
            // covers 0 to label length + 2. With a five-letter label that is [0, 7): the leading
            // space, the label and one space, leaving one plain space before the details.
            SpannableString msg = new SpannableString(new StringBuffer().append(" ").append(splitLabel).append("  ").append(details).toString());
            msg.setSpan(new ForegroundColorSpan(Color.WHITE), 0, splitLabel.length() + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            msg.setSpan(new BackgroundColorSpan(ColorUtils.getColor(context, R.color.dark_red)), 0, splitLabel.length() + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The same PackageInfo is passed both as the node's data and as the package the child
            // acts on.
            addChild(new PackageItem(packageInfo.applicationInfo.loadLabel(packageManager), msg, packageInfo, apk, packageInfo, packageManager));
        } else {
            CharSequence title = packageInfo.applicationInfo.loadLabel(packageManager);
            addChild(new PackageItem(title, new SpannableString(details), packageInfo, apk, packageInfo, packageManager));
        }
    }

    @Override
    public void onBindIcon(final ImageView imageView) {
        // The tint is chosen on each bind, so the icon follows useVideoColor without any cached
        // state.
        int color = ColorUtils.getColor(context, useVideoColor ? R.color.colorVideo : R.color.colorApk);
        imageView.setImageBitmap(iconCache.getIcon(color, R.drawable.ic_apk));
    }

    /**
     * One installed package. The first entry of apkFiles is the base file used for naming, the
     * thumbnail and every single-file action.
     */
    class PackageItem extends TreeNode {

        private final File[] apkFiles;

        private final PackageInfo packageInfo;

        private final PackageManager packageManager;

        PackageItem(CharSequence title, CharSequence subtitle, PackageInfo packageInfo, File[] apk, PackageInfo packageInfo1, PackageManager packageManager) {
            super(title, subtitle, packageInfo);
            apkFiles = apk;
            this.packageInfo = packageInfo1;
            this.packageManager = packageManager;
        }

        @Override
        public void onBind(final View view) {
            // The progress view is inflated on each tap and handed to the listener, which reuses
            // it for whichever progress dialog the chosen action shows.
            View v = LayoutInflater.from(context).inflate(R.layout.search_progress, (ViewGroup) null);
            ((TextView) v.findViewById(R.id.searchprogressTextView1)).setText(R.string.mplease_wait);
            // The user's template, or this default, is filled from ApkInfo by Toaster.formatName.
            String tpl = AppSettings.getPrefString(context, "apk_name_tpl", "{LABEL}_v{VERSION}({CODE})");
            String name;
            // Any failure, including an empty apkFiles array, falls back to "file_" followed by
            // the current time in milliseconds, so a name always exists.
            try {
                ApkInfo info = new ApkInfo(context, packageManager, packageInfo, apkFiles[0]);
                name = Toaster.formatName(info, tpl);
            } catch (Exception ok) {
                name = new StringBuffer().append("file_").append(System.currentTimeMillis()).toString();
            }
            // The listener gets both forms: fileName as its name and the unconverted name as its
            // baseName.
            String fileName = Toaster.toFileName(name);
            MenuActionListener listener = new MenuActionListener(apkFiles, fileName, name, packageInfo, packageManager, v);
            Menu popup = PopupMenuHelper.showPopupMenu(view, R.menu.app, listener);
            popup.findItem(R.id.antisplit).setVisible(apkFiles.length > 1);
            popup.findItem(R.id.decompile_res).setVisible(apkFiles.length > 1);
            popup.findItem(R.id.decompile).setVisible(apkFiles.length == 1);
            popup.findItem(R.id.quick_edit).setVisible(apkFiles.length == 1);
        }

        @Override
        public void onBindIcon(final ImageView imageView) {
            // The placeholder is set first, so a reused view does not keep another package's icon
            // while the thumbnail loads.
            imageView.setImageBitmap(defaultIcon);
            try {
                // The path is stored as the view's tag before the task starts, so the view records
                // which file it was last bound to.
                imageView.setTag(apkFiles[0].getAbsolutePath());
                ThumbnailTask2 task2 = new ThumbnailTask2(context, imageView);
                try {
                    task2.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, apkFiles[0]);
                } catch (RejectedExecutionException ok) {}
            } catch (Exception ok) {
                imageView.setImageDrawable(packageInfo.applicationInfo.loadIcon(packageManager));
            }
        }

        /**
         * Holds the values captured when the menu opened and turns a menu id into an action. name
         * is the file-safe form and baseName the formatted one.
         */
        class MenuActionListener implements PopupMenuHelper.ItemClickCallback {

            private final File[] files;

            private final String name;

            private final String baseName;

            private final PackageInfo packageInfo;

            private final PackageManager packageManager;

            private final View view;

            MenuActionListener(File[] file, String name, String baseName, PackageInfo packageInfo, PackageManager packageManager, View view) {
                this.files = file;
                this.name = name;
                this.baseName = baseName;
                this.packageInfo = packageInfo;
                this.packageManager = packageManager;
                this.view = view;
            }

            @Override
            public void onItemClick(final Context context, final int id) {
                // With no APK files, file is null and the single-file actions receive null.
                File file = files.length > 0 ? files[0] : null;
                switch (id) {
                    case R.id.app_details:
                        AppUtils.showPackageDialog(context, null, packageInfo, packageManager);
                        return;
                    case R.id.quick_edit:
                        FileUtils.showQuickEditDialog(context, file, null);
                        return;
                    case R.id.decompile:
                        AppUtils.showDecompileDialog(context, null, files, name, name);
                        return;
                    case R.id.verify:
                        try {
                            // If the pool refuses the task, the user only sees a retry toast and
                            // nothing runs.
                            new HashVerifyTask(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, file);
                        } catch (RejectedExecutionException ex) {
                            Toaster.showToast(context, R.string.error_try_again);
                        }
                        return;
                    case R.id.import_framework:
                        try {
                            new FrameworkImportTask(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, file);
                        } catch (RejectedExecutionException ex) {
                            Toaster.showToast(context, R.string.error_try_again);
                        }
                        return;
                    case R.id.sharing_file:
                        try {
                            // More than one file opens the extract dialog; a single file is
                            // written as name + ".apk". The true flag here and the false flag
                            // under extract_app are the only difference between sharing and
                            // extracting.
                            if (files.length > 1) {
                                AppUtils.showExtractDialog(context, files, name, baseName, true);
                            } else {
                                new ExtractApkTask(context, new StringBuffer().append(name).append(".apk").toString(), true, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, files);
                            }
                        } catch (Exception ex) {
                            Toaster.showMessage(context, context.getString(R.string.errorf, ex.getMessage()));
                        }
                        return;
                    case R.id.antisplit:
                    case R.id.decompile_res: {
                        int[] values = {1, 3};
                        File[] originals = new File[files.length];
                        // A one-slot array, so the folder created later by AntiSplitRunnable is
                        // also visible to TempFileCleaner, which got the array earlier.
                        final File[] holder = new File[1];
                        Runnable cleanup = new TempFileCleaner(holder);
                        DecompileRunnable decompileRunnable = new DecompileRunnable(context, id, values, originals);
                        final AlertDialog progressDialog = new AlertDialog.Builder(context).setView(view).setCancelable(false).create();
                        progressDialog.show();
                        AntiSplitRunnable antiSplitRunnable = new AntiSplitRunnable(context, progressDialog, holder, files, originals, id, decompileRunnable, values, cleanup);
                        // The copy runs on this thread's looper after the delay, which gives the
                        // progress dialog a chance to appear first.
                        new Handler().postDelayed(antiSplitRunnable, 100L);
                        return;
                    }
                    case R.id.open_zip:
                        if (files.length > 1) {
                            String[] names = new String[files.length];
                            for (int i = 0; i < files.length; i++) {
                                names[i] = files[i].getName();
                            }
                            // Each entry is listed in the same order as files, so the clicked
                            // index selects the matching file.
                            new AlertDialog.Builder(context).setTitle(R.string.view_content).setItems(names, new ContentItemClickListener(files, context, view)).setPositiveButton(R.string.cancel, (DialogInterface.OnClickListener) null).create().show();
                        } else {
                            final AlertDialog progressDialog = new AlertDialog.Builder(context).setView(view).setCancelable(false).create();
                            progressDialog.show();
                            FileOpener fileOpener = new FileOpener(context, file, progressDialog);
                            new Handler().postDelayed(fileOpener, 100L);
                        }
                        return;
                    case R.id.launchApp:
                        AppUtils.launchApp(context, packageInfo.packageName);
                        return;
                    case R.id.deleteApp:
                        AppUtils.uninstallApp(context, packageInfo.packageName);
                        return;
                    case R.id.open_settings:
                        AppUtils.openAppSettings(context, packageInfo.packageName);
                        return;
                    case R.id.open_market:
                        AppUtils.openPlayStore(context, packageInfo.packageName);
                        return;
                    case R.id.extract_app:
                        try {
                            if (files.length > 1) {
                                AppUtils.showExtractDialog(context, files, name, baseName, false);
                            } else {
                                new ExtractApkTask(context, new StringBuffer().append(name).append(".apk").toString(), false, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, files);
                            }
                        } catch (Exception ex) {
                            Toaster.showMessage(context, context.getString(R.string.errorf, ex.getMessage()));
                        }
                }
            }

            /**
             * Deletes the working folder only if AntiSplitRunnable created it; when the output
             * directory was unset, holder[0] is still null and nothing happens.
             */
            class TempFileCleaner implements Runnable {

                private final File[] files;

                TempFileCleaner(File[] files) {
                    this.files = files;
                }

                @Override
                public void run() {
                    if (files[0] != null && files[0].exists()) {
                        DirectoryUtils.deleteRecursively(files[0]);
                    }
                }

            }

            class DecompileRunnable implements Runnable {

                private final Context context;

                private final int action;

                private final int[] values;

                private final File[] files;

                DecompileRunnable(Context context, int type, int[] apkOptions, File[] files) {
                    this.context = context;
                    this.action = type;
                    this.values = apkOptions;
                    this.files = files;
                }

                @Override
                public void run() {
                    DecompileTask task = new DecompileTask(context, null, null);
                    AbstractTask.setRunning(true);
                    task.setDecompileResources(action == R.id.decompile_res);
                    task.setSignatureType(values[0]);
                    try {
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, files);
                    } catch (RejectedExecutionException ex) {
                        // The retry toast uses the outer ApkItem context, not this Runnable's own
                        // context field.
                        Toaster.showToast(ApkItem.this.context, R.string.error_try_again);
                    }
                }

            }

            class AntiSplitRunnable implements Runnable {

                private final Context context;

                private final AlertDialog dialog;

                private final File[] holder;

                private final File[] originals;

                private final File[] copies;

                private final int action;

                private final Runnable decompileRunnable;

                private final int[] flags;

                private final Runnable cleanup;

                AntiSplitRunnable(Context context, AlertDialog dialog, File[] holder, File[] originals, File[] copies, int type, Runnable decompileRunnable, int[] apkOptions, Runnable cleanup) {
                    this.context = context;
                    this.dialog = dialog;
                    this.holder = holder;
                    this.originals = originals;
                    this.copies = copies;
                    this.action = type;
                    this.decompileRunnable = decompileRunnable;
                    this.flags = apkOptions;
                    this.cleanup = cleanup;
                }

                @Override
                public void run() {
                    // The output directory is read when the Runnable runs, not when the menu item
                    // was clicked.
                    String out = AppSettings.outputDirectory;
                    if (out != null) {
                        // Copy the split APKs into a temporary working directory
                        holder[0] = new File(new StringBuffer().append(out).append("/.AM_AntiSplit_").append(System.currentTimeMillis()).toString());
                        if (!holder[0].exists()) {
                            holder[0].mkdirs();
                        }
                        for (int i = 0; i < originals.length; i++) {
                            File dir = new File(holder[0], originals[i].getName());
                            FileUtils.copyFile(originals[i], dir);
                            copies[i] = dir;
                        }
                        // The progress dialog is closed only after every copy has finished, and
                        // before the next step opens any dialog.
                        dialog.cancel();
                        if (action == R.id.decompile_res) {
                            decompileRunnable.run();
                        } else {
                            FileUtils.showSignatureDialog(context, flags, decompileRunnable, cleanup, true);
                        }
                    } else {
                        // Without an output directory nothing is created and holder keeps its null
                        // slot.
                        Toaster.showMessage(context, context.getString(R.string.output_directory_not_set));
                        dialog.cancel();
                    }
                }

            }

            class ContentItemClickListener implements DialogInterface.OnClickListener {

                private final File[] files;

                private final View view;

                private final Context context;

                ContentItemClickListener(File[] files, Context context, View view) {
                    this.files = files;
                    this.context = context;
                    this.view = view;
                }

                @Override
                public void onClick(DialogInterface dialog, int item) {
                    File file = files[item];
                    final AlertDialog progressDialog = new AlertDialog.Builder(context).setView(view).setCancelable(false).create();
                    progressDialog.show();
                    ContentFileOpener contentFileOpener = new ContentFileOpener(context, file, progressDialog);
                    new Handler().postDelayed(contentFileOpener, 100L);
                    // The list dialog is dismissed right after the open is posted, so only the
                    // progress dialog stays on screen.
                    dialog.dismiss();
                }

                /**
                 * Opens the chosen file in the archive dialog and then closes the progress dialog.
                 */
                class ContentFileOpener implements Runnable {

                    private final Context context;

                    private final File file;

                    private final AlertDialog dialog;

                    ContentFileOpener(Context context, File file, AlertDialog dialog) {
                        this.context = context;
                        this.file = file;
                        this.dialog = dialog;
                    }

                    @Override
                    public void run() {
                        FileUtils.showArchiveDialog(context, file, null);
                        dialog.cancel();
                    }

                }

            }

            /**
             * Same steps as ContentFileOpener, but for the package's first APK file.
             */
            class FileOpener implements Runnable {

                private final Context context;

                private final File file;

                private final AlertDialog dialog;

                FileOpener(Context context, File file, AlertDialog dialog) {
                    this.context = context;
                    this.file = file;
                    this.dialog = dialog;
                }

                @Override
                public void run() {
                    FileUtils.showArchiveDialog(context, file, null);
                    dialog.cancel();
                }

            }

        }

    }

}
