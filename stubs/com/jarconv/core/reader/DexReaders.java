package com.jarconv.core.reader;

import com.googlecode.d2j.reader.BaseDexFileReader;
import com.googlecode.d2j.reader.MultiDexFileReader;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Stands in for dex2jar's dex reader factory (com.jarconv.core.reader.DexReaders); hands on to
 * MultiDexFileReader of de.femtopedia.dex2jar:dex-reader. open(path) reads a .dex, or an .apk/.zip
 * with classes*.dex inside.
 */
public class DexReaders {

    public static BaseDexFileReader open(String path) throws IOException {
        return MultiDexFileReader.open(Files.readAllBytes(Paths.get(path)));
    }
}
