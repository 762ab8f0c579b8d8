/*
 * Splits the first selected APK into one APK per requested ABI. For each ABI it copies the archive
 * without the other ABIs' native libraries, aligns the copy to 4 bytes, and hands the aligned file
 * to Signer through RepackListener, which renames or signs it into a uniquely named output.
 * Outputs go beside the source, or into Prefs.outputDir when the source is not internal or the
 * all_to_out_dir preference is set.
 */
package ru.solranor.apktool.task;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import ru.solranor.apktool.fragment.apps.FileBrowser;
import ru.solranor.apktool.util.Buffers;
import ru.solranor.apktool.util.FileActions;
import ru.solranor.apktool.util.ManifestReader;
import ru.solranor.apktool.util.Prefs;
import ru.solranor.apktool.util.ZipAligner2;
import ru.solranor.apktoom.R;
import ru.solranor.zipalign.ZipAligner;

public class SplitArchTask extends FileTask {

    private Context context5;

    private FileBrowser fragment;

    private List<String> archs;

    private int mode;

    public SplitArchTask(Context ctx, FileBrowser fm, List<String> archs, int mode) {
        super(ctx, fm);
        this.context5 = ctx;
        this.fragment = fm;
        this.archs = archs;
        this.mode = mode;
    }

    @Override
    protected int getTitleResId() {
        return R.string.split_arch;
    }

    /**
     * Returns null after logging when the output directory is unset, cannot be created or is not a
     * directory, so the caller can stop.
     */
    private File outputFile(File f, String name, String arch) {
        String base = f.getParent();
        boolean fromExt = !FileActions.isInternal(context5, f);
        if (fromExt || Prefs.getBoolean(context5, "all_to_out_dir", false)) {
            base = Prefs.outputDir;
            if (base == null) {
                logError(R.string.output_directory_not_set);
                return null;
            }
            File outDir = new File(base);
            if (!outDir.exists() && !outDir.mkdirs()) {
                logError(R.string.output_directory_not_extsts, base);
                return null;
            }
            if (!outDir.isDirectory()) {
                logError(R.string.not_directory, base);
                return null;
            }
        }
        if (name == null) {
            name = f.getName();
        }
        // The "_" + arch suffix keeps outputs for different ABIs of the same source apart, for
        // example a name ending in _x86 for arch x86.
        String fn = FileActions.makeUniqueName(context5, base, name, "_" + arch, 0);
        return new File(base, fn);
    }

    private void copyZipForArch(String in, String out, String arch) throws IOException {
        ZipFile zipfile = new ZipFile(in);
        ZipAligner2 zos = null;
        BufferedInputStream bf = null;
        try {
            Enumeration<? extends ZipEntry> enumeration = zipfile.entries();
            zos = ZipAligner2.create(new FileOutputStream(out));
            byte[] buffer = new byte[Buffers.getSize()];
            while (enumeration.hasMoreElements()) {
                ZipEntry zipentry = (ZipEntry) enumeration.nextElement();
                // skip native libraries of all other ABIs
                if (zipentry.getName().startsWith("lib/") && !zipentry.getName().startsWith("lib/" + arch + "/")) {
                    // The trailing slash matters: for arch armeabi, lib/armeabi-v7a/a.so does not
                    // start with lib/armeabi/ and is skipped. Entries outside lib/, such as
                    // classes.dex, are always copied.
                    continue;
                }
                bf = new BufferedInputStream(zipfile.getInputStream(zipentry), buffer.length);
                ZipEntry zipCopy = new ZipEntry(zipentry.getName());
                // A stored entry is written raw, so its size and CRC must be set before
                // putNextEntry. The copy keeps it stored only when the source reports both;
                // otherwise the data is deflated.
                if ((zipentry.getMethod() == ZipEntry.STORED) && (zipentry.getCrc() >= 0) && (zipentry.getSize() >= 0)) {
                    zipCopy.setMethod(ZipEntry.STORED);
                    zipCopy.setSize(zipentry.getSize());
                    zipCopy.setCompressedSize(zipentry.getSize());
                    zipCopy.setCrc(zipentry.getCrc());
                } else {
                    zipCopy.setMethod(ZipEntry.DEFLATED);
                    // A compressed size of -1 leaves it unknown, so it is worked out while the
                    // entry is written instead of being taken from the source.
                    zipCopy.setCompressedSize(-1);
                }
                zos.putNextEntry(zipCopy);
                int n = 0;
                while (((n = bf.read(buffer)) != -1)) zos.write(buffer, 0, n);
                // Each entry's stream is closed and cleared here so the finally block only closes
                // a stream left open by a failed copy.
                bf.close();
                bf = null;
                zos.flush();
                zos.closeEntry();
            }
            zos.flush();
        } finally {
            // The nested finally closes the ZipFile even if closing the output throws.
            try {
                if (bf != null) bf.close();
                if (zos != null) zos.close();
            } finally {
                zipfile.close();
            }
        }
    }

    @Override
    protected boolean processFile(File f) {
        return true;
    }

    @Override
    protected Boolean processFiles(File[] files) {
        boolean ok = true;
        File[] tmp = new File[2];
        try {
            // Stays 14 when the manifest cannot be read; the value is later passed to
            // Signer.signApk.
            int minSdkVersion = 14;
            try {
                minSdkVersion = (new ManifestReader(files[0])).getMinSdkVersion();
            } catch (Exception e) {}
            // A failed ABI sets ok to false, but the loop moves on to the next one.
            for (String arch : archs) {
                File outFile = outputFile(files[0], null, arch);
                if (outFile == null) {
                    ok = false;
                    // Stops every remaining ABI, because they would share the same missing output
                    // directory.
                    return new Boolean(ok);
                }
                logInfo(R.string.mprocessing_file, outFile.getName());
                // Dot-prefixed, timestamped names beside the source keep the temporary files apart
                // from the source and from earlier runs.
                tmp[0] = new File(files[0].getParentFile(), ".split_unsigned_" + System.currentTimeMillis() + "_" + files[0].getName());
                tmp[1] = new File(files[0].getParentFile(), ".split_repacked_" + System.currentTimeMillis() + "_" + files[0].getName());
                boolean o = true;
                try {
                    copyZipForArch(files[0].getAbsolutePath(), tmp[1].getAbsolutePath(), arch);
                    // align returns true when it failed, like zipalign's exit status.
                    o = !ZipAligner.align(tmp[1].getAbsolutePath(), tmp[0].getAbsolutePath(), 4, true);
                } catch (Exception e) {
                    logError(R.string.errorf, e.getMessage());
                    o = false;
                }
                if (!o) {
                    ok = false;
                }
                // The unaligned copy is no longer needed once alignment has produced tmp[0] or
                // failed.
                if (tmp[1].exists()) tmp[1].delete();
                if (!o) continue;
                // RepackListener gets the tmp array itself, so it reads tmp[0] when onKeysLoaded
                // runs.
                Signer.loadKeys(context5, mode, new RepackListener(tmp, outFile, new int[]{minSdkVersion}));
                // The result location is the directory of the first output produced.
                if (getOutputFile() == null) setOutputFile(outFile.getParentFile());
            }
        } catch (OutOfMemoryError e) {
            logError(R.string.errorf, e.getMessage());
        } catch (Exception e) {
            logError(R.string.errorf, e.getMessage());
        } finally {
            // Deletes any temporary file still present, including tmp[0] if it was not renamed or
            // deleted.
            for (File file : tmp) {
                if (file != null && file.exists()) {
                    file.delete();
                }
            }
        }
        return new Boolean(ok);
    }

    @Override
    protected boolean shouldShowResult() {
        return true;
    }

    /**
     * minSdkVersion arrives as the first element of status. When ok is true, the aligned file is
     * moved to the target unchanged. Otherwise it is signed into the target and then deleted.
     */
    class RepackListener implements Signer.SignerCallback {

        private final File[] files;

        private final File target;

        private final int[] status;

        RepackListener(File[] files, File target, int[] status) {
            this.files = files;
            this.target = target;
            this.status = status;
        }

        @Override
        public void onKeysLoaded(Signer obj, boolean ok) {
            if (ok) {
                files[0].renameTo(target);
            } else {
                obj.signApk(files[0], target, status[0]);
                files[0].delete();
            }
        }
    }
}
