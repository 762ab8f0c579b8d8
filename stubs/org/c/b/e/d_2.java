package org.c.b.e;

import org.jf.dexlib2.iface.ClassDef;
import org.jf.dexlib2.immutable.ImmutableClassDef;

/**
 * Stands in for dexlib2's ClassDef (the obfuscated org.c.b.e.d_2): one class of a dex file, here
 * an immutable copy of a dexlib2 ClassDef (org.smali:dexlib2).
 */
public class d_2 extends ImmutableClassDef {

    public d_2(ClassDef def) {
        super(def.getType(), def.getAccessFlags(), def.getSuperclass(), def.getInterfaces(), def.getSourceFile(),
                def.getAnnotations(), def.getFields(), def.getMethods());
    }
}
