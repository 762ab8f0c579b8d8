/*
 * The resources.arsc reader of the resource decoder/builder library the app bundles, under its
 * obfuscated name (ApkRebuildTask reads the package name with it). Hands on to apktool-lib's
 * brut.androlib.res.decoder.ARSCDecoder.
 */
package a.a.c.b;

import java.io.InputStream;

import brut.androlib.res.data.ResPackage;
import brut.androlib.res.data.arsc.ARSCData;
import brut.androlib.res.decoder.ARSCDecoder;

public class a_2 {

    /**
     * Reads a resources.arsc. findFlagsOffsets and keepBroken are apktool-lib's options; the
     * other flags, the level, the framework installer and the resolver are taken for the callers'
     * sake and not needed by apktool-lib for reading one table.
     */
    public static a_3 a(InputStream in, boolean findFlagsOffsets, boolean keepBroken, boolean flag3, boolean flag4, int level, a.a.c.a_2 frameworks, Object resolver) throws Exception {
        try {
            return new a_3(ARSCDecoder.decode(in, findFlagsOffsets, keepBroken));
        } finally {
            in.close();
        }
    }

    /** A decoded table (ARSCData). */
    public static class a_3 {
        private final ARSCData data;

        a_3(ARSCData data) {
            this.data = data;
        }

        /** The table's package (the one package, or the one with most resources). */
        public b_3 c() throws Exception {
            return new b_3(data.getOnePackage());
        }
    }

    /** A package of a table (ResPackage). */
    public static class b_3 {
        private final ResPackage pkg;

        b_3(ResPackage pkg) {
            this.pkg = pkg;
        }

        /** The package name. */
        public String h() {
            return pkg.getName();
        }
    }
}
