/*
 * Copies every entry of an APK into a new archive, deflating or storing each one by user rules and
 * its original method, and can rewrite AndroidManifest.xml to set android:extractNativeLibs.
 * processFile resolves the output path and repacks into a hidden temporary file. When alignment is
 * on, it then aligns that file into a second temporary. The result goes to Signer through
 * OptimizeCallback, which either renames or signs it into the output. Preferences read once in the
 * constructor (manifest level, rules, overwrite, alignment) apply to every file this instance
 * processes.
 */
package ru.solranor.apktool.task;

import android.content.Context;
import android.os.Build;

import crc.util.CrcCalculator;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import ru.solranor.apktool.fragment.apps.FileBrowser;
import ru.solranor.apktool.util.Buffers;
import ru.solranor.apktool.util.FileActions;
import ru.solranor.apktool.util.ManifestReader;
import ru.solranor.apktool.util.Prefs;
import ru.solranor.apktool.util.Toaster;
import ru.solranor.apktool.util.ZipAligner2;
import ru.solranor.apktoom.R;
import ru.solranor.zipalign.ZipAligner;

public class ApkOptimizer extends FileTask {

	private Context context;
	private FileBrowser fragment;
	private int flags;
	private boolean outputChanged;
	/**
	 * 0 leaves the manifest untouched; 1 makes extractNativeLibs true and 2 makes it false, both
	 * when adding the attribute and when replacing an existing value.
	 */
	private int senlLevel;
	/**
	 * Regexes matched case-insensitively against whole entry names; any match forces the entry to
	 * be STORED.
	 */
	private List<String> rules;
	private boolean alignEnabled;
	/**
	 * When true, entries that were STORED in the input are deflated too, unless a rule keeps them
	 * stored.
	 */
	private boolean overwrite;

	public ApkOptimizer(Context context, FileBrowser fragment, int flags) {
		super(context, fragment);
		this.context = context;
		this.fragment = fragment;
		this.flags = flags;
		outputChanged = false;
		senlLevel = Prefs.getInt(context, "optimization_senl", 0);
		rules = loadRules();
		overwrite = Prefs.getBoolean(context, "optimization_over", false);
		alignEnabled = Prefs.getBoolean(context, "optimization_za", true);
	}	

	/**
	 * Output goes beside the input unless that location is not writable or all_to_out_dir is set;
	 * then Prefs.outputDir is used and created if absent. A null return follows a logged error and
	 * means the file is skipped. The name comes from add, or from the input when add is null, and
	 * FileActions makes it unique with an _optimized suffix.
	 */
	private File resolveOutput(File file, String add) {
		String dir = file.getParent();
		if (!FileActions.isWritable(context, file) || Prefs.getBoolean(context, "all_to_out_dir", false)) {
			dir = Prefs.outputDir;
			if (dir == null) {
				logError(R.string.output_directory_not_set);
				return null;
			}
			File out = new File(dir);
			if (!out.exists()) if (!out.mkdirs()) {
				logError(R.string.output_directory_not_extsts, new Object[] {
					dir
				});
				return null;
			}
			if (!out.isDirectory()) {
				logError(R.string.not_directory, new Object[] {
					dir
				});
				return null;
			}
			// Paths are compared as strings, so the same directory spelled differently still
			// counts as changed.
			outputChanged = !dir.equals(file.getParent());
		}
		String name = add == null ? file.getName(): add;
		name = FileActions.uniqueNameWithSuffix(context, dir, name, "_optimized", 0);
		return new File(dir, name);
	}

	/**
	 * Reads the whole input file, passes it through a ManifestRewriter and writes the rewritten
	 * bytes to outputFile. Exceptions propagate, and repackZip then falls back to the unchanged
	 * manifest.
	 */
	private void stripExtractNativeLibs(File inputFile, File outputFile) throws IOException {
		byte[] manifest = org.b.a.a.f.b(new FileInputStream(inputFile));
		// One flag array is shared by every nested visitor, so finding an existing
		// extractNativeLibs stops a second one from being added.
		final boolean[] patched = new boolean[]{false};
		c.a.a.b_2 cr = new c.a.a.b_2(manifest);
		c.a.a.d_2 cw = new c.a.a.d_2();
		cr.a(new ManifestRewriter(cw, patched));
		manifest = cw.b();
		FileOutputStream fos = new FileOutputStream(outputFile);
		fos.write(manifest);
		fos.close();
	}

	/**
	 * True when any rule matches the entire name, e.g. ".*\.so" matches "lib/arm64-v8a/libx.so"
	 * but "\.so" does not, since matches() needs the whole string. With no rules nothing is forced
	 * to STORED.
	 */
	private boolean extractFile(String file) {
		if (!rules.isEmpty()) {
			for(String rule: rules)
				try {
					// A rule that fails to compile is skipped instead of failing the entry.
					Pattern pattern = Pattern.compile(rule, Pattern.CASE_INSENSITIVE);
					Matcher match = pattern.matcher(file);
					if (match.matches()) return true;
				} catch (Exception e) {}
			return false;
		} else return false;
	}

	/**
	 * Streams each input entry into a new archive, choosing the method per entry. The output is
	 * closed in finally even when reading fails midway.
	 */
	private void repackZip(String input, String output) throws IOException {
		ZipAligner2 zos = ZipAligner2.create(new FileOutputStream(output));
		ZipFile zipFile = null;
		try {
		zipFile = new ZipFile(input);
		Enumeration<? extends ZipEntry> entries = zipFile.entries();
		byte buffer[] = new byte[Buffers.bufferSize()];
		File tempFile = null;
		while (entries.hasMoreElements()) {
			ZipEntry oldEntry = entries.nextElement();
			String file = oldEntry.getName();
			// Entries without a name or excluded by Toaster are dropped from the result.
			if (file == null || Toaster.isExcludedEntry(file)) continue;
			ZipEntry entry = new ZipEntry(file);
			long size = oldEntry.getSize();
			long crc = oldEntry.getCrc();
			// The manifest is handled only when senlLevel is above zero; it is copied to a temp
			// file because stripExtractNativeLibs works on files.
			if (senlLevel > 0 && "AndroidManifest.xml".equals(file)) {
				File notEdited = File.createTempFile("unchanged", ".xml");
				BufferedOutputStream bos0 = new BufferedOutputStream(new FileOutputStream(notEdited), buffer.length);
				BufferedInputStream bin0 = new BufferedInputStream(zipFile.getInputStream(oldEntry), buffer.length);
				int read;
				while ((read = bin0.read(buffer)) != -1) bos0.write(buffer, 0, read);
				bos0.flush();
				bos0.close();
				bin0.close();
				File edited = File.createTempFile("changed", ".xml");
				try {
					stripExtractNativeLibs(notEdited, edited);
					logInfo(R.string.text, "Removed \"android:extractNativeLibs\" in " + file);
				} catch (Exception e) {
					logError(R.string.text, "Failed to removed \"android:extractNativeLibs\" in " + file);
					edited.delete();
					edited = notEdited;
				}
				BufferedInputStream bin = new BufferedInputStream(new FileInputStream(edited), buffer.length);
				ZipEntry entry0 = new ZipEntry(file);
				if (!extractFile(file) && (oldEntry.getMethod() != ZipEntry.STORED || overwrite)) {
					entry0.setCompressedSize(-1);
					entry0.setMethod(ZipEntry.DEFLATED);
				} else {
					logInfo(R.string.text, "STORED: " + file);
					// Size and CRC come from the written file, because the rewrite changes the
					// manifest's length and contents.
					long size0 = edited.length();
					BufferedInputStream bin1 = new BufferedInputStream(new FileInputStream(edited), buffer.length);
					long crc0 = CrcCalculator.compute(bin1).getValue();
					bin1.close();
					entry0.setMethod(ZipEntry.STORED);
					entry0.setSize(size0);
					entry0.setCompressedSize(size0);
					entry0.setCrc(crc0);
				}
				zos.putNextEntry(entry0);
				while ((read = bin.read(buffer)) != -1) zos.write(buffer, 0, read);
				bin.close();
				zos.flush();
				zos.closeEntry();
				notEdited.delete();
				edited.delete();
				// Skips the generic copy below, which would add the manifest a second time.
				continue;
			}
			BufferedInputStream bin;
			if (extractFile(file)) {
				logInfo(R.string.text, "STORED: " + file);
				// ZipEntry reports -1 when size or CRC is unknown. The entry is then copied to a
				// temp file to measure both, since a STORED entry needs them before its data is
				// written.
				if (size < 0 || crc < 0) {
					tempFile = File.createTempFile("APKTOOLM", ".optimize");
					BufferedInputStream bis1 = new BufferedInputStream(zipFile.getInputStream(oldEntry), buffer.length);
					BufferedOutputStream bos1 = new BufferedOutputStream(new FileOutputStream(tempFile), buffer.length);
					try {
						int n;
						while ((n = bis1.read(buffer)) != -1) bos1.write(buffer, 0, n);
					} finally {
						bis1.close();
						bos1.close();
					}
					size = tempFile.length();
					BufferedInputStream bis2 = new BufferedInputStream(new FileInputStream(tempFile), buffer.length);
					crc = CrcCalculator.compute(bis2).getValue();
					bis2.close();
					bin = new BufferedInputStream(new FileInputStream(tempFile), buffer.length);
				} else bin = new BufferedInputStream(zipFile.getInputStream(oldEntry), buffer.length);
				entry.setMethod(ZipEntry.STORED);
				entry.setSize(size);
				entry.setCompressedSize(size);
				entry.setCrc(crc);
			} else if (oldEntry.getMethod() != ZipEntry.STORED || overwrite) {
				entry.setCompressedSize(-1);
				entry.setMethod(ZipEntry.DEFLATED);
				bin = new BufferedInputStream(zipFile.getInputStream(oldEntry), buffer.length);
			} else {
				logInfo(R.string.text, "STORED: " + file);
				entry.setMethod(ZipEntry.STORED);
				entry.setSize(size);
				entry.setCompressedSize(size);
				entry.setCrc(crc);
				bin = new BufferedInputStream(zipFile.getInputStream(oldEntry), buffer.length);
			}
			zos.putNextEntry(entry);
			int read;
			while ((read = bin.read(buffer)) != -1) zos.write(buffer, 0, read);
			bin.close();
			zos.flush();
			zos.closeEntry();
			// Removes the measuring copy once its data has been written.
			if (tempFile != null && tempFile.exists()) tempFile.delete();
		}
		zos.flush();
		} finally {
			zos.close();
			if (zipFile != null) zipFile.close();
		}
	}	

	/**
	 * Uses the saved optimization_rules string, or Buffers.defaultRules when none is saved, and
	 * converts each rule with Toaster.ruleToRegex. A parse error returns the rules gathered so
	 * far, possibly none.
	 */
	private List<String> loadRules() {
		List<String> list = new ArrayList<String>();
		String prefs = Prefs.getString(context, "optimization_rules", null);
		try {
			org.d.a_2 json = prefs == null ? new org.d.a_2(Buffers.defaultRules): new org.d.a_2(prefs);
			for(int i=0; i<json.a(); ++i)
				list.add(Toaster.ruleToRegex(json.f(i)));
			return list;
		} catch (Exception e) {
			return list;
		}
	}

	@Override
	protected int getTitleResId() {
		return R.string.moptimize;
	}

	@Override
	protected boolean shouldShowResult() {
		return true;
	}

	/**
	 * Repacks, optionally aligns, then signs one file. It returns false when the output cannot be
	 * resolved or repacking or alignment fails.
	 */
	@Override
	protected boolean processFile(File file) {
		logInfo(R.string.moptimize_file, file.getAbsolutePath());
		File outputFile = null;
		boolean aligned = false;
		File[] tempFiles = new File[2];
		try {
			final int[] minSdkVersion = new int[1];
			try {
				minSdkVersion[0] = new ManifestReader(file).getMinSdkVersion();
			} catch (Exception e) {
				// Without a readable minSdkVersion, signing assumes API 14.
				minSdkVersion[0] = Build.VERSION_CODES.ICE_CREAM_SANDWICH;
			}
			File out = resolveOutput(file, null);
			if (out == null) return false;
			// Hidden, timestamped temp names sit beside the output. [0] holds the final unsigned
			// archive for signing; [1] holds the unaligned repack.
			tempFiles[0] = new File(out.getParentFile(), "." + "opt_unsigned_" + System.currentTimeMillis() + "_" + file.getName());
			tempFiles[1] = new File(out.getParentFile(), "." + "opt_repacked_" + System.currentTimeMillis() + "_" + file.getName());
			// a failed repack is reported and the file is not signed
			try {
				if (alignEnabled) {
					repackZip(file.getAbsolutePath(), tempFiles[1].getAbsolutePath());
					logInfo(R.string.mzipalign);
					// Aligns entries to 4-byte boundaries while copying [1] into [0]; align returns true on failure.
					aligned = !ZipAligner.align(tempFiles[1].getAbsolutePath(), tempFiles[0].getAbsolutePath(), 4, true);
				} else {
					repackZip(file.getAbsolutePath(), tempFiles[0].getAbsolutePath());
					aligned = true;
				}
			} catch (Exception e) {
				logError(R.string.errorf, e.getMessage());
				aligned = false;
			}
			// Nothing is signed after a failure; finally removes whatever temporary files exist.
			if (!aligned) return false;
			// The unaligned repack is no longer needed once [0] holds the aligned copy.
			if (tempFiles[1].exists()) tempFiles[1].delete();
			outputFile = out;
			Signer.loadKeys(context, flags, new OptimizeCallback(tempFiles, outputFile, minSdkVersion));
			// The first success reports the file itself; later ones report its directory, so a
			// batch result points at the folder.
			if (getOutputFile() == null) setOutputFile(outputFile);
			else setOutputFile(outputFile.getParentFile());
		} catch (OutOfMemoryError e) {
			logError(R.string.errorf, e.getMessage());
		} catch (Exception e) {
			logError(R.string.errorf, e.getMessage());
		} finally {
			// Deletes both temporaries on every path, success or failure.
			for (int i=0; i<tempFiles.length; ++i) {
				if (tempFiles[i] != null && tempFiles[i].exists()) {
					tempFiles[i].delete();
				}
			}
		}
		logMessage(R.string.text, "");
		return aligned;
	}

	/**
	 * On an auto-sign result the unsigned archive is only renamed to the output. Otherwise signApk
	 * writes the signed output, using sizes[0] (the minSdkVersion from processFile), and the
	 * temporary is deleted.
	 */
	class OptimizeCallback implements Signer.SignerCallback {

		private final File[] files;
		private final File outputFile;
		private final int[] sizes;

		OptimizeCallback(File[] files, File outputFile, int[] sizes) {
			this.files = files;
			this.outputFile = outputFile;
			this.sizes = sizes;
		}

		@Override
		public void onKeysLoaded(Signer signer, boolean isAutoSign) {
			if (isAutoSign) {
				files[0].renameTo(outputFile);
			} else {
				signer.signApk(files[0], outputFile, sizes[0]);
				files[0].delete();
			}
		}

	}

	/**
	 * Wraps whatever super.a returns in an AttributeVisitor, which wraps the result for an element
	 * named application in an ApplicationVisitor. Only that innermost visitor changes any values.
	 */
	class ManifestRewriter extends c.a.a.c_2 {

		private final boolean[] manifestPatched;

		ManifestRewriter(c.a.a.e_2 cv, boolean[] patched) {
			super(cv);
			manifestPatched = patched;
		}

		@Override
		public c.a.a.e_2 a(String ns, String name) {
			return new AttributeVisitor(super.a(ns, name), manifestPatched);
		}

		class AttributeVisitor extends c.a.a.e_2 {

			private final boolean[] patched;

			AttributeVisitor(c.a.a.e_2 cv, boolean[] patched) {
				super(cv);
				this.patched = patched;
			}

			@Override
			public c.a.a.e_2 a(String ns, String name) {
				if (name.equalsIgnoreCase("application")) {
					return new ApplicationVisitor(super.a(ns, name), patched);
				} else {
					return super.a(ns, name);
				}
			}

			class ApplicationVisitor extends c.a.a.e_2 {

				private final boolean[] patched;

				ApplicationVisitor(c.a.a.e_2 cv, boolean[] patched) {
					super(cv);
					this.patched = patched;
				}

				@Override
				public void a() {
					if (!patched[0]) {
						// Looks up the platform attribute id at run time and uses the compiled
						// constant when the lookup returns 0.
						int id = context.getResources().getIdentifier("extractNativeLibs", "attr", "android");
						if (id == 0) id = android.R.attr.extractNativeLibs;
						boolean perform = senlLevel != 2;
						// 18 is the boolean resource value type
						super.a("http://schemas.android.com/apk/res/android", "extractNativeLibs",
							id, 18, new Integer(perform ? 1: 0)
						);
					}
					super.a();
				}

				/**
				 * Any existing extractNativeLibs on application is overwritten: true for level 1,
				 * false otherwise. It also marks the manifest patched so a() will not add it
				 * again.
				 */
				@Override
				public void a(String ns, String name, int resId, int type, Object value) {
					if (name.equalsIgnoreCase("extractNativeLibs")) {
						boolean perform = senlLevel == 1;
						value = new Boolean(perform);
						patched[0] = true;
					}
					super.a(ns, name, resId, type, value);
				}

			}

		}

	}

}
