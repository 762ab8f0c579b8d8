/*
 * The APK builder of the resource decoder/builder library the app bundles (BuildTask), under the
 * name the app uses. Hands on to apktool-lib's brut.androlib.ApkBuilder: analyze builds a decoded
 * project folder (AndroidManifest.xml, res, smali ...) into an unsigned APK, with the aapt binary
 * and framework folder of the options. The app keeps a project's metadata in apktool.json (see
 * util/ApkInfoParser); apktool-lib reads apktool.yml, which is written from the JSON first.
 */
package core.build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

import a.a.d_2;
import brut.androlib.ApkBuilder;
import brut.androlib.apk.UsesFramework;
import brut.directory.ExtFile;
import core.build.info.ApkInfo;
import lib.task.TaskLogHandler;
import lib.task.TaskLogger;

public class TaskAnalyzer {

    private final d_2 options;
    private final TaskLogger logger;

    public TaskAnalyzer(d_2 options, TaskLogger logger) {
        this.options = options;
        this.logger = logger;
    }

    public ApkInfo analyze(File projectDir, File outApk) throws Exception {
        TaskLogHandler log = TaskLogHandler.attach(logger, options.d);
        try {
            writeYml(projectDir);
            new ApkBuilder(options.toConfig(), new ExtFile(projectDir)).build(outApk);
            if (options.e && (!options.f || !options.g)) {
                dropOriginalMetaInf(outApk);
            }
            brut.androlib.apk.ApkInfo info = brut.androlib.apk.ApkInfo.load(projectDir);
            ApkInfo result = new ApkInfo();
            result.name = info.apkFileName;
            result.manifestInfo = info.getSdkInfo();
            return result;
        } finally {
            log.close();
        }
    }

    /** apktool.json, when the project has one, written out as apktool.yml. */
    private static void writeYml(File projectDir) throws Exception {
        File json = new File(projectDir, "apktool.json");
        if (!json.isFile() || json.length() == 0) {
            return;
        }
        JSONObject o = new JSONObject(new String(Files.readAllBytes(json.toPath()), StandardCharsets.UTF_8));
        brut.androlib.apk.ApkInfo info = new brut.androlib.apk.ApkInfo();
        if (o.has("version")) {
            info.version = string(o, "version");
        }
        info.apkFileName = string(o, "apkFileName");
        info.isFrameworkApk = o.optBoolean("isFrameworkApk");
        info.sharedLibrary = o.optBoolean("sharedLibrary");
        info.sparseResources = o.optBoolean("sparseResources");
        info.compressionType = o.optBoolean("compressionType");
        info.resourcesAreCompressed = o.optBoolean("resourcesAreCompressed");
        JSONObject frameworks = o.optJSONObject("UsesFramework");
        if (frameworks != null) {
            info.usesFramework = new UsesFramework();
            info.usesFramework.ids = new ArrayList<>();
            JSONArray ids = frameworks.optJSONArray("ids");
            for (int i = 0; ids != null && i < ids.length(); i++) {
                info.usesFramework.ids.add(ids.getInt(i));
            }
            info.usesFramework.tag = string(frameworks, "tag");
        }
        JSONObject sdk = o.optJSONObject("sdkInfo");
        if (sdk != null) {
            for (Iterator<String> keys = sdk.keys(); keys.hasNext(); ) {
                String key = keys.next();
                info.setSdkInfoField(key, string(sdk, key));
            }
        }
        JSONObject pkg = o.optJSONObject("PackageInfo");
        if (pkg != null) {
            info.packageInfo.forcedPackageId = string(pkg, "forcedPackageId");
            info.packageInfo.renameManifestPackage = string(pkg, "renameManifestPackage");
        }
        JSONObject version = o.optJSONObject("VersionInfo");
        if (version != null) {
            info.versionInfo.versionCode = string(version, "versionCode");
            info.versionInfo.versionName = string(version, "versionName");
        }
        JSONObject unknown = o.optJSONObject("unknownFiles");
        if (unknown != null) {
            for (Iterator<String> keys = unknown.keys(); keys.hasNext(); ) {
                String key = keys.next();
                info.unknownFiles.put(key, string(unknown, key));
            }
        }
        JSONArray noCompress = o.optJSONArray("doNotCompress");
        if (noCompress != null) {
            info.doNotCompress = new ArrayList<>();
            for (int i = 0; i < noCompress.length(); i++) {
                info.doNotCompress.add(noCompress.getString(i));
            }
        }
        info.save(new File(projectDir, "apktool.yml"));
    }

    /** The value as text; null for a missing or null value. */
    private static String string(JSONObject o, String key) {
        return o.isNull(key) ? null : String.valueOf(o.opt(key));
    }

    /**
     * The original META-INF copied with e: drops its signature files unless f, and MANIFEST.MF
     * unless g.
     */
    private void dropOriginalMetaInf(File apk) throws Exception {
        File tmp = new File(apk.getPath() + ".tmp");
        try (ZipFile in = new ZipFile(apk); ZipOutputStream out = new ZipOutputStream(new FileOutputStream(tmp))) {
            Enumeration<? extends ZipEntry> entries = in.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String name = entry.getName().toUpperCase();
                if (name.startsWith("META-INF/") && name.indexOf('/', 9) < 0) {
                    if (!options.g && name.equals("META-INF/MANIFEST.MF")) {
                        continue;
                    }
                    if (!options.f && (name.endsWith(".SF") || name.endsWith(".RSA") || name.endsWith(".DSA") || name.endsWith(".EC"))) {
                        continue;
                    }
                }
                ZipEntry copy = new ZipEntry(entry.getName());
                copy.setMethod(entry.getMethod());
                if (entry.getMethod() == ZipEntry.STORED) {
                    copy.setSize(entry.getSize());
                    copy.setCrc(entry.getCrc());
                }
                out.putNextEntry(copy);
                try (InputStream data = in.getInputStream(entry)) {
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = data.read(buf)) != -1) {
                        out.write(buf, 0, n);
                    }
                }
                out.closeEntry();
            }
        }
        if (!apk.delete() || !tmp.renameTo(apk)) {
            throw new java.io.IOException("Could not replace " + apk);
        }
    }
}
