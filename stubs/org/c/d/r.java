package org.c.d;

import org.jf.util.StringUtils;

/**
 * Stands in for smali's org.jf.util.StringUtils (the obfuscated org.c.d.r); hands on to
 * org.smali:dexlib2. a(text) = escapeString, the text as a smali string literal body.
 */
public class r {

    public static String a(String text) {
        return StringUtils.escapeString(text);
    }
}
