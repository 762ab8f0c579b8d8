/*
 * Installs a set of split APKs as one package. It overrides AbstractTask's whole-batch
 * processFiles rather than the per-file hook. With signAfter, each file is signed into a
 * "_sign"-suffixed sibling at minimum SDK level 14, and the unsigned original is deleted;
 * otherwise the inputs are installed as they are. PackageInstallHelper.installFiles receives the
 * resulting array, and a return of -1 counts as failure. onFinished posts an ongoing notification
 * before the base completion.
 */
package ru.solranor.apktoom.task;

import android.content.Context;

import java.io.File;

import ru.solranor.apktoom.R;
import ru.solranor.apktoom.fragment.apps.FileBrowser;
import ru.solranor.apktoom.service.OngoingNotifier;
import ru.solranor.apktoom.util.FileUtils;
import ru.solranor.apktoom.util.sai.PackageInstallHelper;

public class SplitInstallTask extends AbstractTask {
    private Context context;
    private ApkSignHelper signer;
    private File[] signedFiles;
    private boolean signAfter;
    private File outputDir;
    
    public SplitInstallTask(Context context, FileBrowser listener, ApkSignHelper signer, boolean signAfter) {
        super(context, listener);
        this.context = context;
        this.signer = signer;
        this.signAfter = signAfter;
    }

    @Override
    protected int getTitleResId() {
        return R.string.split_install;
    }
    
    public File signedFile(File f, String filename) {
        String parentDir = f.getParent();
        if (filename == null)
            filename = f.getName();
        // The available name is found in the source file's own directory, so signed splits sit
        // next to their originals.
        String newName = FileUtils.findAvailableName(context, parentDir, filename, "_sign", 0);
        return new File(parentDir, newName);
    }
    
    // AbstractTask
    
    @Override
    protected Boolean processFiles(File[] files) {
        // Taken from the first file before any deletion and used later in onFinished; an empty
        // array fails here with an index error.
        outputDir = files[0].getParentFile();
        if (signAfter) {
            info(R.string.sign_run_title, null);
            signedFiles = new File[files.length];
            for (int i=0; i < files.length; i++) {
                File fileFirst = files[i];
                File fileSecond = signedFile(files[i], files[i].getName());
                // The loop stops at the first signing failure, and installation is skipped.
                // Originals of the splits signed before that point have already been deleted.
                if (!signer.signApkWithLog(fileFirst, fileSecond, 14, this))
                    return new Boolean(false);
                signedFiles[i] = fileSecond;
                // The unsigned file is removed only after its signed copy exists, so each split
                // survives in one form or the other.
                files[i].delete();
            }
        } else {
            signedFiles = files;
        }
        info(R.string.split_install, null);
        PackageInstallHelper packageInstaller = new PackageInstallHelper(context);
        return new Boolean(packageInstaller.installFiles(signedFiles) != -1);
    }
    
    @Override
    protected boolean processFile(File file) { return true; }
    
    @Override
    protected void onFinished(Boolean success) {
        OngoingNotifier ongoing = new OngoingNotifier(context);
        // The fixed id 1010 and channel "split_installer" make repeated runs reuse one
        // notification slot and channel.
        ongoing.setNotificationId(1010);
        ongoing.setChannelId("split_installer");
        ongoing.createChannel(context.getText(R.string.split_install), context.getText(R.string.split_install_toast));
        ongoing.buildNotification(context.getString(R.string.app_name), context.getString(R.string.split_install_toast));
        a.d.f.a(outputDir);
        super.onFinished(success);
    }
    
    @Override
    protected boolean isNotifiable() { return false; }

}
