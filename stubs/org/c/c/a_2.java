package org.c.c;

import org.jf.smali.LiteralTools;

/**
 * Stands in for smali's LiteralTools (the obfuscated org.c.c.a_2), the parsers of smali number
 * literals; hands on to org.smali:smali.
 */
public class a_2 {

    public static byte a(String literal) {
        return LiteralTools.parseByte(literal);
    }

    public static short b(String literal) {
        return LiteralTools.parseShort(literal);
    }

    public static int c(String literal) {
        return LiteralTools.parseInt(literal);
    }

    public static long d(String literal) {
        return LiteralTools.parseLong(literal);
    }

    public static float e(String literal) {
        return LiteralTools.parseFloat(literal);
    }

    public static double f(String literal) {
        return LiteralTools.parseDouble(literal);
    }
}
