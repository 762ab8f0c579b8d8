/*
 * The build options of the resource decoder/builder library the app bundles (its
 * BuildOptions.instance), a small replacement written from its callers (AppSettings, FileUtils,
 * BuildTask, ProjectCompileItem, FrameworkImportTask). The work is done by apktool-lib
 * (org.apktool:apktool-lib); toConfig hands these options on to its Config.
 */
package a.a;

import brut.androlib.Config;

public class d_2 {

    /** The one shared instance. */
    public static final d_2 t = new d_2();

    /** debug mode (aapt --debug-mode) */
    public boolean c;
    /** verbose log */
    public boolean d;
    /** copy the original AndroidManifest.xml, META-INF and stamp into the built APK */
    public boolean e;
    /** with e: keep the original signature files of META-INF */
    public boolean f = true;
    /** with e: keep the original META-INF/MANIFEST.MF */
    public boolean g = true;
    /** add a network security config that trusts user certificates */
    public boolean m;
    /** the "add_nsc_ex" preference; apktool-lib has no setting for it, so it is only held here */
    public boolean n = true;
    /** folder of the installed frameworks (1.apk ...) */
    public String p;
    /** path of the aapt or aapt2 binary */
    public String r;
    /** 1 for aapt, 2 for aapt2 */
    public int s = 1;
    /** build without signing */
    public boolean noSigning;

    public Config toConfig() {
        Config config = Config.getDefaultConfig();
        config.debugMode = c;
        config.verbose = d;
        config.copyOriginalFiles = e;
        config.netSecConf = m;
        if (p != null) {
            config.frameworkDirectory = p;
        }
        config.aaptPath = r != null ? r : "";
        config.useAapt2 = s == 2;
        config.aaptVersion = s;
        return config;
    }
}
