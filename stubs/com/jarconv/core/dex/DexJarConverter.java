/*
 * Wraps a Dex2jar builder: each option method forwards to its Dex2jar counterpart and returns this
 * for chaining, and to() writes the jar at the file's path.
 */
package com.jarconv.core.dex;

import com.googlecode.d2j.dex.Dex2jar;
import com.googlecode.d2j.reader.BaseDexFileReader;

import java.io.File;
import java.io.IOException;

/**
 * Stands in for dex2jar's Dex2jar builder (com.jarconv.core.dex.DexJarConverter); hands on to
 * com.googlecode.d2j.dex.Dex2jar of de.femtopedia.dex2jar:dex-translator, which writes the
 * classes of a dex as a jar.
 */
public class DexJarConverter {

    private final Dex2jar dex2jar;

    private DexJarConverter(Dex2jar dex2jar) {
        this.dex2jar = dex2jar;
    }

    public static DexJarConverter from(BaseDexFileReader reader) {
        return new DexJarConverter(Dex2jar.from(reader));
    }

    public DexJarConverter reuseRegisters(boolean reuse) {
        dex2jar.reUseReg(reuse);
        return this;
    }

    public DexJarConverter sortTopologically() {
        dex2jar.topoLogicalSort();
        return this;
    }

    public DexJarConverter skipDebug(boolean skip) {
        dex2jar.skipDebug(skip);
        return this;
    }

    public DexJarConverter optimizeSynchronized(boolean optimize) {
        dex2jar.optimizeSynchronized(optimize);
        return this;
    }

    public DexJarConverter printIr(boolean print) {
        dex2jar.printIR(print);
        return this;
    }

    public DexJarConverter noCode(boolean noCode) {
        dex2jar.noCode(noCode);
        return this;
    }

    public DexJarConverter skipExceptions(boolean skip) {
        dex2jar.skipExceptions(skip);
        return this;
    }

    public void to(File jar) throws IOException {
        dex2jar.to(jar.toPath());
    }
}
