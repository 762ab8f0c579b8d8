package ru.solranor.apktoom.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environmenu;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.b.a.a.f;

import ru.solranor.apktoom.MainActivity;
import ru.solranor.apktoom.R;
import ru.solranor.apktoom.fragment.apps.FileBrowser;
import ru.solranor.apktoom.task.DeleteTask;
import ru.solranor.apktoom.task.PreviewTask;
import ru.solranor.apktoom.util.files.ResourceUtils;

//
// This section of FileUtils holds dialog and menu builders, file copying and
// directory counting, plus name and signature helpers.
//
public class FileUtils {

    static class DeleteConfirmListener implements DialogInterface.OnClickListener {

        private final Context context;
        private final FileBrowser listFragment;
        private final File[] files;

        DeleteConfirmListener(Context context, FileBrowser listFragment, File[] files) {
            super();
            this.context = context;
            this.listFragment = listFragment;
            this.files = files;
        }

        @Override  // android.content.DialogInterface$OnClickListener
        public void onClick(DialogInterface dialog, int which) {
            try {
                // Deletion runs on the shared thread pool; a full pool shows a retry message
                // instead of deleting.
                new DeleteTask(this.context, this.listFragment).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this.files);
            } catch(RejectedExecutionException e) {
                Toaster.showResource(this.context, R.string.error_try_again);
            }
        }
    }

    static class CheckBoxStateListener implements View.OnClickListener {

        private final CheckBox checkBox;
        private final int[] params;

        CheckBoxStateListener(CheckBox checkBox, int[] params) {
            super();
            this.checkBox = checkBox;
            this.params = params;
        }

        @Override  // android.view.View$OnClickListener
        public void onClick(View view) {
            if(this.checkBox.isChecked()) {
                // Stores the check box state into params[2] as 1 or 0, so the caller reads the
                // choice from the same array it passed in.
                this.params[2] = 1;
            } else {
                this.params[2] = 0;
            }
        }
    }

    static class PostRunClickListener implements DialogInterface.OnClickListener {

        private final Runnable runnable;

        PostRunClickListener(Runnable runnable) {
            super();
            this.runnable = runnable;
        }

        @Override  // android.content.DialogInterface$OnClickListener
        public void onClick(DialogInterface dialog, int which) {
            if(this.runnable != null) {
                // The callback runs 100 ms later on the current thread's looper rather than inside
                // the click handler; a null callback is ignored.
                new Handler().postDelayed(this.runnable, 100L);
            }
        }
    }

    static class ActionOnShowListener implements DialogInterface.OnShowListener {

        private final int mode;
        private final AlertDialog dialog;
        private final Context context;

        ActionOnShowListener(int mode, AlertDialog dialog, Context context) {
            super();
            this.mode = mode;
            this.dialog = dialog;
            this.context = context;
        }

        @Override  // android.content.DialogInterface$OnShowListener
        public void onShow(DialogInterface dialogInterface) {
            if(this.mode != 0) {
                // The listener is attached to the button after the dialog is shown, replacing the
                // builder's handler, so a click opens the settings without the automatic dismissal
                // a builder button would cause.
                this.dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new SettingsClickListener(this.mode, this.context));
            }
        }

        // Opens the settings that belong to the dialog's mode.
        static class SettingsClickListener implements View.OnClickListener {

            private final int mode;
            private final Context context;

            SettingsClickListener(int mode, Context context) {
                super();
                this.mode = mode;
                this.context = context;
            }

            @Override  // android.view.View$OnClickListener
            public void onClick(View view) {
                // Mode 1 opens optimization settings, mode 2 the signing key settings, and mode 3
                // the same settings under the "enc_" preference prefix; any other mode does
                // nothing.
                switch(this.mode) {
                    case 1:
                        FileUtils.showOptimizationDialog(this.context);
                        break;
                    case 2:
                        FileUtils.showKeySettings(this.context, "");
                        break;
                    case 3:
                        FileUtils.showKeySettings(this.context, "enc_");
                        break;
                    default:
                        break;
                }
            }
        }
    }

    static class CancelRunnableListener implements DialogInterface.OnCancelListener {

        private final Runnable runnable;

        CancelRunnableListener(Runnable runnable) {
            super();
            this.runnable = runnable;
        }

        @Override  // android.content.DialogInterface$OnCancelListener
        public void onCancel(DialogInterface dialog) {
            if(this.runnable != null) {
                // Cancelling with back or outside touch reaches the same delayed callback as the
                // cancel button, so both exits behave alike.
                new Handler().postDelayed(this.runnable, 100L);
            }
        }
    }

    static class DisableEncryptNoticeListener implements DialogInterface.OnClickListener {

        private final Context context;

        DisableEncryptNoticeListener(Context context) {
            super();
            this.context = context;
        }

        @Override  // android.content.DialogInterface$OnClickListener
        public void onClick(DialogInterface dialog, int which) {
            AppSettings.setPrefBoolean(this.context, "encript_notice_dialog", false);
            dialog.dismiss();
        }
    }

    static class DeleteFileClickListener implements DialogInterface.OnClickListener {

        private final File file;

        DeleteFileClickListener(File file) {
            super();
            this.file = file;
        }

        @Override  // android.content.DialogInterface$OnClickListener
        public void onClick(DialogInterface dialog, int which) {
            File target = this.file;
            if(target.exists()) {
                target.delete();
            }
        }
    }

    static class DeleteFileCancelListener implements DialogInterface.OnCancelListener {

        private final File file;

        DeleteFileCancelListener(File file) {
            super();
            this.file = file;
        }

        @Override  // android.content.DialogInterface$OnCancelListener
        public void onCancel(DialogInterface dialog) {
            File target = this.file;
            if(target.exists()) {
                target.delete();
            }
        }
    }

    private static final String[] IMAGE_EXTENSIONS;

    static {
        IMAGE_EXTENSIONS = new String[]{"gif", "png", "jpg", "jpeg", "bmp", "webp"};
    }

    // Accepts dot-files only when hidden files are to be listed.
    static class VisibleFileFilter implements FilenameFilter {

        @Override  // java.io.FilenameFilter
        public boolean accept(File dir, String name) {
            return AppSettings.hideFiles || name.charAt(0) != '.';
        }
    }

    static class NameFilter implements FilenameFilter {
        private final String name;

        NameFilter(String name) {
            super();
            this.name = name;
        }

        @Override  // java.io.FilenameFilter
        public boolean accept(File dir, String name) {
            return name.equals(this.name);
        }
    }

    // Prompt for which APK inside the given multi-APK archive to process.
    private static void showApkPicker(Context context, FileBrowser listFragment, File fileArg, File tempFile,
                                      String title, int positiveLabel, Runnable onCancel) throws IOException {
        List<String> apkNames = new ArrayList<String>();
        List<String> obbNames = new ArrayList<String>();
        Enumeration<? extends ZipEntry> fileEntries = new ZipFile(fileArg).entries();
        int count = 0;
        while(fileEntries.hasMoreElements()) {
            ZipEntry entry = fileEntries.nextElement();
            // Only .apk entries at the archive root count; nested ones such as "splits/a.apk" are
            // ignored.
            if(entry.getName().toLowerCase().endsWith(".apk") && entry.getName().indexOf('/') == -1) {
                apkNames.add(entry.getName());
                ++count;
            } else if(fileArg.getName().toLowerCase().endsWith(".xapk") && entry.getName().startsWith("Android/obb/")) {
                obbNames.add(entry.getName());
            }
        }
        // With nothing to choose, the temporary file is removed here because no dialog listener
        // will run to remove it.
        if(apkNames.isEmpty()) {
            Toaster.showMessage(context, context.getString(R.string.errorf, "apk files not found in " + fileArg.getAbsolutePath()));
            if(tempFile.exists()) {
                tempFile.delete();
            }
            return;
        }
        AlertDialog.Builder b = new AlertDialog.Builder(context);
        // A null checked array starts with no entry ticked.
        b.setMultiChoiceItems(apkNames.toArray(new String[apkNames.size()]), (boolean[])null, (DialogInterface.OnMultiChoiceClickListener)null);
        b.setTitle(title);
        // The temporary file is deleted on both the cancel button and a back-press cancel.
        b.setNegativeButton(R.string.cancel, new DeleteFileClickListener(tempFile));
        b.setOnCancelListener(new DeleteFileCancelListener(tempFile));
        b.setPositiveButton(positiveLabel, new ItemSelectionListener(tempFile, obbNames, context, listFragment, onCancel, fileArg));
        b.setNeutralButton(R.string.mselect_inv, (DialogInterface.OnClickListener)null);
        AlertDialog alert = b.create();
        alert.setOnShowListener(new SignatureDialogShowListener(alert, context));
        alert.show();
    }

    public static void saveAppIcon(Context context, FileEntry mEntry, Drawable mIcon, File file) {
        // Either an entry or an icon is enough; the error appears only when both are null.
        if((mEntry == null) && mIcon == null) {
            Toaster.showMessage(context, context.getString(R.string.error));
            return;
        }
        PreviewTask task = new PreviewTask(context);
        task.setSource(mIcon, file);
        try {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new FileEntry[] {mEntry});
        } catch(RejectedExecutionException e) {
            Toaster.showResource(context, R.string.error_try_again);
        }
    }

    public static void showSignatureDialog(Context context, int[] params, Runnable onOK, Runnable onCancel) {
        FileUtils.showSignatureDialog(context, params, onOK, onCancel, false, 0, false);
    }

    public static void showSignatureDialog(Context context, int[] params, Runnable onOK, Runnable onCancel, boolean noneOption) {
        FileUtils.showSignatureDialog(context, params, onOK, onCancel, noneOption, 0, false);
    }

    public static void showSignatureDialog(Context context, final int[] params, final Runnable onOK, final Runnable onCancel, boolean noneOption, int modeParam, boolean encMode) {
        View dialogLayout = LayoutInflater.from(context).inflate(R.layout.sign, null);
        LinearLayout toolLayout = dialogLayout.findViewById(R.id.signLinearLayout1);
        String aapt2Label = context.getString(R.string.use_aapt2);
        RadioButton btn = dialogLayout.findViewById(R.id.signRadioButton1);
        final RadioButton btn2 = dialogLayout.findViewById(R.id.signRadioButton2);
        final CheckBox cb = dialogLayout.findViewById(R.id.signCheckBox1);
        btn.setText(aapt2Label.replace("aapt2", "aapt"));
        btn2.setText(aapt2Label);
        btn2.setChecked(AppSettings.useAapt2);
        if(noneOption) {
            toolLayout.setVisibility(View.VISIBLE);
        } else {
            toolLayout.setVisibility(View.GONE);
        }
        // The check box writes params[2], so it is shown only when the array has exactly that
        // slot.
        if(encMode && params.length == 3) {
            cb.setVisibility(View.VISIBLE);
            cb.setOnClickListener(new CheckBoxStateListener(cb, params));
        } else {
            cb.setVisibility(View.GONE);
        }
        String[] keys = context.getResources().getStringArray(R.array.keys);
        Spinner spinner = dialogLayout.findViewById(R.id.signSpinner1);
        int prefSelection = AppSettings.getPrefInt(context, "selected_signature", 1);
        boolean useCustomFile = AppSettings.getPrefBoolean(context, "custom_signature_file", false);
        String[] femaleNouns = null;
        // A third spinner entry exists only when params[1] is 3 and a custom signature file is
        // enabled; otherwise the list holds two entries.
        int count = (params[1] == 3 && useCustomFile) ? 3 : 2;
        femaleNouns = new String[count];
        if(params[1] != 2) {
            femaleNouns[0] = context.getString(R.string.not_sign);
            femaleNouns[1] = (String) context.getString(R.string.default_signature_file) + " (" + AppSettings.defaultKey + ")";
            if(useCustomFile) {
                femaleNouns[2] = context.getString(R.string.custom_signature_file);
            } else if(prefSelection > 1) {
                prefSelection = 1;
            }
        } else {
            // Mode 2 has no "not sign" entry, so the stored index shifts down by one: a stored 2
            // (custom file) becomes 1, and a stored 0 stays 0.
            prefSelection -= prefSelection > 0 ? 1 : 0;
            femaleNouns[0] = (String) context.getString(R.string.default_signature_file) + " (" + AppSettings.defaultKey + ")";
            femaleNouns[1] = context.getString(R.string.custom_signature_file);
        }
        spinner.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, femaleNouns));
        spinner.setSelection(prefSelection);
        spinner.setOnLongClickListener(new DefaultKeyLongClickListener(keys, context, spinner, femaleNouns));
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
            .setView(dialogLayout)
            .setTitle(noneOption ? R.string.mantisplit : R.string.signature_file)
            .setCancelable(true)
            .setNegativeButton(R.string.cancel, new PostRunClickListener(onCancel))
            .setPositiveButton(R.string.mselect, new SignatureSaveClickListener(params, spinner, context, noneOption, btn2, onOK));
        // The neutral button exists only for a positive mode; its handler is attached when the
        // dialog shows.
        if(modeParam > 0) {
            builder.setNeutralButton(R.string.settings, null);
        }
        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new ActionOnShowListener(modeParam, dialog, context));
        dialog.setOnCancelListener(new CancelRunnableListener(onCancel));
        dialog.show();
        // The notice appears on top of the encryption signing dialog until "not remind" sets the
        // preference to false.
        if(modeParam == 3 && AppSettings.getPrefBoolean(context, "encript_notice_dialog", true)) {
            AlertDialog alert = new AlertDialog.Builder(context)
                .setTitle(R.string.attention)
                .setMessage(R.string.encript_notice)
                .setPositiveButton(R.string.close_cur, null)
                .setNeutralButton(R.string.not_remind, new DisableEncryptNoticeListener(context))
                .create();
            alert.show();
        }
    }

    public static void shareFiles(Context context, File[] files) {
        Uri fileUri;
        try {
            Intent intent = new Intent();
            // Folders are left out of a multi-file share; if none remain, nothing is sent.
            if(files.length > 1) {
                ArrayList<Uri> uris = new ArrayList<Uri>();
                for(int i = 0; i < files.length; ++i) {
                    File mFile = files[i];
                    if(!mFile.isDirectory()) {
                        uris.add(FileUtils.getFileUri(context, mFile));
                    }
                }
                if(uris.isEmpty()) {
                    Toaster.showMessage(context, context.getString(R.string.errorf, "files list is empty"));
                    return;
                }
                intent.setType("*/*");
                intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            } else {
                // An empty array fails at files[0] and ends in the catch below as an error
                // message.
                fileUri = FileUtils.getFileUri(context, files[0]);
                String mimeType = FileUtils.getMimeType(fileUri.toString());
                intent.setType(!Toaster.isBlank(mimeType) && !mimeType.equals("application/octet-stream") && AppSettings.getPrefBoolean(context, "share_type", true) ? mimeType : "*/*");
                intent.putExtra(Intent.EXTRA_STREAM, fileUri);
                intent.setAction(Intent.ACTION_SEND);
            }
            // New-task flag lets the chooser start from a non-activity context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            context.startActivity(Intent.createChooser(intent, context.getString(R.string.sharing_file)));
        } catch(Exception e) {
            Toaster.showMessage(context, context.getString(R.string.errorf, e.getMessage()));
        }
    }

    public static void confirmDelete(Context context, File[] selectedFiles, FileBrowser listFragment) {
        String names = "";
        for(int pos = 0; pos < selectedFiles.length; ++pos) {
            if(pos > 0) {
                names += ", ";
            }
            names += selectedFiles[pos].getName();
        }
        // The count is appended only for more than one file, e.g. " (3)" for three.
        String title = (String) context.getString(R.string.delete) + ((selectedFiles.length > 1) ? " (" + selectedFiles.length + ")" : "");
        new AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(names)
            .setPositiveButton(R.string.ok, new DeleteConfirmListener(context, listFragment, selectedFiles))
            .setNegativeButton(R.string.cancel, null)
            .show();
    }

    public static void showFileMenu(View anchor, File file, FileBrowser listFragment) {
        Menu menu = PopupMenuHelper.showPopupMenu(anchor, R.menu.keystore, new SignatureOptionListener(file, listFragment));
        MenuItem item = menu.findItem(R.id.convert_jks);
        // The JKS conversion item is hidden for .pk8 keys.
        item.setVisible(!file.getName().toLowerCase().endsWith(".pk8"));
    }

    public static void handleFileClick(final File file, final View anchor, final FileBrowser listFragment) {
        Context context = anchor.getContext();
        String name = file.getName().toLowerCase();
        if(name.equalsIgnoreCase("Apktool_M.backup")) {
            Class<?> restoreActivity;
            try {
                restoreActivity = Class.forName("ru.solranor.apktoom.SettingActivity");
            } catch(ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            Intent intent = new Intent(context, restoreActivity);
            intent.putExtra("backup_file", file.getAbsolutePath());
            context.startActivity(intent);
        } else if(!name.endsWith(".mp3") && !name.endsWith(".wav") && !name.endsWith(".ogg") && !name.endsWith(".amr") && !name.endsWith(".awb")) {
            if(!name.endsWith(".apks") && !name.endsWith(".zip") && !name.endsWith(".jar") && !name.endsWith(".hwt") && !name.endsWith(".xapk") && !name.endsWith(".aab")) {
                if(name.endsWith(".apk")) {
                    FileUtils.populateApkMenu(file, anchor, listFragment);
                } else if(name.endsWith(".dex")) {
                    FileUtils.showDexMenu(file, anchor, listFragment);
                } else if(name.endsWith(".apkm")) {
                    FileUtils.showApkMenu(file, anchor, listFragment);
                } else if(name.endsWith(".bak")) {
                    FileUtils.showRenameDialog(context, listFragment, file);
                } else if(name.endsWith(".mtd") || name.endsWith(".amd")) {
                    FileUtils.showDictMenu(file, anchor, listFragment);
                } else if(name.endsWith(".ttf") || name.endsWith(".otf")) {
                    FileUtils.viewFont(context, file);
                } else if(name.endsWith(".jks") || name.endsWith(".keystore") || name.endsWith(".key") || name.endsWith(".pk8")) {
                    // A .pk8 key is only usable together with its .x509.pem certificate
                    if(name.endsWith(".pk8") && !new File(String.valueOf(file.getAbsolutePath().substring(0, file.getAbsolutePath().length() - 3)) + "x509.pem").isFile()) {
                        FileUtils.openFile(context, file);
                        return;
                    }
                    FileUtils.showFileMenu(anchor, file, listFragment);
                } else {
                    String[] images = FileUtils.IMAGE_EXTENSIONS;
                    for(int i = 0; i < images.length; ++i) {
                        String ext = images[i];
                        if(name.endsWith("." + ext)) {
                            Class<?> previewActivity = null;
                            try {
                                previewActivity = Class.forName("ru.solranor.apktoom.PreviewActivity");
                            } catch(ClassNotFoundException e) {
                                throw new NoClassDefFoundError(e.getMessage());
                            }
                            Intent intent = new Intent(context, previewActivity);
                            intent.putExtra("data", file.getAbsolutePath());
                            // Result code 1013 identifies the image preview when it returns.
                            MainActivity.applyTheme().startActivityForResult(intent, 1013);
                            return;
                        }
                    }
                    // Anything not matched above is handed to the generic opener.
                    FileUtils.openFile(context, file);
                }
            } else {
                // All archive-like types share the multi-APK menu.
                FileUtils.populateApksMenu(file, anchor, listFragment);
            }
        } else {
            new AudioPlayerDialog(context, file).showDialog();
        }
    }


    public static boolean copyFile(File source, File destination) {
        return FileUtils.copyFile(source, destination, false);
    }

    public static boolean copyFile(File source, File destination, boolean isRes) {
        // Resource files are merged into the destination rather than copied byte for byte.
        if(isRes) {
            return FileUtils.mergeValuesFile(source, destination);
        }
        boolean ok = false;
        try {
            InputStream is = new FileInputStream(source);
            OutputStream os = new FileOutputStream(destination);
            byte[] buf = new byte[Constants.bufferSize()];
            int len;
            while((len = is.read(buf)) != -1) {
                os.write(buf, 0, len);
            }
            is.close();
            os.flush();
            os.close();
            // True only when every byte was written and both streams closed; any exception yields
            // false.
            ok = true;
        }
        catch(FileNotFoundException e) {
        }
        catch(Exception e) {
        }
        return ok;
    }

    public static boolean copyDirectory(File srcDir, File dstDir, boolean overwrite, boolean compare) throws Exception {
        dstDir.mkdirs();
        File[] children = srcDir.listFiles();
        for(int i=0; i < children.length; i++) {
            File file=children[i];
            // Skips the destination itself so copying a folder into one of its own subfolders does
            // not copy the copy.
            if(!file.equals(dstDir)) {
                File destFile=new File(dstDir.getPath()+File.separatorChar+file.getName());
                if(file.isDirectory()) {
                    copyDirectory(file, destFile, overwrite, compare);
                }
                else {
                    if(destFile.exists()) {
                        // With compare set, an existing file is never overwritten: differing
                        // content is merged into it by MD5 mismatch, identical content is skipped.
                        if(compare) {
                            String toMd5 = FileUtils.computeFileHash(file.getAbsolutePath(), "MD5");
                            String fromMd5 = FileUtils.computeFileHash(destFile.getAbsolutePath(), "MD5");
                            if(!toMd5.equals(fromMd5)) {
                                ResourceUtils.mergeValuesFile(destFile, file, false);
                            }
                            continue;
                        } else if(!overwrite) {
                            continue;
                        }
                    } try {
                        InputStream in = new FileInputStream(file);
                        OutputStream out = new FileOutputStream(destFile);
                        f.a(in, out);
                        in.close();
                        out.close();
                    }
                    catch(IOException ioe) {
                        // Wraps the failure with the source path; the recursive result above is
                        // not used and this method returns true whenever no exception escapes.
                        throw new Exception("Could not copy file: "+file, ioe);
                    }
                }
            }
        }
        return true;
    }

    public static boolean hasSiblingNamed(File relativeFile, String path) {
        // Keeps only the last path segment, so "res/values/strings.xml" is looked up as
        // "strings.xml" next to relativeFile.
        int slash = path.lastIndexOf('/');
        if(slash >= 0) {
            path = path.substring(slash + 1);
        }
        File parent = relativeFile.getParentFile();
        File[] siblings = parent.listFiles((FilenameFilter) (new FileUtils.NameFilter(path)));
        // A folder that cannot be listed counts as having no such sibling.
        return siblings != null && siblings.length > 0;
    }

    public static boolean isPackageInstalled(String pkgname, PackageManager pm) {
        boolean z = false;
        try {
            pm.getPackageInfo(pkgname, 0);
            z = true;
        } catch(PackageManager.NameNotFoundException e) {
        }
        return z;
    }

    public static boolean isUnderAnyPath(String[] sdcardPaths, File file) {
        boolean ret = false;
        if(file != null) {
            if(sdcardPaths == null) {
                sdcardPaths = new String[] {Environmenu.getExternalStorageDirectory().getAbsolutePath()};
            }
            for(int i = 0; i < sdcardPaths.length; ++i) {
                String path = sdcardPaths[i];
                // Matching is a plain string prefix on the absolute path; a null path list means
                // only the external storage root is checked.
                if(file.getAbsolutePath().startsWith(path)) {
                    ret = true;
                    break;
                }
            }
        }
        return ret;
    }

    public static String[] getPackageVersionInfo(Context context, PackageInfo packageInfo, PackageManager pm) {
        String versionName, match = null;
        try {
            HashSet<Integer> installedApkSignatures = FileUtils.getPackageIds(context, packageInfo.packageName);
            HashSet<Integer> newApkSignatures = FileUtils.getSignatureHashes(context, packageInfo.applicationInfo.sourceDir);
            PackageInfo info = pm.getPackageInfo(packageInfo.packageName, 0);
            String matches = context.getString(R.string.matches);
            // A match needs both signature sets to be non-empty and every signature of the APK at
            // sourceDir to appear among those of the installed package.
            if(!installedApkSignatures.isEmpty() && !newApkSignatures.isEmpty() && installedApkSignatures.containsAll(newApkSignatures)) {
                match = matches;
            } else {
                match = context.getString(R.string.not_match);
            }
            // Gives e.g. "1.2(12)"; the method returns null when any step throws.
            versionName = info.versionName + "(" + info.versionCode + ")";
            return new String[] {versionName, match};
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static int countFiles(Context context, File directory, boolean isFiles) throws Exception {
        return FileUtils.countFiles(context, directory, isFiles, false);
    }

    public static int countFiles(Context context, File directory, boolean isFiles, boolean excludeFiles) throws Exception {
        int ret = 0;
        if(directory == null || !directory.exists() || !directory.isDirectory()) {
            // A null, missing or non-directory argument throws instead of returning 0.
            throw new Exception("error of counting, break");
        }
        File[] files = directory.listFiles(new VisibleFileFilter());
        // An unreadable directory outside the allowed set falls back to the mounted-directory
        // listing.
        if(files == null && !isInAllowedDirectory(context, directory)) {
            files = MountEntry.getMountedDirs(context, directory.getAbsolutePath(), AppSettings.hideFiles);
        }
        if(files == null || files.length == 0) {
            // Unreadable system folders count as holding one directory
            if((isFiles && directory.getAbsolutePath().equalsIgnoreCase(Environmenu.getExternalStorageDirectory().getAbsolutePath() + "/Android/data")) ||
               (isFiles && directory.getAbsolutePath().equalsIgnoreCase("/data/user/0"))) {
                ret = 1;
            }
            return ret;
        } else {
            for(int i = 0; i < files.length; ++i) {
                File child = files[i];
                // With isFiles true this counts child directories, with isFiles false it counts
                // everything else; for 2 folders and 3 files that gives 2 or 3.
                if(child.isDirectory() ? isFiles : !isFiles) {
                    ret += 1;
                }
                if(child.isDirectory()) {
                    if(excludeFiles) {
                        // Descends into subdirectories only when excludeFiles is set; otherwise
                        // only the direct children are counted.
                        ret += FileUtils.countFiles(context, child, isFiles, excludeFiles);
                    }
                }
            }
        }
        return ret;
    }

    public static String findAvailableName(Context context, String outputDirectory, String fileName, String extensionName, int unique) {
        String[] sourceName = FileUtils.getOutputNameAndExtension(fileName, extensionName);
        String out = null;
        // When overwriting is enabled the base name is returned without checking whether the file
        // exists.
        if(AppSettings.getPrefBoolean(context, "overwrite_apk", false)) {
            out = sourceName[0] + "." + sourceName[1];
        } else {
            try {
                String output = sourceName[0];
                // With "app" and "apk", tries "app.apk", then "app (1).apk", "app (2).apk" and so
                // on; each taken name adds one recursive call.
                if(unique > 0) {
                    output += " (" + unique + ")";
                }
                File preview = new File(outputDirectory + File.separator + output + "." + sourceName[1]);
                if(preview.exists()) {
                    out = FileUtils.findAvailableName(context, outputDirectory, fileName, extensionName, unique + 1);
                } else {
                    out = output + "." + sourceName[1];
                }
            }
            catch(Exception e) {
                e.printStackTrace();
                out = sourceName[0] + "." + sourceName[1];
            }
        }
        return out;
    }

}
