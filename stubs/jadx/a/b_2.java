package jadx.a;

import java.io.File;
import java.util.List;

import jadx.api.JadxArgs;

/**
 * Stands in for jadx's JadxArgs (the obfuscated jadx.a.b_2), the decompiler's options; hands on to
 * io.github.skylot:jadx-core. a(files) = setInputFiles, a(skip) = setSkipResources,
 * b(show) = setShowInconsistentCode.
 */
public class b_2 {

    final JadxArgs args = new JadxArgs();

    public void a(List<File> files) {
        args.setInputFiles(files);
    }

    public void a(boolean skip) {
        args.setSkipResources(skip);
    }

    public void b(boolean show) {
        args.setShowInconsistentCode(show);
    }
}
