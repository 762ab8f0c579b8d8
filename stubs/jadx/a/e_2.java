package jadx.a;

import jadx.api.JavaClass;

/**
 * Stands in for jadx's JavaClass (the obfuscated jadx.a.e_2), one decompiled class; hands on to
 * io.github.skylot:jadx-core. b() = decompile, a() = getCode.
 */
public class e_2 {

    private final JavaClass cls;

    e_2(JavaClass cls) {
        this.cls = cls;
    }

    public void b() {
        cls.decompile();
    }

    public String a() {
        return cls.getCode();
    }
}
