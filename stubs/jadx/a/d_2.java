package jadx.a;

import java.util.ArrayList;
import java.util.List;

import jadx.api.JadxDecompiler;
import jadx.api.JavaClass;

/**
 * Stands in for jadx's JadxDecompiler (the obfuscated jadx.a.d_2); hands on to
 * io.github.skylot:jadx-core, with jadx-dex-input reading the dex. a() = load,
 * e() = getClasses (each as an e_2).
 */
public class d_2 {

    private final JadxDecompiler decompiler;

    public d_2(b_2 args) {
        decompiler = new JadxDecompiler(args.args);
    }

    public void a() {
        decompiler.load();
    }

    public List<e_2> e() {
        List<e_2> list = new ArrayList<>();
        for (JavaClass cls : decompiler.getClasses()) {
            list.add(new e_2(cls));
        }
        return list;
    }
}
