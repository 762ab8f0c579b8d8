/*
 * Rebuilds an APK with aapt2, either to optimize it or to encrypt its resources, then aligns and
 * signs the result. processFile reads the input's minimum SDK and picks the output path through
 * makeOutputFile. When minimum or target SDK overrides are set, it first copies the archive
 * through rewriteZip, which edits AndroidManifest.xml via ManifestEditor. runAapt then writes a
 * temporary APK, ZipAligner aligns it, and ApkSignHelper.loadSigningKeys receives a FinishCallback
 * that produces the final file and deletes the aligned temp file. In encryption mode the
 * preference keys carry an "enc_" prefix.
 */
package ru.solranor.apktoom.task;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import ru.solranor.apktoom.MainActivity;
import ru.solranor.apktoom.R;
import ru.solranor.apktoom.util.AlignedZipOutputStream;
import ru.solranor.apktoom.util.AppSettings;
import ru.solranor.apktoom.util.AppUtils;
import ru.solranor.apktoom.util.CryptoUtils;
import ru.solranor.apktoom.util.FileUtils;
import ru.solranor.apktoom.util.ManifestParser;
import ru.solranor.zipalign.ZipAligner;

public class OptimizeTask extends AbstractTask {

	private Context context;
	/**
	 * Decryption key for encodedArgs and encodedFlags, taken from AppUtils.getExpectedSignature.
	 */
	private String key;
	/**
	 * Empty when optimizing and "enc_" when encrypting, so each mode keeps its own aapt2
	 * preferences.
	 */
	private String prefix;
    private boolean optimize;
    /**
     * Zero, the default, leaves the manifest's value as is; UsesSdkVisitor applies only positive
     * values.
     */
    private int minSdk;
    private int targetSdk;
	/**
	 * Passed unchanged to ApkSignHelper.loadSigningKeys.
	 */
	private int signMode;
	
	// Encoded aapt2 arguments; the second and third are only used for encryption
	private final String[] encodedArgs = new String[] {
		"XklGXV5ZTlA=", "HBRRW19cVUVFVxxLV0dcRUZWUx9fWF9RQA==", "HBRBXFxCQFBYH0NcQVtGQldQG0JQTVpH"
	};

	/**
	 * Decrypted with key in runAapt: the first entry precedes the density filter, the second
	 * precedes the configuration filter, and the third precedes the output path.
	 */
	private final String[] encodedFlags = new String[] {
		"HBRGVUFXUUEbVlRXQV1HWVFG", "HFo=", "HFY="
	};
	
    public OptimizeTask(Context cxt, boolean optimize, int signMode) {
        super(cxt, null);
        context = cxt;
        this.optimize = optimize;
        this.signMode = signMode;
		key = AppUtils.getExpectedSignature();
        if (this.optimize) prefix = "";
		else
			prefix = "enc_";
        // Both values are read once here, so preference changes made while the task runs do not
        // affect it.
        minSdk = AppSettings.getPrefInt(context, prefix + "aapt2_minSdk", 0);
        targetSdk = AppSettings.getPrefInt(context, prefix + "aapt2_targetSdk", 0);
    }

    @Override
    protected int getTitleResId() {
        return optimize ? R.string.moptimize2 : R.string.enc_res;
    }

    /**
     * The command is the aapt2 path, then the decrypted arguments, then the optional density and
     * configuration pairs, then the third flag with the output path, and finally the input path.
     * For example, optimizing with only densities enabled yields aapt2Path, argument 0, flag 0,
     * densities, flag 2, output, input.
     */
    private int runAapt(File inputFile, File outputFile) throws IOException, InterruptedException {
        List<String> cmd = new ArrayList<>();
        cmd.add(AppSettings.aapt2Path);
        for (int i = 0; i < encodedArgs.length; i++) {
            // When optimizing, arguments 1 and 2 are skipped; encrypting adds all three.
            if (!optimize || (i != 1 && i != 2))
                cmd.add(CryptoUtils.decrypt(encodedArgs[i], key));
        }

        String densityFilter = AppSettings.getPrefString(context, prefix + "aapt2_target_densities", "");
        String localesFilter = AppSettings.getPrefString(context, prefix + "aapt2_configurations_include", "");
        // Each filter is added only when its enable preference is on and its value is non-empty,
        // so an enabled but blank filter is ignored.
        if (AppSettings.getPrefBoolean(context, prefix + "aapt2_densities_enable", false) 
			&& !densityFilter.isEmpty()) {
            cmd.add(CryptoUtils.decrypt(encodedFlags[0], key));
            cmd.add(densityFilter);
        }
        if (AppSettings.getPrefBoolean(context, prefix + "aapt2_configurations_enable", false) 
			&& !localesFilter.isEmpty()) {
            cmd.add(CryptoUtils.decrypt(encodedFlags[1], key));
            cmd.add(localesFilter);
        }

        cmd.add(CryptoUtils.decrypt(encodedFlags[2], key));
        cmd.add(outputFile.getAbsolutePath());
        cmd.add(inputFile.getAbsolutePath());

        // Merging stderr into stdout lets the single read loop below collect all of aapt2's
        // output.
        Process process = new ProcessBuilder(cmd)
				.redirectErrorStream(true)
				.start();
        // The process output is read until it ends, and the exit code then comes from waitFor.

        InputStreamReader isr = new InputStreamReader(process.getInputStream());
        // Draining the output before waitFor keeps aapt2 from stalling on a full pipe; each line
        // is shown through message.
        BufferedReader br = new BufferedReader(isr);
        try {
            String line;
            while ( (line = br.readLine()) != null)
				message(R.string.text, new Object[]{line});
        } finally {
            // The reader is closed even if forwarding a line throws; a close failure is only
            // printed.
            try { br.close(); } catch (Exception e) { e.printStackTrace(); }
        }

        int exitCode = process.waitFor();
        return exitCode;
    }

    private File makeOutputFile(File inputFile, String providedName) {
        String dirPath = inputFile.getParent();
        // The result goes to AppSettings.outputDirectory when the input's folder cannot be
        // modified or the all_to_out_dir preference is on; otherwise it is placed beside the
        // input.
        boolean writeToOut = !FileUtils.canModifyFile(context, inputFile) 
			|| AppSettings.getPrefBoolean(context, "all_to_out_dir", false);
        
        if (writeToOut) {
            dirPath = AppSettings.outputDirectory;
            if (dirPath == null) {
                error(R.string.output_directory_not_set);
                return null;
            }
            File dirFile = new File(dirPath);
            if (!dirFile.exists() && !dirFile.mkdirs()) {
                error(R.string.output_directory_not_extsts, new Object[]{dirPath});
                return null;
            }
            if (!dirFile.isDirectory()) {
                error(R.string.not_directory, new Object[]{dirPath});
                return null;
            }
        }

        String baseName = providedName == null ? inputFile.getName() : providedName;
        String suffix = optimize ? "_optimized" : "_encrypted";
        // The suffix marks the mode, "_optimized" or "_encrypted"; FileUtils.findAvailableName
        // picks the final name from it.
        String uniqueName = FileUtils.findAvailableName(context, dirPath, baseName, suffix, 0);
        return new File(dirPath, uniqueName);
    }

    /**
     * Wraps each element visitor it returns in ElementVisitor, so names are checked only one level
     * below the outermost element.
     */
    class ManifestEditor extends c.a.a.c_2 {
        ManifestEditor(c.a.a.e_2 nv) {
            super(nv);
        }

        @Override
        public c.a.a.e_2 a(String ns, String name) {
            return new ElementVisitor(super.a(ns, name));
        }

        class ElementVisitor extends c.a.a.e_2 {
            ElementVisitor(c.a.a.e_2 nv) {
                super(nv);
            }

            @Override
            public c.a.a.e_2 a(String ns, String name) {
                // Names match case-insensitively; other children pass through unwrapped, and
                // nothing deeper is edited.
                if (name.equalsIgnoreCase("application"))
                    return new ApplicationVisitor(super.a(ns, name));
                if (name.equalsIgnoreCase("uses-sdk"))
                    return new UsesSdkVisitor(super.a(ns, name));
                return super.a(ns, name);
            }

            class ApplicationVisitor extends c.a.a.e_2 {
                ApplicationVisitor(c.a.a.e_2 nv) {
                    super(nv);
                }

                @Override
                public void a(String ns, String name, int resId, int type, Object obj) {
                    // A call named extractNativeLibs is not forwarded, so that value is dropped
                    // from the application element while all others are kept.
                    if (!name.equalsIgnoreCase("extractNativeLibs"))
                        super.a(ns, name, resId, type, obj);
                }
            }

            class UsesSdkVisitor extends c.a.a.e_2 {
                UsesSdkVisitor(c.a.a.e_2 nv) {
                    super(nv);
                }

                @Override
                public void a(String ns, String name, int resId, int type, Object obj) {
                    Object newValue = obj;
                    // For example, with minSdk 21 and targetSdk 0, minSdkVersion becomes 21 and
                    // targetSdkVersion keeps its original value.
                    if (name.equalsIgnoreCase("minSdkVersion") && minSdk > 0)
                        newValue = new Integer(minSdk);
                    else if (name.equalsIgnoreCase("targetSdkVersion") && targetSdk > 0)
                        newValue = new Integer(targetSdk);
                    super.a(ns, name, resId, type, newValue);
                }
            }
        }
    }

    private void transformXml(File inputXml, File outputXml) throws IOException {
        byte[] inputData = org.b.a.a.f.b(new FileInputStream(inputXml));
        // The reader drives ManifestEditor, which forwards to the writer; the writer's bytes are
        // then written to outputXml.
        c.a.a.b_2 reader = new c.a.a.b_2(inputData);
        c.a.a.d_2 writer = new c.a.a.d_2();
        reader.a(new ManifestEditor(writer));
        byte[] outputData = writer.b();
        FileOutputStream fos = new FileOutputStream(outputXml);
        fos.write(outputData);
        fos.close();
    }

    /**
     * Runs once signing keys are loaded; in either branch the temp file is deleted afterwards if
     * it still exists.
     */
    class FinishCallback implements ApkSignHelper.SignCallback {
        private final File tempFile;
        private final File outputFile;
        /**
         * One-element array filled in processFile; only index 0 is read.
         */
        private final int[] minSdks;

        FinishCallback(File tempFile, File finalOutput, int[] sdkVersions) {
            this.tempFile = tempFile;
            this.outputFile = finalOutput;
            this.minSdks = sdkVersions;
        }

        @Override
        public void onSigned(ApkSignHelper signer, boolean success) {
            if (success) {
                FileUtils.copyFile(tempFile, outputFile);
            } else {
                signer.signApk(tempFile, outputFile, minSdks[0]);
            }
            if (tempFile.exists()) tempFile.delete();
        }
    }

    /**
     * Copies every entry of the input zip into an AlignedZipOutputStream and replaces
     * AndroidManifest.xml with the output of transformXml. Both the zip file and the output stream
     * are closed in finally, even when copying fails.
     */
    private void rewriteZip(String inputPath, String outputPath) throws IOException {
        AlignedZipOutputStream zipOut = AlignedZipOutputStream.create(new FileOutputStream(outputPath));
        ZipFile zipFile = null;
        try {
        zipFile = new ZipFile(inputPath);
        Enumeration<? extends ZipEntry> entries = zipFile.entries();
        byte[] buffer = new byte[ru.solranor.apktoom.util.Constants.getBufferSize()];
        while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            String name = entry.getName();

            if ("AndroidManifest.xml".equals(name)) {
                // Extract, modify, and add
                File unchangedManifest = File.createTempFile("unchanged", ".xml");
                // The manifest is staged in a temp file because transformXml works on files; both
                // temp files are deleted after the new entry is written.
                BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(unchangedManifest), buffer.length);
                BufferedInputStream bis = new BufferedInputStream(zipFile.getInputStream(entry), buffer.length);
                int count;
                while ((count = bis.read(buffer)) != -1)
                    bos.write(buffer, 0, count);
                bos.flush();
                bos.close();
                bis.close();

                File changedManifest = File.createTempFile("changed", ".xml");
                // A failed transform is only printed, and the entry is still written from whatever
                // changedManifest holds.
                try {
                    transformXml(unchangedManifest, changedManifest);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                ZipEntry newEntry = new ZipEntry(name);
                newEntry.setMethod(ZipEntry.DEFLATED);
                // -1 leaves the compressed size unknown, so the stream determines it while writing
                // the deflated data.
                newEntry.setCompressedSize(-1);
                zipOut.putNextEntry(newEntry);

                bis = new BufferedInputStream(new FileInputStream(changedManifest), buffer.length);
                while ((count = bis.read(buffer)) != -1)
                    zipOut.write(buffer, 0, count);
                bis.close();
                zipOut.flush();
                zipOut.closeEntry();

                unchangedManifest.delete();
                changedManifest.delete();
            } else {
                // Copy entry
                ZipEntry newEntry = new ZipEntry(name);
                long size = entry.getSize();
                long crc = entry.getCrc();

                // A stored entry keeps its method only when both size and CRC are known, because a
                // stored zip entry must carry them before its data is written; every other entry
                // is recompressed with deflate.
                if (entry.getMethod() == ZipEntry.STORED && crc >= 0 && size >= 0) {
                    newEntry.setMethod(ZipEntry.STORED);
                    newEntry.setSize(size);
                    newEntry.setCompressedSize(size);
                    newEntry.setCrc(crc);
                } else {
                    newEntry.setMethod(ZipEntry.DEFLATED);
                    newEntry.setCompressedSize(-1);
                }

                zipOut.putNextEntry(newEntry);

                BufferedInputStream bis = new BufferedInputStream(zipFile.getInputStream(entry), buffer.length);
                int count;
                while ((count = bis.read(buffer)) != -1)
                    zipOut.write(buffer, 0, count);
                bis.close();
                zipOut.flush();
                zipOut.closeEntry();
            }
        }
        zipOut.flush();
        } finally {
        zipOut.close();
        if (zipFile != null) zipFile.close();
        }
    }

    @Override
    protected boolean processFile(File inputFile) {
        try {
            // A single-element array so the value can be handed to FinishCallback; if
            // ManifestParser throws, 14 is used.
            int minSdkContainer[] = new int[1];
            try {
                minSdkContainer[0] = new ManifestParser(inputFile).getMinSdkVersion();
            } catch (Exception e) {
                minSdkContainer[0] = 14;
            }

            File finalOutput = makeOutputFile(inputFile, null);
            if (finalOutput == null) return false;
            File optimizedApk = File.createTempFile("APKTOOL_M", ".opt");
            int exitCode = 0;

            // The manifest rewrite runs only when an SDK override is configured; otherwise aapt2
            // reads the input directly.
            if (minSdk > 0 || targetSdk > 0) {
                File modifiedInput = File.createTempFile("APKTOOL_M", ".mod");
                rewriteZip(inputFile.getAbsolutePath(), modifiedInput.getAbsolutePath());
                exitCode = runAapt(modifiedInput, optimizedApk);
                modifiedInput.delete();
            } else {
                exitCode = runAapt(inputFile, optimizedApk);
            }

            // A non-zero aapt2 exit code is reported as, for example, "code=1", and the temp
            // output is removed.
            if (exitCode != 0) {
                error(R.string.errorf, new Object[]{ "code=" + exitCode});
                optimizedApk.delete();
                return false;
            }

            File aligned = File.createTempFile("APKTOOL_M", null);
            // Aligns entries to 4-byte boundaries into a fresh temp file; the unaligned aapt2
            // output is deleted afterwards.
            ZipAligner.align(optimizedApk.getAbsolutePath(), aligned.getAbsolutePath(), 4, true);
            if (optimizedApk.exists()) optimizedApk.delete();
            // The final file is written by FinishCallback, not here; the result path and message
            // below name that file.
            ApkSignHelper.loadSigningKeys(context, signMode, new FinishCallback(aligned, finalOutput, minSdkContainer));
            setResultFile(finalOutput);
            if (optimize) info(R.string.moptimize_file, finalOutput.getAbsolutePath());
            else 
				info(R.string.enc_success, finalOutput.getAbsolutePath());
			
            return true;
        } catch (OutOfMemoryError e) {
            // OutOfMemoryError is an Error, not an Exception, so it needs its own catch to be
            // reported instead of escaping.
            error(R.string.errorf, new Object[]{ e.getMessage()});
        } catch (Exception e) {
            error(R.string.errorf, new Object[]{ e.getMessage()});
        }
        return false;
    }

    @Override
    protected void onFinished(Boolean result) {
        super.onFinished(result);
        MainActivity.getInstance().restoreTabs();
    }

    @Override
    protected boolean isNotifiable() {
        return true;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        info(R.string.mplease_wait, (Object) null);
    }
}
