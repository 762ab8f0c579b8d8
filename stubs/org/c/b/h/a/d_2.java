package org.c.b.h.a;

import java.io.File;
import java.io.IOException;

import org.jf.dexlib2.writer.io.FileDataStore;

/**
 * Stands in for dexlib2's FileDataStore (the obfuscated org.c.b.h.a.d_2), the file a dex is
 * written to; hands on to org.smali:dexlib2.
 */
public class d_2 extends FileDataStore {

    public d_2(File file) throws IOException {
        super(file);
    }
}
