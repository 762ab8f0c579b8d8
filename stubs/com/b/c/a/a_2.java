package com.b.c.a;

/**
 * Stands in for apksig's ApkFormatException (the obfuscated com.b.c.a.a_2): the APK is not a
 * well-formed ZIP/APK. The adapters of both apksig copies (com.b.a, com.b.c) report
 * com.android.apksig.apk.ApkFormatException as this.
 */
public class a_2 extends Exception {

    public a_2(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
