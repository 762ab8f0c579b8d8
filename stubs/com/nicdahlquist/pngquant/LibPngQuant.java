package com.nicdahlquist.pngquant;

import java.io.File;

/**
 * Plain stand-in for LibPngQuant, the JNI wrapper of the native pngquant library, which this
 * build does not ship. a(in, out) would write a palette-quantized copy of the PNG in to out; here
 * it quantizes nothing and returns false, so callers keep the unquantized image (their path for a
 * failed quantization).
 */
public class LibPngQuant {

    public boolean a(File in, File out) {
        return false;
    }
}
