/*
 * Merges a folder of decoded split APKs back into one decoded project and then either rebuilds it
 * or hands it back as a kept project. processFile picks the base directory: the one with a
 * manifest and classes.dex that is neither a config split nor a feature split. It then folds the
 * other directories into it in this order: apktool.json and renamed.json, dex files, the merged
 * public.xml entry table, dummy cleanup, resource renaming, extra directories, and finally the
 * manifest and public.xml. The entries list, splitNames, processedCount and baseDir are shared
 * state filled during that pass. Afterwards the result is either copied out as a kept project, or
 * onFinished loads signing keys and SplitCallback starts a BuildTask on baseDir.
 */
package ru.solranor.apktoom.task;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.solranor.apktoom.R;
import ru.solranor.apktoom.fragment.apps.FileBrowser;
import ru.solranor.apktoom.util.ApkInfo;
import ru.solranor.apktoom.util.AppSettings;
import ru.solranor.apktoom.util.AppUtils;
import ru.solranor.apktoom.util.FileUtils;
import ru.solranor.apktoom.util.PublicResourceEntry;
import ru.solranor.apktoom.util.Toaster;
import ru.solranor.apktoom.util.files.JsonMerger;
import ru.solranor.apktoom.util.files.ResourceUtils;
import ru.solranor.apktoom.util.text.TextFileUtils;

public class AntisplitTask extends AbstractTask {
    private final int level = 2;
    private File baseDir;
    private Context context;
    private FileBrowser listener;
    /**
     * Passed unchanged to ApkSignHelper.loadSigningKeys when the merged project is rebuilt right
     * away.
     */
    private int signMode;
    /**
     * Comma-separated list for the fused-modules meta-data; it starts as "base", and
     * collectSplitName appends each feature split name, e.g. "base,feature1".
     */
    private String splitNames;
    /**
     * Merged public.xml table: it starts from the base entries and absorbs each split's table,
     * processResources renames with it, and writePublicXml writes it back into the base.
     */
    private List<PublicResourceEntry> entries;
    /**
     * Counts the XML files and manifests rewritten by processResources; it is reported once all
     * directories are done.
     */
    private int processedCount;
    /**
     * When true, the merged project is copied out instead of built; it also decides the
     * output-name suffix and which notifications are shown.
     */
    private boolean keepProject;

    @Override
    protected int getTitleResId() {
        return R.string.mmerge;
    }

    public AntisplitTask(Context context, FileBrowser listener, int signMode) {
        super(context, listener);
        this.context = context;
        this.listener = listener;
        this.signMode = signMode;
        // Must start at "base" because collectSplitName only ever appends to it.
        splitNames = "base";
        processedCount = 0;
        keepProject = false;
        entries = new ArrayList<>();
        setRunning(true);
    }

    /**
     * Rewrites the base manifest in place with regex removals built on the detected android
     * namespace prefix. Returns the localeConfig resource name, or null when none is set, so the
     * caller can delete that XML and pass the name to writePublicXml.
     */
    public String cleanManifest(File manifest, boolean isStandaloneType) {
        info(R.string.mcleaning_manifest, (Object) null);
        String manifestText = ResourceUtils.readFileUtf8(manifest);
        String namespace = ResourceUtils.findAndroidNamespace(manifestText);
        String localeKey = ResourceUtils.findLocaleConfig(manifestText, namespace);

        // Only the attribute is stripped here; processFile deletes the referenced res/xml file
        // afterwards.
        if (localeKey != null) {
            manifestText = ResourceUtils.replaceRegex(manifestText, "\\s+" + namespace + ":localeConfig=\"@xml/" + localeKey + "\"", "");
        }
        // Each following pattern deletes one attribute or one self-closing meta-data element
        // together with its leading whitespace. Elements whose attributes appear in another order,
        // or that are not self-closed, are left as they are.
        manifestText = ResourceUtils.replaceRegex(manifestText, "\\s+" + namespace + ":isSplitRequired=\"(false|true)\"", "");
        manifestText = ResourceUtils.replaceRegex(manifestText, "\\s+<meta-data\\s+" + namespace + ":name=\"com\\.android\\.vending\\.splits\\.required\"\\s+" + namespace + ":value=\"(false|true)\"\\s+/>", "");
        manifestText = ResourceUtils.replaceRegex(manifestText, "\\s+<meta-data\\s+" + namespace + ":name=\"com\\.android\\.vending\\.splits\"\\s+" + namespace + ":(value|resource)=\"[^\"]+\"\\s+/>", "");
        manifestText = ResourceUtils.replaceRegex(manifestText, "\\s+<meta-data\\s+" + namespace + ":name=\"com\\.android\\.vending\\.derived\\.apk\\.id\"\\s+" + namespace + ":value=\"\\d+\"\\s+/>", "");
        manifestText = ResourceUtils.replaceRegex(manifestText, "\\s+<meta-data\\s+" + namespace + ":name=\"com\\.android\\.stamp\\.source\"\\s+" + namespace + ":value=\"[^\"]+\"\\s+/>", "");

        // For a standalone result the stamp type is rewritten rather than removed, and a
        // fused-modules entry holding splitNames is added just before </application>, e.g. value
        // "base,feature1".
        if (isStandaloneType) {
            manifestText = ResourceUtils.replaceRegex(
                                            manifestText,
                                            "\\s+<meta-data\\s+" + namespace + ":name=\"com\\.android\\.stamp\\.type\"\\s+" + namespace + ":value=\"[^\"]+\"\\s+/>",
                                            "\n\t\t<meta-data " + namespace + ":name=\"com.android.stamp.type\" " + namespace + ":value=\"STAMP_TYPE_STANDALONE_APK\" />"
            );
            manifestText = ResourceUtils.replaceRegex(
                                            manifestText,
                                            "</application>",
                                            "\t<meta-data " + namespace + ":name=\"com\\.android\\.dynamic\\.apk\\.fused\\.modules\" " + namespace + ":value=\"" + splitNames + "\" />\n\t</application>"
            );
        } else {
            // Without feature splits the stamp type entry is simply dropped.
            manifestText = ResourceUtils.replaceRegex(manifestText, "\\s+<meta-data\\s+" + namespace + ":name=\"com\\.android\\.stamp\\.type\"\\s+" + namespace + ":value=\"[^\"]+\"\\s+/>", "");
        }

        ResourceUtils.writeFileUtf8(manifest, manifestText);
        return localeKey;
    }

    /**
     * Tries fileName, then fileName plus index, index+1 and so on, until no such file exists in
     * dir; index 0 means no number is added. With index 2 and classes2.dex present, it returns
     * classes3.dex. On any exception it falls back to the bare name.
     */
    public String uniqueFileName(String dir, String fileName, String extension, int index) {
        try {
            String finalName = index > 0 ? fileName + index : fileName;
            File file = new File(dir, finalName + extension);
            if (file.exists()) {
                return uniqueFileName(dir, fileName, extension, index + 1);
            }
            return finalName + extension;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fileName + extension;
    }

    /**
     * Copies every classes*.dex of one split into the base. The base directory itself is skipped,
     * and a null listing (missing or unreadable directory) does nothing.
     */
    public void mergeDexFiles(File mainDir, File sourceDir) {
        if (mainDir.equals(sourceDir)) {
            return;
        }
        File[] dexFiles = sourceDir.listFiles(new DexNameFilter());
        if (dexFiles == null) {
            return;
        }
        for (int i = 0; i < dexFiles.length; i++) {
            File dexFile = dexFiles[i];
            File targetFile = new File(mainDir.getAbsolutePath() + "/" + dexFile.getName());
            // On a name clash the next free classesN.dex from 2 upward is used. For example, a
            // base holding classes.dex and classes2.dex plus a split's classes.dex gives
            // classes3.dex.
            if (targetFile.exists()) {
                String newName = uniqueFileName(mainDir.getAbsolutePath(), "classes", ".dex", 2);
                targetFile = new File(mainDir.getAbsolutePath() + "/" + newName);
            }
            FileUtils.copyFile(dexFile, targetFile);
        }
    }

    /**
     * Folds apktool.json and renamed.json of every non-base directory into the base copies, one
     * directory at a time. Each file is written back only when its merged object is non-null.
     */
    public void mergeJsonFiles(File mainDir, File[] allDirs) {
        info(R.string.mmerge_json, (Object) null);
        File apktoolJson = new File(mainDir.getAbsolutePath() + "/apktool.json");
        File renamedJson = new File(mainDir.getAbsolutePath() + "/" + "renamed.json");
        org.d.c_2 mainApkJsonObject = JsonMerger.readJsonObject(apktoolJson);
        org.d.c_2 mainRenamedJsonObject = JsonMerger.readJsonObject(renamedJson);
        for (int i = 0; i < allDirs.length; i++) {
            File currentDir = allDirs[i];
            if (!currentDir.equals(mainDir)) {
                File currentApktoolJson = new File(currentDir.getAbsolutePath() + "/apktool.json");
                File currentRenamedJson = new File(currentDir.getAbsolutePath() + "/" + "renamed.json");
                org.d.c_2 currentApkjsonObject = JsonMerger.readJsonObject(currentApktoolJson);
                org.d.c_2 currentRenamedJsonObject = JsonMerger.readJsonObject(currentRenamedJson);
                try {
                    // apktool.json merges get the key list PackageInfo, sdkInfo, sharedLibrary and
                    // isFrameworkApk, while renamed.json is merged with none. A merge that throws
                    // is ignored, and the objects merged so far are kept.
                    mainApkJsonObject = JsonMerger.mergeJsonObjects(mainApkJsonObject, currentApkjsonObject, new String[]{"PackageInfo", "sdkInfo", "sharedLibrary", "isFrameworkApk"});
                    mainRenamedJsonObject = JsonMerger.mergeJsonObjects(mainRenamedJsonObject, currentRenamedJsonObject, null);
                } catch (org.d.b_2 e) {
                }
            }
        }
        if (mainApkJsonObject != null) {
            JsonMerger.writeJsonArrayItem(apktoolJson, mainApkJsonObject, 2);
        }
        if (mainRenamedJsonObject != null) {
            JsonMerger.writeJsonArrayItem(renamedJson, mainRenamedJsonObject, 2);
        }
    }

    /**
     * Expects file to be the folder whose subdirectories are the decoded splits. Returns false
     * when no base is found, or on any exception or OutOfMemoryError.
     */
    @Override
    protected boolean processFile(File file) {
        info(R.string.text, context.getString(R.string.mmerge));
        try {
            File[] allDirs = file.listFiles(new BaseDirFilter());
            File mainDir = null;
            boolean isStandaloneType = false;
            ArrayList<File> allResDirs = new ArrayList<>();
            int i = 0;
            while (i < allDirs.length) {
                File currentDir = allDirs[i];
                File currentPublicXml = new File(currentDir.getAbsolutePath() + "/res/values/public.xml");
                // isStandaloneType becomes true once any directory is a feature split, and then
                // stays true for the rest of the loop.
                boolean hasSplit = collectSplitName(currentDir);
                if (isStandaloneType) {
                    hasSplit = isStandaloneType;
                }
                isStandaloneType = hasSplit;
                // A later directory that also qualifies as base replaces an earlier one. The base
                // is never added to allResDirs, and splits without res/values/public.xml are left
                // out of resource merging.
                if (isBaseSplit(currentDir)) {
                    info(R.string.mbase_dir, currentDir.getName());
                    mainDir = currentDir;
                } else if (currentPublicXml.exists()) {
                    allResDirs.add(currentDir);
                }
                i++;
            }
            if (mainDir == null) {
                error(R.string.text, "Base directory not found, exit!");
                return false;
            }
            // baseDir is kept for extractFile and SplitCallback, which use it after this method
            // returns.
            baseDir = mainDir;
            File mainPublicXml = new File(mainDir.getAbsolutePath() + "/res/values/public.xml");
            File manifestFile = new File(mainDir.getAbsolutePath() + "/AndroidManifest.xml");
            mergeJsonFiles(mainDir, allDirs);
            // mergeDexFiles skips mainDir itself, so every directory can be passed here.
            for (int i2 = 0; i2 < allDirs.length; i2++) {
                mergeDexFiles(mainDir, allDirs[i2]);
            }
            info(R.string.mprepare, (Object) null);
            // The base table is read first, so each split table is merged against the base plus
            // the splits merged before it.
            entries.addAll(ResourceUtils.readPublicXml(mainPublicXml));
            Iterator<File> iterator = allResDirs.iterator();
            while (iterator.hasNext()) {
                File next = iterator.next();
                List<PublicResourceEntry> newEntries = ResourceUtils.readPublicXml(new File(next.getAbsolutePath() + "/res/values/public.xml"));
                entries = ResourceUtils.mergePublicEntries(entries, newEntries);
            }
            // Dummy items are removed from every directory before any renaming, so
            // processResources only handles the APKTOOL_DUMMY_ text that remains afterwards.
            decodeDummies(mainDir);
            Iterator<File> it = allResDirs.iterator();
            while (it.hasNext()) {
                decodeDummies(it.next());
            }
            // Renaming needs the fully merged entries list, which is why it follows the merge
            // loop; the base is processed before the splits.
            processResources(mainDir);
            Iterator<File> it2 = allResDirs.iterator();
            while (it2.hasNext()) {
                processResources(it2.next());
            }
            info(R.string.mprocessed, new Integer(processedCount));
            // The configForSplit XML named in the base manifest is deleted, and the name is later
            // handed to writePublicXml.
            String configForSplit = ResourceUtils.findSplitsConfig(manifestFile);
            if (configForSplit != null) {
                new File(mainDir.getAbsolutePath() + "/res/xml/" + configForSplit + ".xml").delete();
            }
            // Naming metadata comes from an APK beside the base directory with the same name. If
            // it can't be loaded, the out_ name with the current milliseconds stays, e.g.
            // out_123_src.apk with keepProject.
            ApkInfo apkInfo = new ApkInfo(context, mainDir.getParent() + "/" + mainDir.getName() + ".apk");
            // The suffix is used only when the project is kept, and it is cleaned with toSafeName
            // like the formatted name.
            String suffix = keepProject ? Toaster.toSafeName(AppSettings.getPrefString(context, "suffix_apk", "_src")) : "";
            String outfName = "out_" + System.currentTimeMillis() + suffix + ".apk";
            if (apkInfo.isLoaded()) {
                String formatNmae = AppSettings.getPrefString(context, "apk_name_tpl", "{LABEL}_v{VERSION}({CODE})");
                outfName = Toaster.toSafeName(Toaster.formatName(apkInfo, formatNmae)) + suffix + ".apk";
            }
            // Recording the output name and a marker file in apktool.json is optional: any failure
            // only logs a warning, and merging goes on.
            try {
                File apktoolJson = new File(mainDir.getAbsolutePath() + "/apktool.json");
                org.d.c_2 jsonObject = JsonMerger.readJsonObject(apktoolJson);
                org.d.c_2 unknownFiles = new org.d.c_2();
                jsonObject.a("apkFileName", outfName);
                if (!jsonObject.h("unknownFiles")) {
                    unknownFiles = jsonObject.e("unknownFiles");
                }
                unknownFiles.a("ANTISPLIT_BY_APKTOOL_M.txt", "8");
                jsonObject.a("unknownFiles", unknownFiles);
                AssetManager assets = context.getAssets();
                // The marker is listed under unknownFiles and copied from the tpl/as.tpl asset
                // into unknown/, which is created if absent.
                File unknownDir = new File(mainDir.getAbsolutePath() + "/unknown");
                if (!unknownDir.exists()) {
                    unknownDir.mkdir();
                }
                File inteserFile = new File(unknownDir, "ANTISPLIT_BY_APKTOOL_M.txt");
                AppUtils.copyAsset(assets, "tpl/as.tpl", inteserFile);
                JsonMerger.writeJsonArrayItem(apktoolJson, jsonObject, 2);
            } catch (Exception e) {
                warning(R.string.text, e.toString());
            }
            // Runs after processResources, so the split directories copied in here already carry
            // their renamed content.
            copyOtherResources(mainDir, allDirs);
            // Returns the localeConfig name; its XML is deleted next, and the name is then passed
            // with configForSplit to writePublicXml.
            String localeConfig = cleanManifest(manifestFile, isStandaloneType);
            if (localeConfig != null) {
                File configForSplit2 = new File(mainDir.getAbsolutePath() + "/res/xml/" + localeConfig + ".xml");
                if (configForSplit2.exists()) {
                    configForSplit2.delete();
                }
            }
            ResourceUtils.writePublicXml(mainPublicXml, entries, false, configForSplit, localeConfig);
            // With keepProject, ".apk" is cut off and "_src" is appended. For example,
            // "App_v1(2)_src.apk" becomes the folder "App_v1(2)_src_src". Otherwise the build
            // starts in onFinished.
            return keepProject ? extractFile(outfName.substring(0, outfName.length() - 4) + "_src") : true;
        } catch (OutOfMemoryError e2) {
            // An OutOfMemoryError is caught and logged, so the task ends with false instead of
            // throwing.
            log(Level.SEVERE, e2.getMessage(), e2);
            return false;
        } catch (Exception e3) {
            error(R.string.errorf, e3.toString());
            return false;
        }
    }

    /**
     * Copies every subdirectory of each split, except one named "original", into the same-named
     * directory of the base, creating it if needed. A failed copy is only a warning, so the
     * remaining directories are still copied.
     */
    public void copyOtherResources(File mainDir, File[] allDirs) {
        CopyDirFilter uncompressPrefixlyFilter = new CopyDirFilter();
        for (int i = 0; i < allDirs.length; i++) {
            File currentDir = allDirs[i];
            if (!currentDir.equals(mainDir)) {
                File[] files = currentDir.listFiles(uncompressPrefixlyFilter);
                if (files == null) {
                } else {
                    for (int j = 0; j < files.length; j++) {
                        File file = files[j];
                        if (!file.getName().equals("original")) {
                            try {
                                File theFile = new File(mainDir.getAbsolutePath() + "/" + file.getName());
                                if (!theFile.exists()) {
                                    theFile.mkdir();
                                }
                                FileUtils.copyDirectory(file, theFile, false, true);
                            } catch (Exception e) {
                                warning(R.string.text, e.toString());
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * With keepProject, the only follow-up is a result notification, gated by the
     * build_notification setting. Otherwise a successful merge goes on to signing and building.
     */
    @Override
    protected void onFinished(Boolean success) {
        super.onFinished(success);
        if (keepProject) {
            if (AppSettings.getPrefBoolean(context, "build_notification", true)) {
                notifyResult(success.booleanValue());
            }
        } else if (Boolean.TRUE.equals(success)) {
            // Without keepProject, signing keys are loaded first, and SplitCallback then builds
            // baseDir.
            ApkSignHelper.loadSigningKeys(context, signMode, new SplitCallback(getStartTime()));
        }
    }

    @Override
    protected boolean isNotifiable() {
        return keepProject;
    }

    class BaseDirFilter implements FileFilter {
        @Override
        public boolean accept(File f) {
            return f.isDirectory();
        }
    }

    /**
     * A directory counts as base when it has AndroidManifest.xml and classes.dex and its manifest
     * has neither a configForSplit attribute nor isFeatureSplit="true". The configForSplit check
     * is not tied to the namespace prefix.
     */
    public boolean isBaseSplit(File dir) {
        boolean flag = false;
        File manifestFile = new File(dir.getAbsolutePath() + "/AndroidManifest.xml");
        File dexFile = new File(dir.getAbsolutePath() + "/classes.dex");
        if (manifestFile.exists() && dexFile.exists()) {
            String manifestText = ResourceUtils.readFileUtf8(manifestFile);
            String namespace = ResourceUtils.findAndroidNamespace(manifestText);
            if (!Pattern.compile("\\s+configForSplit=\"[^\"]+\"").matcher(manifestText).find() && !Pattern.compile("\\s+" + namespace + ":isFeatureSplit=\"true\"").matcher(manifestText).find()) {
                flag = true;
            }
        }
        return flag;
    }

    /**
     * Returns true only for feature-split manifests. A feature split that is also a config split
     * adds no name; otherwise the value of split="..." is appended, e.g. "base" becomes
     * "base,feature1". A missing manifest or a missing split attribute gives false.
     */
    public boolean collectSplitName(File dir) {
        boolean flag = false;
        File manifestFile = new File(dir.getAbsolutePath() + "/AndroidManifest.xml");
        if (manifestFile.exists()) {
            String manifestText = ResourceUtils.readFileUtf8(manifestFile);
            String namespace = ResourceUtils.findAndroidNamespace(manifestText);
            if (Pattern.compile("\\s+" + namespace + ":isFeatureSplit=\"true\"").matcher(manifestText).find()) {
                if (Pattern.compile("\\s+configForSplit=\"[^\"]+\"").matcher(manifestText).find()) {
                    flag = true;
                } else {
                    Matcher splitMatcher = Pattern.compile("\\s+split=\"([^\"]+)\"").matcher(manifestText);
                    if (splitMatcher.find()) {
                        splitNames += "," + splitMatcher.group(1);
                        flag = true;
                    }
                }
            }
            return flag;
        }
        return flag;
    }

    /**
     * Carries the merge task's start time over to the BuildTask that continues the job.
     */
    class SplitCallback implements ApkSignHelper.SignCallback {
        private final long timestamp;

        SplitCallback(long startTime) {
            timestamp = startTime;
        }

        @Override
        public void onSigned(ApkSignHelper signHelper, boolean badKeys) {
            BuildTask task = new BuildTask(context, listener, signHelper, badKeys);
            task.setStartTime(timestamp);
            // The task is marked running again before the build is queued; if the thread pool
            // rejects the build, only a toast is shown.
            setRunning(true);
            try {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, baseDir);
            } catch (RejectedExecutionException e) {
                Toaster.showToast(context, R.string.error_try_again);
            }
        }
    }

    /**
     * Rewrites resource names using the merged entries, both in the XML files under every res
     * subdirectory and in the manifest. Only files containing APKTOOL_DUMMY_ are read and written,
     * and each write adds one to processedCount.
     */
    public void processResources(File dir) {
        File manifestFile = new File(dir.getAbsolutePath() + "/AndroidManifest.xml");
        File resDir = new File(dir.getAbsolutePath() + "/res");
        info(R.string.mprocessing, dir.getName());
        ResDirFilter filter = new ResDirFilter();
        XmlNameFilter xmlNameFilter = new XmlNameFilter();
        File[] typeDirs = resDir.listFiles(filter);
        // Handle each resource directory
        for (int i = 0; i < typeDirs.length; i++) {
            // Get all XMLs
            File[] xmls = typeDirs[i].listFiles(xmlNameFilter);
            if (xmls != null) {
                // Rename all resources
                for (int j = 0; j < xmls.length; j++) {
                    File xmlFile = xmls[j];
                    int placeholderOffset = TextFileUtils.findMultilineOffset(xmlFile, "APKTOOL_DUMMY_", false, "UTF-8");
                    if (placeholderOffset >= 0) {
                        String xmlString = ResourceUtils.readFileUtf8(xmlFile);
                        // Names are rewritten to dummy ids only in files that still hold an
                        // APKTOOL_DUMMY_0x reference; in other files only aliased entries are
                        // applied.
                        boolean shouldRenameDummyRes = xmlString.indexOf("APKTOOL_DUMMY_0x") >= 0;
                        for (PublicResourceEntry resource : entries) {
                            // An entry is skipped when it has nothing to apply (no alias and no
                            // dummy renaming), when it is itself a dummy, or when its hash code
                            // equals the directory's.
                            if (resource.getAlias() == null && !shouldRenameDummyRes || resource.isDummy() || dir.hashCode() == resource.hashCode()) {
                            } else {
                                if (resource.getAlias() != null) {
                                    xmlString = ResourceUtils.renameResource(xmlString, resource.getType(), resource.getName(), resource.getAlias());
                                }
                                if (shouldRenameDummyRes) {
                                    // The new name is APKTOOL_DUMMY_ followed by the entry id
                                    // exactly as getId returns it.
                                    xmlString = ResourceUtils.renameResource(xmlString, resource.getType(), resource.getName(), "APKTOOL_DUMMY_" + resource.getId());
                                }
                            }
                        }
                        // replaceDummyRefs runs on every file read here, even when no entry
                        // applied.
                        xmlString = ResourceUtils.replaceDummyRefs(xmlString);
                        ResourceUtils.writeFileUtf8(xmlFile, xmlString);
                        processedCount++;
                    }
                }
            }
        }
        // Rename all resources of the manifest
        if (manifestFile.exists() && TextFileUtils.findMultilineOffset(manifestFile, "APKTOOL_DUMMY_", false, "UTF-8") >= 0) {
            String manifestXmlString = ResourceUtils.readFileUtf8(manifestFile);
            for (PublicResourceEntry resource : entries) {
                if (resource.getAlias() != null) {
                    manifestXmlString = ResourceUtils.renameResource(manifestXmlString, resource.getType(), resource.getName(), resource.getAlias());
                }
            }
            ResourceUtils.writeFileUtf8(manifestFile, manifestXmlString);
            processedCount++;
        }
    }

    public void setKeepProject(boolean on) {
        keepProject = on;
    }

    class ResDirFilter implements FileFilter {
        @Override
        public boolean accept(File f) {
            return f.isDirectory();
        }
    }

    class XmlNameFilter implements FilenameFilter {
        @Override
        public boolean accept(File f, String s) {
            return s.endsWith(".xml");
        }
    }

    /**
     * Strips dummy items from each XML file in every res subdirectory that contains
     * APKTOOL_DUMMY_, rewriting it in place; all other files are left untouched.
     */
    public void decodeDummies(File dir) {
        File resDir = new File(dir.getAbsolutePath() + "/res");
        DecodeDirsFilter filter = new DecodeDirsFilter();
        XmlFileFilter xmlFileFilter = new XmlFileFilter();
        File[] typeDirs = resDir.listFiles(filter);
        // Handle each resource directory
        for (int i = 0; i < typeDirs.length; i++) {
            // Get all XMLs
            File[] xmlFiles = typeDirs[i].listFiles(xmlFileFilter);
            if (xmlFiles != null) {
                // Rewrite only files that contain dummy entries
                for (int j = 0; j < xmlFiles.length; j++) {
                    File xmlFile = xmlFiles[j];
                    int dummyOffset = TextFileUtils.findMultilineOffset(xmlFile, "APKTOOL_DUMMY_", false, "UTF-8");
                    if (dummyOffset >= 0) {
                        String fileString = ResourceUtils.readFileUtf8(xmlFile);
                        fileString = ResourceUtils.removeDummyItems(fileString);
                        ResourceUtils.writeFileUtf8(xmlFile, fileString);
                    }
                }
            }
        }
    }

    class DecodeDirsFilter implements FileFilter {
        @Override
        public boolean accept(File f) {
            return f.isDirectory();
        }
    }

    class XmlFileFilter implements FilenameFilter {
        @Override
        public boolean accept(File f, String s) {
            return s.endsWith(".xml");
        }
    }

    /**
     * Matches classes.dex and numbered files such as classes2.dex, and any other name starting
     * with classes and ending in .dex.
     */
    class DexNameFilter implements FilenameFilter {
        @Override
        public boolean accept(File f, String s) {
            return s.startsWith("classes") && s.endsWith(".dex");
        }
    }

    class CopyDirFilter implements FileFilter {
        @Override
        public boolean accept(File f) {
            return f.isDirectory();
        }
    }

    /**
     * Uses cursorDir unless the all_to_out_dir setting is on or cursorDir can't be modified; in
     * that case the configured output directory is used and created if needed. Returns a unique
     * name inside the chosen directory, or null after a warning when the output directory is
     * unset, can't be created or isn't a directory.
     */
    private File getOutputDir(String cursorDir, String fName) {
        boolean isFallbackDir = AppSettings.getPrefBoolean(context, "all_to_out_dir", false);
        boolean isNewVersion = FileUtils.canModifyFile(context, new File(cursorDir)) ? false : true;
        String fDir;
        if (!isFallbackDir && !isNewVersion) {
            fDir = cursorDir;
        } else {
            fDir = AppSettings.outputDirectory;
            if (fDir == null) {
                warning(R.string.output_directory_not_set);
                return null;
            }
            File dir = new File(fDir);
            // Create output directory
            if (!dir.exists() && !dir.mkdirs()) {
                warning(R.string.output_directory_not_extsts, fDir);
                return null;
            }
            if (!dir.isDirectory()) {
                warning(R.string.not_directory, fDir);
                return null;
            }
        }
        return new File(fDir, FileUtils.getUniqueName(context, fDir, fName, "", 0, true));
    }

    private boolean extractFile(String outFileName) {
        // cursorDir is the base directory's grandparent, so the kept project lands next to the
        // folder that holds the split directories.
        File resultFile = getOutputDir(baseDir.getParentFile().getParentFile().getAbsolutePath(), outFileName);
        if (resultFile == null) {
            error(R.string.text, context.getString(R.string.error));
            return false;
        } else if (baseDir.equals(resultFile) || FileUtils.copyFile(baseDir, resultFile, true) || FileUtils.copyFile(baseDir, resultFile)) {
            a.d.f.a(baseDir.getParentFile());
            setRunning(false);
            setResultFile(resultFile);
            return true;
        }
        return false;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Try show ongoing notification
        if (AppSettings.getPrefBoolean(context, "ongoing_notification", true)) {
            showNotification(context.getString(getTitleResId()), "antisplit_task");
        }
    }
}
