/*
 * Rebuilds an APK entry by entry into a new ZIP, choosing for each entry whether to store or
 * deflate it, and can rewrite the extractNativeLibs attribute of the manifest's application
 * element on the way. processFile drives each source file: it reads the minimum SDK, picks the
 * output path, and runs repackZip, plus ZipAligner when enabled, into hidden intermediates beside
 * the output. It then hands a FinishCallback to ApkSignHelper, which renames or signs the
 * intermediate into the output. Settings read once in the constructor (extract mode, rules,
 * compress-all, zip-align) steer every file of the run. The manifest rewrite runs through nested
 * visitors that share a one-element flag array.
 */
package ru.solranor.apktoom.task;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import c.a.a.b_2;
import c.a.a.c_2;
import c.a.a.d_2;
import c.a.a.e_2;
import ru.solranor.apktoom.R;
import ru.solranor.apktoom.fragment.apps.FileBrowser;
import ru.solranor.apktoom.util.AlignedZipOutputStream;
import ru.solranor.apktoom.util.AppSettings;
import ru.solranor.apktoom.util.Constants;
import ru.solranor.apktoom.util.FileUtils;
import ru.solranor.apktoom.util.ManifestParser;
import ru.solranor.apktoom.util.Toaster;
import ru.solranor.zipalign.ZipAligner;

public class OptimizeTask2 extends AbstractTask {

	private Context context;

	private int mode;

	private FileBrowser listener;

	private boolean outputChanged;

	/**
	 * Read from optimization_senl, default 0: any value above 0 enables the manifest rewrite, with
	 * 1 setting extractNativeLibs true and 2 setting it false.
	 */
	private int extractMode;

	/**
	 * When true, entries stored uncompressed in the source are deflated too, unless a rule keeps
	 * them stored.
	 */
	private boolean compressAll;

	private boolean zipAlign;

	/**
	 * Case-insensitive regexes for entry names that must be written stored; an empty list turns
	 * the rule check off.
	 */
	private List<String> rules;

	public OptimizeTask2(Context context, FileBrowser listener, int mode) {
		super(context, listener);
		this.context = context;
		this.listener = listener;
		this.mode = mode;
		outputChanged = false;
		extractMode = AppSettings.getPrefInt(context, "optimization_senl", 0);
		// Must run after context is assigned above, since loadRules reads preferences through it.
		rules = loadRules();
		compressAll = AppSettings.getPrefBoolean(context, "optimization_over", false);
		zipAlign = AppSettings.getPrefBoolean(context, "optimization_za", true);
	}

	/**
	 * Writes beside the source unless the source can't be modified or all_to_out_dir is set; then
	 * the configured output directory is used and created if missing. Each failure is reported via
	 * error and yields null, which processFile treats as a failed file. Unlike PngQuantTask's
	 * version, a fresh name is always picked through findAvailableName with the _optimized
	 * argument, even when nothing is redirected.
	 */
	private File resolveOutputFile(File sourceFile, String outputName) {
		String outputDir = sourceFile.getParent();
		boolean needRedirect = !FileUtils.canModifyFile(context, sourceFile) || AppSettings.getPrefBoolean(context, "all_to_out_dir", false);
		if (needRedirect) {
			outputDir = AppSettings.outputDirectory;
			if (outputDir == null) {
				error(R.string.output_directory_not_set);
				return null;
			}
			File outDirFile = new File(outputDir);
			if (!outDirFile.exists() && !outDirFile.mkdirs()) {
				error(R.string.output_directory_not_extsts, outputDir);
				return null;
			}
			if (!outDirFile.isDirectory()) {
				error(R.string.not_directory, outputDir);
				return null;
			}
			outputChanged = !outputDir.equals(sourceFile.getParent());
		}
		String outputFileName = outputName != null ? outputName : sourceFile.getName();
		String finalName = FileUtils.findAvailableName(context, outputDir, outputFileName, "_optimized", 0);
		return new File(outputDir, finalName);
	}

	@Override
	protected int getTitleResId() {
		return R.string.moptimize;
	}

	// Returns false when no output file can be chosen or aligning failed. ZipAligner.align
	// returns true on failure, so past that point unsignedSuccess holds the failure flag.
	@Override
	protected boolean processFile(File sourceFile) {
		boolean unsignedSuccess = false;
		info(R.string.moptimize_file, sourceFile.getAbsolutePath());
		File alignedZipFile = null;
		File tempApkFile = null;
		File outputFile = null;
		try {
			// A one-element array so FinishCallback can read the value later; 14 is used whenever
			// ManifestParser throws.
			int[] minSdkVersion = new int[1];
			try {
				ManifestParser manifestParser = new ManifestParser(sourceFile);
				minSdkVersion[0] = manifestParser.getMinSdkVersion();
			} catch (Exception ignored) {
				minSdkVersion[0] = 14;
			}
			outputFile = resolveOutputFile(sourceFile, null);
			if (outputFile == null) {
				return unsignedSuccess;
			}
			// Both intermediates sit beside the output with a timestamp in the name, so repeated
			// runs do not reuse each other's files.
			alignedZipFile = new File(outputFile.getParentFile(), ".opt_unsigned_" + System.currentTimeMillis() + "_" + sourceFile.getName());
			tempApkFile = new File(outputFile.getParentFile(), ".opt_repacked_" + System.currentTimeMillis() + "_" + sourceFile.getName());
			try {
				// With alignment on, repacking goes to tempApkFile and the aligner copies it into
				// alignedZipFile with alignment 4; without it, repackZip writes alignedZipFile
				// directly and the failure flag stays false.
				if (zipAlign) {
					repackZip(sourceFile.getAbsolutePath(), tempApkFile.getAbsolutePath());
					info(R.string.mzipalign);
					unsignedSuccess = ZipAligner.align(tempApkFile.getAbsolutePath(), alignedZipFile.getAbsolutePath(), 4, true);
				} else {
					repackZip(sourceFile.getAbsolutePath(), alignedZipFile.getAbsolutePath());
					unsignedSuccess = false;
				}
			} catch (Exception e) {
				error(R.string.errorf, e.getMessage());
				unsignedSuccess = true;
			}
			// The repacked copy is only the aligner's input, so it is removed before signing
			// whether aligning worked or not.
			if (tempApkFile.exists()) {
				tempApkFile.delete();
			}
			if (unsignedSuccess) {
				return false;
			}
			// FinishCallback moves or signs alignedZipFile into outputFile using minSdkVersion[0].
			ApkSignHelper.loadSigningKeys(context, mode, new FinishCallback(alignedZipFile, outputFile, minSdkVersion));
			// When no result file is set yet, this output file is recorded; once a result exists,
			// it is replaced by the output's directory.
			if (getResultFile() == null) {
				setResultFile(outputFile);
			} else {
				setResultFile(outputFile.getParentFile());
			}
		} catch (OutOfMemoryError e) {
			error(R.string.errorf, e.getMessage());
		} catch (Exception e) {
			error(R.string.errorf, e.getMessage());
		} finally {
			if (alignedZipFile != null && alignedZipFile.exists()) {
				alignedZipFile.delete();
			}
			if (tempApkFile != null && tempApkFile.exists()) {
				tempApkFile.delete();
			}
		}
		message(R.string.text, "");
		return !unsignedSuccess;
	}

	@Override
	protected boolean isNotifiable() {
		return true;
	}

	/**
	 * Reads the optimization_rules preference, or Constants.DEFAULT_RULES when it is unset, and
	 * passes each element through Toaster.normalizeRule. Any exception returns the rules collected
	 * up to that point, so a bad setting can yield a partial or empty list.
	 */
	private List<String> loadRules() {
		List<String> rulesList = new ArrayList<>();
		String json = AppSettings.getPrefString(context, "optimization_rules", null);
		try {
			org.d.a_2 rulesArray;
			if (json == null) {
				rulesArray = new org.d.a_2(Constants.DEFAULT_RULES);
			} else {
				rulesArray = new org.d.a_2(json);
			}
			for (int i = 0; i < rulesArray.a(); i++) {
				rulesList.add(Toaster.normalizeRule(rulesArray.f(i)));
			}
			return rulesList;
		} catch (Exception e) {
			return rulesList;
		}
	}

	// Whether the entry matches one of the rules that keep it uncompressed.
	private boolean extractFile(String entryName) {
		if (!rules.isEmpty()) {
			for (String rule : rules) {
				try {
					if (Pattern.compile(rule, 2).matcher(entryName).matches()) {
						return true;
					}
				} catch (Exception ignored) {}
			}
			return false;
		}
		return false;
	}

	/**
	 * Copies the entries of inputPath into a new ZIP at outputPath in source order, dropping null
	 * names and those Toaster.isIgnoredEntry rejects. An entry is STORED (0) if a rule matches, or
	 * if the source stored it and compressAll is off; otherwise it is DEFLATED (8). For example, a
	 * source-stored entry with no matching rule stays stored with compressAll false but is
	 * deflated with it true. Both archives are closed in the finally block even when an entry
	 * fails.
	 */
	private void repackZip(String inputPath, String outputPath) throws IOException {
		AlignedZipOutputStream zipOut = AlignedZipOutputStream.create(new FileOutputStream(outputPath));
		ZipFile zipFile = null;
		try {
		zipFile = new ZipFile(inputPath);
		Enumeration<? extends ZipEntry> entries = zipFile.entries();
		byte[] buffer = new byte[Constants.bufferSize()];
		// Reused across entries; it is deleted after each use but keeps its last value, hence the
		// exists() check below.
		File tempFile = null;
		while (entries.hasMoreElements()) {
			ZipEntry entry = entries.nextElement();
			String entryName = entry.getName();
			BufferedInputStream inputStream;
			if (entryName != null && !Toaster.isIgnoredEntry(entryName)) {
				ZipEntry newEntry = new ZipEntry(entryName);
				// ZipEntry reports -1 for a size or CRC the archive does not provide; those cases
				// are handled below.
				long size = entry.getSize();
				long crc32 = entry.getCrc();
				// Exact, case-sensitive match, so only a root-level AndroidManifest.xml is
				// rewritten, and only when extractMode is above 0.
				if (extractMode > 0 && "AndroidManifest.xml".equals(entryName)) {
					// The manifest is copied out to a temp file first because rewriteManifest
					// works on files.
					File originalFile = File.createTempFile("unchanged", ".xml");
					BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(originalFile), buffer.length);
					BufferedInputStream bis = new BufferedInputStream(zipFile.getInputStream(entry), buffer.length);
					while (true) {
						int read = bis.read(buffer);
						if (read == -1) {
							break;
						}
						bos.write(buffer, 0, read);
					}
					bos.flush();
					bos.close();
					bis.close();
					File modifiedFile = File.createTempFile("changed", ".xml");
					try {
						rewriteManifest(originalFile, modifiedFile);
						info(R.string.text, "Removed \"android:extractNativeLibs\" in " + entryName);
					} catch (Exception e) {
						error(R.string.text, "Failed to removed \"android:extractNativeLibs\" in " + entryName);
						// If rewriting fails, the manifest is written back unchanged.
						modifiedFile.delete();
						modifiedFile = originalFile;
					}
					inputStream = new BufferedInputStream(new FileInputStream(modifiedFile), buffer.length);
					ZipEntry manifestEntry = new ZipEntry(entryName);
					// Same stored-or-deflated choice as for other entries, but size and crc32 are
					// recomputed from modifiedFile, since the rewrite changes the content and the
					// source entry's values no longer fit.
					if (extractFile(entryName) || entry.getMethod() == 0 && !compressAll) {
						info(R.string.text, "STORED: " + entryName);
						size = modifiedFile.length();
						BufferedInputStream stream = new BufferedInputStream(new FileInputStream(modifiedFile), buffer.length);
						crc32 = a.d.a_2.a(stream).getValue();
						stream.close();
						// STORED data is written as is, so compressed size equals size, and all
						// three values are set before putNextEntry.
						manifestEntry.setMethod(0);
						manifestEntry.setSize(size);
						manifestEntry.setCompressedSize(size);
						manifestEntry.setCrc(crc32);
					} else {
						// -1 marks the compressed size as unknown; it is only known after
						// deflating.
						manifestEntry.setCompressedSize(-1L);
						manifestEntry.setMethod(8);
					}
					zipOut.putNextEntry(manifestEntry);
					while (true) {
						int read = inputStream.read(buffer);
						if (read == -1) {
							break;
						}
						zipOut.write(buffer, 0, read);
					}
					inputStream.close();
					zipOut.flush();
					zipOut.closeEntry();
					// Both temp files are removed; when rewriting failed, modifiedFile and
					// originalFile are the same file.
					originalFile.delete();
					modifiedFile.delete();
				} else {
					if (extractFile(entryName)) {
						info(R.string.text, "STORED: " + entryName);
						if (size < 0 || crc32 < 0) {
							// Size or CRC unknown: unpack to a temporary file to compute them
							tempFile = File.createTempFile("APKTOOLM", ".optimize");
							BufferedInputStream bis = new BufferedInputStream(zipFile.getInputStream(entry), buffer.length);
							BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(tempFile), buffer.length);
							try {
								while (true) {
									int read = bis.read(buffer);
									if (read == -1) {
										break;
									}
									bos.write(buffer, 0, read);
								}
							} finally {
								bis.close();
								bos.close();
							}
							// size and crc32 come from the unpacked bytes, and the data is then
							// streamed from tempFile instead of the archive.
							size = tempFile.length();
							BufferedInputStream stream = new BufferedInputStream(new FileInputStream(tempFile), buffer.length);
							crc32 = a.d.a_2.a(stream).getValue();
							stream.close();
							inputStream = new BufferedInputStream(new FileInputStream(tempFile), buffer.length);
						} else {
							inputStream = new BufferedInputStream(zipFile.getInputStream(entry), buffer.length);
						}
						newEntry.setMethod(0);
						newEntry.setSize(size);
						newEntry.setCompressedSize(size);
						newEntry.setCrc(crc32);
					} else {
						// A source-stored entry keeps its stored form and reuses its recorded size
						// and CRC.
						if (entry.getMethod() == 0 && !compressAll) {
							info(R.string.text, "STORED: " + entryName);
							newEntry.setMethod(0);
							newEntry.setSize(size);
							newEntry.setCompressedSize(size);
							newEntry.setCrc(crc32);
							inputStream = new BufferedInputStream(zipFile.getInputStream(entry), buffer.length);
						} else {
							newEntry.setCompressedSize(-1L);
							newEntry.setMethod(8);
							inputStream = new BufferedInputStream(zipFile.getInputStream(entry), buffer.length);
						}
					}
					zipOut.putNextEntry(newEntry);
					while (true) {
						int read = inputStream.read(buffer);
						if (read == -1) {
							break;
						}
						zipOut.write(buffer, 0, read);
					}
					inputStream.close();
					zipOut.flush();
					zipOut.closeEntry();
					if (tempFile != null && tempFile.exists()) {
						tempFile.delete();
					}
				}
			}
		}
		zipOut.flush();
		} finally {
			zipOut.close();
			if (zipFile != null) zipFile.close();
		}
	}

	/**
	 * The one-element hasExtractNativeLibs array is shared by all three nested visitors, so the
	 * five-argument a can tell the no-argument a that the attribute was seen. reader.a receives
	 * the visitor chain whose innermost child is writer, and writer.b() supplies the bytes saved
	 * to outputFile.
	 */
	private void rewriteManifest(File inputFile, File outputFile) throws IOException {
		byte[] inputBytes = org.b.a.a.f.b(new FileInputStream(inputFile));
		boolean[] hasExtractNativeLibs = {false};
		b_2 reader = new b_2(inputBytes);
		d_2 writer = new d_2();
		ManifestVisitor visitor = new ManifestVisitor(writer, hasExtractNativeLibs);
		reader.a(visitor);
		byte[] outputBytes = writer.b();
		FileOutputStream fos = new FileOutputStream(outputFile);
		fos.write(outputBytes);
		fos.close();
	}

	/**
	 * Wraps each child returned by super.a in an ApplicationVisitor, handing it the same flag
	 * array.
	 */
	class ManifestVisitor extends c_2 {
		private final boolean[] hasExtractNativeLibs;

		ManifestVisitor(e_2 child, boolean[] hasExtractNativeLibs) {
			super(child);
			this.hasExtractNativeLibs = hasExtractNativeLibs;
		}

		@Override
		public e_2 a(String ns, String name) {
			return new ApplicationVisitor(super.a(ns, name), this.hasExtractNativeLibs);
		}

		class ApplicationVisitor extends e_2 {
			private final boolean[] hasExtractNativeLibs;

			ApplicationVisitor(e_2 child, boolean[] hasExtractNativeLibs) {
				super(child);
				this.hasExtractNativeLibs = hasExtractNativeLibs;
			}

			@Override
			public e_2 a(String ns, String name) {
				// Only an element named application, in any letter case, gets the
				// AttributeVisitor; other names pass through unchanged.
				if (name.equalsIgnoreCase("application")) {
					return new AttributeVisitor(super.a(ns, name), this.hasExtractNativeLibs);
				}
				return super.a(ns, name);
			}

			class AttributeVisitor extends e_2 {
				private final boolean[] hasExtractNativeLibs;

				AttributeVisitor(e_2 child, boolean[] hasExtractNativeLibs) {
					super(child);
					this.hasExtractNativeLibs = hasExtractNativeLibs;
				}

				// Adds the attribute when the application element does not declare it.
				@Override
				public void a() {
					// The shared flag is set by the five-argument a below; while it is false the
					// attribute is added. Its id comes from getIdentifier, which gives 0 when
					// nothing is found, and then falls back to android.R.attr.extractNativeLibs.
					if (!this.hasExtractNativeLibs[0]) {
						int attrId = OptimizeTask2.this.context.getResources().getIdentifier("extractNativeLibs", "attr", "android");
						if (attrId == 0) {
							attrId = android.R.attr.extractNativeLibs;
						}
						// Mode 2 writes 0 and other modes write 1; for modes 1 and 2 this matches
						// the value set in the rewrite below.
						int extractNativeLibs = OptimizeTask2.this.extractMode != 2 ? 1 : 0;
						super.a("http://schemas.android.com/apk/res/android", "extractNativeLibs", attrId, 18, extractNativeLibs);
					}
					super.a();
				}

				@Override
				public void a(String ns, String name, int resId, int type, Object value) {
					Object attrValue = value;
					// Any existing extractNativeLibs value, whatever its type, is replaced by a
					// Boolean: true for mode 1, false otherwise.
					if (name.equalsIgnoreCase("extractNativeLibs")) {
						attrValue = OptimizeTask2.this.extractMode == 1;
						this.hasExtractNativeLibs[0] = true;
					}
					super.a(ns, name, resId, type, attrValue);
				}
			}
		}
	}

	/**
	 * Holds the aligned intermediate and the final output for the signing step; sdkVersion is the
	 * array filled in processFile.
	 */
	class FinishCallback implements ApkSignHelper.SignCallback {
		private final File[] tempFiles;
		private final int[] sdkVersion;
		private final File outputFile;

		FinishCallback(File tempAligned, File outputFinal, int[] sdkVer) {
			this.tempFiles = new File[]{tempAligned, outputFinal};
			this.outputFile = outputFinal;
			this.sdkVersion = sdkVer;
		}

		@Override
		public void onSigned(ApkSignHelper helper, boolean signed) {
			// When signed is true the intermediate is moved into place unchanged; otherwise
			// helper.signApk writes the output from it with the minimum SDK, and the intermediate
			// is deleted afterwards.
			if (signed) {
				this.tempFiles[0].renameTo(this.outputFile);
			} else {
				helper.signApk(this.tempFiles[0], this.outputFile, this.sdkVersion[0]);
				this.tempFiles[0].delete();
			}
		}
	}
}
