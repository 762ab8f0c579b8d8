/*
 * Builds one APK per requested ABI from the first input file. Each copy drops native libraries of
 * other ABIs, is aligned to 4 bytes, and is then passed to the signing-key loader, whose callback
 * either renames the unsigned copy into place or signs it into the target. Temporary files sit
 * beside the input and are removed per ABI and again in the finally block. The result is false
 * when an output location cannot be resolved or when any ABI fails repacking or alignment.
 */
package ru.solranor.apktoom.task;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import ru.solranor.apktoom.R;
import ru.solranor.apktoom.fragment.apps.FileBrowser;
import ru.solranor.apktoom.util.AlignedZipOutputStream;
import ru.solranor.apktoom.util.AppSettings;
import ru.solranor.apktoom.util.Constants;
import ru.solranor.apktoom.util.FileUtils;
import ru.solranor.apktoom.util.ManifestParser;
import ru.solranor.zipalign.ZipAligner;

public class SplitArchTask extends AbstractTask {

    private Context context;

    private FileBrowser fragment;

    private List<String> archNames;

    /**
     * Signing mode handed to loadSigningKeys: 0 makes the callback rename instead of sign, and 2
     * uses the custom key from settings.
     */
    private int mode;

    public SplitArchTask(Context context, FileBrowser fragment, List<String> archNames, int signMode) {
        super(context, fragment);
        this.context = context;
        this.fragment = fragment;
        this.archNames = archNames;
        mode = signMode;
    }

    @Override
    protected int getTitleResId() {
        return R.string.split_arch;
    }

    /**
     * The name is the input's name (or outputName) with the suffix _ plus the ABI passed to
     * findAvailableName, e.g. _arm64-v8a. It goes to the output directory when the input's folder
     * cannot be modified or all_to_out_dir is set. Each failure reports an error and returns null,
     * which ends the whole task.
     */
    private File resolveOutputFile(File inputFile, String outputName, String archName) {
        String archFolder = null;
        String parentFolder = inputFile.getParent();
        boolean needOutputDir = !FileUtils.canModifyFile(context, inputFile) || AppSettings.getPrefBoolean(context, "all_to_out_dir", false);
        if (needOutputDir) {
            archFolder = AppSettings.outputDirectory;
            if (archFolder == null) {
                error(R.string.output_directory_not_set, new Object[0]);
                return null;
            }
            File outputDir = new File(archFolder);
            if (!outputDir.exists()) {
                boolean dirCreated = outputDir.mkdirs();
                if (!dirCreated) {
                    error(R.string.output_directory_not_extsts, archFolder);
                    return null;
                }
            }
            if (!outputDir.isDirectory()) {
                error(R.string.not_directory, archFolder);
                return null;
            }
            parentFolder = archFolder;
        }
        archFolder = outputName == null ? inputFile.getName() : outputName;
        String uniqueName = FileUtils.findAvailableName(context, parentFolder, archFolder, "_" + archName, 0);
        return new File(parentFolder, uniqueName);
    }

    /**
     * Copies every kept entry of zipPath into outputApk through an AlignedZipOutputStream, reusing
     * one buffer for all entries.
     */
    private void repackArchEntries(String zipPath, String outputApk, String archName) throws IOException {
        ZipFile zipFile = new ZipFile(zipPath);
        AlignedZipOutputStream out = null;
        try {
            Enumeration entries = zipFile.entries();
            out = AlignedZipOutputStream.create(new FileOutputStream(outputApk));
            byte[] buffer = new byte[Constants.getBufferSize()];
            while (entries.hasMoreElements()) {
                ZipEntry entry = (ZipEntry) entries.nextElement();
                // native libraries of other architectures are left out
                if (entry.getName().startsWith("lib/")) {
                    // The trailing slash makes the match exact: for archName x86,
                    // lib/x86/libfoo.so is kept and lib/x86_64/libfoo.so dropped.
                    boolean keep = entry.getName().startsWith("lib/" + archName + "/");
                    if (!keep) {
                        continue;
                    }
                }
                ZipEntry newEntry = new ZipEntry(entry.getName());
                long size = entry.getSize();
                long crc = entry.getCrc();
                // Compressed entries, and stored ones whose size or CRC is unknown (-1), are
                // written deflated; other stored entries stay stored with their size and CRC
                // copied.
                if (entry.getMethod() != 0 || crc < 0 || size < 0) {
                    newEntry.setMethod(8);
                    newEntry.setCompressedSize(-1);
                } else {
                    newEntry.setMethod(0);
                    newEntry.setSize(size);
                    newEntry.setCompressedSize(size);
                    newEntry.setCrc(crc);
                }
                out.putNextEntry(newEntry);
                BufferedInputStream inputStream = new BufferedInputStream(zipFile.getInputStream(entry), buffer.length);
                try {
                    while (true) {
                        int n = inputStream.read(buffer);
                        if (n == -1) {
                            break;
                        }
                        out.write(buffer, 0, n);
                    }
                } finally {
                    inputStream.close();
                }
                out.flush();
                out.closeEntry();
            }
            out.flush();
        } finally {
            // The nested finally closes the source zip even when closing the output throws.
            try {
                if (out != null) {
                    out.close();
                }
            } finally {
                zipFile.close();
            }
        }
    }

    @Override
    protected Boolean processFiles(File[] inputFiles) {
        Boolean result;
        File[] tempFiles = new File[2];
        int failCount = 0;
        ApkSignHelper.SignCallback callback = null;
        try {
            // Fallback used when the manifest cannot be parsed.
            int minSdk = 14;

            try {
                minSdk = new ManifestParser(inputFiles[0]).getMinSdkVersion();
            } catch (Exception e) {
                // keep the default min SDK
            }
            for (String archName : archNames) {
                File outputFile = resolveOutputFile(inputFiles[0], null, archName);
                if (outputFile == null) {
                    result = new Boolean(false);
                    return result;
                }

                info(R.string.mprocessing_file, outputFile.getName());
                // Timestamped hidden names beside the input: slot 0 is the aligned unsigned APK
                // the callback consumes, slot 1 the intermediate repack.
                tempFiles[0] = new File(inputFiles[0].getParentFile(), ".split_unsigned_" + System.currentTimeMillis() + "_" + inputFiles[0].getName());
                tempFiles[1] = new File(inputFiles[0].getParentFile(), ".split_repacked_" + System.currentTimeMillis() + "_" + inputFiles[0].getName());

                boolean success = false;
                try {
                    repackArchEntries(inputFiles[0].getAbsolutePath(), tempFiles[1].getAbsolutePath(), archName);
                    // Aligns to 4 bytes into the unsigned temp file; the repacked file is then no
                    // longer needed. align returns true when it failed, like zipalign's exit status.
                    success = !ZipAligner.align(tempFiles[1].getAbsolutePath(), tempFiles[0].getAbsolutePath(), 4, true);
                } catch (Exception e) {
                    error(R.string.errorf, e.getMessage());
                }

                // A failed ABI is counted and skipped, and the loop goes on with the remaining
                // ABIs.
                if (!success) {
                    failCount++;
                }
                if (tempFiles[1].exists()) {
                    tempFiles[1].delete();
                }
                if (!success) {
                    continue;
                }

                // Signing runs synchronously inside loadSigningKeys through this callback, which
                // renames or deletes tempFiles[0].
                callback = new ReplaceSignedCallback(tempFiles, outputFile, new int[]{minSdk});
                ApkSignHelper.loadSigningKeys(context, mode, callback);
                // The result points at the folder of the first output produced.
                if (getResultFile() == null) {
                    setResultFile(outputFile.getParentFile());
                }
            }
        } catch (OutOfMemoryError | Exception e) {
            error(R.string.errorf, e.getMessage());
        } finally {
            // Removes any temp files the last ABI left, including after the early return.
            for (File tf : tempFiles) {
                if (tf != null && tf.exists()) {
                    tf.delete();
                }
            }
        }

        result = new Boolean(failCount == 0);
        return result;
    }

    @Override
    protected boolean processFile(File file) {
        return true;
    }

    @Override
    protected boolean isNotifiable() {
        return true;
    }

    /**
     * errorCodes holds the one-element array carrying minSdk, which is passed to signApk.
     */
    class ReplaceSignedCallback implements ApkSignHelper.SignCallback {

        private final File[] outputs;

        private final File target;

        private final int[] errorCodes;

        ReplaceSignedCallback(File[] tempFiles, File targetFile, int[] minSdks) {
            outputs = tempFiles;
            target = targetFile;
            errorCodes = minSdks;
        }

        @Override
        public void onSigned(ApkSignHelper helper, boolean success) {
            // success is true when the task's mode is 0: the aligned unsigned file is moved onto
            // the target. Otherwise it is signed into the target and the temp file deleted.
            if (success) {
                outputs[0].renameTo(target);
            } else {
                helper.signApk(outputs[0], target, errorCodes[0]);
                outputs[0].delete();
            }
        }
    }
}
