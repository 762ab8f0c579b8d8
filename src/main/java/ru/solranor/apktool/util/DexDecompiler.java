/*
 * Puts a dex object and the smali files of one class's nested classes into a single object, which
 * is then given a temporary .dex file. A second object is built from that file, and the text of
 * the first element it yields is returned. Any Exception or OutOfMemoryError in that work comes
 * back as a one-line string starting with "// Error:" or "// OOM Error:" instead of being thrown.
 * Once the file has been created, it is deleted on every exit.
 */
package ru.solranor.apktool.util;

import java.io.File;
import java.io.IOException;

import org.c.b.g_2;
import ru.solranor.smali.SmaliReader;

public class DexDecompiler {

    public static String decompile(org.c.b.e.d_2 dex, File smali, g_2 tree) throws IOException {
        // This runs before the try, so if the file cannot be created the IOException reaches the
        // caller instead of becoming an error string.
        File f = File.createTempFile("Apktool_M", ".dex");
        try {
            org.c.b.h.b.i dw = new org.c.b.h.b.i(tree);
            addInnerSmali(dw, smali, tree);
            dw.a(dex);
            dw.a(new org.c.b.h.a.d_2(f));
            jadx.a.b_2 decompiler = new jadx.a.b_2();
            decompiler.b(true);
            decompiler.a(true);
            decompiler.a(com.e.a.c.w.a(f));
            jadx.a.d_2 jadxDecompiler = new jadx.a.d_2(decompiler);
            jadxDecompiler.a();
            jadx.a.e_2 cls = (jadx.a.e_2) jadxDecompiler.e().iterator().next();
            cls.b();
            String code = cls.a();
            f.delete();
            return code;
        } catch (Exception e) {
            return "// Error: " + e.toString();
        } catch (OutOfMemoryError e) {
            return "// OOM Error: " + e.toString();
        } finally {
            f.delete();
        }
    }

    // Adds the inner classes (Name$*.smali) lying next to the given smali file
    private static void addInnerSmali(org.c.b.h.b.i dw, File smali, g_2 tree) throws IOException {
        if (smali == null)
            return;
        String name = smali.getName();
        int pos = name.lastIndexOf('.');
        // For "Foo.smali" the prefix is "Foo$". That matches "Foo$1.smali" and "Foo$Bar$Baz.smali"
        // but not the given file itself. A name without a dot makes substring throw, and the
        // caller turns that into an error string.
        name = name.substring(0, pos) + "$";
        File[] files = smali.getParentFile().listFiles();
        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            String fns = file.getName();
            if (fns.startsWith(name) && fns.endsWith(".smali")) {
                dw.a(SmaliReader.read(file.getAbsolutePath(), tree));
            }
        }
    }
}
