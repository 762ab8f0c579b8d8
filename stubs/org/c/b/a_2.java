package org.c.b;

import org.jf.dexlib2.AccessFlags;

/**
 * Stands in for dexlib2's AccessFlags (the obfuscated org.c.b.a_2); hands on to
 * org.smali:dexlib2. a(name) = getAccessFlag, a() = getValue.
 */
public class a_2 {

    public static final a_2 STATIC = new a_2(AccessFlags.STATIC);
    public static final a_2 NATIVE = new a_2(AccessFlags.NATIVE);
    public static final a_2 ABSTRACT = new a_2(AccessFlags.ABSTRACT);

    private final AccessFlags flag;

    private a_2(AccessFlags flag) {
        this.flag = flag;
    }

    /** Null for an unknown flag name, as getAccessFlag. */
    public static a_2 a(String name) {
        AccessFlags flag = AccessFlags.getAccessFlag(name);
        return flag == null ? null : new a_2(flag);
    }

    public int a() {
        return flag.getValue();
    }
}
