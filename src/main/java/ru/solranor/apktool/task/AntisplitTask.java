/*
 * Merges decoded split APK directories into their base directory so they can be built as one APK.
 * processFile picks the base among the input folder's subdirectories. It folds each split's
 * apktool.json, renamed.json, dex files, public.xml ids and other subdirectories into the base,
 * repairs APKTOOL_DUMMY_ resources and strips split-install entries from the manifest. The
 * baseDir, splits, resources and processedCount fields are filled during processFile and read by
 * later steps, so those helpers depend on that call order. When the task ends, the source flag
 * decides whether the merged folder is copied out or signing keys are loaded and a BuildTask
 * builds it.
 */
package ru.solranor.apktool.task;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.d.b_2;
import org.d.c_2;

import ru.solranor.apktool.fragment.apps.FileBrowser;
import ru.solranor.apktool.util.ApkInfo;
import ru.solranor.apktool.util.FileActions;
import ru.solranor.apktool.util.Prefs;
import ru.solranor.apktool.util.ResourceEntry;
import ru.solranor.apktool.util.StringUtil;
import ru.solranor.apktool.util.res.JsonUtils;
import ru.solranor.apktool.util.res.ResourceUtils;
import ru.solranor.apktool.util.search.TextSearch;
import ru.solranor.apktoom.R;

public class AntisplitTask extends FileTask {

	private final int mode = 2;
	/**
	 * Comma-separated module names, starting at "base". collectSplit appends each feature split's
	 * name, e.g. base,feature1,feature2, and cleanManifest writes the list as the fused modules
	 * value. The order follows the directory listing.
	 */
	private String splits;
	/**
	 * When true, the merged folder is copied out and no build follows. It is set through
	 * setKillProtection and also controls the APK name suffix and whether results are shown.
	 */
	private boolean source;
	private int taskId;
	/**
	 * Number of resource and manifest files that fixDummyRefs rewrote, logged once all directories
	 * are done.
	 */
	private int processedCount;
	/**
	 * Set in processFile only after a base directory is found. extractFile and BuildCallback read
	 * it, so they must not run before that point.
	 */
	private File baseDir;
	private FileBrowser fragment;
	/**
	 * Public resource entries of the base merged with every participating split's entries.
	 * fixDummyRefs renames against this list and writePublicXml writes it back.
	 */
	private List<ResourceEntry> resources;
	private Context context7;

	public AntisplitTask(Context context, FileBrowser fragment, int id) {
		super(context, fragment);
		this.context7 = context;
		this.fragment = fragment;
		this.taskId = id;
		this.splits = "base";
		this.processedCount = 0;
		this.source = false;
		this.resources = new ArrayList<ResourceEntry>();
		// The task is marked running as soon as it is constructed; extractFile clears the flag on
		// a successful copy.
		FileTask.setRunning(true);
	}

	/**
	 * Copies the merged base directory to a fresh name two levels above baseDir, e.g. /w/app/base
	 * goes to /w/<outName>. Returns false when no output location can be resolved or both copy
	 * attempts fail.
	 */
	private boolean extractFile(String outName) {

		boolean success = false;

		File out = resolveOutputFile(baseDir.getParentFile().getParentFile().getAbsolutePath(), outName);

		if (out == null) 
			logError(R.string.text, context7.getString(R.string.error));
		else if (out.equals(baseDir) || FileActions.copyFile(baseDir, out, true) || FileActions.copyFile(baseDir, out)) {

			a.d.f.a(baseDir.getParentFile());
			FileTask.setRunning(false);
			setOutputFile(out);
			success = true;
		}

		return success;

	}

	/**
	 * Uses the configured output directory when the all_to_out_dir preference is on or
	 * fixedFileDir cannot be modified, and fixedFileDir otherwise. Returns null after a warning
	 * when the output directory is unset, cannot be created or is not a directory.
	 */
	private File resolveOutputFile(String fixedFileDir, String fileName) {

		final boolean alwaysSaveOut = Prefs.getBoolean(context7, "all_to_out_dir", false);
		final boolean canModify = FileActions.canModifyFile(context7, new File(fixedFileDir));
		final String outputDir;

		if (alwaysSaveOut || !canModify) {
			outputDir = Prefs.outputDir;
			if (outputDir == null) {
				logWarning(R.string.output_directory_not_set);
				return null;
			}
			File dir = new File(outputDir);
			if (!dir.exists()) {
				if (!dir.mkdirs()) {
					logWarning(R.string.output_directory_not_extsts, outputDir);
					return null;
				}
			}
			if (!dir.isDirectory()) {
				logWarning(R.string.not_directory, outputDir);
				return null;
			}
		} else outputDir = fixedFileDir;

		// A name not already taken in outputDir is requested, so no existing file there is
		// overwritten.
		String outName = FileActions.getUniqueFileName(context7, outputDir, fileName, "", 0, true);

		return new File(outputDir, outName);

	}

	@Override
	protected int getTitleResId() {
		return R.string.mmerge;
	}

	/**
	 * Removes split-install markers from the manifest text in place: the localeConfig attribute,
	 * isSplitRequired, and the vending splits, derived apk id and stamp source meta-data. The
	 * namespace prefix is read from the file, so the patterns match whatever prefix the manifest
	 * declares. Returns the localeConfig resource name, or null if there is none, so processFile
	 * can delete that xml.
	 */
	public String cleanManifest(File f, 
	final boolean isStandalone) {

		logInfo(R.string.mcleaning_manifest, (Object) null);

		String content = ResourceUtils.readFileUtf8(f);
		String app = ResourceUtils.findAndroidNamespace(content);

		String config = ResourceUtils.findLocaleConfig(content, app);
		if (config != null)
			content = ResourceUtils.regexReplace(content, "\\s+" + app + ":localeConfig=\"@xml/" + config + "\"", "");

		content = ResourceUtils.regexReplace(content, "\\s+" + app + ":isSplitRequired=\"(false|true)\"", "");

		content = ResourceUtils.regexReplace(content, "\\s+<meta-data\\s+" + app + ":name=\"com\\.android\\.vending\\.splits\\.required\"\\s+" + app + ":value=\"(false|true)\"\\s+/>", "");
		content = ResourceUtils.regexReplace(content, "\\s+<meta-data\\s+" + app + ":name=\"com\\.android\\.vending\\.splits\"\\s+" + app + ":(value|resource)=\"[^\"]+\"\\s+/>", "");

		content = ResourceUtils.regexReplace(content, "\\s+<meta-data\\s+" + app + ":name=\"com\\.android\\.vending\\.derived\\.apk\\.id\"\\s+" + app + ":value=\"\\d+\"\\s+/>", "");
		content = ResourceUtils.regexReplace(content, "\\s+<meta-data\\s+" + app + ":name=\"com\\.android\\.stamp\\.source\"\\s+" + app + ":value=\"[^\"]+\"\\s+/>", "");

		// When a feature split was found, the stamp type becomes STAMP_TYPE_STANDALONE_APK and a
		// fused modules entry listing splits is inserted just before </application>. Otherwise the
		// stamp type entry is removed.
		if (isStandalone) {
			content = ResourceUtils.regexReplace(content, "\\s+<meta-data\\s+" + app + ":name=\"com\\.android\\.stamp\\.type\"\\s+" + app + ":value=\"[^\"]+\"\\s+/>",
				"\n\t\t<meta-data " + app + ":name=\"com.android.stamp.type\" " + app + ":value=\"STAMP_TYPE_STANDALONE_APK\" />");

			content = ResourceUtils.regexReplace(content, "</application>",
				"\t<meta-data " + app + ":name=\"com\\.android\\.dynamic\\.apk\\.fused\\.modules\" " + app + ":value=\"" + splits + "\" />\n\t</application>");
		} else content = ResourceUtils.regexReplace(content, "\\s+<meta-data\\s+" + app + ":name=\"com\\.android\\.stamp\\.type\"\\s+" + app + ":value=\"[^\"]+\"\\s+/>", "");

		ResourceUtils.writeFileUtf8(f, content);

		return config;

	}

	/**
	 * Returns the first free name baseName+counter+extension in path, counting up by recursion; a
	 * counter of 0 means no number is added. Example: with classes2.dex and classes3.dex present,
	 * a call with counter 2 returns classes4.dex. On an exception it falls back to the bare name.
	 */
	public String uniqueName(String path, String baseName, String extension, int counter) {

		try {

			String finalBase = counter > 0 ? baseName + counter : baseName;

			return new File(path, finalBase + extension).exists() ? uniqueName(path, baseName, extension, counter + 1) : finalBase + extension;

		} catch (Exception e) {
			e.printStackTrace();
		}
		return baseName + extension;

	}

	/**
	 * Copies each classes*.dex file of a split into the base, and a name already taken in the base
	 * is renumbered through uniqueName starting at 2. Example: a base holding classes.dex and
	 * classes2.dex receives a split's classes.dex as classes3.dex. Nothing happens when both
	 * directories are the same or the split cannot be listed.
	 */
	public void copyDexFiles(File baseDir, File splitDir) {

		if (!baseDir.equals(splitDir)) {

			File[] dexFiles = splitDir.listFiles(new DexFilter());

			if (dexFiles != null) {

				for (int i = 0; i < dexFiles.length; i++) {
					File dex = dexFiles[i];
					File dexFileToWrite = new File(baseDir.getAbsolutePath() + "/" + dex.getName());

					if (dexFileToWrite.exists()) {
						String dexFileName = uniqueName(baseDir.getAbsolutePath(), "classes", ".dex", 2);
						dexFileToWrite = new File(baseDir.getAbsolutePath() + "/" + dexFileName);
					}
					FileActions.copyFile(dex, dexFileToWrite);
				}
			}
		}
	}

	/**
	 * Folds each non-base directory's apktool.json and renamed.json into the base copies in array
	 * order, then writes both with an indent of 2. A b_2 thrown while merging one split is ignored
	 * and skips the rest of that split's merge. A result that ends up null is not written.
	 */
	public void mergeJson(File baseDir, File[] splitDirs) {

		logInfo(R.string.mmerge_json, (Object) null);

		String baseJsonFilePath = baseDir.getAbsolutePath() + "/apktool.json";
		String baseUnknownFilePath = baseDir.getAbsolutePath() + "/" + "renamed.json";
		File baseJsonFile = new File(baseJsonFilePath);
		File baseUnknownFile = new File(baseUnknownFilePath);	
		c_2 baseJson = JsonUtils.readJsonObject(baseJsonFile);
		c_2 baseUnknownJson = JsonUtils.readJsonObject(baseUnknownFile);	
		for (int i = 0; i < splitDirs.length; i++) {

			File currentDir = splitDirs[i];

			if (!currentDir.equals(baseDir)) {

				String splitJsonFilePath = currentDir.getAbsolutePath() + "/apktool.json";
				String splitUnknownFilePath = currentDir.getAbsolutePath() + "/" + "renamed.json";
				File splitJsonFile = new File(splitJsonFilePath);
				File splitUnknownFile = new File(splitUnknownFilePath);	
				c_2 splitJson = JsonUtils.readJsonObject(splitJsonFile);
				c_2 splitUnknownJson = JsonUtils.readJsonObject(splitUnknownFile);
				try {

					// The key names are passed only to the apktool.json merge; renamed.json is
					// merged with none.
					baseJson = JsonUtils.mergeObjects(baseJson, splitJson, 
						new String[] {"PackageInfo", "sdkInfo", "sharedLibrary", "isFrameworkApk"});	
					baseUnknownJson = JsonUtils.mergeObjects(baseUnknownJson, splitUnknownJson, (String[]) null);
				} catch (b_2 e) {}
			}
		}

		if (baseJson != null) JsonUtils.writeJsonElement(baseJsonFile, baseJson, 2);
		if (baseUnknownJson != null) JsonUtils.writeJsonElement(baseUnknownFile, baseUnknownJson, 2);
	}

	/**
	 * Runs the whole merge on the subdirectories of sourceDir. Any Exception or OutOfMemoryError
	 * is logged and makes the result false, including when sourceDir cannot be listed.
	 */
	@Override
	protected boolean processFile(File sourceDir) {
		logInfo(R.string.text, context7.getString(R.string.mmerge));

		boolean success = true;
		try {

			InputDirFilter filter1 = new InputDirFilter();
			boolean isStandalone = false;

			File[] splitDirs = sourceDir.listFiles(filter1);

			File basePublicXml;

			File baseDirPath = null;
			File manifest;

			ArrayList<File> splitPublicXml = new ArrayList<File>();

			// If several directories pass isBaseDir, the last one listed becomes the base. Only
			// non-base directories that hold res/values/public.xml take part in the id merge and
			// dummy fixes. Every directory still feeds the json, dex and directory copies.
			for (int i = 0; i < splitDirs.length; i++) {

				File currentDir = splitDirs[i];
				File currentPublicXml = new File(currentDir.getAbsolutePath() + "/res/values/public.xml");
				// collectSplit runs for every directory so that all split names are gathered
				isStandalone = collectSplit(currentDir) || isStandalone;

				if (isBaseDir(currentDir)) {
					logInfo(R.string.mbase_dir, currentDir.getName());
					baseDirPath = currentDir;
				} else if (currentPublicXml.exists()) { 
					splitPublicXml.add(currentDir);
				}
			}

			// Without a base directory nothing is modified and the task fails.
			if (baseDirPath == null) {

				logError(R.string.text, "Base directory not found, exit!");
				success = false;
			}

			if (success) {

				baseDir = baseDirPath;

				basePublicXml = new File(baseDirPath.getAbsolutePath() + "/res/values/public.xml");	
				manifest = new File(baseDirPath.getAbsolutePath() + "/AndroidManifest.xml");	

				// Json, dex and public ids are all merged before any resource file is rewritten,
				// so fixDummyRefs works against the complete resources list.
				mergeJson(baseDirPath, splitDirs);

				for (int i = 0; i < splitDirs.length; i++) {
					copyDexFiles(baseDirPath, splitDirs[i]);
				}

				logInfo(R.string.mprepare, (Object) null);

				resources.addAll(ResourceUtils.parsePublicXml(basePublicXml));	

				for (File currentDir : splitPublicXml) {

					List<ResourceEntry> list = ResourceUtils.parsePublicXml(new File(currentDir.getAbsolutePath() + "/res/values/public.xml"));
					resources = ResourceUtils.mergeEntries(resources, list);	

				}

				// Dummy items are removed from every participating directory before any references
				// are renamed.
				unpackDummies(baseDirPath);
				for (File currentDir : splitPublicXml) unpackDummies(currentDir);
				fixDummyRefs(baseDirPath);
				for (File currentDir : splitPublicXml) fixDummyRefs(currentDir);
				logInfo(R.string.mprocessed, processedCount);

				// The splits xml name is looked up before cleanManifest rewrites the manifest. Its
				// res/xml file is deleted here, and the name is also passed to writePublicXml.
				String splitFile = ResourceUtils.findSplitsName(manifest);

				if (splitFile != null) {
					String splitPath = baseDirPath.getAbsolutePath() + "/res/xml/" + splitFile + ".xml";
					File splitXml = new File(splitPath);
					splitXml.delete();
				}

				// ApkInfo reads the APK expected next to the base directory under the directory's
				// name plus .apk, e.g. /w/app/base.apk for /w/app/base.
				ApkInfo apkInfo = new ApkInfo(context7, baseDirPath.getParent() + "/" + baseDirPath.getName() + ".apk");

				// The suffix from the suffix_apk preference, default _src, is used only when the
				// merged folder is to be copied out.
				String apkNameSuffix = source ?
					StringUtil.sanitizeFileName(Prefs.getString(context7, "suffix_apk", "_src")) : "";

				// This timestamped name is kept when ApkInfo is not valid. Otherwise the
				// apk_name_tpl template is filled from the APK info and sanitized.
				String apkName = "out_" + System.currentTimeMillis() + apkNameSuffix + ".apk";
				if (apkInfo.isValid()) {

					apkName = Prefs.getString(context7, "apk_name_tpl", "{LABEL}_v{VERSION}({CODE})");
					apkName = StringUtil.sanitizeFileName(StringUtil.formatName(apkInfo, apkName));
					apkName = apkName + apkNameSuffix + ".apk";

				}
				// Records the chosen apkFileName in apktool.json, lists the marker under
				// unknownFiles and copies the asset tpl/as.tpl into unknown/ as that file. Any
				// failure in this block is only a warning, and the merge goes on.
				try {

					File jsonFile = new File(baseDirPath.getAbsolutePath() + "/apktool.json");

					c_2 jsonRoot = JsonUtils.readJsonObject(jsonFile);
					c_2 filesObject = new c_2();

					jsonRoot.a("apkFileName", apkName);

					if (!jsonRoot.h("unknownFiles")) {

						filesObject = jsonRoot.e("unknownFiles");
					}

					// marker file added to the unknown files of the merged apk
					filesObject.a("ANTISPLIT_BY_APKTOOL_M.txt", "8");
					jsonRoot.a("unknownFiles", filesObject);

					AssetManager am = context7.getAssets();
					File d = new File(baseDirPath.getAbsolutePath() + "/unknown");
					if (!d.exists()) d.mkdir();
					File markerFile = new File(d, "ANTISPLIT_BY_APKTOOL_M.txt");

					InputStream is = am.open("tpl/as.tpl");
					// Both streams are closed in finally blocks, even when the copy throws.
					try {
						OutputStream os = new FileOutputStream(markerFile);
						try {
							org.b.a.a.f.a(is, os);
						} finally {
							os.close();
						}
					} finally {
						is.close();
					}

					JsonUtils.writeJsonElement(jsonFile, jsonRoot, 2);

				} catch (Exception e) {
					logWarning(R.string.text, e.toString());	
				}

				// Directories are copied after the dummy fixes, so the split files arrive in the
				// base already repaired.
				copyResources(baseDirPath, splitDirs);
				// The returned value is the localeConfig name; its res/xml file is deleted when
				// present.
				String stampType = cleanManifest(manifest, isStandalone);

				if (stampType != null) {

					File stampFile = new File(baseDirPath.getAbsolutePath() + "/res/xml/" + stampType + ".xml");
					if (stampFile.exists())	stampFile.delete();
				}

				// public.xml is written after copyResources, so the merged list replaces any
				// public.xml that a split's values copy may have placed there.
				ResourceUtils.writePublicXml(basePublicXml, resources, false, splitFile, stampType);	

				// In source mode the copy becomes the result. Its name is apkName with the .apk
				// extension removed and _src appended.
				if (source) success = extractFile(apkName.substring(0, apkName.length() - 4) + "_src");
			}		 
		} catch (OutOfMemoryError e) {
			logRecord(Level.SEVERE, e.getMessage(), e);

			success = false;
		} catch (Exception e) {
			logError(R.string.errorf, e.toString());
			success = false;
		}

		return success;
	}

	/**
	 * Copies every subdirectory except original from each non-base split into the same-named base
	 * directory, creating it if absent. A failure on one subdirectory is logged as a warning and
	 * the others still proceed.
	 */
	public void copyResources(File baseDir, File[] splitDirs) {

		OutputDirFilter filter2 = new OutputDirFilter();
		for (int j = 0; j < splitDirs.length; j++) {

			File currentDir = splitDirs[j];

			if (!currentDir.equals(baseDir)) {
				File[] subSplitDirs = currentDir.listFiles(filter2);

				if (subSplitDirs != null) {

					for (int k = 0; k < subSplitDirs.length; k++) {

						File out = subSplitDirs[k];

						try {
							if (!out.getName().equals("original")) {
								File outPath = new File(baseDir.getAbsolutePath() + "/" + out.getName());
								if (!outPath.exists()) outPath.mkdir();

								FileActions.copyDirectory(out, outPath, false, true);		
							}	
						} catch (Exception e) {
							logWarning(R.string.text, e.toString());
						}	    	   	
					}
				}
			}
		}		
	}

	/**
	 * In source mode the task only sends a notification, and only if build_notification is on.
	 * Otherwise a successful merge loads signing keys for taskId, and BuildCallback then builds
	 * baseDir; a failed merge starts nothing.
	 */
	@Override
	protected void finishTask(Boolean result) {
		super.finishTask(result);
		if (source) {
			if (Prefs.getBoolean(context7, "build_notification", true)) notifyResult((boolean) result);
		} else if (Boolean.TRUE.equals(result)) {
			long startTime = getStartTime();
			Signer.loadKeys(context7, taskId, new BuildCallback(startTime));
		}
	}

	/**
	 * Results are shown only in source mode, where the copied folder is the output.
	 */
	@Override
	protected boolean shouldShowResult() {
		return source;
	}

	/**
	 * A directory counts as the base when it holds AndroidManifest.xml and classes.dex. Its
	 * manifest must also carry neither a configForSplit attribute nor isFeatureSplit="true" under
	 * its android prefix.
	 */
	public boolean isBaseDir(File f) {

		boolean isBase;

		File manifestFile = new File(f.getAbsolutePath() + "/AndroidManifest.xml");
		File classesFile = new File(f.getAbsolutePath() + "/classes.dex");

		isBase = manifestFile.exists() && classesFile.exists();

		if (isBase) {

			String manifestContent = ResourceUtils.readFileUtf8(manifestFile);
			String app = ResourceUtils.findAndroidNamespace(manifestContent);

			Pattern configForSplit = Pattern.compile("\\s+configForSplit=\"[^\"]+\"");
			Matcher m = configForSplit.matcher(manifestContent);

			Pattern isFeatureSplit = Pattern.compile("\\s+" + app + ":isFeatureSplit=\"true\"");
			Matcher l = isFeatureSplit.matcher(manifestContent);

			isBase = !m.find() && !l.find();

		}
		return isBase;
	}

	/**
	 * Returns true when the manifest declares isFeatureSplit="true" and also has either
	 * configForSplit or a split name. Only in the split-name case is the name appended to splits,
	 * e.g. split="camera" turns base into base,camera. A directory without a manifest returns
	 * false.
	 */
	public boolean collectSplit(File f) {

		boolean isStandalone = false;

		File manifestFile = new File(f.getAbsolutePath() + "/AndroidManifest.xml");

		if (manifestFile.exists()) {

			String manifestContent = ResourceUtils.readFileUtf8(manifestFile);
			String app = ResourceUtils.findAndroidNamespace(manifestContent);

			Pattern isFeatureSplit = Pattern.compile("\\s+" + app + ":isFeatureSplit=\"true\"");
			Matcher m = isFeatureSplit.matcher(manifestContent);

			if (m.find()) {

				Pattern configForSplit = Pattern.compile("\\s+configForSplit=\"[^\"]+\"");
				Matcher j = configForSplit.matcher(manifestContent);

				if (j.find()) {
					isStandalone = true;		
				} else {

					Pattern splitName = Pattern.compile("\\s+split=\"([^\"]+)\"");
					Matcher k = splitName.matcher(manifestContent);

					if (k.find()) {
						splits = splits + "," + k.group(1);
						isStandalone = true;		
					}
				}		  		   
			}
		}

		return isStandalone;
	}

	/**
	 * Renames references in each .xml file under the split's res subdirectories that contains
	 * APKTOOL_DUMMY_, then strips the remaining dummy references and counts the file. An entry is
	 * skipped when it is marked skipped, or when it has no new name and the file uses no 0x-style
	 * dummy names. res must exist; otherwise listing it yields null and the loop throws.
	 */
	public void fixDummyRefs(File splitDir) {

		File manifest = new File(splitDir.getAbsolutePath() + "/AndroidManifest.xml");
		File resources = new File(splitDir.getAbsolutePath() + "/res");

		logInfo(R.string.mprocessing, splitDir.getName());

		ResSubdirFilter filter = new ResSubdirFilter();
		ValueXmlFilter filter2 = new ValueXmlFilter();

		File[] resDir = resources.listFiles(filter);

		for (int j = 0; j < resDir.length; j++) {

			File[] valuesDir = resDir[j].listFiles(filter2);
			if (valuesDir != null) {

				for (int k = 0; k < valuesDir.length; k++) {

					File values = valuesDir[k];
					int index = TextSearch.findMultiLine(values, "APKTOOL_DUMMY_", false, "UTF-8");
					if (index >= 0) {

						String valuesContent = ResourceUtils.readFileUtf8(values);
						boolean hexDummy = false;

						hexDummy = valuesContent.indexOf("APKTOOL_DUMMY_0x") >= 0;

						for (ResourceEntry entry : this.resources) {		

							if (!(entry.getNewName() == null && !hexDummy) && 
								!entry.isSkipped()) {		  		  
								int r = splitDir.hashCode();
								int t = entry.hashCode();

								if (!(r == t)) {

									valuesContent = entry.getNewName() != null ?
										ResourceUtils.renameResource(valuesContent, entry.getType(), entry.getName(), entry.getNewName()) : valuesContent;

									// For files using APKTOOL_DUMMY_0x names, the entry is renamed
									// to APKTOOL_DUMMY_ followed by its id, after any rename to
									// its new name.
									valuesContent = hexDummy ? ResourceUtils.renameResource(valuesContent, entry.getType(), entry.getName(), "APKTOOL_DUMMY_" + entry.getId()) : valuesContent;
								}
							}
						}
						ResourceUtils.writeFileUtf8(values, ResourceUtils.removeDummyRefs(valuesContent));

						processedCount++;
					}
				}				
			}		
		}

		// The manifest only gets new-name renames, with no hex handling, no skip check and no
		// dummy reference removal.
		if (manifest.exists()) {

			int index = TextSearch.findMultiLine(manifest, "APKTOOL_DUMMY_", false, "UTF-8");	
			if (index >= 0) {

				String manifestContent = ResourceUtils.readFileUtf8(manifest);

				for (ResourceEntry entry : this.resources) {					    
					manifestContent = entry.getNewName() != null ? ResourceUtils.renameResource(manifestContent, entry.getType(), entry.getName(), entry.getNewName()) : manifestContent;
				}

				ResourceUtils.writeFileUtf8(manifest, manifestContent);

				processedCount++;
			}			
		}
	}

	/**
	 * Sets the source flag, which switches the task from building the merged folder to copying it
	 * out.
	 */
	public void setKillProtection(boolean enabled) {
		source = enabled;	 
	}

	/**
	 * Removes dummy items from every .xml file directly inside each res subdirectory that contains
	 * APKTOOL_DUMMY_. A missing res directory makes the listing null and throws, which fails
	 * processFile.
	 */
	public void unpackDummies(File splitDir) {

		File resources = new File(splitDir.getAbsolutePath() + "/res");	 

		ResFolderFilter filter = new ResFolderFilter();
		ResXmlFilter filter2 = new ResXmlFilter();

		File[] resDir = resources.listFiles(filter);

		for (int j = 0; j < resDir.length; j++) {

			File[] xmlDir = resDir[j].listFiles(filter2);
			if (xmlDir != null) {

				for (int k = 0; k < xmlDir.length; k++) {

					File xmlFile = xmlDir[k];
					int index = TextSearch.findMultiLine(xmlFile, "APKTOOL_DUMMY_", false, "UTF-8");
					if (index >= 0) {

						String xmlContent = ResourceUtils.readFileUtf8(xmlFile);
						ResourceUtils.writeFileUtf8(xmlFile, ResourceUtils.removeDummyItems(xmlContent));
					}
				}	 	  
			}		
		}
	}	

	/**
	 * Shows an ongoing notification unless the ongoing_notification preference is off.
	 */
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (Prefs.getBoolean(context7, "ongoing_notification", true))
			startOngoing(context7.getString(getTitleResId()), "antisplit_task");
	}

	/**
	 * Every subdirectory of the input folder is a candidate split or base.
	 */
	class InputDirFilter implements FileFilter {

		@Override
		public boolean accept(File file) {
			return file.isDirectory();
		}		
	}

	class ResSubdirFilter implements FileFilter {

		@Override
		public boolean accept(File file) {
			return file.isDirectory();
		}		
	}

	class ValueXmlFilter implements FilenameFilter {

		@Override
		public boolean accept(File file, String name) {
			return name.endsWith(".xml");
		}	  
	}

	/**
	 * Matches classes.dex and numbered variants such as classes2.dex.
	 */
	class DexFilter implements FilenameFilter {

		@Override    	 
		public boolean accept(File dir, String name) {
			return name.startsWith("classes") && name.endsWith(".dex");
		}
	}

	/**
	 * Applied to split directories; copyResources then skips the one named original.
	 */
	class OutputDirFilter implements FileFilter {

		@Override
		public boolean accept(File file) {
			return file.isDirectory();
		}		
	}

	class ResFolderFilter implements FileFilter {

		@Override
		public boolean accept(File file) {
			return file.isDirectory();
		}		
	}

	class ResXmlFilter implements FilenameFilter {

		@Override    	 
		public boolean accept(File dir, String name) {
			return name.endsWith(".xml");
		}
	}

	/**
	 * Hands the merge's start time to the BuildTask it creates.
	 */
	class BuildCallback implements Signer.SignerCallback {		
		private final long timestamp;
		BuildCallback(long startTime) {
			timestamp = startTime;
		}
		@Override
		public void onKeysLoaded(Signer signer, boolean sign) {
			BuildTask task = new BuildTask(context7, fragment, signer, sign);
			task.setStartTime(timestamp);
			// The running flag is raised again before the build starts. If the executor rejects
			// the task, only a retry toast is shown.
			FileTask.setRunning(true);
			try {
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, baseDir);
			} catch (RejectedExecutionException e) {
				StringUtil.showToast(context7, R.string.error_try_again);
			}
		}
	}
}
