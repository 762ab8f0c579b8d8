package org.c.b.h.b;

import java.io.IOException;

import org.c.b.g_2;
import org.jf.dexlib2.writer.io.DexDataStore;
import org.jf.dexlib2.writer.pool.DexPool;

/**
 * Stands in for dexlib2's DexPool (the obfuscated org.c.b.h.b.i), which collects classes and
 * writes them as a dex file; hands on to org.smali:dexlib2. a(classDef) = internClass,
 * a(dataStore) = writeTo.
 */
public class i extends DexPool {

    public i(g_2 opcodes) {
        super(opcodes.opcodes);
    }

    public void a(org.c.b.e.d_2 classDef) {
        internClass(classDef);
    }

    public void a(DexDataStore store) throws IOException {
        writeTo(store);
    }
}
