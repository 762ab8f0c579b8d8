/*
 * The APK builder of the resource decoder/builder library the app bundles (BuildTask), under the
 * name the app uses. Hands on to apktool-lib's brut.androlib.ApkBuilder: analyze builds a decoded
 * project folder (apktool.yml, AndroidManifest.xml, res, smali ...) into an unsigned APK, with
 * the aapt binary and framework folder of the options.
 */
package core.build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import a.a.d_2;
import brut.androlib.ApkBuilder;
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
