package ru.solranor.apktoom.task;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import ru.solranor.apktoom.R;
import ru.solranor.apktoom.fragment.apps.FileBrowser;
import ru.solranor.apktoom.util.AlignedZipOutputStream;
import ru.solranor.apktoom.util.AppSettings;
import ru.solranor.apktoom.util.Constants;
import ru.solranor.apktoom.util.FileUtils;
import ru.solranor.apktoom.util.ManifestParser;
import ru.solranor.apktoom.util.Toaster;

/**
 * UltraZip: repacks each APK with the strongest deflate level into "<name>_ultrazip.apk", aligns
 * the entries that stay stored, and signs the result as the signature dialog chose (mode, as in
 * ApkSignHelper.loadSigningKeys). keepStored comes from the dialog's check box left clear: entries
 * that the source keeps stored (resources.arsc, native libraries) stay stored; otherwise every
 * entry is deflated.
 */
public class SplitTask extends AbstractTask {

	private final Context context;

	private final int mode;

	private final boolean keepStored;

	public SplitTask(Context context, FileBrowser browser, int mode, boolean keepStored) {
		super(context, browser);
		this.context = context;
		this.mode = mode;
		this.keepStored = keepStored;
	}

	@Override
	protected int getTitleResId() {
		return R.string.ultrazip;
	}

	@Override
	protected boolean processFile(File apk) {
		info(R.string.mprocessing_file, apk.getName());
		File out = outputFile(apk);
		if (out == null) {
			return false;
		}
		int minSdk = 14;
		try {
			minSdk = Math.max(1, new ManifestParser(apk).getMinSdkVersion());
		} catch (Exception ignored) {}
		File packed = new File(out.getParentFile(), ".ultrazip_" + System.currentTimeMillis() + "_" + apk.getName());
		try {
			repack(apk, packed);
			info(R.string.text, apk.length() + " -> " + packed.length());
			SignStep sign = new SignStep(packed, out, minSdk);
			ApkSignHelper.loadSigningKeys(context, mode, sign);
			if (!sign.done) {
				return false;
			}
			setResultFile(getResultFile() == null ? out : out.getParentFile());
			info(R.string.successf, out.getAbsolutePath());
			return true;
		} catch (Exception e) {
			error(R.string.errorf, e.getMessage());
			return false;
		} catch (OutOfMemoryError e) {
			error(R.string.errorf, e.getMessage());
			return false;
		} finally {
			packed.delete();
		}
	}

	private void repack(File in, File out) throws IOException {
		ZipFile zip = new ZipFile(in);
		AlignedZipOutputStream zos;
		try {
			zos = AlignedZipOutputStream.create(new FileOutputStream(out));
		} catch (IOException e) {
			zip.close();
			throw e;
		}
		zos.setLevel(Deflater.BEST_COMPRESSION);
		byte[] buffer = new byte[Constants.bufferSize()];
		try {
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				// The old signature is left out; the signing step writes a new one.
				if (Toaster.isIgnoredEntry(entry.getName())) {
					continue;
				}
				ZipEntry copy = new ZipEntry(entry.getName());
				if (keepStored && entry.getMethod() == ZipEntry.STORED) {
					copy.setMethod(ZipEntry.STORED);
					copy.setSize(entry.getSize());
					copy.setCompressedSize(entry.getSize());
					copy.setCrc(entry.getCrc());
				} else {
					copy.setMethod(ZipEntry.DEFLATED);
				}
				zos.putNextEntry(copy);
				InputStream is = zip.getInputStream(entry);
				try {
					int n;
					while ((n = is.read(buffer)) != -1) {
						zos.write(buffer, 0, n);
					}
				} finally {
					is.close();
				}
				zos.closeEntry();
			}
		} finally {
			zos.close();
			zip.close();
		}
	}

	/**
	 * Next to the APK, or in the output directory when the APK's folder can't be written or
	 * "all_to_out_dir" is on. Null after logging when that directory is unusable.
	 */
	private File outputFile(File apk) {
		String dir = apk.getParent();
		if (!FileUtils.canModifyFile(context, apk) || AppSettings.getPrefBoolean(context, "all_to_out_dir", false)) {
			dir = AppSettings.outputDirectory;
			if (dir == null) {
				error(R.string.output_directory_not_set);
				return null;
			}
			File d = new File(dir);
			if (!d.exists() && !d.mkdirs()) {
				error(R.string.output_directory_not_extsts, dir);
				return null;
			}
			if (!d.isDirectory()) {
				error(R.string.not_directory, dir);
				return null;
			}
		}
		return new File(dir, FileUtils.findAvailableName(context, dir, apk.getName(), "_ultrazip", 0));
	}

	/**
	 * Runs inside loadSigningKeys once a key is loaded; not at all when loading failed (the helper
	 * shows that error itself).
	 */
	class SignStep implements ApkSignHelper.SignCallback {

		private final File packed;

		private final File out;

		private final int minSdk;

		boolean done;

		SignStep(File packed, File out, int minSdk) {
			this.packed = packed;
			this.out = out;
			this.minSdk = minSdk;
		}

		@Override
		public void onSigned(ApkSignHelper helper, boolean noSign) {
			// noSign: "not sign" was chosen, the repacked file is the result as it is.
			done = noSign ? packed.renameTo(out) : helper.signApkWithLog(packed, out, minSdk, SplitTask.this);
		}
	}
}
